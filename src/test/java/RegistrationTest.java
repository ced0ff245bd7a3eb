import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The licence check against the stand-in licence server and against no server. */
public class RegistrationTest {
    static Process server;
    static File log;
    static int port;
    static Display display;
    static Shell shell;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        log = File.createTempFile("licence", ".log");
        log.deleteOnExit();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/licence-server/LicenceServer.java", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        for(int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch(Exception e) {
                assertTrue(i < 300 && server.isAlive(), "licence stand-in did not start");
                Thread.sleep(100);
            }
        }
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterAll
    static void stop() {
        server.destroy();
        shell.dispose();
    }

    /** Answers the dialogs in turn: types the code into a Text (if any) and presses "OK". */
    static void pressOK(int[] pressed) {
        display.timerExec(250, () -> {
            shells:
            for(Shell s : display.getShells()) {
                if(s == shell || s.isDisposed()) {
                    continue;
                }
                for(Control c : s.getChildren()) {
                    if(c instanceof Text) {
                        ((Text) c).setText("ABCD-1234");
                    }
                }
                for(Control c : s.getChildren()) {
                    if(c instanceof Button && "OK".equals(((Button) c).getText())) {
                        pressed[0]++;
                        c.notifyListeners(SWT.Selection, new Event());
                        break shells;
                    }
                }
            }
            if(pressed[0] < 2) {
                pressOK(pressed);
            }
        });
    }

    /** Sends the code dialog's answer, then closes the refusal note. */
    boolean register(String udid) {
        int[] pressed = new int[1];
        pressOK(pressed);
        boolean ok = Registration.registerUDID(udid, "iPhone", shell, () -> fail("reload"));
        assertEquals(2, pressed[0], "code dialog and refusal note answered");
        return ok;
    }

    @Test
    void standInRefusesCodeAndTrialStays() throws Exception {
        System.setProperty("licence.server", "http://127.0.0.1:" + port);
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
