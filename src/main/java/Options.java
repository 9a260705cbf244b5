/*
 * Burn options sent by Burn.run and Burn.execSetProjectInfo. CDcreator.readSettings fills them
 * from the settings at start.
 */

/**
 * Options of a burn.
 */
public class Options {
    static boolean format = false; // send setFormat (blank or format the medium first)
    static int speed = 0;          // writing speed, 0 or less keeps the daemon's default
    static ProjectInfo projectInfo = new ProjectInfo();

    /**
     * Texts sent with setProjectInfo.
     */
    static class ProjectInfo {
        String from = "";
        String to = "";
        String label = "";
        String contents = "";
    }
} // class Options
