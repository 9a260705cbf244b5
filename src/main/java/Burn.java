/*
 * Runs the dialog side of a burn command. run shows a reservation pane, sends the option commands,
 * sets mode to WAITING_FOR_WRITER and calls the subclass's execBurnCommand, then stores the result
 * for showResult. While the command runs, processHint, process, processInfo and processLog receive
 * hints, numbered messages, info and log lines. They advance mode, swap the message of the shared
 * optionPane and feed progress, buffer and capacity figures into burnDialog. The capacity fields
 * gathered on the way decide the figures in the success dialog, and mode decides how a cancel or
 * window close is passed on.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Superclass of all burn command GUIs.
 */
public abstract class Burn extends Command {
    // ------------------------------------------------------------------------
    // Definitions
    // ------------------------------------------------------------------------

    // Hint keys
    final static String hintBlankingTOC    = "blanking TOC";
    final static String hintCDdetected     = "CD detected";
    final static String hintCDrecordStarted= "cdrecord started";
    final static String hintCDwasClosed    = "CD was closed";
    final static String hintDVDFormatStarted= "dvd-format started";
    final static String hintFixating       = "fixating";
    final static String hintGrowisofsStarted= "growisofs started";
    final static String hintImageReady     = "image ready";
    final static String hintMakingImage    = "making image";
    final static String hintPercentDone    = "percentDone";
    final static String hintVerifying      = "verifying";
    final static String hintWriterReserved = "writer reserved";

    /**
     * Values of mode: run sets WAITING_FOR_WRITER, and processHint sets MEDIUM_DETECTED and
     * VERIFY. cancelCommand, handleWindowEvent and showResult read it.
     */
    final int INIT                 = 0; // initializing
    final int WAITING_FOR_WRITER   = 1; // waiting for CD
    final int MEDIUM_DETECTED      = 2;
    final int VERIFY               = 3; // verify phase

    // ------------------------------------------------------------------------
    // Variable declarations
    // ------------------------------------------------------------------------

    protected JOptionPane optionPane = null;
    protected JOptionPane subPane = null;
    BurnDialog burnDialog;
    JPanel writersPanel;    // panel for writer states
    /**
     * Filled by parseCapacityHint, and oldFreeKB also by parseCDrecordLine while it is still zero;
     * createSuccessDialog turns them into the written, free and total MB figures.
     */
    int totalKB,            // total capacity of medium in kB
        oldFreeKB,          // old free capacity of medium in kB
        newFreeKB;          // new free capacity of medium in kB
    /**
     * Set only by the CD was closed hint; createSuccessDialog uses it to choose its message
     * pattern.
     */
    boolean CDwasClosed = false;
    final String backButton  = i18n("MainWin.back");
    /**
     * One shared button instance, placed both in the reservation pane built by run and in the
     * insert pane built by processHint.
     */
    final JButton offlineButton = new JButton(i18n("burnOffline"));

    /**
     * Buttons of the result dialogs: in showResult, index 0 opens the log window and redisplays
     * the dialog, and any other choice ends it.
     */
    Object[] options = { i18n("details"), okButtonText };

    int mode = INIT;
    /**
     * Copied from lastResult and lastResultOK right after execBurnCommand returns; showResult
     * picks the success or error dialog from them.
     */
    String burnSessionResult;
    boolean burnSessionResultOK;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    Burn() {
        burnDialog = new BurnDialog(this);
        writersPanel = new JPanel();
        writersPanel.setLayout(new BoxLayout(writersPanel, BoxLayout.Y_AXIS));
        writersPanel.setAlignmentX(0);
        // Only the second option (okButtonText, index 1) goes offline: it sends setBurnOffline,
        // closes CDcreator's output stream with close errors ignored, sets offline and closes the
        // dialog. Any other answer leaves the session running.
        offlineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String[] options = { backButton, okButtonText };
                if(showOptionDialog(i18n("willNowExit"),
                                    i18n("burnOffline"),
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.PLAIN_MESSAGE,
                                    null, options, backButton)
                   == 1) { // okButtonText chosen
                    writeHint("setBurnOffline");
                    try { CDcreator.outStream.close(); } catch(IOException ioe){}
                    offline = true;
                    closeDialog();
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Command execution
    // ------------------------------------------------------------------------

    void cancelCommand() {
        Version.debug("cancel", "button clicked");
        // After the superclass handles the cancel, the cancel is passed on as a hint during
        // verification. In every other mode a noop command is written instead, with its exception
        // ignored.
        super.cancelCommand();
        if(mode == VERIFY)
            writeHint("cancel");
        else
            writeCommandIgnoreException("noop");
    }

    private JDialog createErrorDialog() {
        // Create panel for all body text ...
        JPanel bodyLines = new JPanel();
        bodyLines.setLayout(new BoxLayout(bodyLines, BoxLayout.Y_AXIS));

        if(burnSessionResult.indexOf("http://") >= 0)
            // URL is shown: display the result in a viewer
            bodyLines.add(MainWin.createViewer(lastResult));
        else {
            bodyLines.add(new JLabel(burnSessionResult));
            // For a power calibration area error, the bundled HTML page is added in a 440x200
            // scroll pane, but only if getHTML returned a viewer and CDcreator.isNetscapeVM
            // reports false.
            if(burnSessionResult.indexOf("power calibration area error") >= 0) {
                JEditorPane viewer =
                    CDcreator.getHTML("errors/037303.html");
                if(viewer != null && !CDcreator.isNetscapeVM()) {
                    bodyLines.add(Box.createVerticalStrut(10));
                    JScrollPane sp = new JScrollPane();
                    sp.setPreferredSize(new Dimension(440, 200));
                    sp.setAlignmentX(0);
                    sp.getViewport().add(viewer);
                    bodyLines.add(sp);
                }
            }
        }

        // Kept in optionPane because showResult resets and reads this pane's value on every
        // display of the returned dialog.
        optionPane = new JOptionPane(bodyLines,
                                     JOptionPane.ERROR_MESSAGE,
                                     JOptionPane.DEFAULT_OPTION,
                                     null, options);
        return optionPane.createDialog(CDcreator.mainWin, i18n("error"));
    }

    protected JDialog createSuccessDialog() {
        MessageFormat fmt = new MessageFormat("");
        fmt.setLocale(CDcreator.locale);
        // The closed-medium pattern is used only if the CD was closed hint arrived during the
        // session.
        if(CDwasClosed)
            fmt.applyPattern(i18n("burnSuccessCDwasClosed"));
        else
            fmt.applyPattern(i18n("burnSuccess"));
        int kBwritten = oldFreeKB - newFreeKB;
        // Deductions apply only below 1024*1024 kB. Example: total 700000, old free 700000, new
        // free 100000 gives 600000, minus 13500 and, because old free equals total, minus 9000, so
        // 577500 kB. Results below zero are clamped to 0.
        if(totalKB < 1024 * 1024) {
            // less than 1GB, assume small CDR(W)
            kBwritten -= 13500;
            if(oldFreeKB == totalKB)
                kBwritten -= 9000;
            if(kBwritten < 0)
                kBwritten = 0;
        }
        // Integer division truncates to whole MB: 577500, 100000 and 700000 kB show as 563, 97 and
        // 683.
        Object[] arguments = { new Integer(kBwritten / 1024),     // MB written
                               new Integer(newFreeKB / 1024),     // MB free
                               new Integer(totalKB / 1024) };     // MB total
        optionPane = new JOptionPane(fmt.format(arguments),
                                     JOptionPane.INFORMATION_MESSAGE,
                                     JOptionPane.DEFAULT_OPTION,
                                     null, options);
        return optionPane.createDialog(CDcreator.mainWin, 
                                       i18n("titleBurnResult"));
    }

    /**
     * Subclasses send the actual burn command here; run reads lastResult and lastResultOK right
     * after it returns.
     */
    protected abstract void execBurnCommand();

    /**
     * Hook that run calls after resetOptions and before setFormat and setSpeed, so subclass
     * settings start from the defaults; does nothing by default.
     */
    protected void execOptions() {
    }

    protected void execSetProjectInfo() {
        // Sent only when CDcreator.askForProjectInfo is set. Each empty field is replaced by "-",
        // so none of the four arguments is empty, and spaceToEsc is applied to each.
        if(!CDcreator.askForProjectInfo)
            return;
        String f = Options.projectInfo.from;
        if(f.length() == 0)
            f = "-";
        String t = Options.projectInfo.to;
        if(t.length() == 0)
            t = "-";
        String l = Options.projectInfo.label;
        if(l.length() == 0)
            l = "-";
        String c = Options.projectInfo.contents;
        if(c.length() == 0)
            c = "-";
        execCommand("setProjectInfo " +
                    spaceToEsc(f) + " " +
                    spaceToEsc(t) + " " +
                    spaceToEsc(l) + " " +
                    spaceToEsc(c));
    }

    // ------------------------------------------------------------------------
    // Event dispatching
    // ------------------------------------------------------------------------

    Dimension getPreferredSize() {
        return new Dimension(540, 280);
    }

    protected void handleWindowEvent(WindowEvent e) {
        Version.debug("show", "handleWindowEvent(" + e + ")");
        // A window close counts as a cancel only while waiting for a writer or verifying; in INIT
        // and MEDIUM_DETECTED it is ignored.
        if(mode == WAITING_FOR_WRITER || mode == VERIFY)
            cancelCommand();
    }

    // ------------------------------------------------------------------------
    // Hint processing
    // ------------------------------------------------------------------------

    void parseCapacityHint(String key) throws IOException {
        //          old old
        //          free free
        //     tota lsize isize
        // capacity 4732 3353 3271 Capacity values are in kB.
        StreamTokenizer tk = new StreamTokenizer(new StringReader(key));
        // Each check returns quietly on a mismatch, so a short line leaves the later fields with
        // their earlier values. For example, "capacity 4732 3353 3271" sets totalKB 4732,
        // oldFreeKB 3353 and newFreeKB 3271; fractions are truncated by the int cast.
        tk.nextToken();
        if(!tk.sval.equals("capacity"))
           return; // not an error
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        totalKB = (int)tk.nval;
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        oldFreeKB = (int)tk.nval;
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        newFreeKB = (int)tk.nval;
    }


    void parseCDrecordLine(String key) throws IOException {
        //   0.41% done, estimate finish Mon Dec 18 00:40:33 2000
        //   0.41% done, estimate finish Mon Dec 18 00:40:33 2000
        //   0.42% done, estimate finish Mon Dec 18 00:40:33 2000
        //   0.42% done, estimate finish Mon Dec 18 00:40:33 2000
        //   Track 01: 471 of   75 MB written.
        //   Track 01: 471 of   75 MB written.
        //   Track 01: 472 of   75 MB written.
        //   Track 01: 472 of   75 MB written.
        // Only the trackwise progress is shown.
        StreamTokenizer tk = new StreamTokenizer(new StringReader(key));
        // By default ':' would be an ordinary character, not a TT_WORD. As a word character, "01:"
        // splits into the number 1 and the word ":", which the checks below expect.
        tk.wordChars(':',':'); // ':' is part of a word
        tk.nextToken();
        if(!tk.sval.equals("Track"))
            return; // not an error
        // data track
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
            return; // not an error
        int dataTrack = (int)tk.nval;
        if(tk.nextToken() != StreamTokenizer.TT_WORD)
           return; // not an error
        if(!tk.sval.equals(":"))
           return; // not an error
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        int MBwritten = (int)tk.nval;
        if(tk.nextToken() != StreamTokenizer.TT_WORD)
           return; // not an error
        if(!tk.sval.equals("of"))
           return; // not an error
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        int totalMB = (int)tk.nval;
        // Example: "Track 01: 12 of 75 MB written." sets the bar range to 0..75 and its value to
        // 12.
        burnDialog.setRange(0, totalMB);
        burnDialog.setProgress(MBwritten);
        // With no capacity hint yet, the track size becomes the old free capacity, e.g. 75 MB
        // gives 76800 kB, so createSuccessDialog has a base to subtract from.
        if(oldFreeKB == 0)
            oldFreeKB = 1024 * totalMB;
    }

    void parsePercentDoneHint(String key) throws IOException {
        // percentDone 2.34
        StreamTokenizer tk = new StreamTokenizer(new StringReader(key));
        tk.nextToken();
        if(!tk.sval.equals("percentDone"))
           return; // not an error
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        // "percentDone 2.34" shows as 2; processHint has already set the range to 0..100 for the
        // detected, fixating and verifying phases.
        burnDialog.setProgress((int)tk.nval);
    }

    /**
     * Replaces the message of the current optionPane, which run creates before any command is
     * sent. The new message shows the queue rank with a status button, a QueueView for that rank
     * and the shared writersPanel, all in one column.
     */
    void parseRankHint(String key) throws IOException {
        StreamTokenizer tk = new StreamTokenizer(new StringReader(key));
        tk.nextToken();
        if(!tk.sval.equals("rank"))
           return; // not an error
        if(tk.nextToken() != StreamTokenizer.TT_NUMBER)
           return; // not an error
        int rank = (int)tk.nval;

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        // line containing rank and button
        JPanel rankAndButton = new JPanel();
        rankAndButton.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        rankAndButton.setLayout(new BoxLayout(rankAndButton, BoxLayout.X_AXIS));
        rankAndButton.add(new JLabel(i18n("queue") + " " + rank));
        rankAndButton.add(Box.createHorizontalStrut(10));
        JButton showStatus = new JButton(i18n("showStatus"));
        showStatus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CDcreator.showServerDocument("/status.html");
            }
        });
        rankAndButton.add(showStatus);
        rankAndButton.setAlignmentX(0);
        infoPanel.add(rankAndButton);
        // queue view
        QueueView qv = new QueueView(rank);
        qv.setAlignmentX(0);
        infoPanel.add(qv);
        // writers panel
        infoPanel.add(writersPanel);
        optionPane.setMessage(infoPanel);
        validate();
    }

    /**
     * Only ids 199, 900, 901, 902, 904 and 905 are handled; any other id is ignored. The
     * confirmation cases answer only on YES, with an accept hint carrying the writer prefix.
     */
    protected void process(int id, String hint) {
        if(hint.indexOf("eject") >= 0)
            Log.put(hint);
        String prefix = "";
        // For example, writer 2 gives "W2 setAcceptMedium"; a negative writer sends the hint
        // without a prefix.
        if(writer >= 0)
            prefix = "W" + writer + " ";
        Component[] allchilds;
        switch(id) {
        case 199: { // state of all writers
            Version.debug("state", hint);
            // The first two characters identify the writer. A matching label gets the whole new
            // text in place; otherwise the loop ends with j equal to the length and a new label is
            // appended, so each writer keeps one line.
            String writerId = hint.substring(0,2);
            allchilds = writersPanel.getComponents();
            int j=0;
            for(; j<allchilds.length; j++) {
                JLabel c = (JLabel)allchilds[j];
                String w = c.getText().substring(0,2);
                if(w.equals(writerId)) {
                    c.setText(hint);
                    break;
                }
            }
            if(j == allchilds.length)
                writersPanel.add(new JLabel(hint));
        } break;
        case 900:
            if(showConfirmDialog(i18n("MainWin.unexpectedNonEmptyCD"),
                                 i18n("warning"),
                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                writeHint(prefix+"setAcceptNonEmptyCD");
            return;

        case 901:
            // Eject notices also arrive with this id; they are only logged above and get no
            // confirmation.
            if(hint.indexOf("eject") >= 0) {
                // eject message: no confirmation
                return;
            }
            if(showConfirmDialog(CDcreator.replaceAll(i18n("MainWin.unexpectedMedium"),
                                                      "@MEDIUM@", hint),
                                 i18n("warning"),
                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                writeHint(prefix+"setAcceptMedium");
            return;

        case 902:
            if(showConfirmDialog(i18n("MainWin.unexpectedEmptyCD"),
                                 i18n("warning"),
                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                writeHint(prefix+"setAcceptEmptyCD");
            return;

        case 904:
            if(showConfirmDialog(i18n("MainWin.unexpectedWithoutUserID"),
                                 i18n("warning"),
                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                writeHint(prefix+"setAcceptWithoutUserID");
            return;

        case 905: {
            String userID = "unknown";
            // The user id is the text between the first two double quotes, e.g. a hint containing
            // "u17" yields u17. With no closing quote, or only one quote, it stays "unknown".
            int idx1 = hint.indexOf("\"");
            if(idx1 >= 0) {
                int idx2 = hint.indexOf("\"", idx1+1);
                if(idx2 > idx1) {
                    userID = hint.substring(idx1+1, idx2);
                }
            }
            if(showConfirmDialog(CDcreator.replaceAll(i18n("MainWin.unexpectedUserID"),
                                                      "@USER-ID@", userID),
                                 i18n("warning"),
                                 JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                writeHint(prefix+"setAcceptKey2 " + userID);
            return;
        }
        }
    }

    /**
     * First, hints are routed to a parser by their start, with tokenizer IOExceptions ignored.
     * Then exact hint texts move the dialogs through the session: the insert pane on writer
     * reserved, burnDialog on CD detected, then message, title and progress changes for each tool
     * phase.
     */
    void processHint(String hint) {
        try {
            // Each parser checks the whole first word again, so a hint such as "Tracks" passes
            // this prefix test but changes nothing.
            if(hint.startsWith("rank")) {
                parseRankHint(hint);
            }
            else if(hint.startsWith("Track")) {
                parseCDrecordLine(hint);
            }
            else if(hint.startsWith("capacity")) { // old + new free size of CD
                parseCapacityHint(hint);
            }
            else if(hint.startsWith("percentDone")) {
                parsePercentDoneHint(hint);
            }
        } catch(IOException e) {}

        if(hint.equals(hintWriterReserved)) {
            // show insert dialog with the collected info text
            JPanel insertPanel = new JPanel();
            insertPanel.setLayout(new BoxLayout(insertPanel, BoxLayout.Y_AXIS));
            insertPanel.add(Box.createVerticalStrut(10));
            // The collected infoStr is shown here and then cleared, so the next reservation does
            // not show the same text again.
            JComponent c = MainWin.createViewer(infoStr);
            c.setAlignmentX(0);
            insertPanel.add(c);
            insertPanel.add(Box.createVerticalStrut(5));
            Object[] options = { cancelButton, offlineButton };
            optionPane = new JOptionPane(insertPanel,
                                         JOptionPane.INFORMATION_MESSAGE,
                                         JOptionPane.DEFAULT_OPTION,
                                         null, options);
            show(optionPane, i18n("titleInsertCD"));
            infoStr = "";
        }
        else if(hint.equals(hintCDdetected)) {
            // From here a window close no longer cancels, because handleWindowEvent only reacts
            // while waiting or verifying.
            mode = MEDIUM_DETECTED;
            Log.put("Medium detected");
            burnDialog.setRange(0, 100);
            show(burnDialog, i18n("titleBurnSessionControl"));
        }
        else if(hint.equals(hintBlankingTOC)) {
            Log.put("");
            Log.put("cdrecord blank=fast started ==>");
            burnDialog.setMessage(i18n("blankingTOC"));
        }
        else if(hint.equals(hintDVDFormatStarted)) {
            Log.put("");
            Log.put("dvd+rw-format started ==>");
            burnDialog.setMessage(i18n("BurnDialog.formatting"));
        }
        else if(hint.equals(hintMakingImage)) {
            Log.put("");
            Log.put("mkisofs started ==>");
            setTitle(i18n("titleCreateImage"));
            burnDialog.setMessage(i18n("createImage"));
        }
        else if(hint.equals(hintCDrecordStarted)) {
            Log.put("");
            Log.put("cdrecord started ==>");
            setTitle(i18n("titleBurn"));
            burnDialog.setMessage(i18n("burn"));
            // Progress restarts at each tool start; the range stays as set on medium detection or
            // by a later track line.
            burnDialog.setProgress(0);
        }
        else if(hint.equals(hintGrowisofsStarted)) {
            Log.put("");
            Log.put("growisofs started ==>");
            setTitle(i18n("titleBurn"));
            burnDialog.setMessage(i18n("burn"));
            burnDialog.setProgress(0);
        }
        else if(hint.equals(hintFixating)) {
            burnDialog.setMessage(i18n("fixating"));
            burnDialog.setProgress(0);
            burnDialog.setRange(0, 100);
        }
        else if(hint.equals(hintCDwasClosed))
            CDwasClosed = true;
        else if(hint.equals(hintVerifying)) {
            // In VERIFY, cancelCommand sends a cancel hint and showResult still shows a result
            // after a cancel; the cancel button appears in burnDialog only from this phase on.
            mode = VERIFY;
            Log.put("");
            Log.put("CDWverify started ==>");
            setTitle(i18n("titleVerifying"));
            burnDialog.setMessage(i18n("verifying"));
            burnDialog.setProgress(0);
            burnDialog.setRange(0, 100);
            burnDialog.addButton(cancelButton);
        }
        else if(hint.equals("reload medium")) {
            // no percent view possible here
            burnDialog.setMessage(i18n("BurnDialog.reload"));
            // While reloading no percentage is known, so the bar runs indeterminate with its text
            // hidden until reload medium done.
            burnDialog.setIndeterminate(true);
        }
        else if(hint.equals("reload medium done")) {
            // percent view for verifying only
            burnDialog.setMessage(i18n("verifying"));
            burnDialog.setIndeterminate(false);
            burnDialog.setProgress(0);
            burnDialog.setRange(0, 100);
        }
        else if(hint.startsWith("Medium ") || hint.indexOf("-> eject") >= 0) {
            Log.put(hint);
            // update dialog
            final Object msg = optionPane.getMessage();
            // Log.getView() is a single component, and adding it to this panel moves it from any
            // earlier parent. The parent check adds it only when it is not already there.
            // invokeAndWait runs the change on the event thread and waits for it; its exceptions
            // are ignored.
            if(msg instanceof JPanel && Log.getView().getParent() != msg) {
                try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        Log.getView().setAlignmentX(0);
                        ((JPanel)msg).add(Log.getView());
                        show(optionPane, i18n("titleInsertCD"));
                    }
                });
                } catch(Exception e) {}
            }
        }
    }

    void processInfo(String info) {
        // translate the request to insert the master CD
        String masterStr =
"Please insert the master CD into the drive No.";
        // The fixed English request is replaced by the localized Burn.insertMaster text and
        // followed by two HTML line breaks before the superclass handles the info.
        if(info.indexOf(masterStr) >= 0) {
            info = CDcreator.replaceAll(info, masterStr,
                                        i18n("Burn.insertMaster"));
            info = info + "<br><br>\n";
        }
        super.processInfo(info);
    }

    void processLog(String logBuf) {
        // Example: in "Track 01: 12 of 75 MB written [buf  97%]", b first points at '['. Adding 4
        // moves it to the space after "buf", the loop skips spaces and "97" is parsed. Text that
        // is not a number is dropped without error.
        if(logBuf.startsWith("Track ")) {
            // extract the buffer fill level from "[buf NN%]"
            int b = logBuf.indexOf("[buf ");
            if(b > 0) {
                int e = logBuf.indexOf("%]", b);
                if(e > b) {
                    b += 4;
                    while(logBuf.charAt(b) == ' ')
                        b++;
                    String percent = logBuf.substring(b, e);
                    try {
                        int n = Integer.parseInt(percent);
                        burnDialog.setBuffer(n);
                    } catch(Exception e2) {}
                }
            }
        }
    }

    public void run() {
        // The reservation pane is created first, so optionPane exists when rank and medium hints
        // arrive.
        Object[] reserveOptions = { cancelButton, offlineButton };
        optionPane = new JOptionPane(i18n("reserve"),
                                     JOptionPane.INFORMATION_MESSAGE,
                                     JOptionPane.DEFAULT_OPTION,
                                     MainWin.getIcon("burn.png"),
                                     reserveOptions, reserveOptions[1]);
        showCentered(optionPane, i18n("titleReserve"));

		// start from the default options
        execCommand("resetOptions");
        execOptions();
        if(Options.format)
            execCommand("setFormat");
        // A speed of 0 or less sends no setSpeed, and the server keeps the default left by
        // resetOptions.
        if(Options.speed > 0)
            execCommand("setSpeed " + Options.speed);
        // Set just before the burn command starts, so a window close from now on cancels it.
        mode = WAITING_FOR_WRITER;
        execBurnCommand();
        burnSessionResult = lastResult;
        burnSessionResultOK = lastResultOK();
        super.run();
    }

    void showResult() {
        // A cancel before verification shows nothing. Otherwise the dialog is built once and
        // redisplayed each time details is chosen.
        if(cancel && mode != VERIFY)
            // no result dialog if canceled before verifying
            return;
        JDialog dlg;
        if(burnSessionResultOK) {
            dlg = createSuccessDialog();
        }
        else {
            dlg = createErrorDialog();
        }
        for(;;) {
            // reset initial value and selection before each display
            optionPane.setInitialValue(options[1]);
            // Resetting the initial value and value before each display means the check below
            // reads only the choice from this display.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            dlg.show();
            if(optionPane.getValue() == options[0])
                new LogWin().show();
            else
                break;
        }
    }
}
