/*
 * Entry point: checks WebKit, sets up log files and creates the SWT display, exiting if native
 * libraries fail to load. It then loads icons and picks the window for Kind.softwareKind (the
 * battery kind renders and exits instead), opens it, runs an update check, and dispatches events
 * until the shell is disposed. Preferences are then saved and the display disposed, and failures
 * in either phase go to the crash reporter.
 */
import org.eclipse.swt.widgets.Display;

public class CleanerMain {

    public static void main(String[] args) {

        Main.check_webkit(args);

        Main.setup_logfiles();

        Display d = null;

        try {
            d = new Display();
        } catch (java.lang.UnsatisfiedLinkError e) {
            System.out.println("unsatisfied link error: " + e);
            // Exits rather than continuing, since everything below needs a display.
            System.exit(0);
        }

        try {
            Main.icons = Main.getIcons(d);

            BrowserUI u = null;
            switch (Kind.softwareKind) {
                case REPAIR:
                    u = new CleanerBrowser(d);
                    break;
                case CLEANER:
                    u = new PhoneReport(d);
                    break;
                case BATTERY:
                    // This kind needs no window: it renders and then ends the process.
                    PowerLogReader.render();
                    System.exit(0);
                    break;
                case ACTIVITY:
                    u = new ActXfer(d);
                    break;
                default:
                    throw new RuntimeException("Cannot match UI to program type: " + Kind.softwareKind);
            }

            System.out.println("opening...");
            u.getShell().open();

            Util.doUpdateCheck(false, false, u.getShell());

            // Standard SWT loop: sleep whenever no event is pending, until the chosen shell is
            // disposed.
            while (!u.getShell().isDisposed()) {
                if (!d.readAndDispatch()) {
                    d.sleep();
                }
            }

        } catch (Exception e) {
            System.out.println("exception in main loop: " + e);
            e.printStackTrace();
            Main.runCrashReporter(d, e);
        }

        try {
            Preferences.savePreferencesInfo();
        } catch (Throwable t) {
            System.out.println("caught for main preference save: " + t);
            t.printStackTrace();
            Main.runCrashReporter(d, t);
        }
        d.dispose();
    }
}
