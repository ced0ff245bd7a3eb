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

    public static Display display() {
        return Display.getDefault();
    }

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

    public static Object js(BrowserUI ui, String expr) {
        try {
            return ui.myBrowser.evaluate("try { return (" + expr + "); } catch (e) { return null; }");
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean waitFor(BrowserUI ui, String jsBoolExpr, long ms) {
        return pumpUntil(() -> Boolean.TRUE.equals(js(ui, jsBoolExpr)), ms);
    }

    public static boolean waitForPage(BrowserUI ui, String page, long ms) {
        return pumpUntil(() -> page(ui).endsWith(page)
                && "complete".equals(js(ui, "document.readyState")), ms);
    }

    public static boolean visible(BrowserUI ui, String selector) {
        return Boolean.TRUE.equals(js(ui, "$('" + selector + "').is(':visible')"));
    }

    public static String text(BrowserUI ui, String selector) {
        Object t = js(ui, "$('" + selector + "').text()");
        return t == null ? "" : t.toString();
    }

    public static void go(BrowserUI ui, String url) {
        ui.myBrowser.execute("window.location.href = '" + url.replace("'", "\\'") + "';");
    }

    public static void click(BrowserUI ui, String selector) {
        ui.myBrowser.execute("$('" + selector + "')[0].click();");
    }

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
                    if (b == null || (text != null && t == null)) {
                        continue;
                    }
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

    public static void close(BrowserUI ui) {
        if (!ui.getShell().isDisposed()) {
            ui.getShell().dispose();
        }
    }
}
