/*
 * Drives a browser-based wizard that lists device backups, analyzes one, builds a filtered copy of
 * it and prepares that copy for restore. Pages signal actions through custom URL schemes caught in
 * changing(), and each finished page load in completed() starts the matching step. Most steps run
 * on a background thread and report back through jQuery snippets passed to mainThreadBrowserExec.
 * The selected backup, the copy folder, the savings total and the processed counts live in
 * instance fields shared across those steps, so selection must come before analysis and cleaning
 * before restore validation. A "dat.dpc" marker in a copy holds -1 while cleaning runs and the
 * final savings afterwards. Helpers read and rewrite the backup's plists and manifest database,
 * and can build manifest records for known data sets.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ActXfer extends BrowserUI implements LocationListener, Reloadable, ProgressListener
{
	/**
	 * Default-locale short date and time format for the dates shown in the backup list. A folder's
	 * modification time is shown until a plist supplies a real backup date.
	 */
	protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * The backup folder picked on the list page; set in changing() and read by the analysis,
	 * cleaning and repair steps.
	 */
	protected File workingBackup;
	protected String workingDeviceName;
	/**
	 * Upper-cased by populateBackupList when it comes from a plist, and passed to the registration
	 * checks that decide trial mode.
	 */
	protected String workingDeviceUDID;
	/**
	 * Temporary log of records dropped or recreated during restore validation. It stays null until
	 * validateBackupForRestore has run, or when the file could not be created.
	 */
	protected File repairHistoryFile;
	/**
	 * Same name as the "dat.dpc" literal the methods below use for the marker file.
	 */
	protected static final String CLEAN_MARK_FILENAME = "dat.dpc";
	
	public ActXfer(Display display)
	{
		super(display);
	}

	@Override
	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/actxfer/repair_welcome.html");
	}

	@Override
	public void changed(LocationEvent event)
	{		
	}
	
	
	/**
	 * Intercepts navigation: links with custom schemes are handled here and cancelled by setting
	 * doit false, while plain web links leave the embedded browser. Checks run in order, the first
	 * match returns, and any exception is rethrown unchecked.
	 */
	@Override
	public void changing(LocationEvent event)
	{
		if (event.location == null)
			return;
		try
		{
			if (event.location.startsWith("bkselect://") || event.location.startsWith("bkadvrpr://") || event.location.startsWith("bkios9sd://"))
			{
				String rest = event.location.substring("bkselect://".length());
				int slash1 = rest.indexOf("/");
				int slash2 = rest.indexOf("/", slash1+1);
				// Name and UDID are decoded with the platform default charset and the path with
				// UTF-8, matching the encoder calls that built the link in populateBackupList.
				String deviceName = URLDecoder.decode(rest.substring(0, slash1));
				String deviceUDID = URLDecoder.decode(rest.substring(slash1+1, slash2));
				String backupFolder = URLDecoder.decode(rest.substring(slash2+1), "UTF-8");
				
				workingBackup = new File(backupFolder);
				workingDeviceName = deviceName;
				workingDeviceUDID = deviceUDID;				
				event.doit = false;
				// Static flag read by adjustInfoPlist, which then writes a fixed Product Version;
				// each selection overwrites it.
				MBDB.iOSBetaStepDown = event.location.startsWith("bkios9sd://");
				
				// a backup we already cleaned goes straight on, others get analyzed first
				if (!checkCleaned(workingBackup))
				{
					myBrowser.setUrl(Util.getHTMLResURL("res/actxfer/repair_analyze.html"));					
				}
				else if (event.location.startsWith("bkadvrpr"))
				{
					cleaningBackup = workingBackup;
					myBrowser.setUrl(Util.getHTMLResURL("res/actxfer/repair_advanced.html"));
				}
				else
				{				
					cleaningBackup = workingBackup;
					moveToRestoreActivate();			
				}
				return;
			}
			if (event.location.startsWith("bkdelete://"))
			{
				event.doit = false;
				String rest = event.location.substring("bkdelete://".length());
				final String absPath = URLDecoder.decode(rest, "UTF-8");
				
				// The modal is static, so the user cannot dismiss it while the worker thread is
				// still deleting.
				mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});" +
													"$('#delete-modal').modal('show');");
				
				// Deletion runs off the UI thread, and the page is switched back through
				// inMainThreadIfValid once the folder is gone. The percentage is taken before deleting
				// entry i and reported when it has risen by more than 0.5 points or nothing above
				// 0 has been reported yet. With 200 entries, entries 0, 1, 3, 5 and so on report.
				new Thread(new Runnable() {

					@Override
					public void run() {
											
						try {
							File folder = new File(absPath);
							File[] listFiles = folder.listFiles();
							
							int len = listFiles == null ? 0 : listFiles.length;
							double lastReport=0;
							
							if (listFiles != null) {
								for(int i = 0; i < len; i++) {
									double percent = (double)i / len * 100;
									// forceDelete removes subfolders recursively, which leaves
									// deleteDirectory only the empty folder to remove.
									FileUtils.forceDelete(listFiles[i]);
									if (percent - lastReport > 0.5 || lastReport == 0) {
										mainThreadBrowserExec("$('#deleting_bar').css('width', '" + percent + "%');");
										lastReport = percent;
									}
								}							
							}
							FileUtils.deleteDirectory(folder);
							
							// The runnable is passed together with the browser widget, so the page
							// switch runs on the UI thread only while that widget is still usable.
							inMainThreadIfValid(new Runnable() {

								@Override
								public void run() {
									myBrowser.setUrl(Util.getHTMLResURL("res/actxfer/repair_backup_select.html"));
								}}, new Composite[] {myBrowser});
						}
						catch (Exception e)
						{
							throw new RuntimeException(e);
						}
					}
					
				}).start();
							
				return;
			}
			// Compared in lower case, so the scheme matches in any letter case.
			if (event.location.toLowerCase().startsWith("openbackups://"))
			{
				event.doit = false;
				Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());				
				return;
			}
			if (event.location.startsWith("restore://"))
			{
				event.doit = false;
				moveToRestoreActivate();			
				return;
			}
			if (event.location.startsWith("bksubmit://"))
			{				
				// Text used when nothing follows the scheme.
				String info = "not%20given";
				if (event.location.length() > 12) 
					info = event.location.substring("bksubmit://".length());
				info = URLDecoder.decode(info, "UTF-8");
				event.doit = false;
				
				(new Thread (new Runnable() {

					@Override
					public void run() {
					}}
				)).start();
				
				return;
			}
			if (event.location.startsWith("dbrhelp://"))
			{
				String info = "";
				if (repairHistoryFile != null)
				{
					info = FileUtils.readFileToString(repairHistoryFile);
					if (info.length() > 10000)
						info = info.substring(0, 10000 - 1);
				}

				// Opens the support page in the system browser and keeps the in-app request
				// cancelled.
				Util.openURLInBrowser("http://vaultmend.example/support.html", true);		
				
				event.doit = false;
				return;
			}
			// Matched on the page path, so the registration page itself never loads. After a
			// successful registration, reload() re-requests the current page, which only works
			// while customize.html is showing.
			if (event.location.endsWith("res/actxfer/register.html"))
			{
				if (Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this))
				{
					reload();
				}
				event.doit = false;
				return;
			}
			if (event.location.contains("licmgmt.html"))
			{	
				Registration.openLicenseManagement();
				event.doit = false;
				return;
			}
			// Placed before the generic http check so video links stay inside the embedded browser
			// instead of opening externally.
			if (event.location.contains("youtube"))
			{
				event.doit = true;
				return;
			}
			// Any remaining web link opens in the system browser.
			if (event.location.startsWith("http://") || event.location.startsWith("https://"))
			{
				event.doit = false;
				Util.openURLInBrowser(event.location, true);
				return;
			}											
		}		
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs after each page load and starts the step that fills that page, matched by URL suffix;
	 * pages not listed get nothing. Most steps start their own threads, so this returns quickly on
	 * the UI thread.
	 */
	@Override
	public void completed(ProgressEvent event)
	{
		if (myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}
		myBrowser.setJavascriptEnabled(true);
		String url = myBrowser.getUrl();
		
		if (url == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}
		
		if (url.endsWith("res/actxfer/backup_select.html") || url.endsWith("res/actxfer/repair_backup_select.html"))
		{
			populateBackupList();
		}
		else if (url.endsWith("res/actxfer/analyze.html") || url.endsWith("res/actxfer/repair_analyze.html"))
		{
			analyzeBackup();	
		}
		else if (url.endsWith("res/actxfer/clean.html"))
		{
			cleanBackup();
		}
		else if (url.endsWith("res/actxfer/customize.html"))
		{
			customize();
		}
		else if (url.endsWith("res/actxfer/activate.html"))
		{
			formatActivationScreen();
		}
		else if (url.endsWith("res/actxfer/restore.html"))
		{
			validateBackupForRestore();
		}
		else if (url.endsWith("res/actxfer/finished.html") || url.endsWith("res/actxfer/repair_finished.html"))
		{
			fillInFinished();
		}		
		else if (url.endsWith("res/actxfer/repair_welcome.html"))
		{
			fillInWelcome();
		}
		else if (url.endsWith("res/actxfer/repair_advanced.html"))
		{
			doAdvancedRepairs();
		}
	}

	@Override
	public void changed(ProgressEvent event)
	{
	}

	/**
	 * Re-requests the current page, which is only allowed for customize.html; on any other page it
	 * throws, so callers must be on that page.
	 */
	@Override
	public void reload()
	{
		System.out.println("Reload?");
		String url = myBrowser.getUrl();
		if (url.endsWith("res/actxfer/customize.html"))
		{
			myBrowser.setUrl(url);
			return;
		}
		else
		{
			throw new RuntimeException("Browser reload on location" + url);
		}
	}
	
	/**
	 * Scans off the UI thread, passing the single backup root as the only entry of the array form.
	 */
	private void populateBackupList()
	{
		(new Thread(
				new Runnable() {
					@Override
					public void run() {
						String backPath = BackupLoader.getBackupPath();
						populateBackupList(new String[] {
								backPath});	
					}					
				}
			)
		).start();
	}

	/**
	 * When true, device names are replaced by generic labels both in the scan and in the HTML. It
	 * is static and not final, so anything in the class can switch it.
	 */
	private static boolean DONT_USE_DEVICE_NAMES = false;
	
	/**
	 * Only the first parent folder is scanned. Each child becomes a map of display properties, the
	 * maps are sorted newest first, and the whole list is sent as one jQuery html() call, so the
	 * page shows no entries until every folder has been read.
	 */
	private void populateBackupList(String[] backupParents)
	{		
		// go through and find all the possible backups!
		File folder;
		File[] recs;
		
		folder = new File(backupParents[0]);
		recs = folder.listFiles();
		// listFiles returns null when the folder is missing or unreadable; the empty array then
		// produces an empty list and a full progress bar.
		if (recs == null)
			recs = new File[0];
		
		// A float, so the progress division below is not integer division: with 3 folders the bar
		// goes to 33.3, 66.6 and 100 percent.
		float totalBK = recs.length;
		
		// for each one pull out the information
		ArrayList<HashMap> backups = new ArrayList<HashMap>();
		for (int i = 0; i < recs.length; i++)
		{
			File f = recs[i];
			
			boolean ours = false;
			boolean unfinished = false;
			try
			{
				// A marker file means the folder is a copy made by setupCopy. Its first line is
				// the savings value, and a negative value means cleaning never finished. An empty
				// or non-numeric first line makes parseLong throw, and the folder is then left out
				// of the list.
				File df = new File(f, "dat.dpc");
				if (df.exists())
				{
					ours = true;
					try (BufferedReader br = new BufferedReader(new FileReader(df)))
					{
						long len = Long.parseLong(br.readLine());
						if (len < 0)
						{
							unfinished = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}			
			
			File pFile = null;
			String sDeviceName = "Unknown Device Name";
			String sDeviceUDID = null;
			String sDate = globalShortFormatter.format(new Date(f.lastModified()));
			// Starts true and only becomes false when Manifest.plist says the backup is encrypted,
			// so a folder without a readable manifest is always flagged.
			boolean tooOld = true;
			boolean goodInfo = false;
			String productVersion = "8.0.0";
			
			File plistFile = new File(f, "Info.plist");
			Date realDate = null;
			// A folder with neither an Info.plist nor a marker is still listed as possibly
			// corrupt. goodInfo is set so its folder-based label is not replaced by a name from
			// the manifest. A plain file is skipped.
			if (!plistFile.exists() && !ours)
			{
				pFile = new File(f, "12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
				pFile = new File(f, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");
				if (f.isDirectory())				
				{
					goodInfo = true;
					sDeviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup" : "Possible Corrupt Backup Folder with folder name: " + f.getName();
				}
				else
				{
					continue;
				}
			}
			String actualDeviceName = sDeviceName;
			pFile = new File(f, "Manifest.plist");
			
			// Any exception in the plist reads below is swallowed, so the folder is still listed
			// with whatever was found before the failure, possibly with a null UDID.
			try
			{
				// Info.plist is read first, and Manifest.plist then fills in whatever it lacked.
				if (plistFile.exists())
				{
					NSDictionary rootDict = (NSDictionary)PropertyListParser.parse( plistFile );
					NSString displayName = (NSString)rootDict.objectForKey("Display Name");
					if (displayName != null)
					{
						sDeviceName = displayName.toString();
						goodInfo = true;
					}	
					
					NSString deviceName = (NSString)rootDict.objectForKey("Device Name");
					if (deviceName != null)
						actualDeviceName = deviceName.toString();
					else
						actualDeviceName = sDeviceName;
					
					NSString udid = (NSString)rootDict.objectForKey("Unique Identifier");
					// Upper-cased so UDIDs from either plist compare the same way.
					if (udid != null)
						sDeviceUDID = udid.toString().toUpperCase();
					
					NSDate d = (NSDate)rootDict.objectForKey("Last Backup Date");
					if (d != null)
					{
						realDate = d.getDate();
						sDate = globalShortFormatter.format(realDate);
					}
					
					NSString version = (NSString)rootDict.objectForKey("Product Version");
					if (version != null)
						productVersion = version.toString();
					
					displayName = null; deviceName = null; udid = null; d = null; rootDict = null;
					System.gc();
				}
				
				// tooOld is only changed inside this block, so it is still true here, and
				// Manifest.plist is read whenever it exists.
				if ((realDate == null || sDeviceUDID == null || !goodInfo || tooOld) && pFile.exists())
				{
					NSDictionary rootDict = (NSDictionary)PropertyListParser.parse( pFile );
					
					if (rootDict != null)
					{
						if (rootDict.containsKey("IsEncrypted"))
						{
							NSObject isEn = rootDict.objectForKey("IsEncrypted");
							if (isEn instanceof NSNumber)
							{
								tooOld = !((NSNumber)isEn).boolValue();
							}
						}
						
						if (realDate == null)
						{
							NSDate manifestDate = (NSDate)rootDict.objectForKey("Date");					
							if (manifestDate != null)
							{
								realDate = manifestDate.getDate();
								sDate = globalShortFormatter.format(realDate);
							}
						}
											
						NSDictionary nsd = (NSDictionary)rootDict.objectForKey("Lockdown");
						if (nsd != null)			
						{
							if (sDeviceUDID == null)
							{
								NSString str = (NSString) nsd.objectForKey("UniqueDeviceID");
								if (str != null)
								{
									sDeviceUDID = str.toString().toUpperCase();
								}								
							}
							// The manifest's device name is used only when Info.plist gave no
							// display name.
							if (!goodInfo)
							{
								NSString str = (NSString) nsd.objectForKey("DeviceName");
								if (str != null)
								{
									sDeviceName = actualDeviceName = str.toString();
								}
							}			
						}		
					}				
				}
				
				// Last lookup for the UDID: a nested "udid" entry in another file stored in the
				// backup under the literal name. Parse errors there are printed and ignored.
				if (sDeviceUDID == null)
				{
					plistFile = new File(f, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
					try {
						if (plistFile.exists())
						{
							NSDictionary rootDict = (NSDictionary)PropertyListParser.parse( plistFile );					
							if (rootDict != null)
							{
								NSDictionary nsd = (NSDictionary)rootDict.objectForKey("additionalInfo");
								if (nsd != null)
								{
									NSString str = (NSString) nsd.objectForKey("udid");
									if (str != null)
									{
										sDeviceUDID = str.toString().toUpperCase();
									}				
								}	
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The placeholder keeps the bkselect link well-formed when no UDID was found.
				if (sDeviceUDID == null)
				{
					sDeviceUDID = "missing_udid";
				}


				if (actualDeviceName == null)
				{
					actualDeviceName = "iOS Device";
				}
			}
			catch (Exception e)
			{
			}
			
			// The prefix is applied after the reads so it survives a display name taken from a
			// plist.
			if (unfinished)
			{
				sDeviceName = "UNFINISHED ACTIVITY BACKUP: " + sDeviceName;
			}
			
			HashMap props = new HashMap();
			props.put("deviceName", sDeviceName);
			props.put("actualDeviceName", actualDeviceName);
			props.put("deviceUDID", sDeviceUDID);
			props.put("backupDate", sDate);
			props.put("productVersion", productVersion);
			props.put("unfinished", new Boolean(unfinished));
			props.put("tooOld", new Boolean(tooOld));
			props.put("ours", new Boolean(ours));
			props.put("parentAbsPath", f.getAbsolutePath());
			// Only a date from a plist is stored here, so folders without one sort after all dated
			// ones.
			if (realDate != null)
				props.put("actualBackupDate", realDate);			
			backups.add(props);
			
			
			// With 4 folders the bar goes to 25, 50, 75 and 100 percent. A skipped folder sends no
			// update, and the next folder jumps past it.
			mainThreadBrowserExec("$('#loading_bar').css('width', '" + ((i+1) * 100) / totalBK + "%');");
		}
		
		// sort by date, newest first
		Collections.sort(backups, new Comparator<HashMap>() {
			
			public int compare(HashMap a, HashMap b)
			{
				Date da = (Date)a.get("actualBackupDate"); 
				Date db = (Date)b.get("actualBackupDate");
				
				if (da == null && db == null)
					return 0;
				
				if (da == null)
					return 1;
				else if (db == null)
					return -1;
								
				// The negated compareTo reverses the natural oldest-first order.
				return - ((Date)a.get("actualBackupDate")).compareTo((Date)b.get("actualBackupDate"));
			}			
			
			public boolean equals(HashMap a, HashMap b)
			{
				Date da = (Date)a.get("actualBackupDate"); 
				Date db = (Date)b.get("actualBackupDate");
				
				if (da == null || db == null)
					return da == db;
				
				return da.equals(db);	
			}			
		});
		
		// The capacity assumes about 300 characters per entry, to limit regrowth.
		StringBuilder sb = new StringBuilder(500 + backups.size() * 300);
		
		// The list HTML sits inside a double-quoted JavaScript string, so the markup uses
		// single-quoted attributes and any double quote must be escaped for JavaScript.
		sb.append("$('#backup_list').html(\"");
		
		Iterator<HashMap> it = backups.iterator();
		while (it.hasNext())
		{
			HashMap itm = it.next();
			boolean unfinished = ((Boolean)itm.get("unfinished")).booleanValue();
			boolean tooOld = ((Boolean)itm.get("tooOld")).booleanValue();
			boolean ours = ((Boolean)itm.get("ours")).booleanValue();
			String backupDate = (String) itm.get("backupDate");
			String deviceName = (String) itm.get("deviceName");
			String deviceUDID = (String) itm.get("deviceUDID");
			String abspath =  (String) itm.get("parentAbsPath");
			String actualDeviceName =  (String) itm.get("actualDeviceName");
			String productVersion = (String) itm.get("productVersion");
			
			// The UDID can still be null when an exception skipped the placeholder step during the
			// scan.
			if (deviceUDID == null)
				deviceUDID = "no_udid";
				
			if (DONT_USE_DEVICE_NAMES)
			{
				deviceName = "Backup";
				actualDeviceName = "iPhone";
			}
			
			if (actualDeviceName == null)
			{
				actualDeviceName = "iOS Device";
			}
			
			// An unfinished copy gets no href, so it cannot be selected; only its delete button
			// works.
			if (unfinished)
			{
				sb.append("<a class='list-group-item'");
			}
			else
			{
				sb.append("<a class='list-group-item' href='bkselect://");				
				try {
					// Name and UDID use the platform-default encoder and the path uses UTF-8;
					// changing() decodes each with the same charset.
					sb.append(URLEncoder.encode(actualDeviceName));
					sb.append("/");
					sb.append(URLEncoder.encode(deviceUDID));
					sb.append("/");
					sb.append(URLEncoder.encode(abspath, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}				
			}
			
			sb.append("'>");
			sb.append("<div class='media'>");
			
			if (ours)
			{
				try {
					// The backslash-escaped quotes become \" in the Java string, which the
					// JavaScript string literal turns into a plain double quote around the onclick
					// attribute. Returning false keeps the click from also following the enclosing
					// bkselect link.
					sb.append("<button onclick=\\\"window.location='bkdelete://");
					sb.append(URLEncoder.encode(abspath, "UTF-8"));
					sb.append("'; return false;\\\" class='btn pull-right btn-default'>Delete this backup <span class='glyphicon glyphicon-trash'></span></button>");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			
			if (tooOld)
				sb.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
			else
				sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");

			sb.append("<h4 class='list-group-item-heading'>");
			// HTML escaping comes first, then JavaScript escaping, because the text is HTML placed
			// inside a JavaScript string literal.
			sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
			
			// Copies made by this class show no date in their heading.
			if (!ours)
			{
				sb.append(" - ");
				sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
			}
			
			sb.append("</h4>");

			if (unfinished)
			{
				sb.append("<p class='list-group-item-text'>This is a backup we were cleaning and didn't get to finish. All you can do with this is erase it.</p>");
			}
			else
			{
				if (ours)
				{
					sb.append("<p class='list-group-item-text'>This is a backup created by ");
					sb.append(Util.getProductName());
					sb.append(", you can click on this to continue where we left off or delete this backup.</p>");
				}
				if (tooOld)
					sb.append("<p class='list-group-item-text'>This backup is not encrypted and won't contain health and activity data.</p>");
			}
			
			sb.append("</div>");
			sb.append("</a>");
		}
		
		sb.append("\");");

		mainThreadBrowserExec(sb);
		// Forces the bar to 100% even when folders were skipped.
		mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
	}
	
	/**
	 * Runs the analysis off the UI thread so the page can keep drawing progress.
	 */
	private void analyzeBackup()
	{
		(new Thread(
				new Runnable() {
					@Override
					public void run() {
						populateAnalyzePage();
					}					
				}
			)
		).start();
	}
	
	/**
	 * Uses the backup and name set by the bkselect link. The device name is HTML-escaped and then
	 * JavaScript-escaped because it lands inside a quoted html() argument.
	 */
	private void populateAnalyzePage()
	{
		mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').html('Review of backup in <span class=\\'phone_name\\'>" +
												StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>');");
	
		// A null result means no manifest database could be read; doRepairAnalyze handles that
		// case.
		ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);

		// createIfMissing is true, so a missing database shows the rebuild notice instead of
		// stopping.
		doRepairAnalyze(records, workingBackup, true);		
	}
		
	/**
	 * A shared static cursor, so all instances see one rotating sequence.
	 */
	private static int _colorSwitch = 0;
	private static String[] _colorSwitchColors = new String[] {"", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger"};
	
	/**
	 * Returns the current Bootstrap class and advances the cursor modulo five. Successive calls
	 * give "", success, warning, info and danger, then "" again.
	 */
	static String nextProgressBarColor()
	{
		String myColor = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return myColor;
	}	
	
	public static final boolean OVERRIDE_SPACE_CHECK = true;
	private static final boolean COPY_BORROWED_BK_FILES = true;
	public static final boolean REBUILD_MBDB = true;
	
	/**
	 * Sums file lengths recursively. The argument must be a directory: File.listFiles returns null
	 * otherwise, and the loop then throws NullPointerException.
	 */
	public static long folderSize(File folder)
	{
		long total = 0;
		for (File f : folder.listFiles())
		{
			if (f.isFile())
				total += f.length();
			else
				total += folderSize(f);
		}
		return total;
	}
	
	/**
	 * Re-enables the navigation buttons once the analysis page is complete.
	 */
	public void populateDiskInfo(long savingsNeeded)
	{
		File backupRoot = new File(BackupLoader.getBackupPath());
		
		long freeSpace = backupRoot.getUsableSpace();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("$('#next_button').removeClass('disabled');");
		sb.append("$('#back_button').removeClass('disabled');");
		
		mainThreadBrowserExec(sb);
	}	
	
	/**
	 * A record counts when it belongs to any of the three data categories the customization page
	 * offers.
	 */
	private boolean isActXFerFile(MBDB.Record r)
	{
		return r.isNeededForHealthData() || r.isSMSFile() || r.isVoicemail();
	}	

	
	/**
	 * Walks every manifest record, checks the ones in the offered data categories against the
	 * files in the folder, and shows a page section for each kind of problem found. Returns true
	 * when any problem was found. A null record list either continues as an empty list with the
	 * rebuild notice (createIfMissing) or shows which metadata files exist and returns false.
	 */
	protected boolean doRepairAnalyze(ArrayList<MBDB.Record> records, File backupFolder, boolean createIfMissing)
	{
		if (records == null)
		{
			if (createIfMissing)
				mainThreadBrowserExec("$('#rebuild_mbdb').show();");
			else
			{
				showMissingMetaInfo(backupFolder);
				return false;
			}
			records = new ArrayList<MBDB.Record>();
		}
		
		long total = records.size();
		// The bar starts at 20 and advances five points every sixteenth of the records. Example:
		// 160 records give step 10, so record 0 shows 20% and record 150 shows 95%. With fewer
		// than 16 records the step becomes 1 and each record adds five points.
		long step = total / 16;
		if (step == 0)
			step = 1;
		
		double increase = 5;
		long savings = 0;
		long progress;
		boolean problemFound = false;
		boolean missingFiles = false;
		boolean encrypted = false;
		boolean shortened = false;
		
		int fileInfoCount = 0;
		StringBuilder fileInfoBuilder = new StringBuilder("$('#incorrect_summary').append('");
		
		int fileSizeCount = 0;
		StringBuilder sizesInfoBuilder = new StringBuilder("$('#incorrect_size').append('");
		
		// Only used to locate the original backup folder; null is passed as the copy target.
		CopyCache cc = new CopyCache(backupFolder, null);
		
		boolean isEncrypted = isBackupEncrypted(backupFolder);
		boolean backupHasEncryptedEntries = backupHasEncryptedEntries(records);
		
		if (!MBDB.hasNeededKeyboardDirectories(records))
		{
			mainThreadBrowserExec("$('#missing_kb_settings').show();");	
		}		
		
		// Records carry keys but the manifest has no keybag to unlock them.
		if (backupHasEncryptedEntries && !hasKeybagInManifest(backupFolder))
		{
			showMissingManifestForEncrypted();
		}
		
		NSDictionary appInfo = getBackupApps(cc.getOriginalBKFolder());		
		// getBackupApps returns null only for a non-directory, so this list of already-reported
		// domains exists whenever app information does. An empty app dictionary makes every app or
		// group domain look uninstalled.
		ArrayList<String> warnedApps = appInfo == null ? null : new ArrayList<String>();
		
		// now go through all the files
		for (long i = 0; i < total; i++)
		{
			if (i % step == 0)
			{
				progress = (long) (20 + (i / step) * increase);
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + progress + "%');");	
			}
			
			MBDB.Record r = records.get((int)i);
						
			if (isActXFerFile(r))
			{
				mainThreadBrowserExec("$('#has_health').show();");
				// A known spurious file flags a problem, but the record still goes through the
				// checks below.
				if (r.isKnownSpuriousSystemFile()) 
				{
					mainThreadBrowserExec("$('#not_allowed').show();");
					problemFound = true;
				}
				// A name-length problem takes precedence over the file checks below.
				if (!r.hasValidFilename())
				{
					System.out.println("too long: " + r.domain + " " + r.path);
					shortened = true;
					problemFound = true;
				}				
				else if (r.isBackedUpFile())
				{
					// In an encrypted backup a record without its own key cannot be used, so it
					// counts as an encryption problem without the file being examined.
					if (isEncrypted && r.encryptionKey == null)
					{
						encrypted = true;
						problemFound = true;
					}
					else 
					{
						File f = new File(backupFolder, r.backupLocation());
						if (!f.exists())
						{
							problemFound = true;
							// The sizes of missing files are summed into savings, which
							// populateDiskInfo receives.
							savings += r.length.longValue();
							missingFiles = true;
						}				
						else if (f.exists() && r.length.longValue() != f.length())
						{
							sizesInfoBuilder.append("<li class=\"list-group-item\"> ");
							
							if (r.domain != null)
							{
								sizesInfoBuilder.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								sizesInfoBuilder.append("    ");
							}
							if (r.path != null)
								sizesInfoBuilder.append(StringEscapeUtils.escapeEcmaScript(r.path));
							sizesInfoBuilder.append("</li>");
							fileSizeCount++;
							
							// Each list is flushed once its script exceeds 5000 characters, and a
							// fresh append() call is started, so no single script grows without
							// bound. The count resets so the final flush only sends lines added
							// since.
							if (sizesInfoBuilder.length() > 5000)
							{
								fileSizeCount = 0;
								sizesInfoBuilder.append("'); $('#incorrect_size').show(); ");
								mainThreadBrowserExec(sizesInfoBuilder);
								sizesInfoBuilder = new StringBuilder("$('#incorrect_size').append('");
							}
						}
						else if (r.dataHash != null && r.dataHash.length != 0)
						{
							try {
								// Only files with the right size and a stored hash are hashed. A
								// hash that cannot be computed is treated as a missing file.
								byte[] shasum = MBDB.Record.shaDigestFile(f);
								if (shasum != null && !Arrays.equals(r.dataHash, shasum))
								{
									fileInfoBuilder.append("<li class=\"list-group-item\">");
									
									if (r.domain != null)
									{
										fileInfoBuilder.append(StringEscapeUtils.escapeEcmaScript(r.domain));
										fileInfoBuilder.append("    ");
									}
									if (r.path != null)
										fileInfoBuilder.append(StringEscapeUtils.escapeEcmaScript(r.path));
									fileInfoBuilder.append("</li>");
									fileInfoCount++;
									
									if (fileInfoBuilder.length() > 5000)
									{
										fileInfoCount = 0;
										fileInfoBuilder.append("'); $('#incorrect_summary').show(); ");
										mainThreadBrowserExec(fileInfoBuilder);
										fileInfoBuilder = new StringBuilder("$('#incorrect_summary').append('");
									}
								}
							} catch (IOException e) {
								problemFound = true;
								missingFiles = true;
							}
						}	
						// The installed-app check runs for every backed-up file that passed the
						// key check, whether or not its file passed. Each domain is reported once.
						if (appInfo != null)
						{			
							String thisDomain = r.getAppOrGroupDomain();
							if (thisDomain != null && !appInfo.containsKey(thisDomain) && !warnedApps.contains(thisDomain))
							{
								StringBuilder sb = new StringBuilder("$('#not_installed').show(); $('#not_installed').append('");
								sb.append("<li class=\"text-danger list-group-item\">");
								sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								sb.append("</li>");
								sb.append("');");
								mainThreadBrowserExec(sb);
								sb = null;
							
								warnedApps.add(thisDomain);							
							}
						}
					}
				}
			}
		}
						
		// send what is left of both lists
		if (fileSizeCount > 0)
			mainThreadBrowserExec(sizesInfoBuilder.append("'); $('#incorrect_size').show();"));
		if (fileInfoCount > 0)
			mainThreadBrowserExec(fileInfoBuilder.append("'); $('#incorrect_summary').show();"));
		if (missingFiles)
			mainThreadBrowserExec("$('#missing_files').show();");
		if (encrypted)
			mainThreadBrowserExec("$('#not_encrypted').show();");
		if (shortened)
			mainThreadBrowserExec("$('#long_names').show();");
		mainThreadBrowserExec("$('#loading_info').hide(); $('#analysis_results').show();");
		populateDiskInfo(savings);
		return problemFound;
	}
	
	/**
	 * Lists which of the three metadata files exist and shows the results with only the back
	 * button enabled, since analysis could not run.
	 */
	private void showMissingMetaInfo(File folder)
	{
		StringBuilder sb = new StringBuilder("$('#missing_meta_info').append(\"");

		File plist = new File(folder, "Info.plist");
		File mdb = new File(folder, "Manifest.mbdb");
		File pplist = new File(folder, "Manifest.plist");
		
		if (plist.exists())
		{
			sb.append("<li class='list-group-item'>Info.plist exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}
		
		if (pplist.exists())
		{
			sb.append("<li class='list-group-item '>Manifest.plist exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
		}
		
		if (mdb.exists())
		{
			sb.append("<li class='list-group-item '>Manifest.mbdb exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Manifest.mbdb is missing.</li>");			
		}
		
		sb.append("\");");
		
		mainThreadBrowserExec(sb);			
		mainThreadBrowserExec("$('#missing_meta').show();" +
				"$('#loading_info').hide(); $('#analysis_results').show(); " +
				" $('#back_button').removeClass('disabled');");		
	}
	
	private void showMissingManifestForEncrypted()
	{
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");			
	}
	
	/**
	 * Holds the three data-category choices. When constructed with a browser and a name, it
	 * becomes a JavaScript function the page calls as name(category, checked) to toggle a choice.
	 */
	public static class CustomizationSettings extends BrowserFunction
	{
		public boolean sms = false;
		public boolean voicemail = false;		
		public boolean health = true;
		
		/**
		 * Default form with every category on, bound to no browser.
		 */
		CustomizationSettings()
		{
			super(null, "dummy");
			sms = true;
			voicemail = true;
			health = true;
		}
		
		CustomizationSettings(Browser b, String name)
		{
			super(b, name);
		}
		
		/**
		 * Goes back to health only; customize() calls it each time the page is shown again.
		 */
		public void reset()
		{
			sms = false;
			voicemail = false;
			health = true;
		}
		
		@Override
		public Object function(Object[] arguments)
		{
			// Expects a string and a Boolean from the page. A null category returns at once, and
			// an unknown category changes nothing.
			String category = (String)arguments[0];
			Boolean checked = (Boolean)arguments[1];
			
			System.out.println("thing: " + category + " " + checked);
			
			if (category == null)
				return null;
			if (category.equals("health"))
			{
				health = checked.booleanValue();
			}
			if (category.equals("sms"))
			{
				sms = checked.booleanValue();
			}
			if (category.equals("voicemail"))
			{
				voicemail = checked.booleanValue();
			}
			
			return null;
		}		
		
		/**
		 * Records needed to avoid errors always pass. Otherwise a record passes when its category
		 * is enabled. Null settings enable all categories, which is the case before the customize
		 * page has ever been shown.
		 */
		private static boolean isFileAllowed(MBDB.Record r, CustomizationSettings settings)
		{
			if (r.isNeededForNoErrors())
				return true;
			
			if ((settings == null || settings.sms) && r.isSMSFile())
				return true;
			
			if ((settings == null || settings.voicemail) && r.isVoicemail())
				return true;
			
			if ((settings == null || settings.health) && r.isNeededForHealthData())
				return true;
			
			return false;
		}
	}	
	
	private CustomizationSettings customSettings;
	
	/**
	 * Creates the page function on the first visit and resets the choices on later ones. A worker
	 * thread then mirrors the choices into the checkboxes and applies trial restrictions.
	 */
	private void customize()
	{
		if (customSettings == null)
		{
			customSettings = new CustomizationSettings(myBrowser, "customize");			
		}
		else
		{
			customSettings.reset();
		}
		(new Thread(new Runnable() {

			@Override
			public void run() {
				mainThreadBrowserExec("$('#health').prop('checked', " + customSettings.health + ");");
				mainThreadBrowserExec("$('#sms').prop('checked', " + customSettings.sms + ");");
				mainThreadBrowserExec("$('#voicemail').prop('checked', " + customSettings.voicemail + ");");
				
				boolean trial = Registration.isTrialForUDID(workingDeviceUDID);
				
				mainThreadBrowserExec("$('#health').prop('disabled', false);");
				// In trial mode only health stays selectable.
				mainThreadBrowserExec("$('#sms').prop('disabled', " + trial + ");");
				mainThreadBrowserExec("$('#voicemail').prop('disabled', " + trial + ");");					

				System.out.println("Trial? " + trial);
				if (!trial)
					mainThreadBrowserExec("$('.trialmode').hide();");
				
				if (trial)
				{
					if (Registration.isPerDeviceTrial())
					{
						mainThreadBrowserExec("$('#need_code').show();");
					}
					else
					{
						StringBuffer b = new StringBuffer("$('#need_activation').show();"); 
						long num = Registration.remainingActivations();
					
						b.append("$('#num_activations').text('");
						b.append(Long.toString(num, 10));
						b.append("');");
						
						// With no activations left, the activate button is replaced by refresh.
						if (num <= 0)
						{
							b.append("$('#activate_button').hide();");
							b.append("$('#refresh_button').show();");
						}		
						mainThreadBrowserExec(b.toString());
					}
				}
				
			}}
		)).start();
		
		
	}	
	
	/**
	 * Folder the cleaned data is written to: a fresh temporary folder from setupCopy, or the
	 * selected backup itself when it already carries a marker.
	 */
	protected File cleaningBackup;
	/**
	 * Progress numerator and denominator for updateCleanStatusText. _numTotalFiles falls back to
	 * 100 when no manifest could be read.
	 */
	protected long _numFilesProcessed;
	protected long _numTotalFiles;
	/**
	 * Bytes saved so far. It is written to the marker file when cleaning finishes and read back by
	 * checkCleaned.
	 */
	protected long savings;
	
	/**
	 * Per-section byte totals, keyed by page element id.
	 */
	protected HashMap<String, Long> savingsGroups;
	
	/**
	 * On a worker thread: creates the copy folder and its -1 marker and reads the manifest,
	 * rebuilding a camera-roll-only one when none can be read. It then links the kept files,
	 * finishes the copy and writes the final savings.
	 */
	private void cleanBackup()
	{
		(new Thread(new Runnable() {

			@Override
			public void run() {
				savings = 0;
				savingsGroups = new HashMap<String, Long>();
				
				CopyCache cc = setupCopy();
				ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);
				updateSavings();
				
				_numFilesProcessed = 0;
				_numTotalFiles = records == null ? 100 : records.size();				
				
				mainThreadBrowserExec("$('#we_saved').hide();$('#savings_detail').html('');$('#clean_title').text('Cleaning your Backup!');");
				
				if (REBUILD_MBDB)
				{
					if (records == null)
					{
						records = reconstructBackup(cc);
					}
				}

				linkAllExistingFiles(records, cc);
				// Cleared so the list can be collected before the finishing steps.
				records = null;
				
				finishedCleaning(cc);
			}}
		)).start();
		
		
	}
	
	/**
	 * Returns true when the folder has a marker file, and loads its first line into savings; an
	 * unreadable value gives zero. A negative value still counts as cleaned.
	 */
	private boolean checkCleaned(File f)
	{
		File df = new File(f, "dat.dpc");
		if (df.exists())
		{
			try (BufferedReader br = new BufferedReader(new FileReader(df)))
			{
				savings = Long.parseLong(br.readLine());
			}
			catch (Exception e)
			{
				savings = 0;
			}
			return true;
		}
		else
		{
			return false;
		}
	}		
	
	/**
	 * Overwrites the -1 marker with the final savings, copies the metadata files into the new
	 * folder, adjusts Info.plist and shows the Next button. Marker I/O failures are rethrown,
	 * while Snapshot copy failures are ignored.
	 */
	private void finishedCleaning(CopyCache cc)
	{
		try
		{
			File sf = new File(cleaningBackup, "dat.dpc");
			PrintStream ps = new PrintStream(sf);
			ps.println(savings);
			ps.close();
			
			cc.copyForWriteIfNeeded("Manifest.plist");
			cc.copyForWriteIfNeeded("Manifest.mbdb");
			cc.copyForWriteIfNeeded("Status.plist");
			
			try
			{
				if (new File(cc.getOriginalBKFolder(), "Snapshot/Manifest.plist").exists())
				{
					(new File(cc.getNewBKFolder(), "Snapshot")).mkdirs();
					cc.copyForWriteIfNeeded("Snapshot/Manifest.plist");
				}
			}
			catch (Exception e)
			{
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		
		boolean trial = Registration.isTrialForUDID(workingDeviceUDID);			

		System.gc();
		
		adjustInfoPlist(trial, cleaningBackup, cc);
		
		String finishedCleaning = "Finished cleaning!";
		String almostDone;
		
		if (REBUILD_MBDB)
			almostDone = "Almost done! Click apply below to continue!"; 
		else
			almostDone = "Almost done! Click apply below to restore the backup with iTunes.";
		
		// A position of 1.0 fills the bar and stops its animation.
		updateCleanStatusText(finishedCleaning, false, 1.0);
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(almostDone), true, 1.0);
		
		
		mainThreadBrowserExec("$('#move-to-restore-activate').text('Next'); $('#move-to-restore-activate').show();");
	}
	
	/**
	 * Loads the restore page on the UI thread; that page's load then starts
	 * validateBackupForRestore.
	 */
	private void moveToRestoreActivate()
	{
		Registration.isTrialForUDID(workingDeviceUDID);
		
		inMainThreadIfValid(new Runnable(){

			@Override
			public void run() {
				String url = Util.getHTMLResURL("res/actxfer/restore.html");
				myBrowser.setUrl(url);				
			}}, new Composite[] {myBrowser});
	}
	
	/**
	 * Uses processed over total files as the bar position: 250 of 1000 files gives 25%.
	 */
	private void updateCleanStatusText(String text, boolean sub)
	{
		updateCleanStatusText(text, sub, ((double)_numFilesProcessed) / _numTotalFiles);
	}
	
	/**
	 * Sets the main or the sub status text. A negative pos leaves the bar alone, and a pos of 1 or
	 * more also stops the bar animation.
	 */
	private void updateCleanStatusText(String text, boolean sub, double pos)
	{
		text = StringEscapeUtils.escapeEcmaScript(text);
		StringBuilder sb;
		if (sub)
			sb = new StringBuilder("$('#doing_subtext').text('");
		else
			sb = new StringBuilder("$('#doing').text('");
		sb.append(text);
		sb.append("');");
		
		if (pos >= 0)
		{
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(pos * 100));
			sb.append("%');");
		}
		if (pos >= 1)
		{
			sb.append("$('#loading_bar_parent').removeClass('active');");
		}
		mainThreadBrowserExec(sb);
	}
	
	/**
	 * Adds to a section total and writes it to the element whose id is the section name. The
	 * section's list element is shown only from the second increment on, when a previous total
	 * existed.
	 */
	private void incrementSavingsEntry(String section, long increment)
	{
		if (savingsGroups == null)
			savingsGroups = new HashMap<String, Long>();
		
		long savings;
		Long sLong = savingsGroups.get(section);
		 
		boolean existed = false;
		if (sLong == null)
			savings = 0;
		else
		{
			savings = sLong.longValue();
			existed = true;
		}
		
		savings += increment;
		
		savingsGroups.put(section, new Long(savings));
		
		StringBuilder sb = new StringBuilder("$('#");
		sb.append(section);
		sb.append("').text('");
		sb.append(CleanerBrowser.byteCountToDisplaySize(savings));
		sb.append("');");
		
		if (existed)
		{
			sb.append("$('#");
			sb.append(section);
			sb.append("-list').show();");
		}
		
		mainThreadBrowserExec(sb);
	}
	
	/**
	 * A negative total shows as zero bytes.
	 */
	private void updateSavings()
	{
		StringBuilder sb = new StringBuilder("$('#savings').text('");
		if (savings >= 0)
			sb.append(CleanerBrowser.byteCountToDisplaySize(savings));
		else
			sb.append("0 bytes");
		sb.append("');");
		mainThreadBrowserExec(sb);
	}	
	
	/**
	 * Replaces the manifest database in the copy folder with the given records.
	 */
	private void exportMBDB(ArrayList<MBDB.Record> records)
	{
		File mdb = new File(cleaningBackup, "Manifest.mbdb");
		mdb.delete();
		MBDB.writeDB(records, mdb);		
	}
	
	private final static boolean CHECK_DECRYPTION = false;
	
	private final static boolean CHECK_LONG_NAMES = true;
	private final static boolean VERIFY_DOMAIN_ENTRIES = true;
	private final static boolean INSERT_PARENT_FOLDERS = true;
	private final static boolean CHECK_RELATIVE_PATHS = false;
	private final static boolean CHECK_DUPLICATE_ENTRIES = false;
	private final static boolean CHECK_DUPLICATE_IDS = false;
	private final static boolean INSERT_FILES = false;
	private final static boolean BIG_IMAGE_CRAWL = false;
	private final static boolean ENCRYPT_PLAIN_FILES = true;
	private final static boolean ADD_LIBRARY_KEYBOARD = true;
	private final static boolean STRIP_APP_SYMLINKS = false;
	private final static boolean CHECK_OTHER_PASSWORDS = false;
	private final static boolean STRIP_SETTINGS = false;
	private final static boolean STRIP_NON_SMS = false;
	private final static boolean STRIP_NON_SPECIFIC_APPS = false;
	private final static boolean STRIP_TO_MINIMUM = false;
	private final static boolean STRIP_PHOTOS = false;
	private final static boolean COPY_NOT_LINK = false;
	private final static boolean HEALTH_ONLY = true;
		
	/**
	 * Vacuums the message database first, which removes its side-file records, then copies it with
	 * copyADatabase and opens the copy. The copy must come back without WAL or shared-memory
	 * files, since the vacuum checkpointed them. Any failure, including a missing sms.db record,
	 * is printed and returns null.
	 */
	private Connection getSMSConnection(ArrayList<MBDB.Record> records, CopyCache cc)
	{
		try
		{
			MBDB.Record sms = MBDB.findRecord(records, "HomeDomain", "Library/SMS/sms.db");
			
			ArrayList<MBDB.Record> toClean = new ArrayList<MBDB.Record>();
			
			sqliteCleanFile(sms, toClean, records, cc);
			records.removeAll(toClean);
			
			// The copy is taken from the backup location named by the literal, under the record's
			// domain and path.
			File[] smsTrio = cc.copyADatabase("3d0d7e5fb2ce288813306e4d4636395e047a3d28", sms.domain, sms.path, records);
			if (smsTrio[1] != null || smsTrio[2] != null)
				throw new RuntimeException("wal or shm after cleaning sms");
			
	        return SqliteJDBC.connectToDB(smsTrio[0].getAbsolutePath());
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			System.out.println("Unable to open sms database");
			return null;
		}		
	}
	
	/**
	 * True only for non-directory records in MediaDomain whose path starts with Library/SMS.
	 */
	private static boolean isSMSAttachment(MBDB.Record r)
	{
		if (r.isDirectory())
			return false;
		if (r.domain == null || r.path == null)
			return false;
		if (!r.domain.equals("MediaDomain"))
			return false;
		if (!r.path.startsWith("Library/SMS"))
			return false;
		
		return true;
	}
	
	/**
	 * Finds attachment files with identical content and points every message that used a duplicate
	 * at the first copy's attachment row, adding each duplicate's size to the savings. The join
	 * table and the deletion trigger must both exist; otherwise it returns with nothing changed.
	 */
	private void removeSMSDuplicates(ArrayList<MBDB.Record> records, CopyCache cc)
	{
		Connection c = getSMSConnection(records, cc);
		if (c == null)
		{
			return;
		}
		
		updateCleanStatusText("Merging and deleting duplicate SMS attachments.", false);
				
		try
		{
			Statement s = c.createStatement();
			
			ResultSet rs = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='message_attachment_join'");
			if (!rs.next())
			{
				System.out.println("*******Not a compatible sms database, so we couldn't merge sms attachments.");
				rs.close();
				s.close();
				c.close();
				return;
			}
			rs.close();
			
			rs = s.executeQuery("SELECT sql FROM sqlite_master WHERE type='trigger' AND name='delete_attachment_files'");
			if (!rs.next())
			{
				System.out.println("*******No compatible sms database trigger, so we couldn't merge sms attachments.");
				rs.close();
				s.close();
				c.close();
				return;
			}
			// The trigger's SQL is saved so the trigger can be re-created after the updates.
			String trigSql = rs.getString(1);
			rs.close();
			
			s.close();
			
			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Indexing each SMS attachment for faster comparison...", false);	
			
			// Keyed by backup location. Hashing each file once avoids rehashing during the
			// pairwise comparison below.
			HashMap<String, byte[]> cachedHashes = new HashMap<String, byte[]>();
			for (int i = 0; i < records.size(); i++)
			{
				MBDB.Record r = records.get(i);
				if (isSMSAttachment(r))
				{
					updateCleanStatusText("Hashing file: " + r.path, true);
					String aLoc = r.backupLocation();
					File a = cc.getPathForRead(aLoc);
					if (a.exists())
					{
						byte[] arr = MBDB.Record.shaDigestFile(a);
						if (arr != null)
							cachedHashes.put(aLoc, arr);
					}
				}
			}
				
			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Removing duplicates!", false);	
			if (cachedHashes.size() == 0)
			{
				c.close();
				return;
			}
			s = c.createStatement();
			// The trigger is dropped while rows are updated and restored from trigSql afterwards.
			s.executeUpdate("DROP TRIGGER delete_attachment_files");
			
			PreparedStatement ps = c.prepareStatement("SELECT ROWID FROM attachment WHERE filename LIKE ?");
			PreparedStatement ps2 = c.prepareStatement("SELECT COUNT(ROWID) FROM attachment WHERE filename LIKE ?");
			PreparedStatement ps3 = c.prepareStatement("UPDATE message_attachment_join SET attachment_id=? WHERE attachment_id=?");
			PreparedStatement ps4 = c.prepareStatement("UPDATE attachment SET filename=(SELECT filename FROM attachment WHERE ROWID=?) WHERE ROWID=?");
			
			for (int i = 0; i < records.size(); i++)
			{
				MBDB.Record r = records.get(i);
				String aLoc = r.backupLocation();
				byte[] aSHA = cachedHashes.get(aLoc);
				if (aSHA == null)
					continue;
				{
					updateCleanStatusText("Examining file: " + r.path, true);
					// find everything the same as this and point the database at the original
					for (int j = i + 1; j < records.size(); j++)
					{
						MBDB.Record r2 = records.get(j);	
						String aLoc2 = r2.backupLocation();
						byte[] aSHA2 = cachedHashes.get(aLoc2);
						if (aSHA2 == null)
							continue;
						if (Arrays.equals(aSHA, aSHA2))
						{
							// check if it's actually the same!	
							File a = cc.getPathForRead(aLoc);
							File b = cc.getPathForRead(aLoc2);
							long aLen = a.length();
							long bLen = b.length();
							// A hash match is confirmed by length and then by full content; empty
							// files are never merged.
							if (aLen == 0 || bLen == 0 || aLen != bLen)
								continue;
							
							if (!FileUtils.contentEquals(a, b))
								continue;
							
							// fix up the sms db
							long[] aRows =  smsDBGetAttachmentROWID(c, r, ps, ps2);
							long[] bRows =  smsDBGetAttachmentROWID(c, r2, ps, ps2);
							
							// Null means a path with nothing after "SMS/" or a count query that
							// returned no row.
							if (aRows == null || bRows == null)
								throw new RuntimeException("Problem getting original: " + aRows + ",  or duplicate: " + bRows);
							
							if (aRows.length == 0)
								continue;
							else
							{
								// Each duplicate row gets the original row's messages and its file
								// name, so both rows point at one file.
								ps3.setLong(1, aRows[0]);
								for (int k = 0; k < bRows.length; k++)
								{
									long bRow = bRows[k];
									
									ps3.setLong(2, bRow);
									ps3.executeUpdate();
									
									ps4.setLong(2, bRow);
									ps4.setLong(1, aRows[0]);
									ps4.executeUpdate();
								}
								
								_numFilesProcessed++;
								// The duplicate's size counts as saved.
								savings += bLen;
								incrementSavingsEntry("sms-duplicates", bLen);
								updateSavings();
							}
						}
					}
				}
			}
			
			ps.close(); ps = null;
			ps2.close(); ps2 = null;
			ps3.close(); ps3 = null;
			ps4.close(); ps4 = null;
			
			Statement s2 = c.createStatement();
			s2.execute(trigSql);
			s2.execute("VACUUM");
			// The first column of wal_checkpoint is SQLite's busy flag. A nonzero value means the
			// WAL was not fully written back, so the method throws.
			ResultSet qs = s2.executeQuery("PRAGMA wal_checkpoint;");
			qs.next();
			int checkpointBusy = qs.getInt(1);
			if (checkpointBusy != 0)
				throw new RuntimeException("Checkpoint failed during duplicate attachment deletion!");
	
			qs.close();
			s2.close();
			c.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Matches attachment rows by the part of the path after "SMS/". Example:
	 * "Library/SMS/Attachments/ab/12/x.jpg" gives the pattern "%Attachments/ab/12/x.jpg". It
	 * counts first to size the array, then fills it, and throws if fewer rows arrive than were
	 * counted. Returns null without "SMS/" or with nothing after it.
	 */
	private long[] smsDBGetAttachmentROWID(Connection c, MBDB.Record r, PreparedStatement ps, PreparedStatement ps2) throws SQLException
	{
		String path = r.path;
		int i = path.indexOf("SMS/");
		if (i >= 0 && path.length() > i + 4)
		{
			String suffix = path.substring(i + 4);
			
			String likePattern = "%" + suffix;
			
			ps2.setString(1, likePattern);
			ResultSet rs = ps2.executeQuery();
			if (!rs.next())
				return null;
			
			int num = rs.getInt(1);
			
			rs.close();
			
			long[] arr = new long[num];
			
			ps.setString(1, likePattern);
			rs = ps.executeQuery();
			
			int j = 0;
			for (; j < num && rs.next(); j++)
			{
				arr[j] = rs.getLong(1);
			}
			
			if (j != num)
				throw new RuntimeException("results did not match count.");
			
			return arr;					
		}
		
		return null;
	}
	
	/**
	 * Categories chosen by getFileType; SQLITE_TMP is not returned there.
	 */
	public static enum CleaningFileType
	{
		NONE,
		SQLITE,
		SQLITE_TMP,
		PHOTO_THUMB_INDEX,
		PHOTO_GARBAGE_DB,
		EBAY_GARBAGE,
		DS_STORE
	};
	
	/**
	 * Name rules are checked before file contents. appData must not be null for app domains; an
	 * app missing from its Applications dictionary is only printed. Read errors are rethrown
	 * unchecked.
	 */
	private CleaningFileType getFileType(MBDB.Record r, CopyCache cc, NSDictionary appData)
	{
		if (r.domain != null && r.path != null)
		{
			if (r.domain.equals("CameraRollDomain"))
			{
				if (r.path.startsWith("Media/PhotoData/Thumbnails/") && r.path.endsWith("ithmb"))
					return CleaningFileType.PHOTO_THUMB_INDEX;
				if (r.path.startsWith("Media/PhotoData/") && r.path.endsWith("aside"))
					return CleaningFileType.PHOTO_GARBAGE_DB;				
			}
			if (r.domain.equals("AppDomain-com.ebay.iphone") && r.path.startsWith("Documents/photo-"))
				return CleaningFileType.EBAY_GARBAGE;
			
			if (r.domain.startsWith("AppDomain-"))
			{
				String appName = r.domain.substring("AppDomain-".length());
				
				NSDictionary apps = ((NSDictionary)appData.objectForKey("Applications"));
				
				if (apps != null)
				{					
					NSObject info = apps.objectForKey(appName);
					if (info == null)
					{
						System.out.println("@@@@@@@@UNINSTALLED APP: " + r.domain);
					}
				}
			}
		}
		
		String loc = null;
		try {
			loc = r.backupLocation();
			if (loc == null)
				return CleaningFileType.NONE;
			File f = cc.getPathForRead(loc);
			if (f == null || !f.exists())
				return CleaningFileType.NONE;			
			// Files under 16 bytes are never classified, so the checks below always have a full
			// 16-byte header.
			if (f.length() < 16)
				return CleaningFileType.NONE;
			if (f.isDirectory())
				return CleaningFileType.NONE;
			FileInputStream fis = new FileInputStream(f);
			if (fis == null)
				return CleaningFileType.NONE;
			
			byte[] arr = new byte[16];
			int actRead = fis.read(arr, 0, arr.length);
			fis.close();
			// The SQLite file header is the 15 characters "SQLite format 3" followed by a zero
			// byte, so the first 16 bytes identify a database.
			if (actRead >= 16 && new String(arr).startsWith("SQLite format 3"))
				return CleaningFileType.SQLITE;
			if (actRead >= 8 && StringUtils.endsWithIgnoreCase(r.path, ".DS_Store"))
				return CleaningFileType.DS_STORE;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return CleaningFileType.NONE;
	}
	
	/**
	 * Marks the record for removal and books its full manifest length as saved under the section
	 * for its type. Other types fall back to the thumbs section.
	 */
	private void takeOutTrash(MBDB.Record r, CleaningFileType type, ArrayList<MBDB.Record> toRemove)
	{
		String status = null;
		switch (type)
		{
			case PHOTO_THUMB_INDEX:
			status = "thumbs";
			break;
			case PHOTO_GARBAGE_DB:
			status = "thumbs";
			break;
			case EBAY_GARBAGE:
			status = "ebay";
			break;
			case DS_STORE:
			status = "dsstore";
			break;
			default:
			status = "thumbs";
		}
		
		toRemove.add(r);
		long rLen = r.length.longValue();
		savings += rLen;
		incrementSavingsEntry(status, rLen);
	}
	
	/**
	 * Classifies every record, drops junk, vacuums databases and links everything else into the
	 * copy. Removals are applied after the loop so the indices stay stable during it.
	 */
	private void fileByFileClean(ArrayList<MBDB.Record> records, CopyCache cc)
	{
		try
		{
			updateCleanStatusText("Examining individual files for opportunities.", false);
			ArrayList<MBDB.Record> toRemove = new ArrayList<MBDB.Record>();
			
			// get the apps data
			NSDictionary appData = (NSDictionary)PropertyListParser.parse(cc.getPathForRead("Manifest.plist"));
			
			// examine each file, clean out trash and compact databases
			for (int i = 0; i < records.size(); i++)
			{			
				MBDB.Record r = records.get(i);
				
				// A database vacuumed earlier may have put its wal and shm records into toRemove;
				// those are skipped here.
				if (toRemove.contains(r))
				{
					continue;
				}
				
				if (r.path != null)
				{
					updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? " in " + r.domain : ""), true);
				}
				
				CleaningFileType type = getFileType(r, cc, appData);
				
				_numFilesProcessed++;
				
				switch (type)
				{
					case PHOTO_THUMB_INDEX:
					case PHOTO_GARBAGE_DB:
					case EBAY_GARBAGE:
					case DS_STORE:
						takeOutTrash(r, type, toRemove);
						break;
					case SQLITE:
						sqliteCleanFile(r, toRemove, records, cc);	
						break;
					case NONE:
					default:
						cc.linkIfNeeded(r.backupLocation());
				}			
			}
			
			records.removeAll(toRemove);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds the copy in three phases. First it repairs records whose parent folders are missing,
	 * then it links each allowed file from the original or from a snapshot, then it tries other
	 * backups or default contents for the rest. Messages go to the savings detail list, and copy
	 * messages are sent in batches.
	 */
	private void linkAllExistingFiles(ArrayList<MBDB.Record> records, CopyCache cc)
	{
		try
		{
			updateCleanStatusText("Creating a new backup from the original, with only the requested data.", false);
						
			mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
			StringBuilder sb = new StringBuilder();
			int updateCount = 0;
			// With a limit of zero, copy messages are flushed on every second message: the first
			// call finds updateCount 0, the next finds 1.
			int updateLimit = 0;
			boolean manyFiles = false;
			
			StringBuilder copySB = new StringBuilder();
			
			boolean canCheckCrypto = Keybag.canCheckCryptoKeysWithoutSettings();
			boolean encryptedBackup = isBackupEncrypted(cc.getOriginalBKFolder());
			if (!canCheckCrypto && encryptedBackup)
			{
				mainThreadBrowserExec("$('#jdk6_mac').show();");
			}
			
			
			NSDictionary appInfo = getBackupApps(cc.getOriginalBKFolder());	
			boolean hasAppInfo = appInfo != null;
			ArrayList<String> warnedApps = appInfo == null ? null : new ArrayList<String>();
			
			// records whose files could not be linked from the original backup
			ArrayList<MBDB.Record> unresolved = new ArrayList<MBDB.Record>();
			
			updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", true);
			
			ArrayList<MBDB.Record> failure = new ArrayList<MBDB.Record>();
			long lastFileCounts = 0;
			mainThreadBrowserExec("$('#integrity_bar_parent').show();$('#loading_bar_parent').hide(); ");
			for (MBDB.Record r : records)
			{
				lastFileCounts++;
				// Updates the integrity bar every 1000 records.
				if (lastFileCounts % 1000 == 0)
				{
					sb = new StringBuilder("$('#integrity_bar').css('width', '");
					sb.append(Double.toString(((double)lastFileCounts / _numTotalFiles) * 100));
					sb.append("%');");
					mainThreadBrowserExec(sb);
					sb = null;
				}
				
				// Records missing a parent entry are collected and repaired afterwards with added
				// parent records. The decrement is undone in the repair loop, so the count still
				// reaches the total.
				if (!r.hasAllParents(records))
				{
					failure.add(r);
					lastFileCounts--;
				}
			}
			
			if (failure.size() > 0)
			{
				HashSet<Long> idents = MBDB.getUsedIdents(records);
				
				updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
				
				for (MBDB.Record r : failure)
				{
					lastFileCounts++;
					MBDB.addRealRecord(records, r, idents);
					sb = new StringBuilder("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ");
					sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					sb.append(".</li>'); $('#savings_detail').show();");
					
					sb.append("$('#integrity_bar').css('width', '");
					sb.append(Double.toString(((double)lastFileCounts / _numTotalFiles) * 100));
					sb.append("%');");						
					
					mainThreadBrowserExec(sb.toString());
					sb = null;						
				}
				// The repaired manifest is written straight into the copy folder.
				MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
			}
			
			mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");
			
			sb = null;
			
			boolean mdbChanged = false;
			
			for (MBDB.Record r : records)
			{
				// skip the files that don't follow our removal logic
				_numFilesProcessed++;
				updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? " in " + r.domain : ""), true);

				boolean handled = false;
				
				String thisDomain = r.domain;
				if (thisDomain == null)
					thisDomain = "";
				
				String thisFile = r.path;

				// Records filtered out here stay in the list; they just get no file in the copy.
				if (!CustomizationSettings.isFileAllowed(r, customSettings))
				{
					continue;
				}
				
				if (r.isKnownSpuriousSystemFile())
				{
					sb = new StringBuilder("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Removing unallowed file from backup");
					sb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(sb.toString());
					sb = null;
					continue;
				}
				else if (!r.hasValidFilename())
				{
					sb = new StringBuilder("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Removing file with a filename that is too long in domain: ");
					sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					sb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(sb.toString());
					sb = null;
					continue;				
				}
				else
				{				
					if (hasAppInfo)
					{			
						String appOrGroupDomain = r.getAppOrGroupDomain();
						if (appOrGroupDomain != null && !appInfo.containsKey(appOrGroupDomain))
						{
							if (!warnedApps.contains(appOrGroupDomain))
							{
								sb = new StringBuilder("$('#savings_detail').append('");
								sb.append("<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
								sb.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
								sb.append(".</li>');");
								mainThreadBrowserExec(sb.toString());
								sb = null;
								
								warnedApps.add(appOrGroupDomain);			
							}
							continue;
						}
					}
				}							
		
				// A per-file key in a backup that is not encrypted cannot be used, so that file is
				// skipped.
				if (!encryptedBackup && r.isBackedUpFile() && r.encryptionKey != null && r.encryptionKey.length > 0)
				{
					sb = new StringBuilder("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Removing an encrypted file from non-encrypted backup in ");
					sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					sb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(sb.toString());
					sb = null;
					continue;				
				}							
				
				if (cc.getPathForRead(r.backupLocation()).exists())
				{
					File cFile;
					
					// linkIfNeeded returns null when it could not take the file.
					cFile = cc.linkIfNeeded(r.backupLocation());
					handled = (cFile != null);
					if (!handled)
					{
						sb = new StringBuilder();
						sb.append("$('#savings_detail').append('");
						sb.append("<li class=\"list-group-item\">Removing corrupt file in ");
						sb.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
						sb.append(".</li>');");
						mainThreadBrowserExec(sb.toString());
						sb = null;
					}
					
				}
				
				// For records that are not backed-up files, handled means no default file is
				// required.
				if (!handled && !r.isBackedUpFile())
				{
					handled = ! MBDB.getRestoreFileIfiTunesRequired(r); 						
				}	
				
				// Snapshot copies are used only for unencrypted backups.
				if (!handled && !encryptedBackup && cc.getPathForSnapshotRead(r.backupLocation()) != null)
				{
					cc.linkSnapshot(r.backupLocation());
						
					copySB.append("$('#savings_detail').append('");
					copySB.append("<li class=\"list-group-item\">Replaced missing file in ");
					copySB.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
					copySB.append(" with a copy we found in an incomplete backup.</li>');");
					if (updateCount++ > updateLimit)
					{
						if (!manyFiles)
						{
							manyFiles = true;
							copySB.append("$('#manyfiles').show();");
						}
						mainThreadBrowserExec(copySB.toString());
						copySB = new StringBuilder();
						updateCount = 0;
					}
					handled = true;
				}
				
				if (!handled)
				{
					// The count is taken back here and added again when the record is handled in
					// the last loop.
					_numFilesProcessed--;
					unresolved.add(r);
				}
			}
			
			HashMap<String, File> replacements = new HashMap<String, File>();
			// Encrypted backups get no replacements from other backups; their unresolved files go
			// straight to the default-content check.
			if (unresolved.size() > 0 && !encryptedBackup)
			{	
				replacements = RepairUtil.findReplacementFileFor(unresolved);
			}
			
			for (MBDB.Record r : unresolved)
			{
				_numFilesProcessed++;
				updateCleanStatusText("Looking for missing file " + (r.domain != null ? " in " + r.domain : "in root"), true);

				boolean handled = false;
				String thisDomain = r.domain;
				if (thisDomain == null)
					thisDomain = "";
				
				String thisFile = r.path;				
				
				if (!handled)
				{
					File replacement = null;
					String key = r.backupLocation();
					if (key != null)
						replacement = replacements.get(key);
					if (replacement != null && replacement.exists())
					{
						// copyExternal decides whether the replacement was taken.
						handled = cc.copyExternal(key, replacement);
						if (handled)
						{
							copySB.append("$('#savings_detail').append('");
							copySB.append("<li class=\"list-group-item\">Replaced missing file in ");
							copySB.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
							copySB.append(" with a copy we found in another backup.</li>');");
							if (updateCount++ > updateLimit)
							{
								if (!manyFiles)
								{
									manyFiles = true;
									copySB.append("$('#manyfiles').show();");
								}
								mainThreadBrowserExec(copySB.toString());
								copySB = new StringBuilder();
								updateCount = 0;
							}
						}
					}
				}
				
				// Files that must exist get default contents when no copy was found anywhere.
				if (!handled)
				{
					handled = MBDB.getRestoreFileIfiTunesRequired(r);
					if (handled)
					{
						copySB.append("$('#savings_detail').append('");
						copySB.append("<li class=\"list-group-item\">Created new version of missing file in ");
						copySB.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
						copySB.append(" with default contents.</li>');");
						if (updateCount++ > updateLimit)
						{
							if (!manyFiles)
							{
								manyFiles = true;
								copySB.append("$('#manyfiles').show();");
							}
							mainThreadBrowserExec(copySB.toString());
							copySB = new StringBuilder();
							updateCount = 0;
						}						
					}					
				}
				
				if (!handled)
				{
					copySB.append("$('#savings_detail').append('");
					copySB.append("<li class=\"list-group-item\">Removing reference to missing file in ");
					copySB.append(StringEscapeUtils.escapeEcmaScript(thisDomain));
					copySB.append(" from the backup.</li>');");
					if (updateCount++ > updateLimit)
					{
						if (!manyFiles)
						{
							manyFiles = true;
							copySB.append("$('#manyfiles').show();");
						}
						mainThreadBrowserExec(copySB.toString());
						copySB = new StringBuilder();
						updateCount = 0;
					}					
				}			
			}			
			
			if(mdbChanged)
			{
				MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
			}
			
			// Flushes the last unsent messages together with the closing note.
			copySB.append("$('#savings_detail').append('<li class=\"list-group-item\">Almost done! Finishing touches to the new backup will be completed in the final repair step.</li>');");
			copySB.append("$('#manyfiles').hide();");
			mainThreadBrowserExec(copySB.toString());
		}		
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Validates every file of the selected backup in place, removes corrupt records from its
	 * manifest and renames the backup in Info.plist. Only the repair product kind may run it;
	 * other kinds throw. No keybag is passed to the check.
	 */
	private void doAdvancedRepairs()
	{
		(new Thread(new Runnable() {

			@Override
			public void run() {

				ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);
				
				_numFilesProcessed = 0;
				_numTotalFiles = records == null ? 100 : records.size();
				Keybag kb = null;
				
				switch (Kind.softwareKind)
				{
					case REPAIR:
						validateEachFile(records, workingBackup, kb);
						break;
					default:
						throw new RuntimeException("Cannot do advanced repair in another program");
				}
				
				boolean trial = Registration.isTrialForUDID(workingDeviceUDID);
				File infoPlist = new File(workingBackup, "Info.plist");
				
				System.gc();
				
				// The Info.plist file is passed directly, so the selected backup itself is
				// renamed.
				adjustInfoPlist(trial, infoPlist, "Vaultmend Advanced-Repaired");
											
				mainThreadBrowserExec("$('#move-to-restore-activate').show();");	
			}}
		)).start();		
	}
	
	/**
	 * A record is dropped when verification returns false or throws. After a removal i steps back,
	 * so the element that slid into slot i is checked next. The filtered list then replaces
	 * Manifest.mbdb in the same folder.
	 */
	private void validateEachFile(ArrayList<MBDB.Record> records, File backupFolder, Keybag kb)
	{
		updateCleanStatusText("Verifying integrity of backup files.", false);
		
		for (int i = 0; i < records.size(); i++)
		{
			MBDB.Record r = records.get(i);
			if (r == null)
				continue;
								
			updateCleanStatusText("Validating file: " + 
											(r.path != null ? r.path : "") +
											(r.domain != null ? " in " + r.domain : ""), true);			

			boolean goodFile = true;
			try
			{
				goodFile = r.verifyNotCorrupt(backupFolder, kb);
			}
			catch (Exception e)
			{
				goodFile = false;
			}
			
			if (!goodFile)
			{
				records.remove(i);
				i--;
				
				StringBuilder sb = new StringBuilder("$('#rep_dets').append('<li class=\"list-group-item\">Removing corrupt file in");
				if (r.domain != null)
					sb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
				sb.append(" from the backup.</li>');");
				mainThreadBrowserExec(sb.toString());
				sb = null;				
			}
			
			_numFilesProcessed++;
		}
	
		mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
		
		updateCleanStatusText("Writing adjusted backup information...", false);
		updateCleanStatusText("", true);
		
		MBDB.writeDB(records, new File(backupFolder, "Manifest.mbdb"));
		
		updateCleanStatusText("Done! Press next to continue preparing the backup for restore.", false);
	}
	
	/**
	 * Copies a database with its side files, vacuums and checkpoints the copy, and books as
	 * savings the side-file sizes plus the main file's shrinkage. The side-file records go into
	 * toRemove.
	 */
	private void sqliteCleanFile(MBDB.Record r, ArrayList<MBDB.Record> toRemove, ArrayList<MBDB.Record> records, CopyCache cc) throws Exception
	{
		updateCleanStatusText("Cleaning trash out of: " + r.path, true);

		// From the uses here, index 0 is the database, index 1 its WAL and index 2 its
		// shared-memory file; absent side files come back null.
		File[] paths = cc.copyADatabase(r.backupLocation(), r.domain, r.path, toRemove);		
		
		// Sizes are read before the vacuum, because the side files are expected to be gone
		// afterwards.
		long shmSize;
		
		if (paths[2] == null)
			shmSize = 0;
		else
			shmSize = paths[2].length();
		
		long walSize;
		if (paths[1] == null)
			walSize = 0;
		else
			walSize = paths[1].length();
		
		int checkpointBusy;
		// try-with-resources closes the connection before the WAL check below; with SQLite,
		// closing the last connection normally deletes the WAL file.
		try (Connection c = SqliteJDBC.connectToDB(paths[0].getAbsolutePath());
			Statement s = c.createStatement())
		{
			s.execute("VACUUM");
			ResultSet qs = s.executeQuery("PRAGMA wal_checkpoint;");
			qs.next();
			checkpointBusy = qs.getInt(1);

			qs.close();
		}
		
		if (checkpointBusy != 0)
			throw new RuntimeException("Checkpoint failed on db: " + r.domain + " " + r.path);
		
		// After a successful checkpoint and close the WAL should be gone, so one that remains
		// stops the cleaning.
		if (paths[1] != null && paths[1].exists())
		{
			throw new RuntimeException("WAL file exists after checkpoing and close! " + r.domain + " " + r.path);
		}
		
		// The side files are gone from disk, so their manifest records go into toRemove, which
		// the caller removes from the record list.
		if (paths[1] != null)
		{    
			new Exception("Adding wal to trash").printStackTrace();
			MBDB.Record internalR = MBDB.findRecord(records, r.domain, r.path + "-wal");
			if (internalR != null)
				toRemove.add(internalR);
		}
		if (paths[2] != null)
		{
			new Exception("Adding shm to trash").printStackTrace();
			MBDB.Record internalR = MBDB.findRecord(records, r.domain, r.path + "-shm");
			if (internalR != null)
				toRemove.add(internalR);
		}
		
		// This call also sets the record's length to the new size.
		long fileSizeUpdate = computeFileSavingsUpdate(r);
		savings += shmSize + walSize + fileSizeUpdate;
		
		incrementSavingsEntry("vacuum", (shmSize + walSize + fileSizeUpdate));
		updateSavings();
		
		System.out.println(r.path + " vaccumed. db: " + fileSizeUpdate + ", walSave: " + walSize + ", shmSave:" + shmSize);
	}
	
	/**
	 * Subtracts the file's new size in the copy from its old size in the selected backup, and sets
	 * the record length to the new size. Example: 5,000,000 bytes shrinking to 3,200,000 returns
	 * 1,800,000. A file missing from either folder counts as zero length.
	 */
	protected long computeFileSavingsUpdate(MBDB.Record r)
	{
		if (r == null)
			return 0;
		
		System.out.println("TODO: Correct this!");
		
		long oldSize = new File(workingBackup + File.separator + r.backupLocation()).length();
		long newSize = new File(cleaningBackup + File.separator + r.backupLocation()).length();
		
		r.length = BigInteger.valueOf(newSize);
		
		return oldSize - newSize;
	}
	
	private long computeNewBackupFileSize(MBDB.Record r)
	{
		return new File(cleaningBackup + File.separator + r.backupLocation()).length();
	}
	
	/**
	 * Binary units with two decimals in the default locale: 1536 gives "1.50 KB", 1023 gives "1023
	 * bytes" and 1073741824 gives "1.00 GB".
	 */
	public static String byteCountToDisplaySize(long size)
	{
		double sz = size/1073741824.0;
		if (sz >= 1.0)
			return String.format("%.2f GB", size/1073741824.0);
		sz = size/1048576.0;
		if (sz >= 1.0)
			return String.format("%.2f MB", size/1048576.0);
	    sz = size/1024.0;
	    if (sz >= 1.0)
	    	return String.format("%.2f KB", size/1024.0);
	    return size + " bytes";
	}	
	
	/**
	 * Same scheme with powers of ten: 1500 gives "1.50 KB" and 999 gives "999 bytes".
	 */
	public static String byteCountTo10DisplaySize(long size)
	{
		double sz = size/1E9;
		if (sz >= 1.0)
			return String.format("%.2f GB", size/1E9);
		sz = size/1E6;
		if (sz >= 1.0)
			return String.format("%.2f MB", size/1E6);
	    sz = size/1E3;
	    if (sz >= 1.0)
	    	return String.format("%.2f KB", size/1E3);
	    return size + " bytes";
	}		
	
	/**
	 * Labels the activation page for the product kind, then shows either the per-device code
	 * prompt or the activation count. It must only be reached in trial mode: a registered device
	 * that is not on a per-device trial throws.
	 */
	public void formatActivationScreen()
	{
		StringBuilder sb = new StringBuilder();
		
		switch (Kind.softwareKind)
		{
			case REPAIR:
				sb.append("$('#savings_div').hide();");
				sb.append("$('#register-text').text('Register Vaultmend Fixer');");
				sb.append("$('#activate-text').text('Activate Vaultmend Fixer');");
				sb.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
				sb.append("$('.verb').text('repair');");
				sb.append("$('#back_button').attr('href', 'repair_backup_select.html');");
				sb.append("$('#purchase_code').attr('href', 'https://vaultmend.example/purchase-fixer.html');");
				sb.append("$('.devicename').text('");
				sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName) + " Backup");
				sb.append("');");
				break;
			default:
				sb.append("$('#savings').text('");
				sb.append(byteCountToDisplaySize(savings));
				sb.append("');");		
				sb.append("$('.devicename').text('");
				sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
				sb.append("');");
		}
		
		if (Registration.isPerDeviceTrial())
		{
			sb.append("$('#need_code').show();");
			sb.append("$('#need_activation').hide();");
			sb.append("$('#register_verb').text('Register');");
			sb.append("$('.titleproduct').text('");
			sb.append(Util.getProductName());
			sb.append("');");
		}
		else
		{
			if (Registration.isTrialForUDID(workingDeviceUDID))
			{
				sb.append("$('#need_code').hide();");
				sb.append("$('#need_activation').show();");
				sb.append("$('#register_verb').text('Activate');");
				sb.append("$('.titleproduct').text('");
				sb.append(Util.getProductName());
				sb.append("');");
				long num = Registration.remainingActivations();
				
				sb.append("$('#num_activations').text('");
				sb.append(Long.toString(num, 10));
				sb.append("');");
				
				if (num <= 0)
				{
					sb.append("$('#activate_button').hide();");
					sb.append("$('#refresh_button').show();");
				}
			}
			else
			{
				throw new RuntimeException("How did I get here?");
			}
		}
		
		mainThreadBrowserExec(sb.toString());
		mainThreadBrowserExec("$('#additional-info').show(); showVideo();");
	}
	
	
	
	/**
	 * Fills in the saved bytes and the device name on the finished page.
	 */
	public void fillInFinished()
	{
		StringBuilder sb = new StringBuilder("$('.savings').text('");
		sb.append(byteCountToDisplaySize(savings));
		sb.append("');");		
		sb.append("$('.devicename').text('");
		sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		sb.append("');");
		
		mainThreadBrowserExec(sb.toString());
	}

	/**
	 * Checks for a newer version off the UI thread and shows the notice when the check returns
	 * false.
	 */
	public void fillInWelcome()
	{
		(new Thread(new Runnable() {

			@Override
			public void run() {
				if (!Registration.isLatestVersionUnregistered())
					mainThreadBrowserExec("$('#update_available').show();");
			}}
		)).start();
	}
	
	/**
	 * Final pass over the copy's manifest. It drops records that are invalid, disallowed,
	 * spurious, for uninstalled apps or unusable, recreates required missing files empty and
	 * refreshes lengths and hashes. It then writes the manifest, Manifest.plist and Status.plist.
	 * Progress shows 10% and 30% around parsing, moves from 40% across 55 points during the loop,
	 * and ends at 100%.
	 */
	public void validateBackupForRestore()
	{
		(new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedWriter bw = null;
				
				try {
					// The history file lists records dropped or recreated here; failing to create
					// it only turns the logging off.
					repairHistoryFile = File.createTempFile("dbr", "txt");
					repairHistoryFile.deleteOnExit();
					bw = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
				} catch (Exception e) {
					repairHistoryFile = null;
					bw = null;
				}
					
				updateProgressBar(0.1);
				// Reads the copy folder's manifest, so selection or cleaning must have set
				// cleaningBackup first.
				ArrayList<MBDB.Record> records = MBDB.parseMBDB(cleaningBackup);										
				updateProgressBar(0.3);
			
				
				double startPercent = 0.4;
				double totalPer = 0.55;
				
				double myTotal = records.size();
				double prevPercComputed = 0;
				double percComputed = 0;				
				
				boolean encryptedBackup = isBackupEncrypted(cleaningBackup);
				
				boolean doHash = true;
				
				NSDictionary appInfo = getBackupApps(cleaningBackup);	
				boolean useAppInfo = appInfo != null;				
				
				// Used identifiers are collected before the keyboard-directory record is added, so
				// the new record gets a free id.
				HashSet<Long> usedIdents = MBDB.getUsedIdents(records);
				// add the keyboard directories if they are missing
				
				MBDB.Record fake = MBDB.computeNeededKeyboardDirectories(records);
				if (fake != null)
				{
					MBDB.addFakeRecord(records, fake, usedIdents);
				}
				
				// Every removal steps i back one, so the record that slid into its slot is
				// examined next.
				for (int i = 0; i < records.size(); i++)
				{		
					MBDB.Record r = records.get(i);
					if (!r.hasValidFilename())
					{
						records.remove(i);
						i--;					
					}
					else if ( !CustomizationSettings.isFileAllowed(r, customSettings))
					{
						records.remove(i);
						i--;
					}
					else if (r.isKnownSpuriousSystemFile())
					{
						records.remove(i);
						i--;
					}
					else
					{
						if (useAppInfo)
						{			
							String thisDomain = r.getAppOrGroupDomain();
							if (thisDomain != null && !appInfo.containsKey(thisDomain))
							{
								System.out.println("removing domain check entry: " + r.domain + " -- " + r.path);
								records.remove(i);
								i--;
								continue;
							}
						}						
						if (r.isBackedUpFile())
						{
							File f = new File(cleaningBackup + File.separator + r.backupLocation());
							// An encrypted backup needs a key for each file, so records without
							// one are logged with the "ne*" prefix and removed. With no history
							// writer, the write fails inside the try and the record is still
							// removed.
							if (encryptedBackup && r.encryptionKey == null)
							{
							    try {
						    		bw.write("ne*");
						    		bw.write(r.backupLocation());
						    		if (r.domain != null)
						    		{
						    			bw.write(",");
						    			bw.write(r.domain);
						    		}
						    		
						    		if (r.path != null)
						    		{
						    			bw.write(",");
						    			bw.write(r.path);
						    		}
						    		
						    		bw.write("\n");
							    } catch (Throwable e) {
							    } 								
								records.remove(i);
								i--;
								continue;
							}
							else if (!f.exists())
							{
								// Files that must exist for a restore are recreated empty, with
								// length and hash updated; other missing files are removed. Either
								// way the record is logged.
								if (MBDB.getRestoreFileIfiTunesRequired(r))
								{
									try {
										f.createNewFile();				
										r.length = BigInteger.valueOf(f.length());
										r.updateDataHash(cleaningBackup);
									} catch (IOException e1) {
										records.remove(i);
										i--;
										StringBuilder sb = new StringBuilder("$('#validate_messages').append('Error reading file: ");
										sb.append(StringEscapeUtils.escapeEcmaScript(r.path));
										sb.append(", removed from backup.");
										sb.append("');");
										mainThreadBrowserExec(sb.toString());										
									}		
								}								
								else
								{
									records.remove(i);
									i--;									
								}
								
								try {
									if (bw != null)
									{
										bw.write(r.backupLocation());
										if (r.domain != null)
										{
											bw.write(",");
											bw.write(r.domain);
										}
										if (r.path != null)
										{
									   		bw.write(",");
									   		bw.write(r.path);
									    }	
										bw.write("\n");
									}
								} catch (Throwable e) {
								}
								
							}
							// Also runs for a file just created above, refreshing its length and
							// hash again. A hash read error removes the record.
							if (f.exists() && doHash)
							{
								r.length = BigInteger.valueOf(f.length());
								try {
									r.updateDataHash(cleaningBackup);
								} 
								catch (IOException e) {
									records.remove(i);
									i--;
									continue;
								}
								catch (Exception e)
								{
									throw new RuntimeException(e);
								}
							}
						}					

						// Reports only when progress has risen by more than one point. Example:
						// with 1000 records, index 11 gives 0.011, shown as 0.40 + 0.011 × 0.55 =
						// 0.40605, about 40.6%.
						percComputed = i / myTotal;
						if (percComputed - prevPercComputed > .01)
						{
							prevPercComputed = percComputed; // doing this percent
							percComputed = prevPercComputed * totalPer + startPercent;
							updateProgressBar(percComputed);
						}
					}
				}						
				
				if (bw != null)
				{
					IOUtils.closeQuietly(bw);
				}
				
				exportMBDB(records);
				createManifestPlistIfNeeded(records);
				
				adjustStatusPlist(cleaningBackup);
				
				updateProgressBar(1);
				mainThreadBrowserExec("$('.verb-past').text('cleaned'); $('.verb-past-cap').text('Cleaned'); " +
											"$('#what-if').hide(); " +
											"$('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled');");				
				mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");				
			}}
		)).start();
				
	}	
	
	/**
	 * Makes sure the copy has a Manifest.plist, taking one from the selected backup's Snapshot
	 * folder when it is absent. A parseable, non-empty manifest has its Applications dictionary
	 * emptied and is saved as binary. Otherwise a fresh manifest with fixed values is written.
	 */
	private void createManifestPlistIfNeeded(ArrayList<MBDB.Record> records)
	{
		try
		{
			File f = new File(cleaningBackup, "Manifest.plist");
			if (!f.exists())
			{
				File snapFile = new File(workingBackup, "Snapshot/Manifest.plist");
				if (snapFile.exists())
					PDB.copyFile(snapFile, f);			
			}
			if (f.exists())
			{
				try
				{
					NSDictionary plist = (NSDictionary)PropertyListParser.parse(f);
					if (plist != null && plist.count() > 0)
					{
						// An existing manifest keeps everything except its app list, which is
						// cleared.
						plist.put("Applications", new NSDictionary());
						PropertyListParser.saveAsBinary(plist, f);
						return;
					}
				} catch (Throwable ex) {
				}
			}
		
			NSDictionary plist = new NSDictionary();
			
			plist.put("Version", "9.1");
			plist.put("IsEncrypted", new NSNumber("NO"));
			plist.put("SystemDomainsVersion", "22.0");
			plist.put("Date", new NSDate(new Date()));
			plist.put("WasPasscodeSet", new NSNumber("NO"));			
			plist.put("BackupKeyBag", new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));		
			
			NSDictionary lockdown = new NSDictionary();
			lockdown.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
			lockdown.put("com.apple.TerminalFlashr", new NSDictionary());
			lockdown.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdown.put("com.apple.Accessibility", new NSDictionary());
			lockdown.put("ProductVersion", new NSString("8.0.2"));
			lockdown.put("ProductType", new NSString("iPhone7,1"));
			lockdown.put("BuildVersion", new NSString("12A405"));
			lockdown.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
			
			NSDictionary lockWiface = new NSDictionary();
			lockWiface.put("EnableWifiConnections", new NSNumber("YES"));			
			lockdown.put("com.apple.mobile.wireless_lockdown", lockWiface);		
			
			// The selected UDID is used only when it is exactly 40 characters long; anything else
			// gets the fixed literal.
			if (workingDeviceUDID == null || workingDeviceUDID.length() != 40)
			{
				lockdown.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}
			else
			{
				lockdown.put("UniqueDeviceID", workingDeviceUDID);
			}
			lockdown.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdown.put("DeviceName", "iOS Device");
			
			plist.put("Lockdown", lockdown);
			plist.put("Applications", new NSDictionary());
			
			PropertyListParser.saveAsBinary(plist, f);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Takes a fraction: 0.3 sets the bar to 30%.
	 */
	private void updateProgressBar(double newValue)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("$('#loading_bar').css('width', '");
		sb.append(newValue * 100);
		sb.append("%');");
		mainThreadBrowserExec(sb.toString());
	}
	
	/**
	 * Marks an existing Status.plist as a finished snapshot and a new backup. When the file is
	 * missing or cannot be parsed or saved, a fresh one with fixed values replaces it. Only a
	 * failure to write that fresh file is thrown.
	 */
	protected static void adjustStatusPlist(File backupFolder)
	{
		File statusFile = new File(backupFolder, "Status.plist");
		try
		{
			if (statusFile != null && statusFile.exists())
			{
				NSDictionary status = (NSDictionary)PropertyListParser.parse(statusFile);
				status.put("SnapshotState", "finished");
				status.put("BackupState", "new");
				PropertyListParser.saveAsBinary(status, statusFile);
				return;
			}
		}
		catch (Exception e)
		{
		}
		
		// no usable status plist, so write a fresh one
		try
		{
			NSDictionary status = new NSDictionary();
			status.put("SnapshotState", "finished");
			status.put("Version", "2.4");
			status.put("IsFullBackup", new NSNumber(false));
			status.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
			status.put("Date", new NSDate(new Date()));
			status.put("BackupState", "new");
			PropertyListParser.saveAsBinary(status, statusFile);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Minimal Info.plist content, used when none exists or the existing one cannot be parsed.
	 */
	private static NSDictionary createNewInfoPlist()
	{
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Backup");
		info.put("Product Type", "iPhone");
		info.put("Product Version", "1");
		return info;
	}
	
	/**
	 * Takes the copy's Info.plist for writing, creating a minimal one when none comes back, and
	 * then rewrites it with the cleaned prefix.
	 */
	protected static void adjustInfoPlist(boolean trial, File backupFolder, CopyCache cc)
	{
		try
		{
			File infoFile = cc.copyForWriteIfNeeded("Info.plist");
			if (infoFile == null || !infoFile.exists())
			{
				NSDictionary info = createNewInfoPlist();
				infoFile = new File(cc.getNewBKFolder(), "Info.plist");
				PropertyListParser.saveAsXML(info, infoFile);
			}
			adjustInfoPlist(trial, infoFile, "Vaultmend Cleaned");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Renames the backup to the prefix plus the device name, stamps the current date and writes
	 * only five keys back as XML; every other key is dropped. Example: device name "Phone" and
	 * prefix "P" give the display name "P Phone". Without a device name, "Device" is used.
	 */
	private static void adjustInfoPlist(boolean trial, File infoFile, String prefix)
	{
		try
		{
			NSDictionary info;
			try
			{
				info = (NSDictionary)PropertyListParser.parse(infoFile);
			}
			catch (Exception e)
			{
				info = createNewInfoPlist();
			}
			
			NSString devName = (NSString)info.objectForKey("Device Name");
			String deviceName;
			if (devName != null)
				deviceName = devName.toString();
			else
				deviceName = "Device";
			
			Date now = new Date();
			String displayName = prefix + " " + deviceName;
			info.put("Display Name", new NSString(displayName));
			info.put("Last Backup Date", new NSDate(now));
			// Set when the selection link used the bkios9sd scheme.
			if (MBDB.iOSBetaStepDown)
			{
				info.put("Product Version", "8.4");
			}
			
			// keep only the entries we need
			NSDictionary trimmed = new NSDictionary();
			trimmed.put("Device Name", info.objectForKey("Device Name"));
			trimmed.put("Display Name", info.objectForKey("Display Name"));
			trimmed.put("Product Version", info.objectForKey("Product Version"));
			trimmed.put("Product Type", info.objectForKey("Product Type"));
			trimmed.put("Last Backup Date", info.objectForKey("Last Backup Date"));
			PropertyListParser.saveAsXML(trimmed, infoFile);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Creates a new temporary folder under the backup root, resets savings and writes -1 to the
	 * marker, so an interrupted run shows as unfinished in the backup list.
	 */
	protected CopyCache setupCopy()
	{
		try
		{
			cleaningBackup = Util.createTempDirectory(new File(BackupLoader.getBackupPath()));
			CopyCache cc = new CopyCache(workingBackup, cleaningBackup);
			savings = 0;
			
			StringBuilder sb = new StringBuilder();
			sb.append("$('#our_folder').text('");
			sb.append(cleaningBackup.getName());
			sb.append("');");
			mainThreadBrowserExec(sb.toString());
			
			// a negative mark means the cleaning is not finished yet
			File sf = new File(cleaningBackup, "dat.dpc");
			PrintStream ps = new PrintStream(sf);
			ps.println(-1);
			ps.close();
			
			return cc;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True as soon as any record has an encryption key; false for an empty list.
	 */
	public static boolean backupHasEncryptedEntries(ArrayList<MBDB.Record> records)
	{
		for (MBDB.Record r : records)
		{
			if (r.hasEncryptionKey())
				return true;
		}
		return false;
	}
	
	/**
	 * Looks in Manifest.plist, then in Snapshot/Manifest.plist. Returns false when neither exists
	 * or parsing fails, and throws for a non-directory.
	 */
	public static boolean hasKeybagInManifest(File folder)
	{
		if (!folder.isDirectory())
			throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
		
		File manifest = new File(folder, "Manifest.plist");
		if (!manifest.exists())
		{
			manifest = new File(folder, "Snapshot/Manifest.plist");
			if (!manifest.exists())
				return false;
		}
		
		try
		{
			NSDictionary plist = (NSDictionary)PropertyListParser.parse(manifest);
			if (plist == null)
				return false;
			return (NSData)plist.objectForKey("BackupKeyBag") != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Accepts the flag as a plist boolean or as the strings yes or true in any letter case. A
	 * missing manifest, a missing flag and any error, including the non-directory and
	 * unexpected-type throws inside the try, all give false.
	 */
	public static boolean isBackupEncrypted(File folder)
	{
		try
		{
			if (!folder.isDirectory())
				throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
			
			File manifest = new File(folder, "Manifest.plist");
			if (!manifest.exists())
			{
				manifest = new File(folder, "Snapshot/Manifest.plist");
				if (!manifest.exists())
					return false;
			}
			
			NSObject isEn = ((NSDictionary)PropertyListParser.parse(manifest)).objectForKey("IsEncrypted");
			boolean encrypted = false;
			if (isEn != null)
			{
				if (isEn instanceof NSNumber)
				{
					encrypted = ((NSNumber)isEn).boolValue();
				}
				else if (isEn instanceof NSString)
				{
					String val = ((NSString)isEn).toString();
					encrypted = val.equalsIgnoreCase("yes") || val.equalsIgnoreCase("true");
				}
				else
				{
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + isEn);
				}
			}
			return encrypted;
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns null only for a non-directory. Missing or unreadable manifests and a missing or
	 * non-dictionary Applications entry all give an empty dictionary.
	 */
	public static NSDictionary getBackupApps(File folder)
	{
		try
		{
			if (!folder.isDirectory())
				return null;
			
			File manifest = new File(folder, "Manifest.plist");
			if (!manifest.exists())
			{
				manifest = new File(folder, "Snapshot/Manifest.plist");
				if (!manifest.exists())
					return new NSDictionary();
			}
			
			NSDictionary plist = (NSDictionary)PropertyListParser.parse(manifest);
			if (plist == null)
				return new NSDictionary();
			
			NSObject apps = plist.objectForKey("Applications");
			if (apps instanceof NSDictionary)
				return (NSDictionary)apps;
			
			return new NSDictionary();
		}
		catch (Exception e)
		{
			new RuntimeException(e).printStackTrace();
			return new NSDictionary();
		}
	}
	
	/**
	 * Builds a manifest from scratch from the camera-roll database and writes it into the copy
	 * folder. An empty list is written when that database is not found.
	 */
	private ArrayList<MBDB.Record> reconstructBackup(CopyCache cc)
	{
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
		insertRecordsForCameraRoll(records, cc, MBDB.getUsedIdents(records));
		MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
		return records;
	}
	
	/**
	 * Copies the photos database, from the backup root or else from its Snapshot folder, to a
	 * temporary file and adds two records per DCIM asset: the photo and a thumbnail. Example:
	 * "DCIM/100APPLE" and "IMG_0001.JPG" give "Media/DCIM/100APPLE/IMG_0001.JPG" and
	 * "Media/PhotoData/Thumbnails/V2/DCIM/100APPLE/IMG_0001.JPG/5003.JPG". Errors are printed, and
	 * records added so far stay.
	 */
	private void insertRecordsForCameraRoll(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		try
		{
			File photosDb = File.createTempFile("photos", ".sqlite");
			photosDb.deleteOnExit();
			
			boolean copied = cc.copyToTemp("12b144c0bd44f2b3dffd9186d3f9c05b917cee25", photosDb);
			if (!copied)
				copied = cc.copyToTemp("Snapshot/12b144c0bd44f2b3dffd9186d3f9c05b917cee25", photosDb);
			if (!copied)
				return;
			
			Connection c = SqliteJDBC.connectToDB(photosDb.getAbsolutePath());
			Statement s = c.createStatement();
			ResultSet rs = s.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
			while (rs.next())
			{
				String dir = rs.getString(1);
				String name = rs.getString(2);
				if (dir != null && name != null && dir.startsWith("DCIM"))
				{
					String domain = "CameraRollDomain";
					String photoPath = "Media/" + dir + "/" + name;
					MBDB.addFakeRecord(records, new MBDB.Record(domain, photoPath), idents);
					String thumbPath = "Media/PhotoData/Thumbnails/V2/" + dir + "/" + name + "/5003.JPG";
					MBDB.addFakeRecord(records, new MBDB.Record(domain, thumbPath), idents);
				}
			}
			rs.close();
			s.close();
			c.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Probes numbered names from startIndex up to 9998 with eight extensions each, so a start of 0
	 * makes 79,992 probes. Names already in the manifest count as found; names present only on
	 * disk are added to toAdd and reported. Example: folder "100APPLE" and number 7 give
	 * "Media/DCIM/100APPLE/IMG_0007.JPG".
	 */
	public boolean searchForPhotosInRoll(String folderName, int startIndex, ArrayList<MBDB.Record> records, ArrayList<MBDB.Record> toAdd, CopyCache cc, HashSet<Long> idents)
	{
		String domain = "CameraRollDomain";
		String sample = "IMG_0000.JPG";
		String[] extensions = new String[] {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov"};
		String prefix = "Media/DCIM/" + folderName + "/";
		boolean found = false;
		
		for (int i = startIndex; i < 9999; i++)
		{
			for (int j = 0; j < extensions.length; j++)
			{
				StringBuilder nameBuilder = new StringBuilder(34);
				nameBuilder.append(prefix);
				nameBuilder.append("IMG_");
				nameBuilder.append(String.format("%04d", Integer.valueOf(i)));
				nameBuilder.append(extensions[j]);
				String photoPath = nameBuilder.toString();
				
				if (MBDB.findRecordIndex(records, domain, photoPath) >= 0)
				{
					System.out.println("found in mbdb" + photoPath);
					found = true;
				}
				else if (cc.fileExists(MBDB.Record.getBackupLocation(domain, photoPath)))
				{
					found = true;
					MBDB.addFakeRecord(toAdd, new MBDB.Record(domain, photoPath), idents);
					StringBuilder sb = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Adding camera-roll photo: ");
					sb.append(StringEscapeUtils.escapeEcmaScript(photoPath));
					sb.append("</li>');");
					mainThreadBrowserExec(sb);
					sb = null;
				}
			}
		}
		return found;
	}
	
	/**
	 * Copies the message database and its WAL to temporary files and adds records for both and for
	 * every attachment path. The WAL copy is named after the database plus "-wal" because SQLite
	 * looks for a WAL by that name next to the database. Nothing is added if the database cannot
	 * be copied.
	 */
	private void insertRecordsForSMSAttachments(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		try
		{
			File smsDb = File.createTempFile("smsdb", ".sqlite");
			smsDb.deleteOnExit();
			File smsWal = new File(smsDb.getParent(), smsDb.getName() + "-wal");
			smsWal.deleteOnExit();
			
			boolean copiedDb = cc.copyToTemp("3d0d7e5fb2ce288813306e4d4636395e047a3d28", smsDb);
			boolean copiedWal = cc.copyToTemp("cd47480f213dba9bc38ee792775d17e3f5a73a59", smsWal);
			if (!copiedDb)
				return;
			
			MBDB.addFakeRecord(records, new MBDB.Record("HomeDomain", "Library/SMS/sms.db"), idents);
			if (copiedWal)
				MBDB.addFakeRecord(records, new MBDB.Record("HomeDomain", "Library/SMS/sms.db-wal"), idents);
			
			Connection c = SqliteJDBC.connectToDB(smsDb.getAbsolutePath());
			Statement s = c.createStatement();
			ResultSet rs = s.executeQuery("select filename from attachment");
			while (rs.next())
			{
				String fileName = rs.getString(1);
				if (fileName == null)
					continue;
				int idx = fileName.indexOf("Library/SMS");
				if (idx < 0)
					continue;
				// Keeps the path from "Library/SMS" on: "~/Library/SMS/Attachments/x.jpg" becomes
				// "Library/SMS/Attachments/x.jpg".
				String attachmentPath = fileName.substring(idx);
				MBDB.addFakeRecord(records, new MBDB.Record("MediaDomain", attachmentPath), idents);
			}
			rs.close();
			s.close();
			c.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the notes database record without checking that its file exists.
	 */
	private void insertRecordsForNotes(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		MBDB.addFakeRecord(records, new MBDB.Record("HomeDomain", "Library/Notes/notes.sqlite"), idents);
	}
	
	/**
	 * Adds each address-book database and WAL only when its file is present in the backup.
	 */
	private void insertRecordsForContacts(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		MBDB.Record book = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		MBDB.Record images = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		MBDB.Record bookWal = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		MBDB.Record imagesWal = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		checkExistsAndAddRecord(records, cc, idents, book);
		checkExistsAndAddRecord(records, cc, idents, images);
		checkExistsAndAddRecord(records, cc, idents, bookWal);
		checkExistsAndAddRecord(records, cc, idents, imagesWal);
	}
	
	private void insertRecordsForCalendar(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		MBDB.Record[] calendarRecords = new MBDB.Record[] {
				new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db-wal"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal")};
		for (MBDB.Record r : calendarRecords)
		{
			checkExistsAndAddRecord(records, cc, idents, r);
		}
	}
	
	/**
	 * Adds records for one app's chat and contacts databases and for the media and picture paths
	 * listed in them, each prefixed with "Library/". Query errors inside either database are
	 * ignored. The fixed extra paths are added whenever either database was copied, without
	 * checking that they exist.
	 */
	private void insertRecordsForWhatsApp(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents)
	{
		try
		{
			File chatDb = File.createTempFile("ChatStorage", ".sqlite");
			chatDb.deleteOnExit();
			File contactsDb = File.createTempFile("Contacts", ".sqlite");
			contactsDb.deleteOnExit();
			
			boolean hasChat = cc.copyToTemp("1b6b187a1b60b9ae8b720c79e2c67f472bab09c0", chatDb);
			boolean hasContacts = cc.copyToTemp("171b11a9861861624f4681d61751ca7d6c7a2bf7", contactsDb);
			if (!hasChat && !hasContacts)
				return;
			
			if (hasChat)
			{
				MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite"), idents);
				try
				{
					Connection c = SqliteJDBC.connectToDB(chatDb.getAbsolutePath());
					Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM");
					while (rs.next())
					{
						String mediaPath = rs.getString(1);
						if (mediaPath != null)
							MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + mediaPath), idents);
						String thumbPath = rs.getString(2);
						if (thumbPath != null)
							MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + thumbPath), idents);
					}
					rs.close();
					s.close();
					c.close();
				}
				catch (Throwable e)
				{
				}
			}
			
			if (hasContacts)
			{
				MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Documents/Contacts.sqlite"), idents);
				try
				{
					Connection c = SqliteJDBC.connectToDB(contactsDb.getAbsolutePath());
					Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("select ZPICTUREPATH from ZWASSTATUS");
					while (rs.next())
					{
						String picturePath = rs.getString(1);
						if (picturePath != null)
							MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + picturePath), idents);
					}
					rs.close();
					s.close();
					c.close();
				}
				catch (Throwable e)
				{
				}
			}
			
			for (String extra : new String[] {"Documents/ChatSearch.sqlite", "Documents/StatusMessages.plist",
					"Documents/SyncHistory.plist", "Documents/wallpaper",
					"Library/Preferences/net.whatsapp.WhatsApp.plist", "Library/pw.dat",
					"Library/FieldStats/fieldstats.active"})
			{
				MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", extra), idents);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the record only when its file exists in the backup, and reports whether it did.
	 */
	private boolean checkExistsAndAddRecord(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> idents, MBDB.Record r)
	{
		if (cc.fileExists(r.backupLocation()))
		{
			MBDB.addFakeRecord(records, r, idents);
			return true;
		}
		return false;
	}
}
