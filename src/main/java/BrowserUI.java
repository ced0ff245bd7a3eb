/*
 * Builds the application's main window: an SWT shell holding one browser that fills a
 * single-column grid and loads the page each subclass names. Background threads drive the page
 * only through mainThreadBrowserExec, which runs JavaScript on the display thread and delays each
 * script by 10 ms. populateDeviceList runs on its own thread: it gathers and de-duplicates device
 * UDIDs, reads each device's property list, and appends one escaped list entry per device while
 * advancing a loading bar. The static get*OrDefault helpers read typed plist values with fallbacks
 * and are shared with AppSizeComparator and BundleInfo.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Subclasses supply getInitialURL and may override the three size hooks; all four are called from
 * this constructor, so they run before any subclass field initializers.
 */
public abstract class BrowserUI implements LocationListener, ProgressListener {

    protected final Shell myShell;
    protected final Browser myBrowser;

    protected int getDesiredHeight() {
        return 752;
    }

    protected int getDesiredWidth() {
        return 1052;
    }

    protected boolean shouldForceSize() {
        return false;
    }

    protected static final String UNKNOWN_NAME = "Unknown Device Name";
    protected static final String UNKNOWN_IOS = "Unknown iOS Version";
    protected static final String UNKNOWN_MODEL = "iOS Device";

    public BrowserUI(final Display d) {
        // Installed process-wide, so an uncaught exception on any thread, including the
        // device-list worker, goes to the crash reporter with this display.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println("uncaught handler");
                Main.runCrashReporter(d, e, true);
            }
        });

        myShell = new Shell(d);

        int desired_width = this.getDesiredWidth();
        int desired_height = this.getDesiredHeight();

        // Resizing is attempted only when forced or when the default shell is smaller than desired
        // in either dimension, for example 800x600 against 1052x752. The size is applied only if
        // Util.calculateWindowLocation returns exactly the desired width and height; otherwise the
        // shell keeps its default size.
        if ( this.shouldForceSize() || (myShell.getSize().x < desired_width) || (myShell.getSize().y < desired_height)) {
            Rectangle boundsPref = Util.calculateWindowLocation(null, d, desired_width, desired_height);
            if (boundsPref.width == desired_width && boundsPref.height == desired_height) {
                myShell.setSize(desired_width, desired_height);
            }
        }

        // System.exit runs inside the close event, so preferences must be saved first; the process
        // ends here rather than returning to the event loop.
        myShell.addListener (SWT.Close, new Listener () {
            public void handleEvent (Event event) {
                Preferences.savePreferencesInfo();
                System.exit(0);
            }
        });
        myShell.setImages(Main.icons);
        myShell.setText(Util.getMajorVersionString());

        GridLayout gl = new GridLayout ();
        gl.numColumns = 1;
        myShell.setLayout(gl);

        myBrowser = Splitter.getBrowser(myShell);
        myBrowser.addLocationListener(this);
        myBrowser.addProgressListener(this);
        myBrowser.addOpenWindowListener(new OpenWindowListener() {
                public void open(WindowEvent e) {
                    // Left without a browser, the request is refused.
                    e.browser = null;
                }
           });

        // Listeners are attached before the first navigation so that the initial load is reported
        // to this object's location and progress handlers.
        myBrowser.setUrl(this.getInitialURL());
        // Filling and grabbing space in both directions makes the browser take the whole client
        // area of the one-column layout.
        GridData gd = new GridData ();
        gd.grabExcessVerticalSpace = true;
        gd.grabExcessHorizontalSpace = true;
        gd.verticalAlignment = SWT.FILL;
        gd.horizontalAlignment = SWT.FILL;
        myBrowser.setLayoutData(gd);

        myShell.layout();
    }

    public Shell getShell() {
        return myShell;
    }

    public abstract String getInitialURL();

    // messages to web page...exec javascript in the browser
    public void mainThreadBrowserExec(final CharSequence charSequence) {
        // syncExec blocks the calling worker until the script is handed to the browser, so
        // successive calls reach the page in the order they were made.
        myShell.getDisplay().syncExec(new Runnable() {
            public void run() {
                // could be on another page now, and the loading stuff goes away.
                if (myBrowser == null || myBrowser.isDisposed()) {
                    System.out.println("myBrowser: " + myBrowser);
                    return;
                }

                // timer to allow document to update between dynamic appends.
                String wrapper = "setTimeout(function(){ " + charSequence.toString() + "}, 10);";

                // Only the setTimeout is executed here; the wrapped script runs later, and its
                // result is not returned to the caller.
                myBrowser.execute(wrapper);
            }
        });
    }

    /**
     * Runs whatToDo on the display thread, blocking the caller, only if every composite in the
     * array is non-null and not disposed; an empty array always runs it.
     */
    protected void inMainThreadIfValid(final Runnable whatToDo, final Composite ifStillValid[]) {
        myShell.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                for (int x = 0; x < ifStillValid.length; x++) {
                    if (ifStillValid[x] == null || ifStillValid[x].isDisposed()) return; // early exit for null/disposed arg
                }
                whatToDo.run(); // nope, we're good
            }
        });
    }

    // escape text for insertion into the page's HTML inside a double-quoted script string
    private static String escapeForPage(String s) {
        // A null input yields null; the builder is sized to the input length because the output is
        // never shorter.
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length());
        // Quotes, backslash and line breaks become entities so the text can't end the
        // double-quoted script string, and markup characters can't open tags. Example: Bob's "X"
        // becomes Bob&#39;s &quot;X&quot;.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '\\': out.append("&#92;"); break;
                case '\n': out.append("&#10;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    protected void populateDeviceList() {
        // The device queries run on a separate thread so the display thread stays responsive;
        // every page update goes through mainThreadBrowserExec.
        new Thread(new Runnable() {
            public void run() {
                mainThreadBrowserExec("$('#loading_bar').css('width', '0%');");
                String[] uniqueStrs = DeviceBattery.getDeviceUDIDs();
                mainThreadBrowserExec("$('#loading_bar').css('width', '50%');");

                String[] descStrs;
                // A null UDID list stops the worker with the bar at 50% and the completion message
                // never shown.
                if (uniqueStrs == null) return;
                else {
                    // Removes nulls and duplicates while keeping first-seen order; contains is a
                    // linear scan, so this is quadratic in the number of UDIDs.
                    ArrayList<String> descList = new ArrayList<String>();
                    for (int x = 0; x < uniqueStrs.length; x++) {
                        String current = uniqueStrs[x];
                        if (current != null && descList.contains(current) == false) {
                            descList.add(current);
                        }
                    }
                    descStrs = descList.toArray(new String[0]);
                }

                for (int u = 0; u < descStrs.length; u++) {
                    StringBuilder sb = new StringBuilder(500);

                    // Integer arithmetic with multiplication first: with 4 devices, u = 0..3 gives
                    // 50, 62, 75 and 87; the final 100% is set after the loop. With no devices the
                    // loop is skipped.
                    final int progress_bar = u * 50/descStrs.length + 50;

                    String udid = descStrs[u];

                    // now do stuff with each device
                    if (udid != null && udid.length() > 0) {
                        String deviceName = UNKNOWN_NAME;
                        String model = UNKNOWN_MODEL;
                        String ios = UNKNOWN_IOS;

                        // Any failure, such as a null result string or a non-dictionary plist, is
                        // only logged; fields assigned before the failure keep their new values
                        // and the rest keep their defaults.
                        try {
                            String resultStr = DeviceBattery.getDeviceInfo(udid);
                            System.out.println(resultStr);

                            NSDictionary parseDict = (NSDictionary)PropertyListParser.parse(resultStr.getBytes("UTF-8"));

                            deviceName = getStringOrDefault(parseDict, "DeviceName", UNKNOWN_NAME);
                            // A missing ProductType passes null to Splitter.mapTypeToName, and
                            // whatever it returns replaces the UNKNOWN_MODEL default.
                            model = Splitter.mapTypeToName(getStringOrDefault(parseDict, "ProductType", null));
                            ios = getStringOrDefault(parseDict, "ProductVersion", UNKNOWN_IOS);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }

                        sb.append("$('#device_list').append(\""); // double-quoted so the single quotes inside need no escaping

                        // URL-encoding each segment keeps slashes and quotes in a name from
                        // splitting the dvselect path or ending the single-quoted href.
                        sb.append("<a class='list-group-item' href='dvselect://");
                        sb.append(java.net.URLEncoder.encode(deviceName));
                        sb.append("/");
                        sb.append(java.net.URLEncoder.encode(udid));
                        sb.append("/");
                        sb.append(java.net.URLEncoder.encode(model));
                        sb.append("'>");
                        sb.append("<div class='media'>");

                        sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");

                        sb.append("<h4 class='list-group-item-heading'>");
                        // Visible text is entity-escaped because it sits inside the double-quoted
                        // script string opened above.
                        sb.append(escapeForPage(deviceName));
                        sb.append("</h4>");

                        sb.append("<p class='list-group-item-text'>");
                        sb.append(escapeForPage(model));
                        sb.append("</p>");

                        sb.append("<p class='list-group-item-text'>");
                        sb.append("iOS ");
                        sb.append(escapeForPage(ios));
                        sb.append("</p>");

                        sb.append("<p class='list-group-item-text'>");
                        sb.append("Device Identifier: ");
                        sb.append(escapeForPage(udid));
                        sb.append("</p>");

                        sb.append("\");");
                    }

                    // The bar update shares one script with the appended entry, so both apply in
                    // the same execution.
                    sb.append("$('#loading_bar').css('width', '" + progress_bar + "%');");
                    mainThreadBrowserExec(sb);
                }
                // Sets 100% and switches the loading notice to the done notice.
                mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
            }
        }).start();
    }

    // Static method to get a string from an NSDictionary, providing default values.
    public static String getStringOrDefault(NSDictionary dict, String key, String dflt){
        // Returns dflt when dict is null, the key is missing, the value is not an NSString (an
        // NSNumber, for example), or the string is empty.
        NSObject value;
        if(dict != null
                && (value=dict.get(key))!=null
                && value instanceof NSString){
            String str=value.toString();
            if(str.length()!=0){
                return str;
            }
        }
        return dflt;
    }

    // Static method to get an int from an NSDictionary, providing default values.
    public static int getIntOrDefault(NSDictionary dict, String key, int dflt) {
        // Only NSNumber values count; a numeric-looking NSString such as "5" still yields dflt.
        NSObject value;
        if(dict != null
                && (value=dict.get(key))!=null
                && value instanceof NSNumber){
            return ((NSNumber)value).intValue();
        }
        return dflt;
    }

    // Static method to get a long from an NSDictionary, providing default values.
    public static long getLongOrDefault(NSDictionary dict, String key, long dflt) {
        // Same rule as getIntOrDefault but keeps the full long value; AppSizeComparator and
        // BundleInfo rely on the 0 default for absent sizes.
        NSObject value;
        if( dict != null
                && (value=dict.get(key))!=null
                && value instanceof NSNumber){
            return ((NSNumber)value).longValue();
        }
        return dflt;
    }
}
