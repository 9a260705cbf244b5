/*
 * The one log of the session. put appends a line to a text area on the event thread; getView
 * returns the single scroll pane around it, which BurnDialog, Burn and LogWin add to their panels
 * in turn, so the log always moves to the panel that shows it last.
 */
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shared session log.
 */
public class Log {
    private static final JTextArea text = new JTextArea();
    private static final JScrollPane view = new JScrollPane(text);

    static {
        text.setEditable(false);
    }

    public static void put(final String line) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    text.append(line + "\n");
                    text.setCaretPosition(text.getDocument().getLength());
                }
            });
    }

    public static JComponent getView() {
        return view;
    }
} // class Log
