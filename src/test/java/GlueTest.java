/*
 * Exercises small static helpers: device type naming, resource lookup failure, image path
 * detection and temporary directory creation. Each test is independent and shares no state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GlueTest {

    @Test
    public void mapTypeToNameKnownUnknownAndNull() {
        // A known model identifier gives its display name, unknown identifiers in a family fall
        // back to the bare family prefix, and null gives a generic label.
        assertEquals("iPhone 6", Splitter.mapTypeToName("iPhone7,2"));
        assertEquals("iPhone", Splitter.mapTypeToName("iPhone1,1"));
        assertEquals("iPhone", Splitter.mapTypeToName("iPhone99,1"));
        assertEquals("iPad", Splitter.mapTypeToName("iPad8,1"));
        assertEquals("iOS Device", Splitter.mapTypeToName(null));
    }

    @Test
    public void missingResourceThrowsNamingIt() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Util.getHTMLResURL("res/nothing/here.html"));
        assertTrue(e.getMessage().contains("res/nothing/here.html"));
    }

    @Test
    public void isImageIgnoresCase() {
        // An upper-case extension still counts as an image, and a null path is answered false
        // rather than thrown.
        assertTrue(Util.isImage("Media/DCIM/100APPLE/5003.JPG"));
        assertFalse(Util.isImage("Library/SMS/sms.db"));
        assertFalse(Util.isImage(null));
    }

    @Test
    public void tempDirectoryIsNewAndInsideParent(@TempDir File root) throws Exception {
        File d = Util.createTempDirectory(root);
        assertEquals(root.getCanonicalFile(), d.getParentFile().getCanonicalFile());
        assertTrue(d.isDirectory());
        assertEquals(0, d.list().length);
        // The generated name must stay file-system friendly: letters, digits, underscore and
        // hyphen only.
        assertTrue(d.getName().matches("[A-Za-z0-9_-]+"));
    }
}
