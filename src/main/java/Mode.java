/*
 * The medium in use. Command.processInfo puts its name in place of "CD-R(W)" in the daemon's info
 * text; CDcreator.readSettings may set another one, e.g. "DVD+RW".
 */

/**
 * Current mode of the client.
 */
public class Mode {
    static String medium = "CD-R(W)";
} // class Mode
