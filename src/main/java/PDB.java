import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

// File copies and hard links between an original backup folder and a new one.
public class PDB {
    // A full, independent copy; an existing dst is unlinked first, never written into.
    public static void copyFile(File src, File dst) throws IOException {
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Existing file first, new link second. False on any failure; never overwrites or copies.
    public static boolean hardLinkFile(String existingPath, String newLinkPath) {
        try {
            Files.createLink(Paths.get(newLinkPath), Paths.get(existingPath));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
