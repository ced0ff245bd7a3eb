/*
 * Helpers for SWT UI tests that pump the display's event loop until a condition holds, reading and
 * driving the page in the BrowserUI's browser through JavaScript and jQuery. Every wait goes
 * through pumpUntil, and await also ends early when any thread has stored an uncaught exception in
 * crash, which recordCrashes sets up. answerDialog must be queued before the action that opens a
 * modal dialog, and startLicenceServer starts an extra JVM and points the licence.server property
 * at it.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Drives a window's Browser the way a person would: links, pages, dialogs, with time limits. */
public class UiTestSupport {

    public static final long T = 60000;

    // A background crash, recorded instead of opening the crash reporter's modal box.
    public static volatile Throwable crash;

    /**
     * Call this before the UI starts: only threads without their own handler report here, and
     * await then fails fast with the stored exception.
     */
    public static void recordCrashes() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    public static Display display() {
        return Display.getDefault();
    }

    /**
     * The 50 ms timer wakes sleep() even when no events arrive, so the condition is checked again
     * at least that often; with ms of 0 the loop is skipped and only the final check runs.
     */
    public static boolean pumpUntil(BooleanSupplier c, long ms) {
        Display d = display();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.getAsBoolean()) {
                return true;
            }
            if (!d.readAndDispatch()) {
                d.timerExec(50, () -> { });
                d.sleep();
            }
        }
        return c.getAsBoolean();
    }

    public static String page(BrowserUI ui) {
        return ui.myBrowser.getUrl();
    }

    /**
     * The JavaScript try turns script errors into null, and the Java catch does the same for
     * browser-side failures, so callers can read null as "not yet".
     */
    public static Object js(BrowserUI ui, String expr) {
        try {
            return ui.myBrowser.evaluate("try { return (" + expr + "); } catch (e) { return null; }");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Fails with the current page and any crash when c does not hold within ms. */
    public static void await(BrowserUI ui, String what, BooleanSupplier c, long ms) {
        // Counting a crash as done stops the wait at once instead of pumping for the full ms.
        boolean ok = pumpUntil(() -> crash != null || c.getAsBoolean(), ms);
        assertTrue(ok && crash == null, what + " not reached on " + page(ui) + (crash == null ? "" : ", crash: " + crash));
    }

    public static void awaitJs(BrowserUI ui, String expr, long ms) {
        await(ui, expr, () -> Boolean.TRUE.equals(js(ui, expr)), ms);
    }

    /**
     * The document itself and its jQuery are loaded: getUrl() names a page before it replaces
     * the old document, and the first about:blank reads complete too.
     */
    public static void onPage(BrowserUI ui, String page, long ms) {
        awaitJs(ui, "location.href.endsWith('" + page + "') && document.readyState == 'complete'"
                + " && typeof $ == 'function'", ms);
    }

    public static boolean visible(BrowserUI ui, String selector) {
        return Boolean.TRUE.equals(js(ui, "$('" + selector + "').is(':visible')"));
    }

    public static String text(BrowserUI ui, String selector) {
        Object t = js(ui, "$('" + selector + "').text()");
        return t == null ? "" : t.toString();
    }

    public static void go(BrowserUI ui, String url) {
        // Escaping single quotes keeps the URL inside the JavaScript string literal.
        ui.myBrowser.execute("window.location.href = '" + url.replace("'", "\\'") + "';");
    }

    public static void click(BrowserUI ui, String selector) {
        ui.myBrowser.execute("$('" + selector + "')[0].click();");
    }

    /**
     * The check runs in a display timer, so it also fires inside the modal loop of a dialog opened
     * later. It retries every 100 ms, with no limit, until a visible shell has the named button
     * and has a Text field exactly when text is non-null.
     */
    public static void answerDialog(final String text, final String button) {
        final Display d = display();
        d.timerExec(100, new Runnable() {
            public void run() {
                for (Shell s : d.getShells()) {
                    if (s.isDisposed() || !s.isVisible() || s.getData("answered") != null) {
                        continue;
                    }
                    Button b = (Button) find(s, Button.class, button);
                    Text t = (Text) find(s, Text.class, null);
                    if (b == null || (text == null) != (t == null)) {
                        continue;
                    }
                    // Marking the shell stops a later call from answering the same dialog again
                    // while it closes.
                    s.setData("answered", Boolean.TRUE);
                    if (text != null) {
                        t.setText(text);
                    }
                    b.notifyListeners(SWT.Selection, new Event());
                    return;
                }
                d.timerExec(100, this);
            }
        });
    }

    /**
     * Depth-first search. A non-null label casts the match to Button, so a label may only be given
     * when type is Button.
     */
    private static Control find(Composite c, Class<?> type, String label) {
        for (Control child : c.getChildren()) {
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getText()))) {
                return child;
            }
            if (child instanceof Composite) {
                Control f = find((Composite) child, type, label);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Starts the licence-server stand-in on a free local port, logging to log, and points licence.server at it. */
    public static Process startLicenceServer(File log) throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free loopback port; the socket is closed again
        // so that the child process can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/licence-server/LicenceServer.java", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        // Tries to connect every 100 ms, up to 300 tries (about 30 s). It fails early if the
        // process has exited.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 300 && server.isAlive(), "licence stand-in did not start");
                Thread.sleep(100);
            }
        }
        System.setProperty("licence.server", "http://127.0.0.1:" + port);
        return server;
    }

    public static void close(BrowserUI ui) {
        // The check lets close run safely on a shell that the test has already closed.
        if (!ui.getShell().isDisposed()) {
            ui.getShell().dispose();
        }
    }
}
