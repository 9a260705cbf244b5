/*
 * Drives Command and Burn without a daemon. replies points CDcreator's shared streams at a fixed
 * reply text and a byte buffer. Each execCommand sends one line and then reads replies from that
 * same stream. The tests cover how replies become status, lastResult and infoStr, the dropping of
 * other writers' hints, escaping, and the figures Burn takes from progress lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CommandTest {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();

    void replies(String lines) {
        CDcreator.inStream = new ByteArrayInputStream(lines.getBytes());
        CDcreator.outStream = new DataOutputStream(sent);
    }

    @Test
    public void repliesBecomeTheResult() {
        // Replies are consumed in order: noop takes OK, the burns x, y and z take one ERR each,
        // and burn w takes the INFO line and the OK after it.
        replies("OK\nERR folder not found\nERR no such writer\n" +
                "ERR see http://localhost/help.html for more\nINFO Insert a CD-R(W) now.\nOK\n");
        Mode.medium = "DVD+RW";
        Command command = new Command();
        command.execCommand("noop");
        assertEquals("noop\n", sent.toString());
        assertTrue(command.lastResultOK());
        command.execCommand("burn x");
        assertEquals(Command.ERROR, command.status);
        // The text "folder not found" maps to the key error_folder_not_found, and the second check
        // proves that the bundle holds a text for it.
        assertEquals(CDcreator.i18n("error_folder_not_found"), command.lastResult);
        assertTrue(!command.lastResult.startsWith("error_"));
        command.execCommand("burn y");
        assertEquals("\"no such writer\"", command.lastResult);
        command.execCommand("burn z");
        // A URL inside an error text becomes a link on its own line of HTML.
        assertEquals("<html>see <br><a href=\"http://localhost/help.html\">" +
                     "http://localhost/help.html</a><br> for more</html>", command.lastResult);
        command.execCommand("burn w");
        assertEquals("Insert a DVD+RW now.", command.infoStr);
        // Mode.medium is static, so it is reset before other tests use it.
        Mode.medium = "CD-R(W)";
        // A stream whose writes fail must give status ERROR, not an exception.
        CDcreator.outStream = new DataOutputStream(new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("closed");
                }
            });
        command.execCommand("burn v");
        assertEquals(Command.ERROR, command.status);
    }

    @Test
    public void hintsOfOtherWritersAreDropped() {
        replies("W1 HINT first\nW2 HINT other\nHINT any\nW1 OK\n");
        final List<String> hints = new ArrayList<String>();
        Command command = new Command() {
                void processHint(String msg) {
                    hints.add(msg);
                }
            };
        // Only the W2 hint is dropped: the unprefixed hint and the W1 hint reach processHint, and
        // the final W1 OK still counts as OK.
        command.execCommand("burn x");
        assertEquals("[first, any]", hints.toString());
        assertTrue(command.lastResultOK());
    }

    /**
     * Ten runs with no dialog delay; the timeout fails the test if any exec is left blocked.
     */
    @Test(timeout = 30000)
    public void commandThatEndsAtOnceClosesItsDialog() throws Exception {
        for (int i = 0; i < 10; i++) {
            new Command() {
                int getDialogDelay() {
                    return 0;
                }
            }.exec();
        }
    }

    @Test
    public void escapingRoundTrip() {
        String s = "a b%\u00e9\u20ac";
        // A space becomes %20 and % becomes %25; é (U+00E9) becomes %e9, and € (U+20AC) becomes
        // %u20ac.
        assertEquals("a%20b%25%e9%u20ac", Command.spaceToEsc(s));
        assertEquals(s, Command.removeEscChars(Command.spaceToEsc(s)));
    }

    @Test
    public void burnFigures() throws Exception {
        Burn burn = new BurnCD(new File("."));
        burn.burnDialog.bufferBar = new JProgressBar(0, 100); // no layout change without a dialog
        burn.processHint("Track 01: 12 of 75 MB written.");
        burn.processLog("Track 01: 12 of 75 MB written [buf  97%]");
        // The empty task runs only after the bar updates these calls queue on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        assertEquals(75, burn.burnDialog.bar.getMaximum());
        assertEquals(12, burn.burnDialog.bar.getValue());
        assertEquals(97, burn.burnDialog.bufferBar.getValue());
        // The figures come from "12 of 75 MB" and "buf 97%"; 76800 is 75 × 1024 KB.
        assertEquals(76800, burn.oldFreeKB); // the track size until a capacity hint comes

        burn.processHint("capacity 700000 700000 100000");
        burn.createSuccessDialog();
        String message = (String) burn.optionPane.getMessage();
        // The capacity figures are read as KB, so 700000 KB gives 683 MB and 100000 KB gives 97
        // MB.
        assertTrue(message, message.indexOf("563 MB written, 97 MB of 683 MB") >= 0);
    }

    @Test
    public void detailsKeepTheCancelButton() throws Exception {
        Burn burn = new BurnCD(new File("."));
        // After the verifying hint, the details button must leave both the cancel button and the
        // log view in the dialog.
        burn.processHint(Burn.hintVerifying);
        ((JButton) burn.burnDialog.buttons.getComponent(0)).doClick(); // details
        assertTrue(burn.burnDialog.isAncestorOf(burn.cancelButton));
        assertTrue(burn.burnDialog.isAncestorOf(Log.getView()));
    }
} // class CommandTest
