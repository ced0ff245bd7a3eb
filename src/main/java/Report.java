/*
 * Builds the shared machinery behind the phone report sections: subclasses supply a name, an
 * introduction and generateReport, while this base class writes the XSL-FO section header, opens
 * backup databases, describes backed-up files and turns images into thumbnails. Files are read
 * from backupDir through their backupLocation and, when keybag.right is true, decrypted with
 * keybag.left. The SMS database is opened on first use through a lazily built CopyCache, and that
 * connection is then kept for the life of the instance. Helpers at the end convert stored
 * timestamps to Dates and pull bundle identifiers out of app domain names.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class Report {
	/**
	 * Makes writeHeader a one-shot per instance, so repeated calls from different places still
	 * emit the header blocks only once.
	 */
	private boolean _headerWritten = false;
	
	/**
	 * Writes two XSL-FO blocks: the report name in 14pt orange, then the introduction in 12pt.
	 * Both strings are written without escaping, so a subclass must return text that is already
	 * valid inside an fo:block.
	 */
	public void writeHeader(Writer out) throws IOException {
		if (_headerWritten)
			return;
		_headerWritten = true;
		out.write("<fo:block font-size=\"14pt\" font-family=\"Helvetica, sans-serif\" space-after.optimum=\"3pt\" text-align=\"left\" color=\"orange\" space-before.optimum=\"15pt\" >");
		out.write(getReportName());
		out.write("</fo:block>");
		
		out.write("<fo:block font-size=\"12pt\" font-family=\"Helvetica, sans-serif\" space-after.optimum=\"3pt\" text-align=\"left\" >");
		out.write(getReportIntroductionText());
		out.write("</fo:block>");
	}
	
	public abstract String getReportName();
	public abstract String getReportIntroductionText();

	/**
	 * Subclasses write their summary markup to out and their detail markup to detailOut, and
	 * report progress through phoneReport. The three subclasses here write only to detailOut and
	 * always return an empty list.
	 */
	public abstract ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> backupFiles,
														  File backupDir,
														  org.apache.commons.lang3.Pair<Keybag, Boolean> keybag,
														  Writer out,
														  Writer detailOut, PhoneReport phoneReport);
	
	/**
	 * Compares the decrypted contents of two backup files byte for byte. The result is true only
	 * when the contents match and both streams also close without error.
	 */
	public static boolean compareFileContents(MBDB.Record fileRecord1, MBDB.Record fileRecord2, File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag) throws IOException {
		InputStream is1 = EncryptionReader.openEncryptedFileForRead(new File(backupDir, fileRecord1.backupLocation()), fileRecord1, keybag.left);
		InputStream is2 = null;
		boolean areEqual;
		try {
			is2 = EncryptionReader.openEncryptedFileForRead(new File(backupDir, fileRecord2.backupLocation()), fileRecord2, keybag.left);
			areEqual = IOUtils.contentEquals(is1, is2);
		} catch (IOException e) {
			// If opening the second stream or comparing fails, both streams are closed quietly
			// before the original exception is rethrown, so the first stream is not leaked.
			IOUtils.closeQuietly(is1, is2);
			throw e;
		}
		// Each stream is closed in its own try, so a failure closing is1 still lets is2 close; any
		// close failure turns the result into false.
		boolean closed = true;
		
		try {
			is1.close();
		} catch (IOException e) {
			closed = false;
		}
		try {
			is2.close();
		} catch (IOException e) {
			closed = false;
		}

		return areEqual && closed;
	}
	
	/**
	 * Both are created lazily and then reused. The connection is bound to whichever backupDir,
	 * keybag and record list were passed on the first call.
	 */
	private Connection _smsConn = null;
	private CopyCache _copyCache = null;
	
	private void ensureCopyCache(File backupDir) {
		if(_copyCache == null) {
			// The cache directory comes from createTempDirectory, so it is removed by a shutdown
			// hook when the JVM exits.
			_copyCache = new CopyCache(backupDir, createTempDirectory("copyCache"));
		}
	}
	
	private void ensureSMSConn(File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) {
		if (_smsConn == null) {
			// Looks up sms.db in HomeDomain. A backup without that record reaches copyDBAndOpen
			// with null, which throws a RuntimeException.
			MBDB.Record smsFileRecord = MBDB.findRecord(backupFiles, "HomeDomain", "Library/SMS/sms.db");
			_smsConn = copyDBAndOpen(smsFileRecord, 
					backupDir, keybag, backupFiles);
		}
	}
	
	public Connection getSMSConn(File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) {
		ensureSMSConn(backupDir, keybag, backupFiles);
		return _smsConn;
	}
	
	
	/**
	 * Writes an sms element for SMS attachments whose message rows can be found. Otherwise it
	 * falls back to a misc element carrying the escaped domain and path.
	 */
	public void writeXMLFileDescribe(MBDB.Record fileRecord, File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles, Writer out) throws IOException {
		boolean described = false;
		if (fileRecord.domain != null && fileRecord.domain.equals("MediaDomain") && fileRecord.path != null && fileRecord.path.startsWith("Library/SMS/Attachments")) {
			//get the sms.db
			described = writeXMLSMSDescribe(fileRecord, backupDir, keybag, backupFiles, out);
		}
		if (!described) {
			out.write("<misc>");
			out.write("<domain>");
			out.write(StringEscapeUtils.escapeXml(fileRecord.domain));
			out.write("</domain>");
			out.write("<path>");
			out.write(StringEscapeUtils.escapeXml(fileRecord.path));
			out.write("</path>");
			out.write("</misc>");
		}
	}
	
	/**
	 * Gives a one-line text label. SMS attachments get message details, or "SMS Attachment: path"
	 * if the query fails; every other record becomes "domain, path".
	 */
	public String describeFile(MBDB.Record fileRecord, File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) {
		if (fileRecord.domain != null && fileRecord.domain.equals("MediaDomain") && fileRecord.path != null && fileRecord.path.startsWith("Library/SMS/Attachments")) {
			try {
				return describeSMSAttachment(fileRecord, backupDir, keybag, backupFiles);
			} catch (SQLException e) {
				e.printStackTrace();
				return "SMS Attachment: " + fileRecord.path;
			}
		} else {
			return fileRecord.domain + ", " + fileRecord.path;
		}
	}
	
	/**
	 * Produces a readable SQLite file for a database record and opens a JDBC connection to it.
	 * Every failure, including a null record, is rethrown wrapped in a RuntimeException.
	 */
	private Connection copyDBAndOpen(MBDB.Record dbFileRecord, File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) {
		try {
			
			if (dbFileRecord== null) {
				throw new RuntimeException("We have a problem, the record is null!" + dbFileRecord);
			}
			
			ensureCopyCache(backupDir);
			
			File destFile;
			
			// In the plain branch the copy cache copies the database and returns several files;
			// element 0 is taken as the main database file.
			if (!keybag.right) {
				File[] destFiles = _copyCache.copyADatabase(dbFileRecord.backupLocation(), dbFileRecord.domain, dbFileRecord.path, backupFiles);
				destFile = destFiles[0];
			} else {
				if (!dbFileRecord.verifyEncryptionKey(keybag.left)) {
					throw new RuntimeException("Invalid encrypted file: " 
							+ dbFileRecord.domain
							+ " " + dbFileRecord.path
							+ " " + dbFileRecord.encryptionKey);
				}
				// The -wal and -shm companions are optional, but any that exist must pass the same
				// key check before anything is decrypted.
				MBDB.Record dbWALFileRecord = MBDB.findRecord(backupFiles, dbFileRecord.domain, dbFileRecord.path + "-wal");
				MBDB.Record dbSHMFileRecord = MBDB.findRecord(backupFiles, dbFileRecord.domain, dbFileRecord.path + "-shm");
				
				if (dbWALFileRecord != null) {
					if (!dbWALFileRecord.verifyEncryptionKey(keybag.left)) {
						throw new RuntimeException("Invalid encrypted file: " 
								+ dbWALFileRecord.domain
								+ " " + dbWALFileRecord.path
								+ " " + dbWALFileRecord.encryptionKey);
					}
				}
				if (dbSHMFileRecord != null) {
					if (!dbSHMFileRecord.verifyEncryptionKey(keybag.left)) {
						throw new RuntimeException("Invalid encrypted file: " 
								+ dbSHMFileRecord.domain
								+ " " + dbSHMFileRecord.path
								+ " " + dbSHMFileRecord.encryptionKey);
					}
				}
				

				File encryptedFileSmsDB = _copyCache.getPathForRead(dbFileRecord.backupLocation());
				// Decrypted output goes to a fresh temp file ending in .sqlite, separate from the
				// copy cache.
				destFile = File.createTempFile("phone_report", ".sqlite");
				
				EncryptionReader.decryptFile(encryptedFileSmsDB, dbFileRecord,
						keybag.left,
						destFile);
				File destWALFile = null;
				File destSHMFile = null;

				if (dbWALFileRecord != null) {
					File encryptedFileSmsDBWAL = _copyCache.getPathForRead(dbWALFileRecord.backupLocation());
					// Companions are decrypted next to the main file, with the same name plus -wal
					// or -shm. For example, phone_report123.sqlite gets
					// phone_report123.sqlite-wal, the name SQLite looks for beside the database.
					destWALFile = new File(destFile.getParentFile(), destFile.getName() + "-wal");
					EncryptionReader.decryptFile(encryptedFileSmsDBWAL, dbWALFileRecord,
							keybag.left,
							destWALFile);
					new Exception("DECRYPTED A WAL FILE IN BACKUP" + dbWALFileRecord).printStackTrace();
				}
				if (dbSHMFileRecord != null) {
					File encryptedFileDBSHM = _copyCache.getPathForRead(dbSHMFileRecord.backupLocation());
					destSHMFile = new File(destFile.getParentFile(), destFile.getName() + "-shm");
					EncryptionReader.decryptFile(encryptedFileDBSHM, dbSHMFileRecord,
							keybag.left,
							destSHMFile);
					new Exception("DECRYPTED A WAL FILE IN BACKUP" + dbSHMFileRecord).printStackTrace();
				}
			}


			// Both branches converge here, so destFile must have been assigned by whichever branch
			// ran.
			return SqliteJDBC.connectToDB(destFile.getAbsolutePath());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns true only when an sms element was written. The caller relies on false to write its
	 * misc fallback instead.
	 */
	private boolean writeXMLSMSDescribe(MBDB.Record fileRecord, File backupDir,
			org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles, Writer out) throws IOException {
		ensureSMSConn(backupDir, keybag, backupFiles);
		
		PreparedStatement stm = null;
		ResultSet rs = null;

		try {
			stm = _smsConn.prepareStatement("SELECT message.ROWID, sender_handle.id, message.date, message.is_from_me, chat_handle_join.chat_id, chat_participant.id FROM attachment " + 
					" join message_attachment_join on (message_attachment_join.attachment_id = attachment.ROWID) " + 
					" join message on (message_attachment_join.message_id = message.ROWID) " + 
					" left  join handle as sender_handle on (sender_handle.ROWID = message.handle_id) " + 
					" left  join chat_message_join on (message.ROWID = chat_message_join.message_id) " + 
					" left  join chat_handle_join on (chat_handle_join.chat_id = chat_message_join.chat_id) " + 
					" left join handle as chat_participant " + 
					" on (chat_handle_join.handle_id = chat_participant.ROWID) " + 
					" WHERE attachment.filename LIKE ?");
			// The leading % matches any attachment filename that ends with the record path. For a
			// record path Library/SMS/Attachments/a/b.jpg, it would match a stored filename of
			// ~/Library/SMS/Attachments/a/b.jpg.
			stm.setString(1, "%" + fileRecord.path);
			rs = stm.executeQuery();
			// Sender, date and direction come from the first row only. Each row adds one chat
			// participant, so a chat with three participants gives three recipients. A message in
			// no chat gives a single null recipient through the left joins, written as empty.
			if (rs.next()) {
				//set up the variables we need
				boolean is_from_me = rs.getBoolean(4);
				String sender_handle_id = rs.getString(2);
				long message_date = rs.getLong(3);
				ArrayList<String> recipiants = new ArrayList<String>();
				recipiants.add(rs.getString(6));
				
				
				while (rs.next()) {
					recipiants.add(rs.getString(6));
				}
				
				rs.close();
				stm.close();
				
				//we have all the info, write it...
				out.write("<sms>");
				out.write("<date>");
				out.write(makeDate(message_date).toString());
				out.write("</date>");
				out.write("<from>");
				if (is_from_me) {
					out.write("me");
				} else {
					// A null sender handle is escaped to null and then written as an empty string
					// by defaultString.
					out.write(StringUtils.defaultString(StringEscapeUtils.escapeXml(sender_handle_id)));
				}
				out.write("</from>");
				for (String recipiant: recipiants){
					out.write("<recp>");
					out.write(StringUtils.defaultString(StringEscapeUtils.escapeXml(recipiant)));
					out.write("</recp>");
				}
				out.write("</sms>");
				
			} else {
				//We got no results, we probably don't have an sms database
				//or this one was somehow lacking an attachment record.
				return false; //did not write
			}
			
			return true;
	
			
		} catch (SQLException e) {
			// every query runs before the first write, so nothing was written yet
		} finally {
			try {
				if (rs != null) rs.close();
				if (stm != null) stm.close();
			} catch (SQLException e) {
			}
		}
		return false; //did not write
	}
	
	/**
	 * Builds the same details as writeXMLSMSDescribe but as prose. SQLExceptions propagate to
	 * describeFile, which substitutes its own fallback label.
	 */
	private String describeSMSAttachment(MBDB.Record fileRecord, File backupDir,
			org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) throws SQLException  {
		ensureSMSConn(backupDir, keybag, backupFiles);
		
		PreparedStatement stm = _smsConn.prepareStatement("SELECT message.ROWID, sender_handle.id, message.date, message.is_from_me, chat_handle_join.chat_id, chat_participant.id FROM attachment " + 
				" join message_attachment_join on (message_attachment_join.attachment_id = attachment.ROWID) " + 
				" join message on (message_attachment_join.message_id = message.ROWID) " + 
				" left  join handle as sender_handle on (sender_handle.ROWID = message.handle_id) " + 
				" left  join chat_message_join on (message.ROWID = chat_message_join.message_id) " + 
				" left  join chat_handle_join on (chat_handle_join.chat_id = chat_message_join.chat_id) " + 
				" left join handle as chat_participant " + 
				" on (chat_handle_join.handle_id = chat_participant.ROWID) " + 
				" WHERE attachment.filename LIKE ?");
		stm.setString(1, "%" + fileRecord.path);
		
		ResultSet rs = stm.executeQuery();
		
		StringBuffer buf = new StringBuffer(200);
		
		if (rs.next()) {
			boolean is_from_me = rs.getBoolean(4);
			String sender_handle_id = rs.getString(2);
			long message_date = rs.getLong(3);
			ArrayList<String> recipiants = new ArrayList<String>();
			recipiants.add(rs.getString(6));
			
			
			while (rs.next()) {
				recipiants.add(rs.getString(6));
			}
			
			buf.append("Text Message Attchment in message dated ");
			buf.append(makeDate(message_date));
			buf.append(" from ");
			
			if (is_from_me) {
				buf.append(" me");
			} else {
				buf.append(sender_handle_id);
			}
			
			buf.append(", to ");
			// One recipient is named directly. Two or more are listed after "chat with: ", each
			// followed by ", ", so the text ends with a trailing separator.
			if (recipiants.size() == 1) {
				buf.append(recipiants.get(0));
			} else {
				//make it a chat
				buf.append("chat with: ");
				for (String recipiant: recipiants){
					buf.append(recipiant);
					buf.append(", ");
				}
			}
			
			
		} else {
			// When no message row is found, only the last path component is shown. For example,
			// Library/SMS/Attachments/x/IMG_1.jpg gives IMG_1.jpg.
			buf.append("Text Message Attachment named: ");
			buf.append((new File(fileRecord.path)).getName());
		}
		
		rs.close();
		stm.close();
		
		return buf.toString();
	}
	
	/**
	 * Wraps the thumbnail URL in an fo:external-graphic element 100 units wide. Any failure yields
	 * a parenthesised message instead of markup, so the caller always gets text to insert.
	 */
	public String maybeImageExGraphic(MBDB.Record record,
			File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) {
		
		try {
			String imgSrc = maybeImageExGraphicSrc(record, backupDir, keybag, backupFiles);
			if (imgSrc == null) {
				return "(failed to create thumbnail)";
			} else {
				StringBuilder b = new StringBuilder(500);
				b.append("<fo:external-graphic src=\"");
				b.append(imgSrc);
				b.append("\" content-width=\"100\" >");
				b.append("</fo:external-graphic>");
				return b.toString();
			}
		} catch(OutOfMemoryError e) {
			return "(Thumbnail too large to render.)";
		}
	}
	
	/**
	 * Returns a renderer URL for a thumbnail, or null for non-images and failures.
	 * OutOfMemoryError is rethrown so maybeImageExGraphic can report it separately.
	 */
	public String maybeImageExGraphicSrc(MBDB.Record record,
			File backupDir, org.apache.commons.lang3.Pair<Keybag, Boolean> keybag, ArrayList<MBDB.Record> backupFiles) throws OutOfMemoryError {
		
		//is it even an image?
		//does it have a supported image extention?
		if (Util.isImage(record.path) || record.path.endsWith("-preview")) {
			//yes!
		} else {
			return null;
		}
		
		InputStream instream = null;
		File readfrom = null;
		File thumbDest = null;
		
		try {
			
			//get the backup file
			readfrom = new File(backupDir, record.backupLocation());
			
			// Unencrypted preview files are linked directly without re-encoding. Every other case,
			// including any file in an encrypted backup, is streamed through EncryptionReader into
			// a new thumbnail.
			if (!keybag.right && (
					record.path.endsWith("-preview") || 
					record.path.endsWith("preview-left.jpg") ||
					record.path.endsWith("preview-right.jpg"))) {
				//use the unencrypted preview as is;
				//readfrom already points to it
			} else {
				//Do the thumbnailing procedre as normal
				
			
				//create a temp jpeg
				thumbDest = File.createTempFile("thumb", ".jpg");
				
				//create a stream that decrypts the data continiously
				instream = EncryptionReader.openEncryptedFileForRead(
						readfrom, record, keybag.left);
				
				
				
				//write the thumb; this may run out of memory on large images
				Thumbnails.of(instream)
					.size(100,100)
					.toFile(thumbDest);
						
				System.out.println("thumb is: " + thumbDest);
				//make sure thumbnail goes away when prog exits
				thumbDest.deleteOnExit();
				
				//set readfrom to point to the temp jpeg
				readfrom = thumbDest;
				
				instream.close();
			}
						
			
			
			//make it a url the renderer can read
			return Util.imgSrcUrl(readfrom.getAbsolutePath());
		} catch(OutOfMemoryError e) {
			// A partly written thumbnail is deleted before rethrowing, so out-of-memory failures
			// do not leave files behind until exit.
			if (thumbDest != null && thumbDest.exists()) {
				thumbDest.delete();
			}
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an unreadable or undecodable image, is reported only as a
			// null result.
			return null;
		} finally {
			IOUtils.closeQuietly(instream);
		}
	}
	
	/**
	 * Finds an image that can stand for a record. Image files return themselves, and camera-roll
	 * items try two generated thumbnail records in a fixed order. Anything else yields null.
	 */
	public MBDB.Record getAssociatedImage(MBDB.Record record, ArrayList<MBDB.Record> backupFiles) {
		
		if (Util.isImage(record.path)) {
			//the record already points to an image
			return record;
		}
		if (record.domain != null && record.domain.equals("CameraRollDomain") && record.path != null && record.path.startsWith("Media/DCIM/")) {
			//look for a generated thumbnail of the camera roll item
			String pathChunk = record.path.replace("Media/DCIM/", "Media/PhotoData/Thumbnails/V2/DCIM/");
			
			MBDB.Record rec1,rec2;
			System.out.println("attempt1: " + pathChunk + "/5003.JPG");
			rec1 = MBDB.findRecord(backupFiles, record.domain, pathChunk + "/5003.JPG");
			if (rec1 != null) {
				return rec1;
			}
			System.out.println("attempt1: " + pathChunk + "/5005.JPG");
			rec2 = MBDB.findRecord(backupFiles, record.domain, pathChunk + "/5005.JPG");
			if (rec2 != null) {
				return rec2;
			}
			
		}
		return null;
	}
	
	public static File createTempDirectory(String prefix)
	{
		// The name is the prefix plus the current time in milliseconds, directly under the system
		// temp directory. The result of mkdir is not checked.
		final File tmp = new File(FileUtils.getTempDirectory().getAbsolutePath() + "/" + prefix + System.currentTimeMillis());
		tmp.mkdir();
		
		// Each call registers its own shutdown hook, which deletes the directory and everything in
		// it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
		    @Override
		    public void run() {
		    	try {
					FileUtils.deleteDirectory(tmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		});
		
		return tmp;
	}

	public void writeNewline(Writer out) throws IOException {
		// An empty fo:block acts as a line break in the FO output.
		out.write("<fo:block />");
	}
	
	
	public static long normalizedTimestamp(long seconds) {
		//small values are taken as seconds since 2001-01-01 and shifted
		//by 978307200 seconds onto the unix epoch
		long appleTimeCutoff = 473410800;
		// Values at or above the cutoff pass through unchanged. For example, 100 becomes
		// 978307300, while 1500000000 stays 1500000000.
		if (seconds < appleTimeCutoff) {
			seconds += 978307200;
		}
		return seconds;
	}
	
	public static Date makeDate(long seconds) {
		seconds = normalizedTimestamp(seconds);
		
		// Date expects milliseconds, so the normalized seconds are scaled by 1000.
		seconds *= 1000l;
		
		return new Date(seconds);
	}
	
	/**
	 * One formatter is shared by every formatDate call. It uses the default locale's short date
	 * and short time styles.
	 */
	public static final DateFormat dateTimeShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	/**
	 * Raw timestamps go through makeDate, so the same cutoff shift applies before formatting.
	 */
	public static String formatDate(long unixTime) {
		return formatDate(makeDate(unixTime));
	}
	public static String formatDate(Long unixTime) {
		return formatDate(unixTime.longValue());
	}
	public static String formatDate(Date date) {
		return dateTimeShort.format(date);
	}
	
	/**
	 * Returns the bundle identifier from an AppDomain-style domain name, or null for a null
	 * domain, a non-AppDomain domain, or one without a dash.
	 */
	protected String getBundleFromDomain(String domain) {
		String OUT_UNKNOWN = null;

		if (domain == null) {
			return OUT_UNKNOWN;
		}

		if (!domain.startsWith("AppDomain")) {
			return OUT_UNKNOWN;
		}

		int dashIdx = domain.indexOf("-");

		if (dashIdx < 0) {
			return OUT_UNKNOWN;
		}

		if (domain.startsWith("AppDomainGroup-")) {
			// The first dash follows AppDomainGroup, at index 14, so the text starts at index 21,
			// just past six more characters. For example, AppDomainGroup-group.a.b gives a.b.
			return domain.substring(dashIdx + 7);
		} else if (domain.startsWith("AppDomainPlugin-")) {
			String d = domain.substring(dashIdx + 1);
			// The part after the dash loses its last dot-separated segment. For example,
			// AppDomainPlugin-a.b.c gives a.b.
			return d.substring(0, d.lastIndexOf("."));
		} else {
			return domain.substring(dashIdx + 1);
		}
	}

}
