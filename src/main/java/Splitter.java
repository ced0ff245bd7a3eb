/*
 * Creates the browser widget for a window and turns lockdown product types into display names. A
 * static block fills MODELS once from a flat key/name table. After that mapTypeToName only reads
 * it and falls back to a family name by prefix when a type is not listed.
 */
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;

/**
 * The window's browser and the device model names.
 */
public class Splitter {

    private static final Map<String, String> MODELS = new HashMap<String, String>();

    static {
        // Pairs: each even index holds the suffix after "iPhone", and the next one holds the name
        // after "iPhone "; several keys share one name.
        String[] table = {
            "1,1", "", "1,2", "3G", "2,1", "3GS", "3,1", "4", "3,2", "4", "3,3", "4", "4,1", "4S",
            "5,1", "5", "5,2", "5", "5,3", "5c", "5,4", "5c", "6,1", "5s", "6,2", "5s",
            "7,2", "6", "7,1", "6 Plus", "8,1", "6s", "8,2", "6s Plus", "8,4", "SE",
            "9,1", "7", "9,3", "7", "9,2", "7 Plus", "9,4", "7 Plus",
            "10,1", "8", "10,4", "8", "10,2", "8 Plus", "10,5", "8 Plus", "10,3", "X", "10,6", "X",
            "11,2", "XS", "11,4", "XS Max", "11,6", "XS Max", "11,8", "XR",
            "12,1", "11", "12,3", "11 Pro", "12,5", "11 Pro Max", "12,8", "SE (2nd gen)",
            "13,1", "12 mini", "13,2", "12", "13,3", "12 Pro", "13,4", "12 Pro Max",
            "14,4", "13 mini", "14,5", "13", "14,2", "13 Pro", "14,3", "13 Pro Max", "14,6", "SE (3rd gen)",
            "14,7", "14", "14,8", "14 Plus", "15,2", "14 Pro", "15,3", "14 Pro Max",
            "15,4", "15", "15,5", "15 Plus", "16,1", "15 Pro", "16,2", "15 Pro Max",
        };
        for (int i = 0; i < table.length; i += 2) {
            // Example: "7,2" and "6" become key iPhone7,2 with name iPhone 6; an empty name turns
            // into plain iPhone.
            MODELS.put("iPhone" + table[i], table[i + 1].isEmpty() ? "iPhone" : "iPhone " + table[i + 1]);
        }
    }

    // The browser fills the shell itself; the caller adds layout data and listeners.
    public static Browser getBrowser(Shell shell) {
        return new Browser(shell, SWT.NONE);
    }

    // Lockdown ProductType ("iPhone7,2") to a marketing name; never null.
    public static String mapTypeToName(String productType) {
        if (productType == null || productType.isEmpty()) {
            return "iOS Device";
        }
        // Only iPhone types are listed, so iPad and iPod types always reach the prefix checks:
        // iPad8,1 gives iPad.
        String name = MODELS.get(productType);
        if (name != null) {
            return name;
        }
        // An unlisted iPhone type, such as a newer model, still gets the family name.
        if (productType.startsWith("iPhone")) {
            return "iPhone";
        }
        if (productType.startsWith("iPad")) {
            return "iPad";
        }
        if (productType.startsWith("iPod")) {
            return "iPod touch";
        }
        return "iOS Device";
    }
}
