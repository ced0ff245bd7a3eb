/*
 * Writes the device name, model and iOS version to the detail writer, but only when a UDID was
 * given and the device returns an info property list. Any failure while parsing or writing that
 * list skips the section. Failures outside that inner block are rethrown unchecked, and the
 * returned list is always empty.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReportDeviceInfo extends Report {

	String _udid;

	public ReportDeviceInfo(String udid) {
		_udid = udid;
	}

	@Override
	public String getReportName() {
		return "Device Infomation";
	}

	@Override
	public String getReportIntroductionText() {
		return "Device name and hardware model.";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(
			ArrayList<MBDB.Record> backupFiles, File backupDir,
			org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, Writer out,
			Writer detailOut, PhoneReport phoneReport) {

		try {
			phoneReport.incrementPhaseProgressToPercent( 

					0);
			phoneReport.updatePrimaryStatusText("Collecting device name and model for display.");
			//if the device is connected, then we can report information not in the backup
			if(_udid != null) {
				String readStringPlist = DeviceBattery.getDeviceInfo(_udid.toLowerCase());

				if(readStringPlist != null) {

					try {
						NSDictionary plist = (NSDictionary) PropertyListParser.parse(readStringPlist.getBytes("UTF-8"));

						// A missing ProductType is passed to Splitter.mapTypeToName as null. An
						// exception there falls into the inner catch.
						String productType = BrowserUI.getStringOrDefault(plist, "ProductType", null);

						detailOut.write("<device>");
						detailOut.write("<deviceName>");
						detailOut.write(StringEscapeUtils.escapeXml(BrowserUI.getStringOrDefault(plist, "DeviceName", "Unknown Device Name")));
						detailOut.write("</deviceName>");
						detailOut.write("<deviceModel>");
						// The model name is written without XML escaping, unlike the device name
						// and version.
						detailOut.write(Splitter.mapTypeToName(productType));
						detailOut.write("</deviceModel>");
						detailOut.write("<iOSVersion>");
						detailOut.write(StringEscapeUtils.escapeXml(BrowserUI.getStringOrDefault(plist, "ProductVersion", "Unknown iOS Version")));
						detailOut.write("</iOSVersion>");
						detailOut.write("</device>");
					} catch(Exception e) {
						//device info is optional, skip it on any failure
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return new ArrayList<MBDB.Record>();

	}

}
