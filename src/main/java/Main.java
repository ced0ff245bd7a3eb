/*
 * Prepares a run and reports its crashes. check_webkit takes the program kind from the first
 * argument. On Linux it then stops the process unless ldconfig lists a WebKitGTK library.
 * setup_logfiles redirects System.out and System.err through Tee streams, so every line also lands
 * in one per-run log file in the temp directory. runCrashReporter can be called from any thread:
 * it prints a report, writes it beside that log file (found through the shared logFile field) and
 * shows an error box on the SWT display thread; calling setup_logfiles first is what puts crash
 * files next to the log rather than loose in the temp directory.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Start-up checks, the run's log file and the crash reporter.
 */
public class Main {

    public static Image[] icons = new Image[0];

    // The log file of this run; null until setup_logfiles opened one.
    private static volatile File logFile;

    /**
     * Numbers crash files within one run, starting at 1, so a second crash writes -crash2.txt
     * instead of replacing the first; atomic because crashes can be reported from several threads
     * at once.
     */
    private static final AtomicInteger crashCount = new AtomicInteger();

    /**
     * Picks the kind from the first argument, then checks that WebKitGTK can be loaded on Linux.
     */
    public static void check_webkit(String[] argv) {
        // With no argument the kind already held in Kind.softwareKind is kept; the match is
        // case-insensitive, so "Cleaner" selects CLEANER.
        if (argv != null && argv.length > 0) {
            Kind.SoftwareKind k = null;
            for (Kind.SoftwareKind s : Kind.SoftwareKind.values()) {
                if (s.name().equalsIgnoreCase(argv[0])) {
                    k = s;
                }
            }
            // An unknown kind ends the process with status 2, before any window exists, apart from
            // status 1 used below for missing WebKitGTK.
            if (k == null) {
                System.err.println("Unknown program kind '" + argv[0] + "'; use one of: repair, cleaner, battery, activity");
                System.exit(2);
            }
            Kind.softwareKind = k;
        }

        // Only Linux is checked; other systems return here with the kind already set.
        if (!System.getProperty("os.name", "").startsWith("Linux")) {
            return;
        }
        String[] libs = { "libwebkit2gtk-4.1.so.0", "libwebkit2gtk-4.0.so.37" };
        String listing;
        try {
            // The absolute path is used when executable, since /sbin may not be on PATH for
            // ordinary users; otherwise PATH lookup finds ldconfig.
            String ldconfig = new File("/sbin/ldconfig").canExecute() ? "/sbin/ldconfig" : "ldconfig";
            Process p = new ProcessBuilder(ldconfig, "-p").redirectErrorStream(true).start();
            // The whole output is read before waitFor, so a long listing cannot fill the pipe and
            // block the child; stderr is merged in, so it is searched too.
            listing = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("ldconfig exited with " + p.exitValue());
            }
        } catch (Exception e) {
            // Failing to run ldconfig only warns and lets start-up continue, so a missing ldconfig
            // never stops the program.
            System.err.println("Warning: cannot check for WebKitGTK (" + e + ")");
            return;
        }
        for (String lib : libs) {
            if (listing.contains(lib)) {
                return;
            }
        }
        System.err.println("WebKitGTK not found: install the package libwebkit2gtk-4.1-0 (e.g. apt-get install libwebkit2gtk-4.1-0).");
        System.exit(1);
    }

    /**
     * Copies everything written to System.out and System.err into a log file for this run. If the
     * file cannot be opened, nothing changes.
     */
    public static void setup_logfiles() {
        try {
            // The name joins a second-resolution timestamp with the process id, so two runs
            // started in the same second still get different files.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            File f = new File(System.getProperty("java.io.tmpdir"),
                    "backup-tools-" + stamp + "-" + ProcessHandle.current().pid() + ".log");
            // One buffered stream is shared by both Tee instances; the autoflush PrintStreams push
            // it out on each println.
            OutputStream file = new BufferedOutputStream(new FileOutputStream(f));
            // The current System.out is wrapped before it is replaced, so the console keeps its
            // output; a second call would wrap this Tee in another one and open a second file.
            System.setOut(new PrintStream(new Tee(System.out, file), true));
            System.setErr(new PrintStream(new Tee(System.err, file), true));
            // Set only after both streams are redirected, so runCrashReporter finds a log file
            // only once output really goes into it.
            logFile = f;
            System.out.println("log file: " + f.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("cannot open log file: " + e);
        }
    }

    // Writes to the console, then to the shared log file; a failing file never stops the console.
    private static class Tee extends OutputStream {
        private final OutputStream console;
        private final OutputStream file;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        public void write(int b) throws IOException {
            // An exception from the console still propagates to the caller; the wrapping
            // PrintStream turns it into its error flag.
            console.write(b);
            // Both Tee instances lock the same file stream, so a chunk from System.out and one
            // from System.err never mix inside the shared buffer.
            synchronized (file) {
                try {
                    file.write(b);
                } catch (IOException e) {
                    // the console keeps its output
                }
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            console.write(b, off, len);
            synchronized (file) {
                try {
                    file.write(b, off, len);
                } catch (IOException e) {
                    // the console keeps its output
                }
            }
        }

        public void flush() throws IOException {
            console.flush();
            synchronized (file) {
                try {
                    file.flush();
                } catch (IOException e) {
                    // the console keeps its output
                }
            }
        }
    }

    // No icon images ship, so the shell gets an empty array.
    public static Image[] getIcons(Display d) {
        // Ignores the display and returns a fresh empty array on each call.
        return new Image[0];
    }

    public static void runCrashReporter(Display d, Throwable t) {
        // Reports a caught problem, so uncaught is recorded as false.
        runCrashReporter(d, t, false);
    }

    /**
     * Writes a crash report into the log and a crash file, then shows a box naming the file: on the
     * display thread directly, else through asyncExec. Callable from any thread; never throws.
     */
    public static void runCrashReporter(final Display d, Throwable t, boolean uncaught) {
        try {
            // The report is built in memory first, so the same text goes to stderr (and through
            // the Tee into the log) and into the crash file.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("==== CRASH REPORT ====");
            pw.println("time: " + new Date());
            pw.println("uncaught: " + uncaught + " (thread " + Thread.currentThread().getName() + ")");
            pw.println("kind: " + Kind.softwareKind);
            pw.println("product: " + Util.getMajorVersionString());
            pw.println("os: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
            pw.println("java: " + System.getProperty("java.version"));
            if (t != null) {
                // A null throwable still yields a report of just the header lines.
                t.printStackTrace(pw);
            }
            pw.println("==== END CRASH REPORT ====");
            pw.flush();
            String report = sw.toString();
            System.err.print(report);

            // Read once into a local because another thread may set logFile meanwhile.
            File log = logFile;
            File dir = log != null ? log.getParentFile() : new File(System.getProperty("java.io.tmpdir"));
            // Example: a log named backup-tools-<stamp>-4321.log gives
            // backup-tools-<stamp>-4321-crash1.txt in the same folder; without a log file it is
            // backup-tools-4321-crash1.txt in the temp directory.
            String base = log != null ? log.getName().replaceAll("\\.log$", "") : "backup-tools-" + ProcessHandle.current().pid();
            final File crash = new File(dir, base + "-crash" + crashCount.incrementAndGet() + ".txt");
            String where;
            try {
                Files.write(crash.toPath(), report.getBytes(StandardCharsets.UTF_8));
                where = crash.getAbsolutePath();
            } catch (Exception e) {
                // If the crash file cannot be written, the message points to the log file or,
                // without one, to the console output.
                System.err.println("cannot write crash file: " + e);
                where = log != null ? log.getAbsolutePath() : "the console output";
            }
            final String message = "Sorry, " + Util.getProductName() + " ran into a problem.\n\nA crash report was saved to:\n" + where;

            // Without a live display the report is only written and no box is shown.
            if (d == null || d.isDisposed()) {
                return;
            }
            Runnable box = new Runnable() {
                public void run() {
                    showBox(d, message);
                }
            };
            // On the display thread the box opens at once and blocks until dismissed; from any
            // other thread it is queued with asyncExec and this method returns without waiting.
            if (d.getThread() == Thread.currentThread()) {
                box.run();
            } else {
                d.asyncExec(box);
            }
        } catch (Throwable e) {
            // Even printing the failure is guarded, because stderr itself may be what broke; the
            // reporter must not throw into its caller.
            try {
                System.err.println("crash reporter failed: " + e);
            } catch (Throwable ignored) {
                // nothing left to report to
            }
        }
    }

    private static void showBox(Display d, String message) {
        try {
            // Checked again because a queued asyncExec run can come after the display began
            // disposing.
            if (d.isDisposed()) {
                return;
            }
            // Parent choice: the active shell, else the first shell still alive, else a temporary
            // shell created here and disposed once the box closes.
            Shell parent = d.getActiveShell();
            if (parent == null) {
                for (Shell s : d.getShells()) {
                    if (!s.isDisposed()) {
                        parent = s;
                        break;
                    }
                }
            }
            Shell own = null;
            if (parent == null) {
                own = new Shell(d);
                parent = own;
            }
            MessageBox mb = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK | SWT.APPLICATION_MODAL);
            mb.setText(Util.getProductName());
            mb.setMessage(message);
            mb.open();
            if (own != null) {
                own.dispose();
            }
        } catch (Throwable e) {
            System.err.println("cannot show crash box: " + e);
        }
    }
}
