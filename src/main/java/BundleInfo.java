/*
 * Gathers per-app data for one device. The constructor lowercases the UDID, fetches media sizes,
 * indexes the app-info plist by CFBundleIdentifier, then loads the disk-usage factory table and
 * the home-screen layout; the icon cache starts empty. A null app-info string raises
 * NoDeviceException; other failures surface as RuntimeException, except the factory table, which
 * on failure is just left null. The lookup methods return 0 or null for unknown IDs, getBundleIcon
 * fetches icons lazily into cached temp files, and getLocationDescription turns a layout entry
 * into readable text.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.Pair;

public class BundleInfo {
    /**
     * TreeMap keeps bundle IDs sorted; keys are interned strings.
     */
    private Map<String, NSDictionary> bundleMapping; // from ID to dictionary
    /**
     * Null when the factory domain returned nothing or could not be parsed;
     * isDiskUsageFactoryAvailable reports this.
     */
    private Map<String, Long> diskUsageFactory;
    private Map<String, Long> mediaSizes;
    private Map<String, String> bundleIconFiles;
    /**
     * Maps a bundle ID to its top-level page index and, for apps inside a folder, the folder's
     * display name (null otherwise).
     */
    private Map<String, Pair<Integer, String>> layoutMap;
    private String devUDID;

    class NoDeviceException extends Exception {
    }

    public BundleInfo(String udid, PhoneReport caller) throws NoDeviceException {
        // Lowercased once here; every later DeviceBattery call uses this form.
        devUDID = udid.toLowerCase();
        // Media sizes are fetched before the app list is checked, so this runs even when the
        // constructor then throws NoDeviceException.
        mediaSizes = DeviceBattery.getMediaSizes(devUDID, caller);

        // app list from the device, indexed below by bundle identifier
        String resultantString = DeviceBattery.getAppInfo(devUDID);
        if (resultantString == null) {
            throw new NoDeviceException();
        }

        NSArray parseArr;
        try {
            parseArr = (NSArray)PropertyListParser.parse(resultantString.getBytes("UTF-8"));
            bundleMapping = new TreeMap<String, NSDictionary>();

            for (NSObject o: parseArr.getArray()) {
                if (o instanceof NSDictionary) {
                    NSDictionary nsd = (NSDictionary)o;
                    if (nsd.containsKey("CFBundleIdentifier")) {
                        // If two entries share an identifier, the later one replaces the earlier.
                        bundleMapping.put(nsd.get("CFBundleIdentifier").toString().intern(), nsd);
                    }
                }
            }
            // Both calls sit inside the try, so a NoDeviceException from processAppLayout is
            // caught below and rethrown as a RuntimeException.
            setupUsageFactory(devUDID);
            processAppLayout(devUDID);

            bundleIconFiles = new TreeMap<String, String>();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Map<String, NSDictionary> getMapping() {
        return bundleMapping;
    }

    public String getDisplayNameForBundleID(String bundleID) {
        NSDictionary dict = bundleMapping.get(bundleID);
        if (dict == null) return null;
        else {
            // Returns "Unknown Name" when the key is absent; a value that is not an NSString makes
            // the cast throw ClassCastException.
            NSString nss = (NSString)dict.objectForKey("CFBundleDisplayName");
            if (nss == null) {
                return "Unknown Name";
            } else {
                return nss.toString();
            }
        }
    }

    public Map<String, Long> getDiskUsageFactory() {
        return diskUsageFactory;
    }

    public Map<String, Long> getMediaSizes() {
        return mediaSizes;
    }

    /**
     * Bundle IDs with no media entry count as 0 bytes.
     */
    public long getMediaSizeFor(String bundleID) {
        Long size = mediaSizes.get(bundleID);
        if (size == null) {
            return 0;
        } else {
            return size.longValue();
        }
    }

    public boolean isDiskUsageFactoryAvailable() {
        return (diskUsageFactory != null);
    }

    /**
     * Returns 0 both when the table is unavailable and when the ID is absent, so callers needing
     * to tell these apart check isDiskUsageFactoryAvailable.
     */
    public long getDiskUsageFactoryFor(String bundleID) {
        if (diskUsageFactory == null) {
            return 0;
        } else {
            Long retval = diskUsageFactory.get(bundleID);
            if (retval == null) {
                return 0;
            } else {
                return retval.longValue();
            }
        }
    }

    private void setupUsageFactory(String devUDID) {
        diskUsageFactory = null;
        NSDictionary parseDict = null;
        String resultantString = null;

        try {
            resultantString = DeviceBattery.getDeviceInfoForDomain(devUDID, "com.apple.disk_usage.factory");
            if (resultantString == null) { return; }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The map exists before parsing starts, so the catch resets it to null to discard a
            // partially filled table.
            diskUsageFactory = new TreeMap<String, Long>();
            parseDict = (NSDictionary)PropertyListParser.parse(resultantString.getBytes("UTF-8"));

            for (String key: parseDict.keySet()) {
                // NANDInfo is skipped; any other non-number value is stored as 0 through
                // getLongOrDefault's default.
                if (key.equals("NANDInfo")) continue;
                long fileSize = BrowserUI.getLongOrDefault(parseDict, key, 0);
                diskUsageFactory.put(key, new Long(fileSize));
            }
        } catch (Exception e) {
            diskUsageFactory = null;
            e.printStackTrace();
        }

    }

    /**
     * A cached path is returned without checking that the file still exists. On a miss, a temp
     * file deleted at JVM exit is created, DeviceBattery is asked to write the icon there, and the
     * path is cached whatever that call did.
     */
    public String getBundleIcon(String bundleID) {
        String icon = bundleIconFiles.get(bundleID);
        if (icon != null) {
            return icon;
        } else {
            File tmpICONFile;
            String absolutePath;
            try {
                tmpICONFile = File.createTempFile("icon", ".png");
                if (tmpICONFile == null) return null;
                tmpICONFile.deleteOnExit();
                absolutePath = tmpICONFile.getAbsolutePath();
            } catch (IOException e) {
                return null;
            }

            DeviceBattery.getAppIcon(devUDID, bundleID, absolutePath);
            bundleIconFiles.put(bundleID.intern(), absolutePath);
            return absolutePath;
        }
    }

    /**
     * The layout plist is an array of pages, each an array of items; the outer index becomes the
     * page number. A folder is a dictionary with iconLists and displayName, and every app on any
     * of its inner pages is recorded with the outer page and the folder name. A page that is not
     * an NSArray fails the cast and ends in a RuntimeException.
     */
    private void processAppLayout(String devUDID) throws NoDeviceException {
        String resultantString = DeviceBattery.getAppLayout(devUDID);
        if (resultantString == null) {
            throw new NoDeviceException();
        }

        NSArray parseArr;
        try {
            parseArr = (NSArray)PropertyListParser.parse(resultantString.getBytes("UTF-8"));
            layoutMap = new TreeMap<String, Pair<Integer, String>>();

            for (int i = 0; i < parseArr.count(); i++) {
                NSArray page = (NSArray)parseArr.objectAtIndex(i);
                Integer current = new Integer(i);
                for (NSObject o: page.getArray()) {
                    if (o instanceof NSDictionary) {
                        NSDictionary dict = (NSDictionary)o;
                        // If it's a folder, iterate over all the pages.
                        if (dict.containsKey("iconLists") && dict.containsKey("displayName")) {
                            NSArray pagearr = (NSArray)dict.objectForKey("iconLists");
                            String groupName = dict.objectForKey("displayName").toString();

                            for (NSObject folderPage: pagearr.getArray()) {
                                if (folderPage instanceof NSArray) {
                                    for (NSObject folderItem: ((NSArray) folderPage).getArray()) {
                                        if (folderItem instanceof NSDictionary) {
                                            NSDictionary nsd2 = (NSDictionary) folderItem;
                                            NSString theID2 = (NSString) nsd2.objectForKey("bundleIdentifier");
                                            if (theID2 != null) {
                                                Pair<Integer, String> pairTemp = new Pair<Integer, String>(current, groupName);
                                                // An ID seen again later replaces its earlier entry.
                                                layoutMap.put(theID2.toString().intern(), pairTemp);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            NSString theID = (NSString)dict.objectForKey("bundleIdentifier");
                            if (theID != null) {
                                Pair<Integer, String> pairTemp = new Pair<Integer, String>(current, null);
                                layoutMap.put(theID.toString().intern(), pairTemp);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for IDs absent from the layout. Index 0 reads "The Bottom Row"; an app in
     * folder Games on index 2 reads "Page 2 in a group named Games".
     */
    public String getLocationDescription(String bundleID) {
        Pair<Integer, String> pair = layoutMap.get(bundleID);
        if (pair == null) return null;

        StringBuffer sb = new StringBuffer(100);
        if (pair.left.intValue() == 0) {
            sb.append("The Bottom Row");
        } else {
            sb.append("Page ");
            sb.append(pair.left.toString());
        }
        if (pair.right != null) {
            sb.append(" in a group named ");
            sb.append(pair.right);
        }

        return sb.toString();
    }
}
