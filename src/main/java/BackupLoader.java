import java.io.File;

/**
 * Where the iTunes backups live.
 */
public class BackupLoader {

    // The property "backup.dir" when set (read on each call), else the OS's backup folder.
    public static String getBackupPath() {
        String dir = System.getProperty("backup.dir");
        if (dir != null && !dir.isEmpty()) {
            return new File(dir).getAbsolutePath();
        }
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name", "");
        File f;
        if (os.startsWith("Mac")) {
            f = new File(home, "Library/Application Support/MobileSync/Backup");
        } else if (os.startsWith("Windows")) {
            String appData = System.getenv("APPDATA");
            if (appData == null) {
                appData = new File(home, "AppData/Roaming").getPath();
            }
            f = new File(appData, "Apple Computer/MobileSync/Backup");
        } else {
            f = new File(home, "MobileSync/Backup");
        }
        return f.getAbsolutePath();
    }
}
