/*
 * Runs a command against a daemon connection while a modal dialog shows its state. exec builds the
 * dialog and starts this object on a thread. It shows the dialog only if that thread is still
 * running after getDialogDelay milliseconds, then waits for the thread and drains any replies
 * still owed. writeCommand counts each line sent in openCommands, and readResult consumes lines up
 * to an OK or ERR reply, lowering that count and passing hints, infos, log lines and numbered
 * messages to overridable hooks. Swing changes are queued onto the event thread, and the outcome
 * comes back through status, lastResult, cancel and CommandError.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 *
 * Execute command.
 *
 */
public class Command implements Runnable {
    // base class for commands executed in background
    // the window represents the state of the command

    // internal values for status
    public static final int INIT = 0;    // introducing...
    public static final int RUNNING = 1; // communication active
    public static final int ERROR = 2;   // error condition
    public static final int SUCCESS = 3; // command succeeded

    /**
     * Set by the reading code and checked by exec after the command thread ends; it becomes
     * SUCCESS or ERROR on an OK or ERR reply, and ERROR when talking to the daemon fails.
     */
    public int status = INIT;

    /**
     * Volatile because exec assigns it on the caller's thread while closeDialog, show and the
     * other helpers read it inside event-thread tasks.
     */
    private volatile JDialog dialog;

    // Set by closeDialog, so a dialog that opens after the close was asked for closes at once.
    private volatile boolean closed;

    /**
     * Shared by all commands: (-1,-1) means no remembered spot, so exec centres the dialog;
     * otherwise the last position a user dragged a dialog to is reused.
     */
    static Point location = new Point(-1, -1);
    /**
     * Where exec placed the current dialog, compared on close to tell whether the user moved it.
     */
    private Point locationAtOpen;

    /**
     * Set by the cancel button on the event thread and read by exec on another thread, hence
     * volatile.
     */
    protected volatile boolean cancel = false;
    /**
     * When set at the end of exec, the main window is closed instead of showing the result or
     * throwing.
     */
    protected volatile boolean offline = false;

    String infoStr;
    String lastResult = "unknown"; // put output here, needed for translation
    final JButton cancelButton = new JButton(i18n("cancel"));
    final Object[] cancelOption = { cancelButton };
    final String okButtonText = i18n("OK");
    final JButton okButton = new JButton(okButtonText);
    final Object[] okOption = { okButton };

    /**
     * Fixed to the first writer number seen in a W-prefixed reply line; hints and log lines
     * carrying another writer number are then dropped.
     */
    int masterWriter = -1; // ignore messages from other devices
    /**
     * Reset to -1 for each reply line, so -1 means the line had no writer prefix.
     */
    int writer = -1; // current writer

    /**
     * Replies still owed: writeCommand adds one per line sent and each readResult takes one off;
     * exec keeps reading until this reaches zero.
     */
    private int openCommands = 0;

    public Command() {
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Version.debug("show", "" + e);
                    cancelCommand();
                }
            });
        okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Version.debug("show", "" + e);
                    closeDialog();
                }
            });
        infoStr = new String();
    } // Command()

    /**
     * Only raises the flag and replaces the dialog content with an indeterminate progress panel;
     * exec later throws CommandError because cancel is set.
     */
    void cancelCommand() {
        cancel = true;
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel(i18n("waitForCancel")));
        panel.add(Box.createVerticalStrut(20));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        panel.add(progressBar);
        show(panel, i18n("titleWaitForCancel"));
    }

    /**
     * Hiding the modal dialog releases the setVisible(true) call that blocks in exec. The position
     * is remembered only if it differs from where exec opened the dialog.
     */
    protected void closeDialog() {
        Version.debug("show", "closeDialog()...");
        closed = true;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (dialog != null && dialog.isVisible()) {
                        Point p = dialog.getLocation();
                        if (!p.equals(locationAtOpen)) {
                            location = p;
                        }

                        dialog.setVisible(false);
                    }
                    Version.debug("show", "closeDialog()... done");
                }
            });
    }

    /**
     * Placeholder content shown until the command replaces it through show.
     */
    protected JComponent createFirstDialog() {
        JPanel res = new JPanel();
        res.setLayout(new BoxLayout(res, BoxLayout.Y_AXIS));
        res.add(Box.createVerticalGlue());
        res.add(new JLabel("Please wait..."));
        res.add(Box.createVerticalGlue());
        return res;
    }

    /**
     * Opens the modal dialog, runs the command in a background thread
     * and waits until all open commands have been answered.
     *
     * @exception CommandError if the command failed or was cancelled
     */
    public final void exec() throws CommandError {
        Dimension dim;

        // Without a main frame the dialog gets no owner.
        if (CDcreator.frame == null) {
            dialog = new JDialog();
        } else {
            dialog = new JDialog(CDcreator.frame);
        }
        closed = false;
        dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    Version.debug("show", "windowClosing");
                    handleWindowEvent(e);
                }

                public void windowOpened(WindowEvent e) {
                    if (closed) {
                        closeDialog();
                    }
                }
            });
        dialog.getContentPane().add(createFirstDialog());

        // The close button does nothing on its own; handleWindowEvent decides what a close attempt
        // means.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Modal, so a setVisible(true) call below blocks this thread until closeDialog hides the
        // dialog.
        dialog.setModal(true);

        dim = getPreferredSize();
        dialog.setSize(dim);

        if (location.x == -1 && location.y == -1) {
            MainWin.center(dialog);
        } else {
            dialog.setLocation(location);
        }
        locationAtOpen = dialog.getLocation();

        // The command runs on its own thread so the event thread stays free to paint and serve the
        // modal dialog.
        Thread t = new Thread(this);
        t.start();

        // Example: with the default 200 ms, a command thread that ends within 200 ms never makes
        // the dialog appear; one still running at 200 ms makes it visible, and this thread then
        // blocks until the dialog is hidden.
        int delay = getDialogDelay();
        if (delay > 0) {
            try {
                t.join(delay);
            } catch (InterruptedException e) {}
            if (t.isAlive()) {
                dialog.setVisible(true);
            }
        } else {
            dialog.setVisible(true);
        }

        try {
            // Also waits when the dialog was hidden before the command thread finished.
            t.join();
        } catch (InterruptedException e) {}

        // Reads and discards replies to commands that were sent but not read. Read errors are
        // ignored, and each call still lowers the count, so the loop ends.
        while (openCommands > 0) {
            Version.debug("command", "close " + openCommands);
            try {
                readResult();
            } catch (IOException e) {
            }
        }

        // When offline, both the result hook and the exceptions are skipped.
        if (offline) {
            CDcreator.closeMainWin();
        } else {
            // Called before the failure checks, so it sees the final status and lastResult whether
            // or not exec then throws.
            showResult();
            if (status == ERROR) {
                throw new CommandError();
            }
            if (cancel) {
                throw new CommandError();
            }
        }
    } // exec()

    /**
     * status becomes RUNNING before the reply sets SUCCESS or ERROR; on an IOException status is
     * ERROR and lastResult holds the error text.
     */
    protected void execCommand(String command) {
        try {
            status = INIT; // just in case we don't return normally
            writeCommand(command);
            status = RUNNING;
            readResult();
        } catch (IOException e) {
            System.out.println("execCommand: IOException");
            lastResult = "error " + e.getLocalizedMessage();
            status = ERROR;
        }
    } // execCommand()

    /**
     * Milliseconds exec waits before showing the dialog; zero or less shows it at once.
     */
    int getDialogDelay() {
        return 200;
    }

    Dimension getPreferredSize() {
        return new Dimension(600, 400);
    }

    /**
     * The base version ignores the event, so the dialog cannot be closed from its frame.
     */
    protected void handleWindowEvent(WindowEvent e) {
        // overwrite
    } // handleWindowEvent()

    String i18n(String key) {
        return CDcreator.i18n(key);
    }

    boolean lastResultOK() {
        return status == SUCCESS;
    } // lastResultOK()

    /**
     * Queued with invokeLater because these helpers are called from the command thread, not the
     * event thread.
     */
    protected void pack() {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.pack();
                }
            });
    }
    
    /**
     * Suche nach t in Zeile und parse einen int.
     * ? oder keine Zahl -> null
     *
     */
    protected Integer parse(String message, String t) {
        // Matches only when the first token is the word t and the next token is a number.
        // StreamTokenizer reads numbers as doubles, so "size 4.7" with t "size" gives 4, while
        // "size ?" gives null.
        try {
            StreamTokenizer str =
                new StreamTokenizer(new StringReader(message));
            if (str.nextToken() == StreamTokenizer.TT_WORD) {
                if (str.sval.equals(t)) {
                    if (str.nextToken() == StreamTokenizer.TT_NUMBER) {
                        return new Integer((int) str.nval);
                    }
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Splits on spaces and tabs; if the first token equals t, returns the token j places later as
     * an Integer. Example: "speed 4 16" with t "speed" and j 2 gives 16; too few tokens or a
     * non-integer token gives null.
     */
    protected Integer parse(String message, String t, int j) {
        StringTokenizer str = new StringTokenizer(message, " \t");
        try {
            String s = str.nextToken();
            if (s.equals(t)) {
                for (int i = 0; i < j; i++) {
                    s = str.nextToken();
                }
                return new Integer(s);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     *
     * 0, wenn ? oder keine Zahl
     *
     */
    int parsePairStrInt(String message) throws IOException {
        // Skips the first token whatever it is, and returns the second one, truncated, if it is
        // numeric; "speed 8" gives 8.
        StreamTokenizer str = new StreamTokenizer(new StringReader(message));
        str.nextToken();
        if (str.nextToken() == StreamTokenizer.TT_NUMBER) {
            return (int) str.nval;
        }
        return 0;
    }

    protected void preloadHTMLViewer() {
        Version.debug("show", "preloadHTMLViewer()...");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Creating a label with HTML text makes Swing load its HTML rendering support,
                // here on the event thread.
                new JLabel("<html><b>Preload HTML viewer</b></html>");
                Version.debug("show", "preloadHTMLViewer()... done");
            }
        });
    }

    protected void process(int msgClass, String msg) {
        // overwrite
    } // process()

    void processHint(String msg) {
        // overwrite
    }

    /**
     * Adds the message on its own line; then "CD-R(W)" in the text is replaced by Mode.medium.
     */
    void processInfo(String msg) {
        if (infoStr.length() > 0) {
            infoStr += "\n";
        }
        infoStr += msg;
        infoStr = CDcreator.replaceAll(infoStr, "CD-R(W)", Mode.medium);
    }

    /**
     * Runs inside the read loop while the input stream is locked; returning false sends the
     * message to process on the event thread instead.
     */
    protected boolean processInternal(int msgClass, String msg) {
        // return true if the message was handled here
        return false;
    }

    void processLog(String msg) {
        // overwrite
    }

    /**
     * Reads one line from the daemon; control characters
     * are written as "(code)".
     */
    protected String readLine() throws IOException {
        int c;
        String r;
        StringBuffer buf = new StringBuffer();
        while (true) {
            // Reads one byte at a time; end of stream or a newline ends the line, and the newline
            // is not kept. Example: a carriage return (13) becomes "(13)", so a CRLF line ends
            // with that text.
            c = CDcreator.inStream.read();
            if (c < 0) {
                break;
            }
            if (c == '\n') {
                break;
            }
            if (c >= 32 || c == '\t') {
                buf.append((char) c);
            } else {
                buf.append("(" + String.valueOf(c) + ")");
            }
        }
        r = new String(buf);
        Version.debug("inStream", r);
        return r;
    } // readLine()

    void readResult() throws IOException {
        // Holding the shared input stream's lock keeps replies read by different commands from
        // interleaving line by line.
        synchronized (CDcreator.inStream) {
            readResult2();
        }
    }

    private void readResult2() throws IOException {
        String line;
        String message;

        Version.debug("command", "readResult() " + openCommands);
        // Taken off before reading, so the count drops even if reading fails.
        openCommands--;
        while (true) {
            line = readLine();
            // An empty line, or end of stream with nothing read, ends the reply without changing
            // status.
            if (line.length() == 0) {
                break;
            } else {
                message = "";
                writer = -1; // init
                // Example: in "W2 OK done" the first space is at index 2, so writer becomes 2, the
                // line becomes "OK done", and the first writer seen becomes the master. In "W OK"
                // the space is at index 1, so the line is parsed unchanged.
                if (line.startsWith("W")) {
                    int index = line.indexOf(" ");
                    if (index >= 2) {
                        try {
                            writer = Integer.parseInt(line.substring(1, index));
                            // strip the writer prefix
                            for (index++;
                                 index < line.length() &&
                                 line.charAt(index) <= ' ';
                                 index++) {
                            }
                            line = line.substring(index);
                            if (masterWriter < 0) {
                                masterWriter = writer;
                                // den 1. Eintrag nehmen
                            }
                        } catch (Exception e) {
                            // not a writer prefix
                        }
                    }
                }
                // Splits off the command word and keeps the rest, with leading whitespace removed,
                // as the message; without a space the whole line is the command and the message is
                // empty.
                String cmd = line;
                message = "";
                int index = line.indexOf(' ');
                if (index >= 0) {
                    cmd = line.substring(0, index);
                    for (index++;
                         index < line.length() && line.charAt(index) <= ' ';
                         index++) {
                    }
                    message = line.substring(index);
                }
                String cmdUC = cmd.toUpperCase();
                if (cmdUC.equals("ERR")) {
                    status = ERROR;
                    // translate
                    lastResult = i18n("error_" + message.replace(' ', '_'));
                    if (lastResult.startsWith("error_")) {
                        index = message.indexOf("http://");
                        if (index < 0) {
                            lastResult = "\"" + message + "\"";
                        } else {
                            int j = index + 1;
                            for (;
                                 j < message.length() && message.charAt(j) != ' ';
                                 j++) {
                            }
                            String url = message.substring(index, j);
                            lastResult =
                                "<html>" + message.substring(0, index) +
                                "<br><a href=\"" + url + "\">" + url +
                                "</a><br>" + message.substring(j) + "</html>";
                        }
                    }
                    // Only ERR and OK end the reply; every other kind of line keeps the loop
                    // reading.
                    break;
                } else if (cmdUC.equals("OK")) {
                    status = SUCCESS;
                    // translate
                    lastResult =
                        i18n("success_" + message.replace(' ', '_'));
                    break;
                } else if (cmdUC.equals("HINT")) {
                    // Lines without a writer prefix are always passed on; prefixed ones only when
                    // they come from the master writer.
                    if (writer < 0 || writer == masterWriter) {
                        processHint(message);
                    }
                } else if (cmdUC.equals("INFO")) {
                    processInfo(message);
                } else if (cmdUC.equals("CDRECORD") ||
                           cmdUC.equals("CDWVERIFY") ||
                           cmdUC.equals("MKISOFS")) {
                    if (writer < 0 || writer == masterWriter) {
                        Log.put(message);
                        processLog(message);
                    }
                } else {
                    // Any other command word must be a number, which becomes the message class;
                    // "17 text" gives code 17. Non-numeric words are dropped.
                    try {
                        int code = Integer.parseInt(cmdUC);
                        if (processInternal(code, message)) {
                            // fast work done here, inside read loop
                        } else {
                            // processed later in the Swing thread
                            SwingUtilities.invokeLater(new Worker(code,
                                                                  message));
                        }
                    } catch (Exception e) {
                        // unknown message class, ignore
                    }
                }
            }
        }
    } // readResult()

    /**
     * Reverses spaceToEsc: "%" plus two hex digits, or "%u" plus four, becomes one character, and
     * an unparsable code becomes "_". Example: "a%20b" gives "a b", and "%u20ac" gives the
     * character 0x20ac. The output is never longer than the input, so a buffer of the input's
     * length is enough.
     */
    public static String removeEscChars(String s) {
        int nLen = s.length();
        char[] inBuffer = new char[nLen];

        int nOffset1 = 0;

        int nOut = 0;

        int nCodeLen;

        while (nOffset1 < s.length()) {
            if (s.charAt(nOffset1) == '%') {
                ++nOffset1;

                nCodeLen = 2;
                if (s.charAt(nOffset1) == 'u') {
                    nCodeLen = 4;
                    ++nOffset1;
                }

                try {
                    inBuffer[nOut] = (char) Integer.parseInt(s.substring(nOffset1,
                                                                         nOffset1 + nCodeLen),
                                                             16);
                } catch (NumberFormatException e) {
                    inBuffer[nOut] = '_';
                }

                nOffset1 += nCodeLen;
            } else {
                inBuffer[nOut] = s.charAt(nOffset1++);
            }

            nOut++;
        }
        return new String(inBuffer, 0, nOut);
    } // removeEscChars()

    /**
     * Forgets owed replies, so exec will not wait to read them.
     */
    protected void resetOpenCommands() {
        openCommands = 0;
    }

    // dummy, but still needed
    public void run() {
        // The base command does no work, so hiding the dialog at once lets exec go on.
        closeDialog();
    }

    protected void setTitle(final String title) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setTitle("webCDcreator - " + title);
                }
            });
    }

    protected void show(JComponent component) {
        show(component, "none");
    }

    protected void show(final JComponent component, final String title) {
        Version.debug("show", title + "...");

        // The option pane is used as plain dialog content, so each option that is not a component
        // becomes a button that hides the command dialog when pressed; options already given as
        // components, such as okOption, keep their own listeners.
        if (component instanceof JOptionPane) {
            JOptionPane optionPane = (JOptionPane) component;
            // option (e.g. buttons) have to be JComponent objects
            Object[] options = optionPane.getOptions();
            for (int i = 0; i < options.length; i++) {
                if (!(options[i] instanceof JComponent)) {
                    Version.debug("show", "option: " + options[i]);
                    options[i] = new JButton(options[i].toString());
                    ((JButton) options[i]).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                                Version.debug("show", "" + e);
                            closeDialog();
                        }
                    });
                }
            }
            optionPane.setOptions(options);
        }

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A title of "none" keeps the current title.
                    if (!title.equals("none")) {
                        dialog.setTitle("webCDcreator - " + title);
                    }
                    // The whole content is replaced each time, so only the latest component is
                    // shown.
                    dialog.getContentPane().removeAll();
                    dialog.getContentPane().add(component, BorderLayout.CENTER);
                    dialog.validate();
                    Version.debug("show", title + "... done");
                    }
            });
    }

    /**
     * Glue above and below centres the component vertically.
     */
    protected void showCentered(JComponent component, String title) {
        JPanel panel;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalGlue());
        panel.add(component);
        panel.add(Box.createVerticalGlue());
        show(panel, title);
    }

    /**
     * Opens a separate modal message box owned by the command dialog and returns JOptionPane's
     * answer.
     */
    public int showConfirmDialog(Object component,
                                 String title,
                                 int optionsType) {
        return JOptionPane.showConfirmDialog(dialog,
                                             component,
                                             title,
                                             optionsType);
    }

    public int showOptionDialog(Object component,
                                String title,
                                int optionType,
                                int messageType,
                                Icon icon,
                                Object[] options,
                                Object initialValue) {
        return JOptionPane.showOptionDialog(dialog,
                                            component,
                                            title,
                                            optionType,
                                            messageType,
                                            icon,
                                            options,
                                            initialValue);
    }

    void showResult() {
        // overwrite for customized info msgbox
    }

    /**
     * An interruption ends the wait early without notice.
     */
    protected void sleep(int n) {
        try {
            Thread.currentThread().sleep(n);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Printable ASCII other than "%" is kept, other codes below 256 become "%" plus two hex
     * digits, and higher codes become "%u" plus four. Adding 256 or 65536 gives a leading 1, and
     * dropping that 1 leaves zero-padded digits. Example: a space (32) gives hex "120", so "%20";
     * 0xE9 gives "%e9"; 0x20AC gives "120ac", so "%u20ac". Six output characters per input
     * character covers the longest form.
     */
    public static String spaceToEsc(String s) {
        char iCh;
        int  iOut, i;
        /*
         * zeichen einzeln escapen
         */
        char[] inBuffer = new char[6 * s.length()];

        iOut = 0;

        for (i = 0; i < s.length(); i++) {
            iCh = s.charAt(i);

            // Each branch leaves iOut on its last written character, and the shared increment
            // after the branch moves it past that character.
            if (iCh > ' ' && iCh < 127 && iCh != '%') {
                inBuffer[iOut] = iCh;
            } else if (iCh < 256) {
                inBuffer[iOut++] = '%';

                String sHex = Integer.toHexString(256 + iCh);
                inBuffer[iOut++] = sHex.charAt(1);
                inBuffer[iOut]   = sHex.charAt(2);
            } else {
                inBuffer[iOut++] = '%';
                inBuffer[iOut++] = 'u';

                String sHex = Integer.toHexString(65536 + (iCh & 0xffff));
                inBuffer[iOut++] = sHex.charAt(1);
                inBuffer[iOut++] = sHex.charAt(2);
                inBuffer[iOut++] = sHex.charAt(3);
                inBuffer[iOut]   = sHex.charAt(4);
            }
            iOut++;
        }
        return new String(inBuffer, 0, iOut);
    } // spaceToEsc()

    protected void validate() {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.validate();
                }
            });
    }

    /**
     * Schreibt im Threadsicheren Block die Kommando-Zeile auf cdcreatord
     *
     * @param s command
     */
    protected synchronized void writeCommand(String s) throws IOException {
        // The count rises before the write, so a write that fails still leaves one reply counted.
        openCommands++;

        // A newline inside a command would split it into several protocol lines, so each one
        // becomes a space.
        s = s.replace('\n', ' ');
        Version.debug("command", "writeCommand(" + s + ")" + " " +
                      openCommands);
        CDcreator.outStream.writeBytes(s + '\n');
    } // writeCommand()

    protected void writeCommandIgnoreException(String command) {
        try {
            writeCommand(command);
        } catch (IOException e1) {
        }
    } // writeCommandIgnoreException()

    /**
     * Hints expect no reply, so the count raised by writeCommand is taken back; the guard keeps it
     * from going below zero.
     */
    protected void writeHint(String s) {
        writeCommandIgnoreException(s);
        // hint not counted
        if (openCommands > 0) {
            openCommands--;
        }
    }

    /**
     * Passed to invokeLater, which calls run on the event thread; it is never started as a thread
     * of its own, so process runs there.
     */
    class Worker extends Thread {
        private int    code;
        private String text;

        Worker(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public void run() {
            process(code, text);
        }
    } // class Worker

} // class Command
