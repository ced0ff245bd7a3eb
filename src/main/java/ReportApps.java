/*
 * Writes an app disk-usage listing: every app dictionary from BundleInfo is sorted with
 * AppSizeComparator and written as an app element to the detail writer. System apps and apps
 * reporting zero total usage are skipped. Each app element carries the total, static and dynamic
 * usage, the name, and an icon and location when BundleInfo has them. Progress and status text are
 * pushed to PhoneReport as the loop runs.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportApps extends Report {
	
	private BundleInfo bundleInfo;
	
	public ReportApps(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}

	@Override
	public String getReportName() {
		return "App Usage";
	}

	@Override
	public String getReportIntroductionText() {
		return "Stuff about apps";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(
			ArrayList<MBDB.Record> backupFiles, File backupDir,
			org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, Writer out,
			Writer detailOut, PhoneReport phoneReport) {

		// Only detailOut is written. IOExceptions are rethrown unchecked, and the returned record
		// list is always empty.
		try {
			phoneReport.incrementPhaseProgressToPercent(

					0);
			phoneReport.updatePrimaryStatusText("Detailing app disk-space usage.");
			this.reportBiggestAppSize(detailOut, phoneReport);
			return new ArrayList<MBDB.Record>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		

	}
	
	private void reportBiggestAppSize(Writer out, PhoneReport phoneReport) throws IOException {
		ArrayList<NSDictionary> apps = new ArrayList<NSDictionary>();
		
		apps.addAll(bundleInfo.getMapping().values());
		
		Collections.sort(apps, new AppSizeComparator());

		out.write("<allApps>");
		
		int idx = 0;
		for (NSDictionary appPlist : apps) {
			// A missing ApplicationType is treated as non-system, so such apps are listed.
			NSObject appType = appPlist.objectForKey("ApplicationType");
			
			//ignore system apps
			if (appType != null && appType.toString().equals("System")) {
				continue;
			}
			
			long staticDiskUsage = BrowserUI.getLongOrDefault(appPlist, "StaticDiskUsage", 0L);
			long dynamicDiskUsage = BrowserUI.getLongOrDefault(appPlist, "DynamicDiskUsage", 0L);
			// Missing usage keys default to 0, so an app with neither key counts as zero and is
			// skipped.
			if (staticDiskUsage + dynamicDiskUsage == 0) {
				System.out.println("WHAT ARE YOU???" + BrowserUI.getStringOrDefault(appPlist, "CFBundleIdentifier", ""));
				continue;
			}
			
			String bundleID = BrowserUI.getStringOrDefault(appPlist, "CFBundleIdentifier", "");
			
			// idx counts only apps that were written, while the divisor counts all apps. With 10
			// apps and 4 skipped, the fraction peaks at 5/10 until the final call sets it to 1.
			phoneReport.incrementPhaseProgressToPercent( 

					idx / ((float) apps.size()));

			phoneReport.updateDetailStatusText("Detailing app disk-space usage for " + bundleID + "");
			
			String iconPath = bundleInfo.getBundleIcon(bundleID);
			String location = bundleInfo.getLocationDescription(bundleID);
			
			out.write("<app>");
			
			out.write("<total>");
			out.write(CleanerBrowser.byteCountToDisplaySize(staticDiskUsage + dynamicDiskUsage));
			out.write("</total>");
			
			out.write("<static>");
			out.write(CleanerBrowser.byteCountToDisplaySize(staticDiskUsage));
			out.write("</static>");
			
			out.write("<dynamic>");
			out.write(CleanerBrowser.byteCountToDisplaySize(dynamicDiskUsage));
			out.write("</dynamic>");
			
			out.write("<name>");
			out.write(StringEscapeUtils.escapeXml(BrowserUI.getStringOrDefault(appPlist, "CFBundleDisplayName", "No Display Name: " + bundleID)));
			out.write("</name>");

			if(iconPath != null) {
				out.write("<icon>");
				// The icon value is written without escaping, unlike the name and location.
				out.write(iconPath);
				out.write("</icon>");
			}

			if(location != null) {
				out.write("<location>");
				out.write(StringEscapeUtils.escapeXml(location));
				out.write("</location>");
			}
			
			out.write("</app>");
			
			
			idx ++;
		}
		
		out.write("</allApps>");

		phoneReport.incrementPhaseProgressToPercent( 

				1);

		phoneReport.updateDetailStatusText("");
	}

}
