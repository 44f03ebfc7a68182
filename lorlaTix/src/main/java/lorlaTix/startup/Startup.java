package lorlaTix.startup;

import java.awt.AWTEvent;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

import com.minerex.j2e.SplashCloseOnWindow;

import lorlaTix.Constance;

public class Startup {

    /** Held for the life of the program; a second copy cannot take it. */
    private static FileLock appLock;

    /**
     * Ends the program, after telling the user, when another copy already runs. The lock is on a
     * file in the temporary folder and is freed by the system when the holder ends.
     */
    public static void checkAppLock() {
        try {
            File lockFile = new File(System.getProperty("java.io.tmpdir"), "lorlaTix.lock");
            appLock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
        } catch (IOException e) {
            appLock = null;
        }
        if (appLock == null) {
            JOptionPane.showMessageDialog(null, "โปรแกรม " + Constance.PROGRAM_NAME + " กำลังทำงานอยู่แล้ว", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Closes a start-up splash, the JVM's or the native launcher's (j2e.app.path), when the first
     * window opens.
     */
    public static void setupLookAndFeels() {
        if (System.getProperty("j2e.app.path") != null || SplashScreen.getSplashScreen() != null)
            Toolkit.getDefaultToolkit().addAWTEventListener(new SplashCloseOnWindow(), AWTEvent.WINDOW_EVENT_MASK);
    }
}
