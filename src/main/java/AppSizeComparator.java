import com.dd.plist.NSDictionary;

import java.util.Comparator;

// this class's purpose is to sort app infos by most space used
class AppSizeComparator implements Comparator<NSDictionary> {
    // Sort via java comparator
    public int compare(NSDictionary a, NSDictionary b) {
        // Missing size keys count as 0, so an app reporting neither size sorts as the smallest.
        long aS = BrowserUI.getLongOrDefault(a, "StaticDiskUsage", 0);
        long bS = BrowserUI.getLongOrDefault(b, "StaticDiskUsage", 0);

        long aD = BrowserUI.getLongOrDefault(a, "DynamicDiskUsage", 0);
        long bD = BrowserUI.getLongOrDefault(b, "DynamicDiskUsage", 0);

        long aT = aS + aD;
        long bT = bS + bD;

        // Compared rather than subtracted, since a long difference cast to int could flip sign.
        if (aT != bT) {
            // larger apps come first
            if (aT > bT) return -1;
            else return 1;
        } else {
            return 0;
        }
    }
}
