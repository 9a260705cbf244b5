/*
 * Thrown by Command.exec when a command ended with an ERR reply or was cancelled; the text of the
 * failure stays in the command's lastResult.
 */

/**
 * A command failed or was cancelled.
 */
public class CommandError extends Exception {
    public CommandError() {
        super();
    }
} // class CommandError
