/*
 * Builds the disk-space breakdown section of a phone report. It combines figures from bundleInfo
 * with per-domain totals summed over the backup's MBDB records. The bundleInfo figures are device
 * disk-usage values, per-app static and dynamic usage, and media folder sizes. getTotals gathers
 * every category as a SpaceEntry and derives a remainder from TotalDataCapacity. generateReport
 * writes a capacity header, then sorts the entries, drops zero-byte ones, assigns chart colours
 * and writes each entry to detailOut. SpaceEntry objects are mutable, and the domain helpers add
 * record sizes into them in place.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import org.apache.commons.lang3.Pair;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ReportDeviceSpace extends Report {
    
    /**
     * Source of every device-reported figure; set once by the constructor and read by the totaling
     * helpers and by generateReport.
     */
    BundleInfo bundleInfo;
    
    public ReportDeviceSpace(BundleInfo bundleInfo) {
        this.bundleInfo = bundleInfo;
    }
    
    public String getReportName() {
        return "Breakdown of Disk Space used on your device";
    }
    
    

    public String getReportIntroductionText() {
        return "Disk Usage reported by the device";
    }


    /**
     * Label of the remainder entry. compareTo matches entries against this exact string to keep
     * the remainder after every sized category, so changing it here changes both the label and the
     * sort.
     */
    private static final String OTHER_DATA_NAME = "Caches, System/iCloud Settings, Siri Voices, Misc.";
    
    /**
     * Reads the size of each known media folder from bundleInfo and returns eleven entries in a
     * fixed order. LoFiCloudAssets and Airlock are folded into the CloudAssets figure before the
     * entries are built. For example, 2,000,000 + 300,000 + 50,000 bytes gives one 2,350,000-byte
     * purchases entry.
     */
    private ArrayList<SpaceEntry> dealWithMediaDir() {
        ArrayList<SpaceEntry> entries = new ArrayList<SpaceEntry>();
        long totalMediaSpace = bundleInfo.getMediaSizeFor("");
        long photoStreamsData = bundleInfo.getMediaSizeFor("/PhotoStreamsData");
        long dcim = bundleInfo.getMediaSizeFor("/DCIM");
        long photoData = bundleInfo.getMediaSizeFor("/PhotoData");
        long photos = bundleInfo.getMediaSizeFor("/Photos");
        long music = bundleInfo.getMediaSizeFor("/iTunes_Control/Music");
        long ringtones = bundleInfo.getMediaSizeFor("/iTunes_Control/Ringtones");
        long books = bundleInfo.getMediaSizeFor("/Books");
        long artwork = bundleInfo.getMediaSizeFor("/iTunes_Control/iTunes/Artwork");
        long recordings = bundleInfo.getMediaSizeFor("/Recordings");
        long cloudAssets = bundleInfo.getMediaSizeFor("/CloudAssets");
        long lofiCloudAssets = bundleInfo.getMediaSizeFor("/LoFiCloudAssets");
        long airlock = bundleInfo.getMediaSizeFor("/Airlock");
        long purchases = bundleInfo.getMediaSizeFor("/Purchases");
        
        cloudAssets += lofiCloudAssets;
        cloudAssets += airlock;
        
        long otherMedia = totalMediaSpace;
        otherMedia -= photoStreamsData;
        otherMedia -= dcim;
        otherMedia -= photoData;
        otherMedia -= photos;
        otherMedia -= music;
        otherMedia -= ringtones;
        otherMedia -= books;
        otherMedia -= artwork;
        otherMedia -= recordings;
        otherMedia -= cloudAssets;
        otherMedia -= purchases;

        
        entries.add(new SpaceEntry("Camera Roll Photos", dcim, "#196974"));
        entries.add(new SpaceEntry("Synced Photos and All Thumbs", photoData, "#575ee8"));
        entries.add(new SpaceEntry("Misc Photo Information", photos, "#fa98f5"));
        entries.add(new SpaceEntry("My Photo Stream", photoStreamsData, "#84ff9d"));
        entries.add(new SpaceEntry("Music Files", music, "#e0152f"));
        entries.add(new SpaceEntry("Album Art", artwork, "#33707a"));
        entries.add(new SpaceEntry("Ringtones", ringtones, "#ca891f"));
        entries.add(new SpaceEntry("Books", books, "#ae4706"));
        entries.add(new SpaceEntry("Audio Recordings", recordings, "#748e78"));
        entries.add(new SpaceEntry("Downloaded Previous Purchases and Music", cloudAssets, "#be84fb"));
        entries.add(new SpaceEntry("iTunes Store Direct Downloads", purchases, "#cadc2d"));
        
        // Prints each media-size key that is not under any listed folder prefix, with its size, to
        // standard output; the returned entries are not affected. The prefixes mirror the folders
        // read above, so a folder added there needs its prefix here to stay out of the printout.
        Map<String,Long> mediaSizes = bundleInfo.getMediaSizes();
        for (String s:mediaSizes.keySet()) {
            if (s.startsWith("/PhotoStreamsData")) {
                continue;
            }
            if (s.startsWith("/DCIM")) {
                continue;
            }
            if (s.startsWith("/PhotoData")) {
                continue;
            }
            if (s.startsWith("/Photos")) {
                continue;
            }
            if (s.startsWith("/iTunes_Control/Music")) {
                continue;
            }
            if (s.startsWith("/iTunes_Control/Ringtones")) {
                continue;
            }
            if (s.startsWith("/Books")) {
                continue;
            }
            if (s.startsWith("/iTunes_Control/iTunes/Artwork")) {
                continue;
            }
            if (s.startsWith("/Recordings")) {
                continue;
            }
            if (s.startsWith("/CloudAssets")) {
                continue;
            }
            if (s.startsWith("/LoFiCloudAssets")) {
                continue;
            }
            if (s.startsWith("/Airlock")) {
                continue;
            }
            if (s.startsWith("/Purchases")) {
                continue;
            }
            
            System.out.println(s + " -- " + mediaSizes.get(s));
        }


        return entries;
    }
    
    

    // returns an array with two elements -- static, dynamic
    private long[] getAppsTotal() {
        // Sums StaticDiskUsage into slot 0 and DynamicDiskUsage into slot 1 over every app
        // dictionary in bundleInfo's mapping. An app missing either key adds 0 for it, and an
        // empty mapping yields {0, 0}. A value under either key that is not an NSNumber fails the
        // cast with a ClassCastException.
        long[] totals = new long[2];
        for (NSDictionary app:bundleInfo.getMapping().values()) {
            NSNumber staticDiskUsageNum = (NSNumber)app.objectForKey("StaticDiskUsage");
            long staticDiskUsage = 0;
            if (null != staticDiskUsageNum) {
                staticDiskUsage = staticDiskUsageNum.longValue();
            }
            totals[0] += staticDiskUsage;
            
            NSNumber dynamicDiskUsageNum = (NSNumber)app.objectForKey("DynamicDiskUsage");
            long dynamicDiskUsage = 0;
            if (null != dynamicDiskUsageNum) {
                dynamicDiskUsage = dynamicDiskUsageNum.longValue();
            }
            totals[1] += dynamicDiskUsage;
        }
        
        
        return totals;
    }
    
    /**
     * One labelled chart slice: a description, a byte count that the totaling helpers add to in
     * place, and a colour that generateReport replaces before output. Comparable is used raw, so
     * compareTo casts its argument and fails on anything but another SpaceEntry.
     */
    private class SpaceEntry implements Comparable {
        public String description;
        public long space;
        public String colorHex;
        
        public SpaceEntry(String description, long space, String colorHex) {
            this.description = description;
            this.space = space;
            this.colorHex = colorHex;
        }
        
        /**
         * Orders entries by space, largest first, except that Free Space sorts after everything
         * and the remainder entry after every other entry. Because the Free Space checks come
         * first, the remainder sorts before Free Space: comparing the remainder with Free Space
         * reaches the second check and returns -1. Example: Apps at 8,000,000 bytes against Notes
         * at 20,000 returns -1, so Apps is listed first.
         */
        public int compareTo(Object o) {
            SpaceEntry se = (SpaceEntry)o;
            if (description.equals("Free Space")) {
                return 1;
            }
            if (se.description.equals("Free Space")) {
                return -1;
            }
            if (description.equals(OTHER_DATA_NAME)) {
                return 1;
            }
            if (se.description.equals(OTHER_DATA_NAME)) {
                return -1;
            }
            
            // Equal sizes compare as 0, and Collections.sort is stable, so tied entries keep the
            // order in which getTotals added them.
            if (space == se.space) {
                return 0;
            }

            if (space > se.space) {
                return -1;
            }

            return 1;
        }
    }
    
    
    
  

    
    
    
    /**
     * Collects every category in a fixed order and keeps a running sum, spaceSoFar, of the ones
     * that count toward data capacity, then appends Free Space and the remainder.
     */
    private ArrayList<SpaceEntry> getTotals(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
        ArrayList<SpaceEntry> entries = new ArrayList<SpaceEntry>();
        // the categories below, plus free space and the remainder, make up the device's data capacity
        
        
        long spaceSoFar = 0;
        // The system reservation is listed but never added to spaceSoFar, because the remainder is
        // measured against TotalDataCapacity alone.
        long spaceReservedForSystem = bundleInfo.getDiskUsageFactoryFor("TotalSystemCapacity");
        entries.add(new SpaceEntry("Reserved for iOS", spaceReservedForSystem, "#000000"));
        
        // Slot 0 holds the static total and slot 1 the dynamic one; both go into the sum but get
        // separate entries.
        long[] appSpaces = getAppsTotal();
        spaceSoFar += appSpaces[0];
        spaceSoFar += appSpaces[1];
        entries.add(new SpaceEntry("Apps", appSpaces[0], "#cdb5cd"));
        entries.add(new SpaceEntry("Apps Stored Documents", appSpaces[1], "#c8e4ce"));
        
        long mediaCacheUsage = bundleInfo.getDiskUsageFactoryFor("MediaCacheUsage");
        spaceSoFar += mediaCacheUsage;
        entries.add(new SpaceEntry("Media Cache -- need to look at what this is", mediaCacheUsage, "#ff860c"));
        
        long calendarUsage = bundleInfo.getDiskUsageFactoryFor("CalendarUsage");
        spaceSoFar += calendarUsage;
        entries.add(new SpaceEntry("Calendar App", calendarUsage,  "#0F0000"));

        long voicemailUsage = bundleInfo.getDiskUsageFactoryFor("VoicemailUsage");
        spaceSoFar += voicemailUsage;
        entries.add(new SpaceEntry("Voicemails", voicemailUsage,  "#000F00"));
        
        long notesUsage = bundleInfo.getDiskUsageFactoryFor("NotesUsage");
        spaceSoFar += notesUsage;
        entries.add(new SpaceEntry("Notes", notesUsage,  "#00000F"));
        
        
        
        // Media folder entries come from bundleInfo figures, while the message, health and domain
        // entries below are summed from backup records; all of them are added to spaceSoFar.
        ArrayList<SpaceEntry> mediaDirUsage = dealWithMediaDir();
        for (SpaceEntry se:mediaDirUsage) {
            spaceSoFar += se.space;
            entries.add(se);
        }
        SpaceEntry messageAndAttachmentDirs = getMessagesData(files, backupDirectory);
        spaceSoFar += messageAndAttachmentDirs.space;
        entries.add(messageAndAttachmentDirs);
        
        SpaceEntry se = getHealthData(files, backupDirectory, keybag);
        spaceSoFar += se.space;
        entries.add(se);
        
        // The domain list helpers can return empty lists, which add neither entries nor bytes.
        for (SpaceEntry cse:getHomeDomainEntries(files, backupDirectory, keybag)) {
            entries.add(cse);
            spaceSoFar += cse.space;
        }
        
        for (SpaceEntry cse:getMobileDeviceDomainEntries(files, backupDirectory, keybag)) {
            entries.add(cse);
            spaceSoFar += cse.space;
        }
        
        for (SpaceEntry cse:getMediaDomainEntries(files, backupDirectory, keybag)) {
            entries.add(cse);
            spaceSoFar += cse.space;
        }

        
        SpaceEntry cse = getKeyboardDomainEntries(files, backupDirectory, keybag);
        spaceSoFar += cse.space;
        entries.add(cse);

        cse = getKeychainDomainEntries(files, backupDirectory, keybag);
        spaceSoFar += cse.space;
        entries.add(cse);
        
        cse = getPreferencesDomainEntries(files, backupDirectory, keybag);
        spaceSoFar += cse.space;
        entries.add(cse);

        // Free space combines the reserved and available amounts, e.g. 200,000,000 + 1,300,000,000
        // gives a 1,500,000,000-byte entry. It counts toward the sum like any category.
        long freeSpace = bundleInfo.getDiskUsageFactoryFor("AmountDataReserved");
        freeSpace += bundleInfo.getDiskUsageFactoryFor("AmountDataAvailable");
        
        
        spaceSoFar += freeSpace;
        entries.add(new SpaceEntry("Free Space", freeSpace, "#D0D0D0"));
        
        long totalDataCapacity = bundleInfo.getDiskUsageFactoryFor("TotalDataCapacity");
        
        // whatever the categories above don't account for
        long difference = Math.max(0, totalDataCapacity - spaceSoFar);
        
        // The remainder is clamped at zero. With a capacity of 100 and a running sum of 104 it is
        // 0, which generateReport then drops; with a sum of 90 it is 10.
        entries.add(new SpaceEntry(OTHER_DATA_NAME, difference, "#e824b8"));


        
        return entries;
    }
    
    /**
     * Sums every record whose domain is exactly MediaDomain or HomeDomain and whose path begins
     * with Library/SMS; records missing either field are skipped. The same path prefix is excluded
     * in getHomeDomainEntries and getMediaDomainEntries, so these bytes are counted once.
     */
    private SpaceEntry getMessagesData(ArrayList<MBDB.Record> files, File backupDirectory) {
        long msgSpace = 0;
        for (MBDB.Record r:files) {
            
            if ((null != r.domain) && (null != r.path)) {
                if (r.domain.equals("MediaDomain") || r.domain.equals("HomeDomain")) {
                    if (r.path.startsWith("Library/SMS")) {
                        msgSpace += r.getRealFileSize(backupDirectory);
                    }
                }
            }
        }
        
        return new SpaceEntry("Text Messages and Attachments", msgSpace, "#c87445");
        
    }
    
    /**
     * When keybag.right is false, returns a zero-byte entry, which generateReport drops, so any
     * health bytes stay in the remainder. Otherwise it sums every record whose domain is exactly
     * HealthDomain.
     */
    private SpaceEntry getHealthData(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
        if (!keybag.right) {
            return new SpaceEntry("We're not able to count Health Data in unencrypted backups, so this space will be incorporated into other.",
                0, "#ffffff");
        }
        long healthSpace = 0;
        for (MBDB.Record r:files) {
            if (null != r.domain) {
                if (r.domain.equals("HealthDomain")) {
                    healthSpace += r.getRealFileSize(backupDirectory);
                }
                
            }
        }
        
        
        return new SpaceEntry("Health Data", healthSpace, "#D01838");
    }
    
    
        /**
         * Buckets records whose domain begins with HomeDomain into named categories by path
         * prefix, one entry per category present. Records with no path are skipped. The returned
         * list follows the TreeMap's alphabetical key order and is empty when no record qualifies.
         */
        private ArrayList<SpaceEntry> getHomeDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            TreeMap<String, SpaceEntry> categorizedFiles = new TreeMap<String, SpaceEntry>();
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (!r.domain.startsWith("HomeDomain")) {
                    continue;
                }
               
                if (null == r.path) {
                    continue;
                }
                // Calendar, notes and voicemail are already in getTotals through bundleInfo
                // figures, and SMS files through getMessagesData, so counting them here would add
                // them twice.
                if (r.path.startsWith("Library/Calendar")) {
                    continue;
                }
                if (r.path.startsWith("Library/Notes")) {
                    continue;
                }
                if (r.path.startsWith("Library/SMS")) {
                    continue;
                }
                if (r.path.startsWith("Library/Voicemail")) {
                    continue;
                }
                String category = null;
    
                // Checks run in order and the first matching prefix wins. For example,
                // Library/Safari/Bookmarks.db lands in Safari Bookmarks, while
                // Library/Preferences/x.plist falls through to the settings bucket.
                if (r.path.startsWith("Library/AddressBook")) {
                    category = "Contacts Data";
                } else if (r.path.startsWith("Library/DeviceRegistry")) {
                    category = "Apple Watch Config";
                } else if (r.path.startsWith("Library/NanoBackup")) {
                    category = "Apple Watch Backup";
                } else if (r.path.startsWith("Library/Passes")) {
                    category = "Passbook Data";
                } else if (r.path.startsWith("Library/Safari")) {
                    category = "Safari Bookmarks";
                } else if (r.path.startsWith("Library/SpringBoard")) {
                    category = "Home and Lock Screen Photos and Settings";
                } else if (r.path.startsWith("Library/WebClips")) {
                    category = "Home Screen Web Bookmarks";
                } else {
                    category = "Settings Data (Home Domain)";
                }
    
    
    
                // A bucket is created with zero bytes on first use, so a category appears only if
                // at least one record maps to it.
                SpaceEntry size = categorizedFiles.get(category);
                if (null == size) {
                    size = new SpaceEntry(category, 0, "#0000ff");
                    categorizedFiles.put(category, size);
                }
    
                size.space += r.getRealFileSize(backupDirectory);
            }
            return new ArrayList<SpaceEntry>(categorizedFiles.values());
        }
    
        /**
         * Splits records whose domain begins with MobileDeviceDomain into provisioning profiles
         * and a settings bucket. A record with no path is counted in the settings bucket rather
         * than skipped. The list has zero, one or two entries.
         */
        private ArrayList<SpaceEntry> getMobileDeviceDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            TreeMap<String, SpaceEntry> categorizedFiles = new TreeMap<String, SpaceEntry>();
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (!r.domain.startsWith("MobileDeviceDomain")) {
                    continue;
                }
    
                String category = null;
    
                if (r.path != null && r.path.startsWith("Library/ProvisioningProfiles")) {
                    category = "Provisioning Profiles";
                } else {
                    category = "Settings Data (MobileDevice Domain)";
                }
    
    
                SpaceEntry size = categorizedFiles.get(category);
                if (null == size) {
                    size = new SpaceEntry(category, 0, "#0000ff");
                    categorizedFiles.put(category, size);
                }
    
                size.space += r.getRealFileSize(backupDirectory);
            }
            return new ArrayList<SpaceEntry>(categorizedFiles.values());
        }
    
        /**
         * Counts MediaDomain records into a single settings entry, except SMS files, which
         * getMessagesData counts, and paths under Media/. Records with no path are counted. The
         * list is empty or holds that one entry, and each addition prints the running total to
         * standard output.
         */
        private ArrayList<SpaceEntry> getMediaDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            TreeMap<String, SpaceEntry> categorizedFiles = new TreeMap<String, SpaceEntry>();
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (!r.domain.startsWith("MediaDomain")) {
                    continue;
                }
               
                if (r.path != null) {
                    if (r.path.startsWith("Library/SMS")) {
                        continue;
                    }
                    if (r.path.startsWith("Media/")) {
                        continue;
                    }
                }
                String category = "Settings Data (Media Domain)";
                
    
    
                SpaceEntry size = categorizedFiles.get(category);
                if (null == size) {
                    size = new SpaceEntry(category, 0, "#0000ff");
                    categorizedFiles.put(category, size);
                }
    
                size.space += r.getRealFileSize(backupDirectory);
                System.out.println("ent.space for media: " + size.space);
            }
            return new ArrayList<SpaceEntry>(categorizedFiles.values());
        }
    
        /**
         * Sums every record whose domain begins with KeyboardDomain into one entry. The entry is
         * returned even when it stays at zero, and generateReport then drops it.
         */
        private SpaceEntry getKeyboardDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            SpaceEntry ent = new SpaceEntry("Keyboard Settings and Custom Dictionaries", 0, "#000ff");
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (!r.domain.startsWith("KeyboardDomain")) {
                    continue;
                }
    
                ent.space += r.getRealFileSize(backupDirectory);
    
            }
            return ent;
        }
    
        /**
         * Same pattern as the keyboard helper, for domains beginning with KeychainDomain.
         */
        private SpaceEntry getKeychainDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            SpaceEntry ent = new SpaceEntry("Keychain Settings and Stored Certificates", 0, "#000ff");
            
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (!r.domain.startsWith("KeychainDomain")) {
                    continue;
                }
    
                ent.space += r.getRealFileSize(backupDirectory);
    
            }
            return ent;
        }
        
        /**
         * Pools four domain prefixes into one entry. The checks are joined by or, so a record
         * matching any of them is counted once.
         */
        private SpaceEntry getPreferencesDomainEntries(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
            SpaceEntry ent = new SpaceEntry("System Preferences and Status Files", 0, "#000ff");
            
    
    
            for (MBDB.Record r:files) {
                if (null == r.domain) {
                    continue;
                }
                if (r.domain.startsWith("ManagedPreferencesDomain") || r.domain.startsWith("SystemPreferencesDomain") ||
                    r.domain.startsWith("WirelessDomain") || r.domain.startsWith("RootDomain")) {
                        ent.space += r.getRealFileSize(backupDirectory);
                    }
                
    
            }
            return ent;
        } 

    /**
     * Groups every record outside domains beginning with AppDomain by its exact domain string,
     * giving one entry per distinct domain that sums its records' sizes. Records with a null
     * domain are skipped.
     */
    private ArrayList<SpaceEntry> getRecursiveSizes(ArrayList<MBDB.Record> files, File backupDirectory, Pair<Keybag,Boolean> keybag) {
        TreeMap<String, SpaceEntry> categorizedFiles = new TreeMap<String, SpaceEntry>();

        for (MBDB.Record r:files) {
            if (null == r.domain) {
                continue;
            }
            if (r.domain.startsWith("AppDomain")) {
                continue;
            }

            
            SpaceEntry size = categorizedFiles.get(r.domain);
            
            if (null == size) {
                size = new SpaceEntry(r.domain, 0, "#ff00ff");
                categorizedFiles.put(r.domain, size);
            }
            size.space += r.getRealFileSize(backupDirectory);

        }
        return new ArrayList<SpaceEntry>(categorizedFiles.values());
    }




    /**
     * Writes a <space> capacity header and a <deviceSpace> list of categories to detailOut.
     * out is not written. The returned record list is always empty. Any exception is rethrown
     * wrapped in a RuntimeException.
     */
    public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> files, 
                                            File backupDirectory, 
                                            Pair<Keybag,Boolean> keybag, 
                                            Writer out,
                                            Writer detailOut,
                                            PhoneReport pr) {
        try {
            pr.incrementPhaseProgressToPercent(0.0);
            pr.updatePrimaryStatusText("Accurately summarizing disk-space usage.");
            // Writes TotalDiskCapacity twice, as a formatted size and as a raw byte count, then
            // the system and data capacities formatted the same way. AdvertisedCapacity formats
            // the same disk figure with byteCountTo10DisplaySize instead.
            detailOut.write("<space>");
            long totalDiskSpace = bundleInfo.getDiskUsageFactoryFor("TotalDiskCapacity");
            detailOut.write("<TotalDiskCapacity>");
            detailOut.write(CleanerBrowser.byteCountToDisplaySize(totalDiskSpace));
            detailOut.write("</TotalDiskCapacity>");
            detailOut.write("<CapacityBytes>");
            detailOut.write(totalDiskSpace + "");
            detailOut.write("</CapacityBytes>");
            detailOut.write("<TotalSystemCapacity>");
            detailOut.write(CleanerBrowser.byteCountToDisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalSystemCapacity")));
            detailOut.write("</TotalSystemCapacity>");
            detailOut.write("<TotalDataCapacity>");
            detailOut.write(CleanerBrowser.byteCountToDisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalDataCapacity")));
            detailOut.write("</TotalDataCapacity>");
            detailOut.write("<AdvertisedCapacity>");
            detailOut.write(CleanerBrowser.byteCountTo10DisplaySize(bundleInfo.getDiskUsageFactoryFor("TotalDiskCapacity")));
            detailOut.write("</AdvertisedCapacity>");
            detailOut.write("</space>");
                pr.incrementPhaseProgressToPercent(0.1);
            pr.updateDetailStatusText("Totaling device space categories.");
            ArrayList<SpaceEntry> entries = getTotals(files, backupDirectory, keybag);
            // Sorting before the loop puts the largest categories first, then the remainder, then
            // Free Space, so colours are handed out in that order.
            Collections.sort(entries);
            String[] colorSet = new String[] {"#B23F3F", "#B2733F", "#266B6B", "#328F32",
                                              "#CE6868", "#CE9668", "#3E7C7C", "#53A553",
                                              "#E79292", "#E7B892", "#578B8B", "#74B974",
                                              "#FFBEBE", "#FFDBBE", "#729A9A", "#98CC98",
                                              "#FFD7D7", "#FFE9D7", "#9AB6B6", "#B8DAB8"};

            detailOut.write("<deviceSpace>");
            // Zero-byte entries are removed in place and i is stepped back so the next entry is
            // not skipped; as a result, colours go to the kept entries consecutively. For example,
            // [Apps 5, Notes 0, Books 3] gives Apps colorSet[0] and Books colorSet[1]. After
            // twenty kept entries the palette repeats, and the 21st takes colorSet[0].
            for (int i = 0; i < entries.size(); i++) {
                SpaceEntry se = entries.get(i);
                if (se.space == 0) {
                    entries.remove(i);
                    i--;
                } else {
                    // Overwrites the colour the entry was created with, so the constructor colours
                    // used in the helpers never reach the output.
                    se.colorHex = colorSet[i%colorSet.length];
                    // Each entry is written as a size element holding its name, raw bytes, a
                    // nested size element with the formatted figure, and the hex colour.
                    detailOut.write("<size>");
                    detailOut.write("<name>");
                    detailOut.write(se.description);
                    detailOut.write("</name>");
                    detailOut.write("<bytes>");
                    detailOut.write(se.space + "");
                    detailOut.write("</bytes>");
                    detailOut.write("<size>");
                    detailOut.write(CleanerBrowser.byteCountTo10DisplaySize(se.space));
                    detailOut.write("</size>");
                    detailOut.write("<hex>");
                    detailOut.write(se.colorHex);
                    detailOut.write("</hex>");
                    detailOut.write("</size>");
                }
            }
            detailOut.write("</deviceSpace>");


            
            return new ArrayList<MBDB.Record>();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
