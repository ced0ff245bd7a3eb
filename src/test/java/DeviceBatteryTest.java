/*
 * Exercises DeviceBattery's calls to the device.tool program against a fresh copy of stubs/device
 * made before each test. The calls list UDIDs, read device info as plist text, sum media folder
 * sizes while reporting progress, and delete a media path. recorder() supplies a PhoneReport that
 * records progress percents without a display, and a missing tool must yield null or empty
 * results.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceBatteryTest {

    /**
     * The UDID that the copied device tree answers to.
     */
    static final String UDID = "5e0c3a9d7f21b6e48c0d2a1f9b7e3c5d8a6f4b20";

    @TempDir
    Path tmp;

    @BeforeEach
    void copyStandIn() throws Exception {
        Path src = Paths.get("stubs/device");
        try (Stream<Path> all = Files.walk(src)) {
            // Files.walk visits a directory before its contents, so each directory is created
            // before files are copied into it.
            for (Path p: (Iterable<Path>) all::iterator) {
                Path dst = tmp.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Points DeviceBattery at this test's copy, so deletions in one test do not carry over to
        // the next.
        System.setProperty("device.tool", tmp.resolve("devicetool").toString());
    }

    @Test
    void listsDevicesAndReadsInfo() throws Exception {
        assertArrayEquals(new String[] { UDID }, DeviceBattery.getDeviceUDIDs());
        // the tool matches UDIDs without regard to case
        String info = DeviceBattery.getDeviceInfo(UDID.toUpperCase());
        NSDictionary dict = (NSDictionary) PropertyListParser.parse(info.getBytes(StandardCharsets.UTF_8));
        assertEquals("Example iPhone", BrowserUI.getStringOrDefault(dict, "DeviceName", null));
        assertEquals("iPhone7,2", BrowserUI.getStringOrDefault(dict, "ProductType", null));
        assertEquals("8.4", BrowserUI.getStringOrDefault(dict, "ProductVersion", null));
        // an unknown UDID makes the tool exit non-zero: no answer
        assertNull(DeviceBattery.getDeviceInfo("missing_udid"));
    }

    @Test
    void measuresMediaAndDeletesThumbnails() throws Exception {
        PhoneReport caller = recorder();
        Map<String, Long> sizes = DeviceBattery.getMediaSizes(UDID, caller);
        // The empty key holds the total for the whole media folder: 98 + 40 + 60 = 198.
        assertEquals(198L, sizes.get(""));
        assertEquals(98L, sizes.get("/DCIM"));
        assertEquals(40L, sizes.get("/PhotoData"));
        assertEquals(60L, sizes.get("/iTunes_Control/Music"));
        // The final progress report is 1.0; percents is static and never cleared, so only its last
        // entry is checked.
        assertEquals(Double.valueOf(1.0), Recorder.percents.get(Recorder.percents.size() - 1));

        File media = tmp.resolve(UDID + "/media").toFile();
        DeviceBattery.deletePath(UDID, "/PhotoData/Thumbnails", caller);
        assertFalse(new File(media, "PhotoData/Thumbnails").exists());
        assertTrue(new File(media, "DCIM/100APPLE/IMG_0001.JPG").exists());
        // All 40 bytes under PhotoData were thumbnails, so it now measures 0.
        assertEquals(0L, DeviceBattery.getMediaSizes(UDID, caller).get("/PhotoData"));
    }

    @Test
    void missingToolIsNoAnswer() throws Exception {
        System.setProperty("device.tool", tmp.resolve("no-such-tool").toString());
        assertNull(DeviceBattery.getDeviceUDIDs());
        assertNull(DeviceBattery.getAppInfo(UDID));
        assertTrue(DeviceBattery.getMediaSizes(UDID, recorder()).isEmpty());
    }

    // A PhoneReport without a Display: allocated without running its constructor, recording progress.
    static PhoneReport recorder() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // allocateInstance creates a Recorder without running any constructor, so super(null)
        // never executes.
        return (PhoneReport) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Recorder.class);
    }

    static class Recorder extends PhoneReport {
        /**
         * Shared by every recorder across all tests.
         */
        static final List<Double> percents = new ArrayList<Double>();

        Recorder() {
            super(null);
        }

        /**
         * Collects each progress value instead of updating a window.
         */
        public void incrementPhaseProgressToPercent(double percent) {
            percents.add(percent);
        }

        /**
         * Status text is ignored.
         */
        public void updateDetailStatusText(String status) {
        }
    }
}
