/*
 * The main window: the content of the CD to burn, one folder shown in a CDView, and a button that
 * burns it through BurnCD. The static helpers serve the command dialogs: viewers for info and
 * result texts, the bundled icons and the placing of windows.
 */
import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Main window of the client.
 */
public class MainWin extends JFrame {
    final File folder;
    final JButton burnButton = new JButton(CDcreator.i18n("MainWin.burn"));

    public MainWin(File folder) {
        super(folder.getAbsolutePath());
        this.folder = folder.getAbsoluteFile();
        getContentPane().add(new JScrollPane(new CDView(new FileTreeTableModel(this.folder))),
                             BorderLayout.CENTER);
        // The burn runs on its own thread: exec blocks until its dialogs are closed.
        burnButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new Thread(new Runnable() {
                            public void run() {
                                try {
                                    new BurnCD(MainWin.this.folder).exec();
                                } catch (CommandError ce) {
                                    Version.debug("burn", "failed or canceled");
                                }
                            }
                        }).start();
                }
            });
        JPanel buttons = new JPanel();
        buttons.add(burnButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(600, 400);
        center(this);
    }

    /**
     * Places the window in the middle of the screen.
     */
    static void center(Window window) {
        window.setLocationRelativeTo(null);
    }

    /**
     * A read-only viewer for an info or result text: HTML when the text holds tags, else plain
     * lines.
     */
    static JComponent createViewer(String text) {
        JEditorPane viewer =
            new JEditorPane(text.indexOf('<') >= 0 ? "text/html" : "text/plain", text);
        viewer.setEditable(false);
        viewer.setOpaque(false);
        return viewer;
    }

    /**
     * An icon from the bundled images, or null when there is none of that name.
     */
    static Icon getIcon(String name) {
        URL url = MainWin.class.getResource("/images/" + name);
        return url == null ? null : new ImageIcon(url);
    }
} // class MainWin
