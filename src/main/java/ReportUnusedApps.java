/*
 * Estimates when each app was last used from the newest file timestamp in its backup domain, then
 * writes the apps not touched for about a month as XML, oldest first. Records are grouped by the
 * bundle ID that getBundleFromDomain derives from their domain. The IDs are sorted by that date,
 * and the loop stops at the first recent app. Apps with no BundleInfo mapping entry or marked
 * System are left out. The rest get name, date, optional icon, size and optional location. The
 * returned list is always empty.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.Pair;
import org.apache.commons.lang3.StringEscapeUtils;

public class ReportUnusedApps extends Report {
	private BundleInfo bundleInfo;
	
	public ReportUnusedApps(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}
	
	@Override
	public String getReportName() {
		return "Infrequently-Used Apps";
	}
	
	@Override
	public String getReportIntroductionText() {
		return "We've estimated the last time each of your apps were opened based on files in the backup. Review this list of infrequently-used apps to help you remove apps you no longer use.";
	}
	
	@Override
	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> records,
			File itunesFolderPath, Pair<Keybag, Boolean> lockdownKeybag,
			Writer main, Writer data, PhoneReport progressCallback) {
		try {
			progressCallback.incrementPhaseProgressToPercent(0.0);
			progressCallback.updatePrimaryStatusText("Looking for unused apps.");

			// Holds the running maximum per bundle ID; final so the comparator below can read it.
			final Map<String, Long> bundleIDToDate = new TreeMap<String, Long>();
			for(MBDB.Record r : records) {
				String bundleID = getBundleFromDomain(r.domain);
				if (bundleID == null) {
					continue;
				}
				
				// An app's last use is taken as the newest mtime or atime across all files in its
				// domain.
				long date = Math.max(r.mtime, r.atime);
				
				Long oldDate = bundleIDToDate.get(bundleID);
				if (oldDate != null) {
					// Example: files with (mtime 100, atime 250) and (mtime 180, atime 90) give
					// 250 for their app.
					date = Math.max(oldDate.longValue(), date);
				}
				
				bundleIDToDate.put(bundleID, new Long(date));
			}
			
			
			ArrayList<String> bundleIDs = new ArrayList<String>(bundleIDToDate.keySet());
			
			// Ascending by date, so the oldest apps come first and the cutoff check below can end
			// the loop early.
			Collections.sort(bundleIDs, new Comparator<String>() {
				@Override
				public int compare(String object1, String object2) {
					return bundleIDToDate.get(object1).compareTo(bundleIDToDate.get(object2));
				}
			});
			
			// 2,629,740,000 ms is about 30.44 days.
			final Date oneMonthAgo = new Date(System.currentTimeMillis() - 2629740000L);

			Map bundleIDToPlist = this.bundleInfo.getMapping();

			data.write("<unusedApps>");
			for(String bundleID : bundleIDs) {				
				Date d = makeDate(bundleIDToDate.get(bundleID));
				
				// Every later ID in the sorted list is at least as recent, so none of them
				// qualifies either.
				if (d.compareTo(oneMonthAgo) > 0) {
					break;
				}
				
				NSDictionary appInfo = (NSDictionary)bundleIDToPlist.get(bundleID);
				// IDs with no mapping entry are skipped without output, since the type and size
				// both come from that plist.
				if (appInfo != null) {
					NSObject appType = appInfo.objectForKey("ApplicationType");
					if (appType != null && appType.toString().equals("System")) {
						continue;
					}

					String appName = StringEscapeUtils.escapeXml(this.bundleInfo.getDisplayNameForBundleID(bundleID));
					if (appName == null) {
						appName = StringEscapeUtils.escapeXml(bundleID);
						continue;
					}
					
					String dateString = formatDate(d);
					
					String iconPath = this.bundleInfo.getBundleIcon(bundleID);
					
					data.write("<unused>");
					{
						data.write("<name>");
						data.write(appName);
						data.write("</name>");
						
						data.write("<date>");
						data.write(dateString);
						data.write("</date>");
						
						if (iconPath != null) {
							data.write("<icon>");
							data.write(iconPath);
							data.write("</icon>");
						}

						data.write("<size>");
						
						NSNumber numStatic = (NSNumber)appInfo.objectForKey("StaticDiskUsage");
						NSNumber numDynamic = (NSNumber)appInfo.objectForKey("DynamicDiskUsage");
						
						// Size is the sum of the plist's StaticDiskUsage and DynamicDiskUsage; a
						// missing key counts as 0.
						long totalSize = 0;
						totalSize += (numStatic == null) ? 0 : numStatic.longValue();
						totalSize += (numDynamic == null) ? 0 : numDynamic.longValue();
						
						data.write(CleanerBrowser.byteCountToDisplaySize(totalSize));
						data.write("</size>");
						
						String nicelyFormattedLocation = this.bundleInfo.getLocationDescription(bundleID);
						if (nicelyFormattedLocation != null) {
							data.write("<location>");
							data.write(StringEscapeUtils.escapeXml(nicelyFormattedLocation));
							data.write("</location>");
						}
					}
					data.write("</unused>");
				}
			}
			data.write("</unusedApps>");
		}catch(Exception e) {
			throw new RuntimeException(e);
		}

		return new ArrayList<MBDB.Record>();
	}
}
