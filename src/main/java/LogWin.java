/*
 * Window with the session log, opened from the details choice of a burn result. It is modal, so
 * show blocks until it is closed and Burn.showResult then redisplays its result dialog.
 */
import java.awt.BorderLayout;

import javax.swing.JDialog;

/**
 * Modal window showing the log.
 */
public class LogWin extends JDialog {
    public LogWin() {
        super(CDcreator.frame, CDcreator.i18n("details"), true);
        getContentPane().add(Log.getView(), BorderLayout.CENTER);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(500, 300);
        MainWin.center(this);
    }
} // class LogWin
