/*
 * Reads battery gauge data for the device identified by the lowercased UDID and, when the gauge
 * reports Success, writes its cycle count, capacities and a health percentage to the detail
 * writer. Property-list parse errors skip the section, while IOExceptions are rethrown unchecked.
 * Nothing is written to out, and the returned list is always empty.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ReportBattery extends Report {

	String _udid;

	public ReportBattery(String udid) {
		_udid = udid;
	}

	@Override
	public String getReportName() {
		return "Battery Status";
	}

	@Override
	public String getReportIntroductionText() {
		return "Information read-in from the onboard battery chip.";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(
			ArrayList<MBDB.Record> backupFiles, File backupDir,
			org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, Writer out,
			Writer detailOut, PhoneReport phoneReport) {

		try {
			phoneReport.incrementPhaseProgressToPercent(0);
			phoneReport.updatePrimaryStatusText("Summarizing battery status and health.");
			//if we could get a battery reading, report it
			String readStringPlist = DeviceBattery.getBatteryInfo(_udid.toLowerCase());

			if(readStringPlist != null) {
				// The reply is a property-list string, parsed from its UTF-8 bytes. The cast
				// assumes its root is a dictionary.
				NSDictionary plist = (NSDictionary) PropertyListParser.parse(readStringPlist.getBytes("UTF-8"));

				//from this we're interested in the GasGauge
				NSDictionary gauge = (NSDictionary) plist.get("GasGauge");

				if(gauge != null) {
					String status = BrowserUI.getStringOrDefault(gauge, "Status", null);
					//if it's not 'Success' then we don't know how to read the other results
					if(status != null && status.equalsIgnoreCase("Success")) {
						//main values of interest are: cycle count and capacity values
						int cycleCount = BrowserUI.getIntOrDefault(gauge, "CycleCount", 0);
						// A default of 1 keeps the health division defined when DesignCapacity is
						// missing.
						int designCapacity = BrowserUI.getIntOrDefault(gauge, "DesignCapacity", 1);
						int fullChargeCapacity = BrowserUI.getIntOrDefault(gauge, "FullChargeCapacity", 0);
						//cap the health percentage at 100
						double healthPct = Math.min(100, fullChargeCapacity / (double)designCapacity * 100);
						detailOut.write("<battery>");
						// The empty success element marks a readable gauge, since the whole
						// battery element is only written on Success.
						detailOut.write("<success>");
						detailOut.write("</success>");
						detailOut.write("<cycleCount>");
						detailOut.write("" + cycleCount);
						detailOut.write("</cycleCount>");
						detailOut.write("<designCapacity>");
						detailOut.write("" + designCapacity);
						detailOut.write("</designCapacity>");
						detailOut.write("<capacity>");
						detailOut.write("" + fullChargeCapacity);
						detailOut.write("</capacity>");
						detailOut.write("<health>");
						detailOut.write("" + healthPct);
						detailOut.write("</health>");
						detailOut.write("</battery>");
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (PropertyListFormatException | ParseException
				| ParserConfigurationException | SAXException e) {
			//unreadable battery data is silently skipped
		}

		return new ArrayList<MBDB.Record>();

	}

}
