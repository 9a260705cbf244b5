/*
 * Starts the client: reads the settings, opens the socket to the burning daemon and shows the
 * main window over the folder to burn (the first argument, else the current folder). Its static
 * members are shared by the commands: the connection, the windows that own their dialogs, the
 * texts and a few helpers.
 *
 * Settings are read from cdcreator.properties in the working folder, and a -D system property of
 * the same name wins: daemon.host, daemon.port, daemon.web, format, speed, medium,
 * askForProjectInfo, projectInfo.from, projectInfo.to, projectInfo.label, projectInfo.contents,
 * debug.
 */
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.FocusManager;

/**
 * Start and shared state of the client.
 */
public class CDcreator {
    static JFrame frame;          // owner of the command dialogs
    static MainWin mainWin;       // parent of the result dialogs
    static InputStream inStream;  // replies of the daemon, also the lock of the reading
    static DataOutputStream outStream; // commands to the daemon
    static Locale locale = Locale.getDefault();
    static boolean askForProjectInfo = false;
    static String serverURL = "http://localhost:8735"; // the daemon's web server

    static final Properties settings = new Properties();
    static ResourceBundle texts;

    public static void main(String[] args) {
        readSettings();
        try {
            Socket socket = new Socket(setting("daemon.host", "localhost"),
                                       Integer.parseInt(setting("daemon.port", "8734")));
            inStream = new BufferedInputStream(socket.getInputStream());
            outStream = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null,
                                          i18n("CDcreator.noDaemon") + "\n" +
                                          e.getLocalizedMessage(),
                                          i18n("error"), JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        mainWin = new MainWin(new File(args.length > 0 ? args[0] : "."));
        frame = mainWin;
        mainWin.setVisible(true);
    }

    static String setting(String key, String def) {
        return System.getProperty(key, settings.getProperty(key, def));
    }

    static void readSettings() {
        File file = new File("cdcreator.properties");
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                settings.load(in);
                in.close();
            } catch (IOException e) {
                System.out.println("cdcreator.properties: " + e.getLocalizedMessage());
            }
        }
        serverURL = setting("daemon.web", serverURL);
        Options.format = Boolean.valueOf(setting("format", "false")).booleanValue();
        Options.speed = Integer.parseInt(setting("speed", "0"));
        Mode.medium = setting("medium", Mode.medium);
        askForProjectInfo = Boolean.valueOf(setting("askForProjectInfo", "false")).booleanValue();
        Options.projectInfo.from = setting("projectInfo.from", "");
        Options.projectInfo.to = setting("projectInfo.to", "");
        Options.projectInfo.label = setting("projectInfo.label", "");
        Options.projectInfo.contents = setting("projectInfo.contents", "");
        Version.debug = Boolean.valueOf(setting("debug", "false")).booleanValue();
    }

    /**
     * The text of key in the bundle, or the key itself when the bundle has none.
     */
    static String i18n(String key) {
        try {
            if (texts == null) {
                texts = ResourceBundle.getBundle("texts", locale);
            }
            return texts.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    static String replaceAll(String s, String what, String with) {
        return s.replace(what, with);
    }

    static boolean isNetscapeVM() {
        return System.getProperty("java.vendor", "").indexOf("Netscape") >= 0;
    }

    /**
     * A viewer of a bundled HTML page, or null when the page is missing.
     */
    static JEditorPane getHTML(String resource) {
        URL url = CDcreator.class.getResource("/" + resource);
        if (url == null) {
            return null;
        }
        try {
            JEditorPane viewer = new JEditorPane(url);
            viewer.setEditable(false);
            return viewer;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows a page of the daemon's web server in a window owned by the active one, so that a
     * modal command dialog does not block it.
     */
    static void showServerDocument(String path) {
        JEditorPane viewer = new JEditorPane();
        viewer.setEditable(false);
        try {
            viewer.setPage(new URL(serverURL + path));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(FocusManager.getCurrentManager().getActiveWindow(),
                                          serverURL + path + "\n" + e.getLocalizedMessage(),
                                          i18n("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        JDialog window = new JDialog(FocusManager.getCurrentManager().getActiveWindow(),
                                     i18n("showStatus"));
        window.getContentPane().add(new JScrollPane(viewer));
        window.setSize(500, 300);
        MainWin.center(window);
        window.setVisible(true);
    }

    static void closeMainWin() {
        if (mainWin != null) {
            mainWin.dispose();
        }
        System.exit(0);
    }
} // class CDcreator
