/*
 * Runs the whole client against a daemon process started from stubs/BurnDaemon.java on two free
 * ports, and drives the main window and its dialogs from the test thread. start launches the
 * daemon and copies its merged output into daemonLog on a background thread. It then waits for
 * "listening" and starts CDcreator on the temporary folder. The tests read the order of received
 * commands ("< ") and replies ("> ") from that log. Settings go in as system properties, which
 * setting prefers over the properties file, and stop kills the daemon and clears them after each
 * test.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Burns from the program's own classes against the stand-in daemon in stubs/.
 */
public class BurnDaemonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Process daemon;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread searches it.
     */
    final StringBuffer daemonLog = new StringBuffer();

    @Before
    public void makeContent() throws Exception {
        // A 3 MB file of zeros, so the folder has content whose size the success text must report.
        FileOutputStream out = new FileOutputStream(folder.newFile("data.bin"));
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
    }

    @After
    public void stop() {
        daemon.destroy();
        // setting reads system properties before the properties file, so any key left here would
        // change the next test.
        for (String key : new String[] { "daemon.port", "askForProjectInfo", "format", "speed",
                                         "projectInfo.label" }) {
            System.clearProperty(key);
        }
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so that the daemon
        // can bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Starts the stand-in daemon and then the program against it. */
    void start(String... options) throws Exception {
        String port = "" + freePort();
        // The eight base words come first, then the test's own options, e.g. start("--fail", text)
        // gives a command of ten words.
        String[] command = new String[8 + options.length];
        String[] base = { System.getProperty("java.home") + "/bin/java", "stubs/BurnDaemon.java",
                          "--port", port, "--web", "" + freePort(), "--pace", "20" };
        System.arraycopy(base, 0, command, 0, 8);
        System.arraycopy(options, 0, command, 8, options.length);
        // Merging the error stream means the daemon's errors also land in daemonLog and so in the
        // assertion messages.
        daemon = new ProcessBuilder(command).redirectErrorStream(true).start();
        final InputStream in = daemon.getInputStream();
        // Reading to the end of the stream keeps the daemon from blocking on a full output pipe;
        // the loop ends when the process is destroyed.
        new Thread() {
            public void run() {
                try {
                    for (int c; (c = in.read()) >= 0; ) {
                        daemonLog.append((char) c);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // The daemon must listen before the client connects, because main exits the VM when the
        // socket cannot be opened.
        waitFor("listening");
        System.setProperty("daemon.port", port);
        CDcreator.main(new String[] { folder.getRoot().getPath() });
    }

    /**
     * Polls every 50 ms for at most 600 rounds, about 30 seconds, then fails with the whole log as
     * the message.
     */
    void waitFor(String text) throws Exception {
        for (int i = 0; i < 600 && daemonLog.indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(daemonLog.toString(), daemonLog.indexOf(text) >= 0);
    }

    /**
     * Depth first: a child is tested before its descendants, and the subtree of an earlier sibling
     * is searched before a later sibling.
     */
    static Component find(Container c, Class type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return child;
            }
            Component found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The option pane of the showing dialog with that title. */
    static JOptionPane waitForDialog(String title) throws Exception {
        // Polls the same way as waitFor; the title must match exactly, and the result is null when
        // the dialog holds no option pane.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JOptionPane) find((JDialog) w, JOptionPane.class);
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog " + title);
        return null;
    }

    static void answer(final JOptionPane pane, final String option) throws Exception {
        // Setting the value is how an option pane reports a press of that button; invokeAndWait
        // makes the change on the event thread before the test goes on.
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    pane.setValue(option);
                }
            });
    }

    @Test
    public void burnsTheFolder() throws Exception {
        // With project info asked for, formatting on and speed 4, every one of these options must
        // be sent before the burn.
        System.setProperty("askForProjectInfo", "true");
        System.setProperty("format", "true");
        System.setProperty("speed", "4");
        System.setProperty("projectInfo.label", "My Disc");
        start();
        // The burn runs on its own thread, so doClick returns at once and the test waits for the
        // result dialog.
        CDcreator.mainWin.burnButton.doClick();
        JOptionPane result = waitForDialog(CDcreator.i18n("titleBurnResult"));
        String log = daemonLog.toString();
        int reset = log.indexOf("< resetOptions");
        // Empty project texts appear as "-", and the space in the label is sent as %20.
        int info = log.indexOf("< setProjectInfo - - My%20Disc -");
        int format = log.indexOf("< setFormat");
        int speed = log.indexOf("< setSpeed 4");
        int burn = log.indexOf("< burn " + Command.spaceToEsc(folder.getRoot().getPath()));
        // The options must arrive in this order: resetOptions, setProjectInfo, setFormat,
        // setSpeed, then burn.
        assertTrue(log, 0 <= reset && reset < info && info < format && format < speed && speed < burn);
        // 3 MB of data plus the image's own 402 KB: 3 MB written, 674 of 700 MB free
        assertTrue(log, log.lastIndexOf("> OK") > burn);
        String message = (String) result.getMessage();
        assertTrue(message, message.indexOf("3 MB written, 674 MB of 700 MB") >= 0);
        // Answering closes the result dialog, so the burn thread can end.
        answer(result, CDcreator.i18n("OK"));
    }

    @Test
    public void cancelWhileQueued() throws Exception {
        // The other connection gets the reply W0 900 and keeps the writer, so the burn made here
        // is queued at rank 1.
        start("--ask", "900");
        // another user holds the writer, waiting for an answer to the daemon's question
        Socket other = new Socket("localhost", Integer.parseInt(System.getProperty("daemon.port")));
        OutputStream out = other.getOutputStream();
        out.write(("burn " + Command.spaceToEsc(folder.getRoot().getPath()) + "\n").getBytes());
        out.flush();
        waitFor("> W0 900");
        // Made directly rather than through the button, so exec runs on the test thread and its
        // CommandError can be caught.
        final BurnCD burn = new BurnCD(folder.getRoot());
        new Thread() {
            public void run() {
                try {
                    waitFor("> HINT rank 1");
                    // a reply that ends before the dialog shows would leave it open for good
                    while (!burn.cancelButton.isShowing()) {
                        Thread.sleep(50);
                    }
                    // The click is made on the event thread, like a real press.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                burn.cancelButton.doClick();
                            }
                        });
                } catch (Exception e) {
                }
            }
        }.start();
        try {
            burn.exec();
            fail("not canceled");
        } catch (CommandError e) {
            // The ERR for the burn must come before the logged noop, and that noop must come after
            // the rank hint.
            waitFor("< noop"); // the daemon logs the line after its ERR for the burn
            String log = daemonLog.toString();
            assertTrue(log, log.indexOf("> ERR canceled") < log.indexOf("< noop"));
            assertTrue(log, log.indexOf("< noop") > log.indexOf("> HINT rank 1"));
        }
        // Closing the other connection releases the writer it holds.
        other.close();
    }

    @Test
    public void daemonErrorReachesTheErrorDialog() throws Exception {
        // The failure text given with --fail must reach the label of the error dialog unchanged.
        start("--fail", "power calibration area error");
        CDcreator.mainWin.burnButton.doClick();
        JOptionPane result = waitForDialog(CDcreator.i18n("error"));
        JLabel label = (JLabel) find(result, JLabel.class);
        assertTrue(label.getText(), label.getText().indexOf("power calibration area error") >= 0);
        assertTrue(find(result, JEditorPane.class) != null); // the bundled help page
        answer(result, CDcreator.i18n("OK"));
    }
} // class BurnDaemonTest
