/*
 * Debug output of the client. debug prints a topic and a message on standard output, but only
 * when the "debug" setting switched it on (see CDcreator.readSettings).
 */

/**
 * Debug switch and output.
 */
public class Version {
    /**
     * Set from the settings at start; false keeps debug silent.
     */
    static boolean debug = false;

    public static void debug(String topic, String message) {
        if (debug) {
            System.out.println("[" + topic + "] " + message);
        }
    }
} // class Version
