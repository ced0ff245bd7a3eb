import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The iPhone, reached through the device tool: the program named by the system property
 * device.tool (default "devicetool" on the PATH). Each method runs one call of the tool and reads
 * its standard output. A call that cannot run or exits non-zero is no answer. Nothing throws and
 * SWT is never touched, so every method may run on a worker thread.
 */
public class DeviceBattery {

    public static String[] getDeviceUDIDs() {
        String out = run("list");
        if (out == null) return null;
        return out.lines().toArray(String[]::new);
    }

    public static String getDeviceInfo(String udid) {
        return run("info", udid);
    }

    public static String getDeviceInfoForDomain(String udid, String domain) {
        return run("info", udid, domain);
    }

    public static String getBatteryInfo(String udid) {
        return run("battery", udid);
    }

    public static String getAppInfo(String udid) {
        return run("apps", udid);
    }

    public static String getAppLayout(String udid) {
        return run("layout", udid);
    }

    public static void getAppIcon(String udid, String bundleID, String destPngPath) {
        run("icon", udid, bundleID, destPngPath);
    }

    /**
     * Recursive byte totals keyed by path under the media root ("" for the root, else a leading
     * "/" and no trailing one). Never null: no answer gives an empty map.
     */
    public static Map<String, Long> getMediaSizes(String udid, PhoneReport caller) {
        Map<String, Long> sizes = new TreeMap<String, Long>();
        progress(caller, 0.0, "Measuring photo and music folders on the device...");
        String out = run("sizes", udid);
        if (out != null) {
            // Lines are BYTES<TAB>/path; the root's line ends with the tab.
            for (String line: out.lines().toArray(String[]::new)) {
                int tab = line.indexOf('\t');
                if (tab < 0) continue;
                try {
                    sizes.put(line.substring(tab + 1), Long.valueOf(line.substring(0, tab).trim()));
                } catch (NumberFormatException e) {
                    // a malformed line is skipped
                }
            }
        }
        progress(caller, 1.0, "");
        return sizes;
    }

    public static void deletePath(String udid, String devicePath, PhoneReport caller) {
        progress(caller, 0.0, "Deleting " + devicePath + " on the device...");
        run("delete", udid, devicePath);
    }

    // Progress goes to the page; a failure there (e.g. a closed window) must not stop the caller.
    private static void progress(PhoneReport caller, double percent, String text) {
        try {
            caller.incrementPhaseProgressToPercent(percent);
            caller.updateDetailStatusText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // One call of the tool: its standard output as UTF-8, or null when it cannot run or fails.
    private static String run(String... args) {
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("device.tool", "devicetool"));
        for (String a: args) {
            if (a == null) return null;
            cmd.add(a);
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process p = pb.start();
            p.getOutputStream().close();
            byte[] out;
            try (InputStream in = p.getInputStream()) {
                out = in.readAllBytes();
            }
            if (p.waitFor() != 0) return null;
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("device tool: " + e);
            return null;
        }
    }
}
