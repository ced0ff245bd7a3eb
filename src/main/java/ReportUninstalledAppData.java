/*
 * Lists apps recorded in the backup's Manifest.plist that have data containers but are absent from
 * BundleInfo's mapping. Each one is written as an appdata element with its bundle ID and, when
 * non-zero, the summed size of its backed-up files. It only reports: the returned list is always
 * empty.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.Pair;

class ReportUninstalledAppData extends Report {
	BundleInfo bundleInfo;
	
	public ReportUninstalledAppData(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}

	@Override
	public String getReportName() {
		return "Data for Apps Not Installed";
	}
	
	@Override
	public String getReportIntroductionText() {
		return "We've found data for apps not currently installed on your device.";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> records,
			File itunesFolderPath, Pair<Keybag, Boolean> lockdownKeybag,
			Writer main, Writer data, PhoneReport progressCallback) {
		try {
			
			progressCallback.incrementPhaseProgressToPercent(0.0);
			progressCallback.updatePrimaryStatusText("Looking for not-installed apps with hidden data.");

			NSDictionary manifest = (NSDictionary)PropertyListParser.parse(new File(itunesFolderPath, "Manifest.plist"));
	        NSDictionary applications = (NSDictionary)manifest.objectForKey("Applications");

			// Bundle IDs present in this mapping count as installed; only IDs absent from it are
			// reported.
			Map bundleIDToPlist = this.bundleInfo.getMapping();

			data.write("<notInstalledApps>");
			
			for(String bundleID : applications.allKeys()) {
				NSDictionary appInfo = (NSDictionary)applications.objectForKey(bundleID);
				
				NSString containerContent = (NSString)appInfo.objectForKey("ContainerContentClass");
				// Entries without a ContainerContentClass, or with any value other than
				// Data/Application, are skipped.
				if (containerContent == null || !containerContent.toString().equals("Data/Application")) {
					continue;
				}
				
				if (bundleIDToPlist.containsKey(bundleID)) {
					continue;
				}
				
				long size = 0;
				// A record counts toward an app when its domain contains the bundle ID anywhere,
				// so for example a domain AppDomain-com.x.y adds its length to com.x.y.
				for(MBDB.Record file : records) {
					if (file.domain != null && file.domain.indexOf(bundleID) >= 0) {
						size += file.length.longValue();
					}
				}
				
				data.write("<appdata>");
				data.write("<bundleid>");
				data.write(bundleID);
				data.write("</bundleid>");
				
				if (size > 0) {
					data.write("<size>");
					data.write(CleanerBrowser.byteCountToDisplaySize(size));
					data.write("</size>");
				}
				data.write("</appdata>");
			}
			
			data.write("</notInstalledApps>");
		}catch(Exception e) {
			throw new RuntimeException(e);
		}

		return new ArrayList<MBDB.Record>();
	}
}
