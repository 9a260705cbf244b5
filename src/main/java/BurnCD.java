/*
 * The burn of the main window: burns the files of one folder. Burn.run sends the options and
 * calls execBurnCommand; the daemon runs on this machine and reads the folder itself.
 */
import java.io.File;

/**
 * Burns a folder.
 */
public class BurnCD extends Burn {
    final File folder;

    BurnCD(File folder) {
        this.folder = folder;
    }

    protected void execOptions() {
        execSetProjectInfo();
    }

    protected void execBurnCommand() {
        execCommand("burn " + spaceToEsc(folder.getAbsolutePath()));
    }
} // class BurnCD
