/*
 * Keeps the run's licence state in memory and talks to the licence server over HTTP. registerUDID
 * asks for a code in a modal SWT dialog and posts it with the device id through send. On an
 * accepted answer it records the id in lower case along with the code, and isTrialForUDID and
 * getLicenseCode then read that shared state. Nothing is stored on disk, so each run starts with
 * every device in trial. The dialog helpers create shells and run their own event loop, so they
 * must be called on the display thread.
 */
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The licence check. Codes are checked by the licence server (system property licence.server):
 * POST /register with the form code=...&udid=... is accepted only by a 200 answer whose body is
 * "accepted"; GET /latest?version=... reports a newer version only by a 200 answer "newer ...".
 * Anything else, or no answer, is a refusal.
 */
public class Registration {
    private static final String VERSION = "1.0";
    /**
     * Thread-safe set of accepted ids, always lower-case, so lookups ignore case: accepting "ABC"
     * makes isTrialForUDID("abc") false.
     */
    private static final Set<String> acceptedUDIDs = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a code set on the display thread is seen by other threads calling
     * getLicenseCode.
     */
    private static volatile String licenseCode = "";

    public static boolean isTrialForUDID(String udid) {
        // A null id always counts as trial.
        return udid == null || !acceptedUDIDs.contains(udid.toLowerCase());
    }

    public static boolean isPerDeviceTrial() {
        return true;
    }

    public static long remainingActivations() {
        return 0;
    }

    public static String getLicenseCode() {
        // Returned form-encoded, ready to place into a query string.
        return URLEncoder.encode(licenseCode, StandardCharsets.UTF_8);
    }

    /** Asks for a licence code and has the server check it; true only if accepted. */
    public static boolean registerUDID(String udid, String deviceName, Shell shell, Reloadable page) {
        try {
            // Blocks in the dialog's event loop until OK, Cancel or close.
            String code = askCode(shell, deviceName);
            if(code == null) {
                return false;
            }
            // Both values are form-encoded, so an & or = inside a code cannot split the form; a
            // null id is sent as an empty value.
            String form = "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                    + "&udid=" + URLEncoder.encode(udid == null ? "" : udid, StandardCharsets.UTF_8);
            HttpRequest req = HttpRequest.newBuilder(URI.create(server() + "/register"))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build();
            String answer = send(req);
            // The trimmed answer must be exactly "accepted"; with a null id nothing is recorded
            // even if the server accepts.
            if(udid != null && answer != null && answer.equals("accepted")) {
                acceptedUDIDs.add(udid.toLowerCase());
                licenseCode = code;
                return true;
            }
            // Any other answer, including no answer at all, shows a refusal note and returns
            // false.
            note(shell, "The licence code was not accepted.");
        } catch(Exception e) {
            // Exceptions from the dialogs or from building the request end here and count as
            // refusal.
            e.printStackTrace();
        }
        return false;
    }

    public static void openLicenseManagement() {
        try {
            Display d = Display.getDefault();
            Shell parent = d.getActiveShell();
            // Without an active shell, a temporary one parents the box and is disposed after it
            // closes.
            Shell own = parent == null ? new Shell(d) : null;
            MessageBox box = new MessageBox(own != null ? own : parent, SWT.ICON_INFORMATION | SWT.OK);
            box.setText("Licence Management");
            box.setMessage("No licence is registered on this computer.");
            box.open();
            if(own != null) {
                own.dispose();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** True unless the server names a newer version. */
    public static boolean isLatestVersionUnregistered() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(server() + "/latest?version=" + VERSION))
                    .timeout(Duration.ofSeconds(5)).GET().build();
            String answer = send(req);
            // An unreachable server, a non-200 status or any body not starting with "newer" all
            // count as latest.
            return answer == null || !answer.startsWith("newer");
        } catch(Exception e) {
            return true;
        }
    }

    private static String server() {
        String s = System.getProperty("licence.server", "https://licence.vendor.example");
        // Strips one trailing slash so the paths join cleanly: a value ending in "/" loses that
        // slash before "/register" is appended.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** The trimmed body of a 200 answer, else null. */
    private static String send(HttpRequest req) {
        try {
            // A new client per call with a 3-second connect limit; each request also carries its
            // own 5-second timeout.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, and any exception, gives null, which callers treat as
            // refusal.
            return resp.statusCode() == 200 ? resp.body().trim() : null;
        } catch(Exception e) {
            return null;
        }
    }

    private static Shell dialog(Shell parent, String title) {
        int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
        // A null or disposed parent falls back to a top-level shell on the default display.
        Shell s = parent != null && !parent.isDisposed() ? new Shell(parent, style) : new Shell(Display.getDefault(), style);
        s.setText(title);
        // Two columns: the label and text rows span both, and the two buttons sit side by side.
        s.setLayout(new GridLayout(2, false));
        return s;
    }

    private static void run(Shell s) {
        Display d = s.getDisplay();
        s.pack();
        s.open();
        // Returns only once a button or the close box disposes the shell, so callers can read the
        // result right after.
        while(!s.isDisposed()) {
            if(!d.readAndDispatch()) {
                d.sleep();
            }
        }
    }

    /** The entered code, or null on Cancel or close. */
    private static String askCode(Shell parent, String deviceName) {
        Shell s = dialog(parent, "Register");
        Label label = new Label(s, SWT.NONE);
        label.setText("Enter the licence code" + (deviceName == null ? "" : " for " + deviceName) + ":");
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Text text = new Text(s, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd.widthHint = 300;
        text.setLayoutData(gd);
        Button cancel = new Button(s, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        Button ok = new Button(s, SWT.PUSH);
        ok.setText("OK");
        // A one-element array serves as a holder the listener lambda can write to; it stays null
        // on Cancel or window close.
        String[] result = new String[1];
        cancel.addListener(SWT.Selection, e -> s.dispose());
        ok.addListener(SWT.Selection, e -> {
            // The text is read before dispose because the widget is gone afterwards; an entry of
            // only spaces comes back empty rather than null, so it is still sent.
            result[0] = text.getText().trim();
            s.dispose();
        });
        // Enter in the single-line text field triggers OK.
        s.setDefaultButton(ok);
        run(s);
        return result[0];
    }

    private static void note(Shell parent, String message) {
        Shell s = dialog(parent, "Register");
        new Label(s, SWT.NONE).setText(message);
        Button ok = new Button(s, SWT.PUSH);
        ok.setText("OK");
        ok.addListener(SWT.Selection, e -> s.dispose());
        s.setDefaultButton(ok);
        run(s);
    }
}
