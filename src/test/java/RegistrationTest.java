/*
 * Checks registration and trial status against a local licence server process, whose log records
 * each request it refuses, and against a port where nothing listens. The SWT display and shell are
 * created once for both tests, and the server is stopped after them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence check against the stand-in licence server and against no server. */
public class RegistrationTest {
    static Process server;
    static File log;
    static String standIn;
    static Display display;
    static Shell shell;

    /**
     * Binds an ephemeral loopback port and closes it at once, which gives a port number with no
     * listener, so connections to it fail.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        log = File.createTempFile("licence", ".log");
        log.deleteOnExit();
        server = UiTestSupport.startLicenceServer(log);
        // Kept so that a test can point licence.server back at this server after another test has
        // replaced the property.
        standIn = System.getProperty("licence.server");
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterAll
    static void stop() {
        server.destroy();
        shell.dispose();
    }

    /** Sends the code dialog's answer, then closes the refusal note. */
    boolean register(String udid) {
        // The answers are queued before the call: first the code entry, then the dismissal of the
        // refusal note. The reload callback fails the test if registration ever invokes it.
        UiTestSupport.answerDialog("ABCD-1234", "OK");
        UiTestSupport.answerDialog(null, "OK");
        return Registration.registerUDID(udid, "iPhone", shell, () -> fail("reload"));
    }

    @Test
    void standInRefusesCodeAndTrialStays() throws Exception {
        System.setProperty("licence.server", standIn);
        assertFalse(register("ABC123"));
        assertTrue(Files.readString(log.toPath()).contains("refused POST /register"));
        assertTrue(Registration.isTrialForUDID("ABC123"));
        assertTrue(Registration.isTrialForUDID(null));
        assertTrue(Registration.isLatestVersionUnregistered());
        assertTrue(Files.readString(log.toPath()).contains("refused GET /latest"));
    }

    @Test
    void unreachableServerRefuses() throws Exception {
        System.setProperty("licence.server", "http://127.0.0.1:" + freePort());
        assertFalse(register("ABC123"));
        assertTrue(Registration.isTrialForUDID("ABC123"));
    }
}
