import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Small helpers shared by the windows and the reports.
 */
public class Util {

    private static final String MAJOR_VERSION = "1";

    private static final String[] IMAGE_SUFFIXES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff" };

    // Where res/ was unpacked when running from a jar; null until first needed.
    private static File unpackedRes;

    /**
     * A file: URL for a resource under res/ (no leading slash). From a jar the whole res/ tree is
     * unpacked once, since WebKit cannot load jar: URLs and pages link to each other relatively.
     */
    public static String getHTMLResURL(String resPath) {
        URL u = Util.class.getResource(resPath);
        if (u == null) {
            throw new IllegalStateException("Missing resource: " + resPath);
        }
        if (!"jar".equals(u.getProtocol())) {
            return u.toExternalForm();
        }
        try {
            return new File(unpackRes(u), resPath).toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot unpack resource: " + resPath, e);
        }
    }

    private static synchronized File unpackRes(URL inJar) throws IOException {
        if (unpackedRes != null) {
            return unpackedRes;
        }
        final File tmp = Files.createTempDirectory("res").toFile();
        JarURLConnection conn = (JarURLConnection) inJar.openConnection();
        conn.setUseCaches(false);
        try (JarFile jar = conn.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry e = entries.nextElement();
                if (!e.getName().startsWith("res/") || e.isDirectory() || e.getName().contains("..")) {
                    continue;
                }
                File out = new File(tmp, e.getName());
                out.getParentFile().mkdirs();
                try (InputStream in = jar.getInputStream(e)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                FileUtils.deleteQuietly(tmp);
            }
        });
        unpackedRes = tmp;
        return tmp;
    }

    // Short name of the running program; goes raw into JS strings and HTML, so no quotes, \, < or &.
    public static String getProductName() {
        switch (Kind.softwareKind) {
            case CLEANER:
                return "Examplesoft Phone Report";
            case BATTERY:
                return "Examplesoft Battery Log";
            case ACTIVITY:
                return "Vaultmend Activity Transfer";
            case REPAIR:
            default:
                return "Examplesoft Mender";
        }
    }

    public static String getMajorVersionString() {
        return getProductName() + " " + MAJOR_VERSION;
    }

    // The flag is always true and has no effect.
    public static void openURLInBrowser(String url, boolean flag) {
        launch(url);
    }

    public static void openFolderInFinderExplorer(String path) {
        launch(path);
    }

    public static void openFile(String absolutePath) {
        launch(absolutePath);
    }

    // Hands the target to the system's handler without waiting; never throws.
    private static void launch(String target) {
        if (target == null) {
            return;
        }
        String os = System.getProperty("os.name", "");
        String cmd = os.startsWith("Mac") ? "open" : os.startsWith("Windows") ? "explorer" : "xdg-open";
        try {
            new ProcessBuilder(cmd, target)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (Exception e) {
            System.out.println("cannot open " + target + ": " + e);
        }
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase(Locale.ROOT);
        for (String s : IMAGE_SUFFIXES) {
            if (p.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    // A new empty directory inside parent, named only from [A-Za-z0-9_-]; kept after exit.
    public static File createTempDirectory(File parent) throws IOException {
        return Files.createTempDirectory(parent.toPath(), "copy-").toFile();
    }

    // A file: URL FOP can load that is also safe as XML text.
    public static String imgSrcUrl(String absolutePath) {
        return new File(absolutePath).toURI().toASCIIString().replace("&", "%26");
    }

    // The update notice is the welcome pages' banner, so there is nothing to do here.
    public static void doUpdateCheck(boolean b1, boolean b2, Shell shell) {
    }

    // The requested size when it fits the parent's or the primary monitor's client area, else clamped.
    public static Rectangle calculateWindowLocation(Shell parent, Display d, int width, int height) {
        Rectangle area = parent != null ? parent.getClientArea() : d.getPrimaryMonitor().getClientArea();
        int w = Math.min(width, area.width);
        int h = Math.min(height, area.height);
        return new Rectangle(area.x + (area.width - w) / 2, area.y + (area.height - h) / 2, w, h);
    }
}
