/*
 * Finds attachment files in the backup's Messages folder that no row of the Messages database's
 * attachment table refers to. It writes them as XML on the data writer and returns them to the
 * caller. Candidates are filtered from the backup records by domain and path, then cut down to
 * their containing directory. Each directory is looked up with one reusable LIKE query on the
 * connection from getSMSConn. Files with a matching row are dropped; the rest are sorted by ctime
 * and written with thumbnail, name, size and date, then a total size.
 */
import java.io.File;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.Pair;
import org.apache.commons.lang3.StringEscapeUtils;

public class ReportSMSOrphans extends Report {
	
	@Override
	public String getReportName() {
		return "SMS Orphans";
	}
	
	@Override
	public String getReportIntroductionText() {
		return "We found the following files in your Messages app attachments folder that were deleted in the Messages app, but weren't fully deleted off of the phone. There is not a good way to delete these files yourself.";
	}

	@Override
	public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> records,
			File itunesFolderPath, Pair<Keybag, Boolean> lockdownKeybag,
			Writer main, Writer data, PhoneReport progressCallback) {
		try {

			progressCallback.incrementPhaseProgressToPercent(0.0);
			progressCallback.updatePrimaryStatusText("Looking for text message wasted space.");

			
			// The connection comes from the same keybag and record list the report receives. A
			// null result aborts the report, and the catch below wraps that exception again in a
			// RuntimeException.
			Connection smsConn = getSMSConn(itunesFolderPath, lockdownKeybag, records);
			if (smsConn == null) {
				throw new RuntimeException("No SMS file?");
			}
			
			{
				Statement s =  smsConn.createStatement();
				// Without an attachment table there is nothing to match against, so the report
				// returns an empty list and writes no XML.
				ResultSet rs = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='attachment'");
				if (!rs.next()) {
					System.out.println("*******Not a compatible sms database, so we couldn't clean the sms orphans.");
					rs.close();
					s.close();
					return new ArrayList<MBDB.Record>();
				}
				rs.close();
				s.close();
			}
			
			ArrayList<MBDB.Record> toDelete = new ArrayList<MBDB.Record>();
			// Prepared once and reused for every candidate; parameters are cleared before each
			// lookup.
			PreparedStatement attchKeyByName = smsConn.prepareStatement("select ROWID from attachment WHERE filename LIKE ?");

			for (int i = 0; i < records.size(); i++) {
				MBDB.Record f = records.get(i);
				if (f.isDirectoryOrEmpty()) {
					continue;
				}
				if (f.domain == null || f.path == null) {
					continue;
				}
				if (!f.domain.equals("MediaDomain")) {
					continue;
				}
				if (!f.path.startsWith("Library/SMS")) {
					continue;
				}
				
				String path = f.path;
				
				// Example: Library/SMS/Attachments/ab/12/GUID/IMG_1.jpg has SMS/ at index 8,
				// becomes Attachments/ab/12/GUID/IMG_1.jpg, then Attachments/ab/12/GUID after
				// cutting at the last slash. Library/SMS/sms.db has no slash left after the cut
				// and is skipped.
				int iSMS = path.indexOf("SMS/");
				if (iSMS < 0) {
					continue;
				}
				// A path that ends right at SMS/ leaves nothing to match.
				if (path.length() <= iSMS + 4) {
					continue;
				}
				
				path = path.substring(iSMS + 4);
				
				int lastSlash = path.lastIndexOf("/");
				if (lastSlash < 0) {
					continue;
				}
				
				path = path.substring(0, lastSlash);
				
				
				System.out.println("Our chopped path is: " + path);
				attchKeyByName.clearParameters();
				// The directory may appear anywhere in the stored filename, so it is wrapped in %
				// wildcards; a single matching row is enough to keep the file.
				attchKeyByName.setString(1, "%" + path+ "%");
				ResultSet rs = attchKeyByName.executeQuery();
				boolean isValid = rs.next();
				rs.close();
				rs = null;
				
				// Files still referenced by the attachment table are not orphans
				if (isValid) {
					continue;
				}
				
				toDelete.add(f);
			}
			attchKeyByName.close();
			attchKeyByName = null;
			
			if (toDelete.size() > 0) {
				long totalFileSize = 0;
				data.write("<smsorphans>");
				
				// Oldest first by ctime. The returned list keeps this order.
				Collections.sort(toDelete, new Comparator<MBDB.Record>() {
					@Override
					public int compare(MBDB.Record object1, MBDB.Record object2) {
						return (int)(object1.ctime - object2.ctime);
					}
				});
				for(MBDB.Record smsfile : toDelete) {
					// The size is computed again for the per-file display below; this running
					// total feeds the totalsize element.
					totalFileSize += smsfile.getRealFileSize(itunesFolderPath);
					data.write("<orphan>"); {
						String thumbFilePath = maybeImageExGraphicSrc(smsfile, itunesFolderPath, lockdownKeybag, records);
						if (thumbFilePath != null) {
							data.write("<thumb>");
							data.write(thumbFilePath);
							data.write("</thumb>");
						}
						data.write("<name>");
						data.write(StringEscapeUtils.escapeXml(new File(smsfile.path).getName()));
						data.write("</name>");
						data.write("<size>");
						data.write(CleanerBrowser.byteCountToDisplaySize(smsfile.getRealFileSize(itunesFolderPath)));
						data.write("</size>");
						data.write("<date>");
						data.write(makeDate(smsfile.ctime).toString());
						data.write("</date>");
					}
					data.write("</orphan>");
				}
				data.write("<totalsize>");
				data.write(CleanerBrowser.byteCountToDisplaySize(totalFileSize));
				data.write("</totalsize>");
				data.write("</smsorphans>");
			}
			
			return toDelete;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
