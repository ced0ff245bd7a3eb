/*
 * Runs a browser-page wizard over device backup folders: the user picks a backup, sees an
 * analysis, gets a cleaned or repaired copy and prepares it for restore. changing() intercepts the
 * custom URL schemes the pages emit, stores the device name, UDID and folder path they carry, and
 * redirects. completed() hands each loaded page to a worker, most of which run on their own thread
 * and report back as page script through mainThreadBrowserExec. workingBackup is the source,
 * cleaningBackup the output made by setupCopy, and savings a byte total kept in a marker file, -1
 * while a run is unfinished. Kind.softwareKind picks cleaner or repair behaviour at many steps.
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
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener
{
	private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
	/**
	 * Shared SHORT date and time format for the dates in the backup list, used both for plist
	 * dates and for the folder's last-modified fallback.
	 */
	protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Source backup folder chosen on the selection page; analysis, cleaning and advanced repair
	 * all read from it.
	 */
	protected File workingBackup;
	/**
	 * Label decoded from the selection URL; shown in page titles and passed to the registration
	 * dialog.
	 */
	protected String workingDeviceName;
	/**
	 * UDID decoded from the selection URL; it decides trial status in moveToRestoreActivate and
	 * formatActivationScreen, and goes into a generated Manifest.plist when it is exactly 40
	 * characters long.
	 */
	protected String workingDeviceUDID;
	
	/**
	 * Temporary log written by validateBackupForRestore, one line per record it dropped or
	 * recreated; null when it could not be created, and the help link then sends an empty history.
	 */
	protected File repairHistoryFile;
	
	/**
	 * Marker file whose presence flags a backup folder as produced by this tool. Its first line
	 * holds a long byte count, -1 while a run is unfinished. The name differs by product kind, so
	 * each product recognises only its own output.
	 */
	protected static final String CLEAN_MARK_FILENAME = Kind.softwareKind == Kind.SoftwareKind.REPAIR ? "dpc.dpc" : "cleaner.dpc";

	public CleanerBrowser(Display display)
	{
		super(display);
	}

	/**
	 * Chooses the first page by product kind; any kind other than REPAIR, CLEANER included, starts
	 * on the cleaner welcome page.
	 */
	@Override
	public String getInitialURL()
	{
		String first_res = null;

		switch(Kind.softwareKind)
		{
			case REPAIR:
				first_res = Util.getHTMLResURL("res/cleaner/repair_welcome.html");
				break;

			case CLEANER:
			default:
				first_res = Util.getHTMLResURL("res/cleaner/welcome.html");
				break;
		}

		return first_res;
	}


	/**
	 * Called before each navigation in the embedded browser. Custom schemes are handled here and
	 * cancelled by setting event.doit to false, with a page then loaded through setUrl instead;
	 * locations matching no branch, such as the local resource pages, keep doit unchanged and load
	 * normally. Branch order matters: the contains check that keeps a video link in place comes
	 * before the generic http(s) branch that would send it to the external browser.
	 */
	public void changing(LocationEvent event)
	{
		if(event.location == null)
		{
			return;
		}
		try
		{
			if(event.location.startsWith("bkselect://") || event.location.startsWith("bkadvrpr://") || event.location.startsWith("bkios9sd://"))
			{
				String select_data = event.location.substring(11);
				int fwd_slash = select_data.indexOf("/");
				int second_slash = select_data.indexOf("/", fwd_slash + 1);
				String device = URLDecoder.decode(select_data.substring(0, fwd_slash));
				String udid = URLDecoder.decode(select_data.substring(fwd_slash + 1, second_slash));
				String file_loc = URLDecoder.decode(select_data.substring(second_slash + 1), "UTF-8");

				workingBackup = new File(file_loc);
				workingDeviceName = device;
				workingDeviceUDID = udid;

				// Cancels the custom-scheme load itself; the branch below navigates explicitly.
				event.doit = false;
				
				// Read later by createManifestPlistIfNeeded and the Info.plist rewrite, which
				// replace version entries when the flag is set.
				MBDB.iOSBetaStepDown = event.location.startsWith("bkios9sd://");

				// checkCleaned also loads savings from the marker. Folders without the marker go
				// to the analysis page; folders that already carry it skip analysis and cleaning
				// and become cleaningBackup directly, so restore validation and advanced repair
				// then work on that folder itself.
				if(!checkCleaned(workingBackup))
				{
					switch(Kind.softwareKind)
					{
						case REPAIR:
							myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_analyze.html"));
							break;

						case CLEANER:
						default:
							myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/analyze.html"));
							break;
					}
				}
				else
				{
					// The "bkadvrpr" prefix comes from the advanced-repair button in the list and
					// opens the page whose load triggers doAdvancedRepairs; the other two schemes
					// move on to restore or activation.
					if(event.location.startsWith("bkadvrpr"))
					{
						cleaningBackup = workingBackup;
						myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_advanced.html"));
					}
					else
					{
						cleaningBackup = workingBackup;
						moveToRestoreActivate();
					}
				}
			}
			else if(event.location.startsWith("bkdelete://"))
			{
				event.doit = false;
				final String absPath = URLDecoder.decode(event.location.substring(11), "UTF-8");
				
				// The modal is static and ignores the keyboard, so the page cannot be used while
				// the worker thread below deletes the folder.
				mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});$('#delete-modal').modal('show');");
				(new Thread(new Runnable(){public void run(){
					try
					{
						File f = new File(absPath);
	
						// Try to delete the contents one at a time so we can show a progress bar
						File[] contents = f.listFiles();
						// listFiles() yields null for a non-directory or on an I/O error; the
						// count then stays 0, the loop is skipped and deleteDirectory below
						// handles the folder as a whole.
						final int totalContents = contents == null ? 0 : contents.length;
						double updatePercent = 0;
						
						if(contents != null)
						{
							for(int i = 0; i < totalContents; i++)
							{
								// The percentage is taken before entry i is deleted, so it runs
								// from 0 up to (n - 1) / n of 100.
								double newUpdatePercent = ((double)i) / totalContents * 100.0;
									
								FileUtils.forceDelete(contents[i]);
									
								// An update is sent while the last sent value is still 0 or once
								// the value has moved more than half a percent: with 1000 entries
								// (0.1% each) updates go out for entries 0 and 1, then roughly
								// every sixth entry.
								if(newUpdatePercent - updatePercent > 0.5 || updatePercent == 0)
								{
									mainThreadBrowserExec("$('#deleting_bar').css('width', '" + newUpdatePercent + "%');");
									updatePercent = newUpdatePercent;
								}
							}
						}
		
						// Removes the emptied folder itself together with anything the per-entry
						// loop left behind.
						FileUtils.deleteDirectory(f);

						// The navigation back to the selection page is handed to
						// inMainThreadIfValid with the browser as the widget it depends on;
						// loading that page lists the folders again, now without the deleted one.
						inMainThreadIfValid(new Runnable(){
							public void run()
							{
								switch(Kind.softwareKind)
								{
									case REPAIR:
										myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
										break;

									case CLEANER:
									default:
										myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/backup_select.html"));
										break;
								}
							}
						}, new Composite[]{myBrowser});
					}
					catch(Exception e)
					{
						// A failure ends this worker thread with an unchecked exception, and the
						// selection page is then not reloaded.
						throw new RuntimeException(e);
					}
				}})).start();
			}
			else if(event.location.toLowerCase().startsWith("openbackups://"))
			{
				event.doit = false;
				Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());
			}
			else if(event.location.startsWith("restore://"))
			{
				event.doit = false;
				moveToRestoreActivate();
			}
			else if(event.location.startsWith("bksubmit://"))
			{
				String encoded_comment = "not%20given";

				if(event.location.length() > "bksubmit://".length() + 1)
				{
					encoded_comment = event.location.substring(11);
				}

				URLDecoder.decode(encoded_comment, "UTF-8");

				event.doit = false;

				(new Thread(new Runnable(){
					public void run()
					{
					}})).start();
			}
			else if(event.location.startsWith("dbrhelp://"))
			{
				// The support request carries repairHistoryFile's text. Text longer than 10000
				// characters is cut to its first 9999 (substring end 10000 - 1), so a
				// 12000-character history sends 9999. The history is URL-encoded and appended
				// after the license code to the fixed support address, which opens in the external
				// browser.
				String historyString = "";
				
				if(repairHistoryFile != null)
				{
					historyString = FileUtils.readFileToString(repairHistoryFile);
					
					if(historyString.length() > 10000)
					{
						historyString = historyString.substring(0, 10000 - 1);
					}
				}
				
				Util.openURLInBrowser("http://vendor.example/support.html?dbr=%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A" + Registration.getLicenseCode() + "%0A" + URLEncoder.encode(historyString), true);
				
				event.doit = false;
			}
			else if(event.location.endsWith("res/cleaner/register.html"))
			{
				// A successful registration calls reload(), which accepts only the activation page
				// and routes to restore or activation again; on failure the current page stays.
				if(Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this))
				{
					// We want to reload the screen if they type in the right code
					reload();
				}
				
				event.doit = false;
			}
			else if(event.location.contains("licmgmt.html"))
			{
				Registration.openLicenseManagement();
				
				event.doit = false;
			}
			else if(event.location.contains("youtube"))
			{
				// Just allow the YouTube location to open in the current window
				event.doit = true;
			}
			else if(event.location.startsWith("http://") || event.location.startsWith("https://"))
			{
				// Remaining web links leave the embedded browser and open in the system browser.
				event.doit = false;

				Util.openURLInBrowser(event.location, true);
			}
		}
		catch(Exception e)
		{
			// Every failure in the handlers above, decoding included, leaves the listener as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public void changed(LocationEvent event)
	{
	}

	public void changed(ProgressEvent event)
	{
	}

	/**
	 * Runs after a page finishes loading and starts the work that fills it, chosen by the suffix
	 * of the loaded URL; the cleaner and repair variants of a page share one worker. JavaScript is
	 * enabled on every load before the worker starts.
	 */
	public void completed(ProgressEvent event)
	{
		if(myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}

		myBrowser.setJavascriptEnabled(true);

		String location = myBrowser.getUrl();

		if(location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}

		if(location.endsWith("res/cleaner/backup_select.html") || location.endsWith("res/cleaner/repair_backup_select.html"))
		{
			populateBackupList();
		}
		else if(location.endsWith("res/cleaner/analyze.html") || location.endsWith("res/cleaner/repair_analyze.html"))
		{
			analyzeBackup();
		}
		else if(location.endsWith("res/cleaner/clean.html"))
		{
			cleanBackup();
		}
		else if(location.endsWith("res/cleaner/activate.html"))
		{
			formatActivationScreen();
		}
		else if(location.endsWith("res/cleaner/restore.html"))
		{
			validateBackupForRestore();
		}
		else if(location.endsWith("res/cleaner/finished.html") || location.endsWith("res/cleaner/repair_finished.html"))
		{
			fillInFinished();
		}
		else if(location.endsWith("res/cleaner/repair_welcome.html"))
		{
			fillInWelcome();
		}
		else if(location.endsWith("res/cleaner/repair_advanced.html"))
		{
			doAdvancedRepairs();
		}
	}

	/**
	 * Only the activation page can be reloaded; that re-runs moveToRestoreActivate, so a device
	 * registered in the meantime goes to the restore page. From any other page it throws.
	 */
	@Override
	public void reload()
	{
		System.out.println("Reload?");
		
		String location = myBrowser.getUrl();

		if(location.endsWith("res/cleaner/activate.html"))
		{
			moveToRestoreActivate();
		}
		else
		{
			throw new RuntimeException("Browser reload on location" + location);
		}
	}

	/**
	 * Scanning can parse a plist per folder, so it runs on its own thread over the single root
	 * from BackupLoader.getBackupPath().
	 */
	private void populateBackupList()
	{
		(new Thread(new Runnable(){public void run()
		{
			String backupLocation;

			backupLocation = BackupLoader.getBackupPath();

			populateBackupList(new String[]{backupLocation});
		}})).start();
	}

	/**
	 * When true, the list shows generic labels ("Backup", "iPhone", "Possible corrupt backup")
	 * instead of names read from the backups.
	 */
	private static boolean DONT_USE_DEVICE_NAMES = false;

	/**
	 * Builds one entry per item in backupLocations[0] (later elements are ignored), sorts newest
	 * first and writes the whole list into the page in one script. Each entry holds whether the
	 * folder carries this tool's marker, whether that marker says the run was unfinished, both
	 * device names, the UDID, a display date, the product version and whether the backup is over
	 * an hour old.
	 */
	private void populateBackupList(String[] backupLocations)
	{
		File backupRoot = new File(backupLocations[0]);
		File[] backupFolders = backupRoot.listFiles();
		if(backupFolders == null)
		{
			backupFolders = new File[0];
		}

		// A float total keeps the per-folder progress fractional: with 3 folders the bar reads
		// about 33.3%, 66.7% and 100%.
		final float totalNumBKs = backupFolders.length;
		final ArrayList<HashMap<String, Object>> backups = new ArrayList<HashMap<String, Object>>();

		for(int bkdex = 0; bkdex < backupFolders.length; bkdex++)
		{
			File backup = backupFolders[bkdex];
			boolean ours = false;
			boolean unfinished = false;

			try
			{
				File cleanFile = new File(backup, CLEAN_MARK_FILENAME);
				if(cleanFile.exists())
				{
					ours = true;

					try(BufferedReader br = new BufferedReader(new FileReader(cleanFile)))
					{
						// The first line must parse as a long; a negative value, such as the -1
						// written by setupCopy, marks an unfinished run. An empty or non-numeric
						// marker throws, and the catch below skips the folder entirely without
						// moving the bar.
						long savings = Long.parseLong(br.readLine());
						if(savings < 0)
						{
							unfinished = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				continue; // If there's a problem with it, just care less.
			}

			NSDictionary plist = null;

			final String UNKNOWN_DEVICE = "Unknown Device Name";

			String deviceName = UNKNOWN_DEVICE;
			String deviceUDID = null;
			// The folder's last-modified time is the default date; a date from Info.plist or
			// Manifest.plist replaces it below.
			String backupDate = globalShortFormatter.format(new Date(backup.lastModified())); // For unknown dates, use the last modified date
			boolean deviceNameValid = false;
			File info_file = new File(backup, "Info.plist");

			// A folder with neither Info.plist nor marker: plain files are skipped, directories
			// are listed as possibly corrupt, and deviceNameValid is set so a Manifest.plist name
			// cannot replace that label.
			if(!info_file.exists() && !ours)
			{
				File sanity1 = new File(backup, "12b144c0bd44f2b3dffd9186d3f9c05b917cee25");
				File sanity2 = new File(backup, "3d0d7e5fb2ce288813306e4d4636395e047a3d28");

				if(!backup.isDirectory())
				{
					continue;
				}

				deviceName = DONT_USE_DEVICE_NAMES ? "Possible corrupt backup" : "Possible Corrupt Backup Folder with folder name: " + backup.getName();
				deviceNameValid = true;
			}

			File manifest_file = new File(backup, "Manifest.plist");

			// Every backup counts as too old until a plist date shows it is less than 1000 * 60 *
			// 60 = 3,600,000 ms (one hour) old; folders without a plist date keep the warning.
			boolean tooOld = true;
			Date backup_date = null;
			String actualDeviceName = deviceName;
			// Version kept when Info.plist has no "Product Version".
			String product_version = "8.0.0";

			// First try to get the device name and date backuped from the Info.plist file
			try
			{
				// Any parse or cast failure in this block is swallowed, keeping whatever values
				// were gathered up to that point; the UDID can then still be null, which the
				// rendering pass turns into "no_udid".
				if(info_file.exists())
				{
					// Info.plist comes first: "Display Name" becomes the listed label, "Device
					// Name" the name sent in the selection URL (falling back to the label), and
					// "Unique Identifier" the upper-cased UDID. A key holding another plist type
					// fails its cast.
					plist = (NSDictionary)PropertyListParser.parse(info_file);

					NSString ns_device_name = (NSString)plist.objectForKey("Display Name");
					if(ns_device_name != null)
					{
						deviceName = ns_device_name.toString();
						deviceNameValid = true;
					}

					ns_device_name = (NSString)plist.objectForKey("Device Name");
					if(ns_device_name != null)
					{
						actualDeviceName = ns_device_name.toString();
					}
					else
					{
						actualDeviceName = deviceName;
					}

					// But always use the UDID from the Info.plist file, if it exists
					NSString device_udid = (NSString)plist.objectForKey("Unique Identifier");
					if(device_udid != null)
					{
						deviceUDID = device_udid.toString().toUpperCase();
					}

					// Time date code
					NSDate backupDate1 = (NSDate)plist.objectForKey("Last Backup Date");
					if(backupDate1 != null)
					{
						backup_date = backupDate1.getDate();
						backupDate = globalShortFormatter.format(backup_date);

						long timeDiff = (new Date()).getTime() - backup_date.getTime();
						if(timeDiff < 1000 /* sec */ * 60 /* min */ * 60 /* hours */)
						{
							tooOld = false;
						}
					}

					// Product version code
					NSString bkVersionNS = (NSString)plist.objectForKey("Product Version");
					if(bkVersionNS != null)
					{
						product_version = bkVersionNS.toString();
					}

					// Drops the parsed dictionary and requests a collection, since the loop may
					// parse a plist per folder.
					plist = null;
					System.gc();
				}

				// If the info.plist file didn't exist, then we might still want to try to get the date backuped and the device name from the Manifest.plist file
				if((backup_date == null || deviceUDID == null || !deviceNameValid) && manifest_file.exists())
				{
					NSDictionary manifestPlist = (NSDictionary)PropertyListParser.parse(manifest_file);
					if(manifestPlist != null)
					{
						if(backup_date == null)
						{
							NSDate backupDate1 = (NSDate)manifestPlist.objectForKey("Date");
							if(backupDate1 != null)
							{
								backup_date = backupDate1.getDate();
								backupDate = globalShortFormatter.format(backup_date);
								
								long timeDiff = (new Date()).getTime() - backup_date.getTime();
								if(timeDiff < 1000 /* sec */ * 60 /* min */ * 60 /* hours */)
								{
									tooOld = false;
								}
							}
						}

						NSDictionary lockdown = (NSDictionary)manifestPlist.objectForKey("Lockdown");

						if(lockdown != null)
						{
							if(deviceUDID == null)
							{
								NSString device_udid = (NSString)lockdown.objectForKey("UniqueDeviceID");
								if(device_udid != null)
								{
									deviceUDID = device_udid.toString().toUpperCase();
								}
							}

							if(!deviceNameValid)
							{
								NSString deviceName1 = (NSString)lockdown.objectForKey("DeviceName");
								if(deviceName1 != null)
								{
									deviceName = actualDeviceName = deviceName1.toString();
								}
							}
						}
					}
				}

				// last ditch: check the additionalInfo of the a8be... plist file
				if(deviceUDID == null)
				{
					// A fixed-named file in the backup root whose "additionalInfo" dictionary may
					// hold a "udid"; it is parsed in its own try, so a failure here still lets the
					// fallbacks below run.
					File additionalInfoFile = new File(backup, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");

					try
					{
						if(additionalInfoFile.exists())
						{
							NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(additionalInfoFile);
							if(rootDict != null)
							{
								NSDictionary addl = (NSDictionary)rootDict.objectForKey("additionalInfo");
								if(addl != null)
								{
									NSString device_udid = (NSString)addl.objectForKey("udid");
									if(device_udid != null)
									{
										deviceUDID = device_udid.toString().toUpperCase();
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				if(deviceUDID == null)
				{
					// Keeps the UDID segment of the selection URL non-empty.
					deviceUDID = "missing_udid";
				}

				if(actualDeviceName == null)
				{
					actualDeviceName = "iOS Device";
				}
			}
			catch(Exception e)
			{
			}

			// Unfinished runs are labelled according to the product kind; their entries get no
			// selection link when rendered.
			if(unfinished)
			{
				switch(Kind.softwareKind)
				{
					case REPAIR:
						deviceName = "UNFINISHED REPAIR: " + deviceName;
						break;

					case CLEANER:
					default:
						deviceName = "UNFINISHED CLEANING: " + deviceName;
						break;
				}
			}

			final String deviceNameF = deviceName;
			final String actualDeviceNameF = actualDeviceName;
			final String deviceUDIDF = deviceUDID;
			final String backupDateF = backupDate;
			final String productVersionF = product_version;
			// Values are boxed into a map because rendering happens only after the whole list is
			// sorted.
			final Boolean unfinishedF = new Boolean(unfinished);
			final String parentAbsPathF = backup.getAbsolutePath();

			final boolean finalTooOld = tooOld;
			final boolean finalOurs = ours;

			final HashMap<String, Object> backupEntry = new HashMap<String, Object>();
			backupEntry.put("deviceName", deviceNameF);
			backupEntry.put("actualDeviceName", actualDeviceNameF);
			backupEntry.put("deviceUDID", deviceUDIDF);
			backupEntry.put("backupDate", backupDateF);
			backupEntry.put("productVersion", productVersionF);
			backupEntry.put("unfinished", unfinishedF);
			backupEntry.put("tooOld", new Boolean(finalTooOld));
			backupEntry.put("ours", new Boolean(finalOurs));
			backupEntry.put("parentAbsPath", parentAbsPathF);

			// Only folders with a plist date get a sort key; the comparator places the rest last.
			if(backup_date != null)
			{
				backupEntry.put("actualBackupDate", backup_date); // Used for sorting
			}

			backups.add(backupEntry);

			// The bar advances per listed folder; folders skipped by the continue statements above
			// do not move it, so it can stop short of 100% until the final script sets it.
			mainThreadBrowserExec("$('#loading_bar').css('width', '" + (100 * (bkdex + 1) / totalNumBKs) + "%');");
		}

		// Sort the backups
		Collections.sort(backups, new Comparator<HashMap>(){
			// Newest first: two dated entries are compared in reverse, so the later date sorts
			// ahead. An entry without "actualBackupDate" sorts after any dated one, and two
			// undated entries compare equal and keep their scan order, since Collections.sort is
			// stable.
			public int compare(HashMap o1, HashMap o2)
			{
				Date bkDate1 = (Date)o1.get("actualBackupDate");
				Date bkDate2 = (Date)o2.get("actualBackupDate");

				if(bkDate1 == null && bkDate2 == null)
				{
					return 0;
				}

				if(bkDate1 == null)
				{
					return 1;
				}

				if(bkDate2 == null)
				{
					return -1;
				}

				return bkDate2.compareTo(bkDate1); // We want newer backups first
			}

			public boolean equals(HashMap obj1, HashMap obj2)
			{
				Date bkDate1 = (Date)obj1.get("actualBackupDate");
				Date bkDate2 = (Date)obj2.get("actualBackupDate");

				if(bkDate1 == null || bkDate2 == null)
				{
					return bkDate1 == bkDate2;
				}

				return bkDate1.equals(bkDate2);
			}
		});

		// Now output it in a list
		StringBuilder sb = new StringBuilder(backups.size() * 300 + 500); // Start with a huge number to avoid reallocations
		// The whole list is one double-quoted script string passed to .html(), so markup here uses
		// single quotes, and the onclick handlers write \\\" in Java source, which becomes \" in
		// the script and keeps the outer string open.
		sb.append("$('#backup_list').html(\"");
		for(HashMap<String, Object> backupEntry : backups)
		{
			final Boolean unfinishedF = (Boolean)backupEntry.get("unfinished");
			boolean tooOld = ((Boolean)backupEntry.get("tooOld")).booleanValue();
			final boolean finalOurs = ((Boolean)backupEntry.get("ours")).booleanValue();
			final String backupDateF = (String)backupEntry.get("backupDate");
			final String deviceNameF = (String)backupEntry.get("deviceName");
			final String deviceUDIDF = (String)backupEntry.get("deviceUDID");
			final String parentAbsPathF = (String)backupEntry.get("parentAbsPath");
			final String actualDeviceNameF = (String)backupEntry.get("actualDeviceName");
			final String productVersionF = (String)backupEntry.get("productVersion");

			// The UDID can still be null when plist parsing failed before the "missing_udid"
			// fallback; "no_udid" keeps the URL segment non-empty.
			String deviceUDIDFFF = deviceUDIDF == null ? "no_udid" : deviceUDIDF;
			String deviceNameFF = DONT_USE_DEVICE_NAMES ? "Backup" : deviceNameF;
			String actualDeviceNameFF = DONT_USE_DEVICE_NAMES ? "iPhone" : (actualDeviceNameF == null ? "iOS Device" : actualDeviceNameF);
			
			// Only REPAIR changes anything here: repair never shows the age warning.
			switch(Kind.softwareKind)
			{
				case REPAIR:
					tooOld = false; // Never too old for repair
					break;
			}

			// Unfinished entries get no href, so clicking them goes nowhere; their only action is
			// the delete button.
			if(unfinishedF.booleanValue())
			{
				sb.append("<a class='list-group-item'");
			}
			else
			{
				// The three URL parts mirror the decoding in changing(): device and UDID use the
				// default-charset encoder, the path UTF-8, and encoding turns path slashes into
				// %2F so they are not read as separators.
				sb.append("<a class='list-group-item' href='bkselect://");
				try
				{
					sb.append(URLEncoder.encode(actualDeviceNameFF));
					sb.append("/");
					sb.append(URLEncoder.encode(deviceUDIDFFF));
					sb.append("/");
					sb.append(URLEncoder.encode(parentAbsPathF, "UTF-8"));
				}
				catch(UnsupportedEncodingException e)
				{
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

			sb.append("'>");
			{
				sb.append("<div class='media'>");
				{
					// Delete and advanced-repair buttons appear only on folders with the marker.
					// Their onclick sets window.location to a custom scheme that changing()
					// intercepts, and "return false" keeps the click from also following the
					// entry's bkselect link.
					if(finalOurs)
					{
						try
						{
							sb.append("<button onclick=\\\"window.location='bkdelete://");
							sb.append(URLEncoder.encode(parentAbsPathF, "UTF-8"));
							sb.append("'; return false;\\\" class='btn pull-right btn-default'>Delete this backup <span class='glyphicon glyphicon-trash'></span></button>");
							
							if(!unfinishedF.booleanValue())
							{
								// A per-device trial gets a disabled button instead of the
								// bkadvrpr link.
								if(!Registration.isPerDeviceTrial())
								{
									sb.append("<button onclick=\\\"window.location='bkadvrpr://");
									sb.append(URLEncoder.encode(actualDeviceNameFF));
									sb.append("/");
									sb.append(URLEncoder.encode(deviceUDIDFFF));
									sb.append("/");
									sb.append(URLEncoder.encode(parentAbsPathF, "UTF-8"));
									sb.append("'; return false;\\\" class='btn pull-right btn-success'>Do Advanced Repairs <span class='glyphicon glyphicon-wrench'></span></button>");
								}
								else
								{
									sb.append("<button class='btn pull-right btn-success' disabled='disabled'>Advanced Repair Not Available in Trial <span class='glyphicon glyphicon-wrench'></button>");
								}
							}
						}
						catch(UnsupportedEncodingException e)
						{
							e.printStackTrace();
							throw new RuntimeException(e);
						}
					}

					if(tooOld)
					{
						sb.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
					}
					else
					{
						sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");
					}

					sb.append("<h4 class='list-group-item-heading'>");
					{
						// HTML escaping makes the name display as text in the markup; ECMAScript
						// escaping is applied afterwards so neither the name nor the entities it
						// produced can end the enclosing script string.
						sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceNameFF)));
						// The date follows the name only for backups not produced by this tool.
						if(!finalOurs)
						{
							sb.append(" - ");
							sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDateF)));
						}
					}
					sb.append("</h4>");

					if(unfinishedF.booleanValue())
					{
						sb.append("<p class='list-group-item-text'>This is a backup we were cleaning and didn't get to finish. All you can do with this is erase it.</p>");
					}
					else
					{
						if(finalOurs)
						{
							sb.append("<p class='list-group-item-text'>This is a backup created by ");
							sb.append(Util.getProductName());
							sb.append(", you can click on this to continue where we left off, delete this backup, or perform some disk-level repairs on the backup.</p>");
							
							sb.append("<p class='text-success'><strong>Select &quot;Advanced Repairs&quot; if the repaired backup failed to restore.</strong></p>");
						}
					
						if(tooOld)
						{
							sb.append("<p class='list-group-item-text'>This backup is more than an hour old, we do not recommend using it to clean.</p>");
						}
					}
				}
				sb.append("</div>");
			}
			sb.append("</a>");
		}
		sb.append("\");");
		
		// The whole list goes out in one call; then the bar is forced to 100% and the loading
		// notice is swapped for the done notice.
		mainThreadBrowserExec(sb);

		mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
	}

	/**
	 * Parsing and summing every record can take long, so the analysis page is filled from a
	 * background thread.
	 */
	private void analyzeBackup()
	{
		Thread thread = new Thread(new Runnable(){public void run(){
			populateAnalyzePage();
		}});
		thread.start();
	}

	/**
	 * Sets the title, parses Manifest.mbdb of workingBackup and either hands the records to
	 * doRepairAnalyze (REPAIR) or draws a pie chart of bytes per domain (other kinds). The repair
	 * title is inserted with .html(), so the name is HTML-escaped as well; the cleaner title uses
	 * .text() and needs only script escaping.
	 */
	private void populateAnalyzePage()
	{
		switch(Kind.softwareKind)
		{
			case REPAIR:
				mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>" + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>');");
				break;

			case CLEANER:
			default:
				mainThreadBrowserExec("$('#loading_bar').css('width', '10%'); $('#analyze_title').text('File usage in " + StringEscapeUtils.escapeEcmaScript(workingDeviceName) + "');");
				break;
		}

		ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);

		switch(Kind.softwareKind)
		{
			case REPAIR:
				doRepairAnalyze(records, workingBackup, true);
				return;

			case CLEANER:
			default:
				break;
		}

		// Progress uses 8 slots of 10% starting at 20%, and slotSize is at least 1 so the modulo
		// below never divides by zero: 80 records give slotSize 10 and updates at 20%, 30% up to
		// 90%; 5 records give slotSize 1 and updates at 20% through 60%.
		final int NUM_SLOTS = 8;
		final long numRecs = records.size();
		long slotSize = numRecs / NUM_SLOTS;

		if(slotSize == 0)
		{
			slotSize = 1;
		}

		final HashMap<String, BigInteger> domainSizes = new HashMap<String, BigInteger>();
		BigInteger totalSize = BigInteger.ZERO;
		for(long i = 0; i < numRecs; i++)
		{
			if(i % slotSize == 0)
			{
				long percentage = 20 + (i / slotSize * 10);
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + percentage + "%');");
			}

			MBDB.Record r = records.get((int)i);
			String domain = null;

			// Records without a domain are grouped under "System"; the others go through
			// MBDB.getBreakoutDomain, which also takes the path.
			if(r.domain == null)
			{
				domain = "System";
			}
			else
			{
				domain = MBDB.getBreakoutDomain(r.domain, r.path);
			}

			// BigInteger totals cannot overflow however large the backup.
			BigInteger fileSize = BigInteger.valueOf(r.length.longValue());
			totalSize = totalSize.add(fileSize);

			BigInteger domainTotal = domainSizes.get(domain);
			if(domainTotal != null)
			{
				domainSizes.put(domain, domainTotal.add(fileSize));
			}
			else
			{
				domainSizes.put(domain, fileSize);
			}
		}

		long otherSize = 0;

		// Orders domains by total size and, on equal sizes, by name; without the name tie-break a
		// TreeSet treats two domains of the same size as one element and drops the second.
		TreeSet<String> domainSet = new TreeSet<String>(new Comparator<String>(){
			public int compare(String obj1, String obj2)
			{
				int bySize = (domainSizes.get(obj1)).compareTo(domainSizes.get(obj2));
				return bySize != 0 ? bySize : obj1.compareTo(obj2);
			}

			public boolean equals(Object obj1, Object obj2)
			{
				return (domainSizes.get((String)obj1)).equals(domainSizes.get((String)obj2));
			}
		});

		domainSet.addAll(domainSizes.keySet());

		// Limit slices to be at least 20MB in size
		final BigInteger MIN_SLICE_SIZE = BigInteger.valueOf(20 * 1024 * 1024);
		StringBuilder domainData = new StringBuilder(domainSet.size() * 50 + 100);
		domainData.append("buildIt([{type:'pie', name:'Disk Usage', data:[");
		// Descending order puts the largest slices first in the chart data.
		Iterator<String> descendingDomains = domainSet.descendingIterator();
		while(descendingDomains.hasNext())
		{
			String domain = descendingDomains.next();
			BigInteger domainSize = domainSizes.get(domain);
			// Domains under 20 * 1024 * 1024 = 20,971,520 bytes are folded into the "Smaller
			// Categories" total instead of getting their own slice.
			if(domainSize.compareTo(MIN_SLICE_SIZE) < 0)
			{
				otherSize += domainSize.intValue();
			}
			else
			{
				long domainSizeLong = domainSize.longValue();
				domainData.append("{name:'");
				domainData.append(StringEscapeUtils.escapeEcmaScript(domain));
				domainData.append("',y:");
				domainData.append("" + domainSizeLong);
				domainData.append(",bytes:'");
				domainData.append(byteCountToDisplaySize(domainSizeLong));
				domainData.append("'},");
			}
		}
		// The "Smaller Categories" slice is always emitted, even with a total of 0, so the series
		// never ends in a trailing comma after the last "},".
		domainData.append("{name:'Smaller Categories',y:");
		domainData.append("" + otherSize);
		domainData.append(",bytes:'");
		domainData.append(byteCountToDisplaySize(otherSize));
		domainData.append("'}");
		// The page function buildIt receives the series array and, as its second argument, the
		// device name.
		domainData.append("]}],'");
		domainData.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
		domainData.append("');");
		domainData.append("$('#loading_info').hide(); $('#analysis_results').show();");

		mainThreadBrowserExec(domainData);

		// The size passed on is computed recursively over the whole source backup.
		populateDiskInfo(folderSize(workingBackup));
	}
	
	/**
	 * Position in _colorSwitchColors for nextProgressBarColor; static, so the rotation is shared
	 * by every instance.
	 */
	private static int _colorSwitch = 0;
	/**
	 * Five bar styles; the empty first entry leaves a bar in its default style.
	 */
	private static String[] _colorSwitchColors = new String[]{"", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger" };
	public static final boolean OVERRIDE_SPACE_CHECK = true;
	private static final boolean COPY_BORROWED_BK_FILES = true;
	public static final boolean REBUILD_MBDB = true;
	/**
	 * Output folder: created by setupCopy for a fresh run, or set to workingBackup when an
	 * already-marked backup is selected; restore validation rewrites Manifest.mbdb, Manifest.plist
	 * and Status.plist in it.
	 */
	protected File cleaningBackup;
	/**
	 * Progress counters behind updateCleanStatusText(text, subtext): the bar shows
	 * _numFilesProcessed / _numTotalFiles.
	 */
	protected long _numFilesProcessed;
	protected long _numTotalFiles;
	/**
	 * Bytes saved so far; reset at the start of a clean, loaded from the marker by checkCleaned
	 * and written back into it by finishedCleaning. A negative value is shown as "0 bytes".
	 */
	protected long savings;
	/**
	 * Per-category byte totals; each key is also the id of the page element that shows its total.
	 */
	protected HashMap<String, Long> savingsGroups;
	private static final boolean CHECK_DECRYPTION = true;
	private static final boolean CHECK_LONG_NAMES = true;
	private static final boolean VERIFY_DOMAIN_ENTRIES = true;
	private static final boolean INSERT_PARENT_FOLDERS = true;
	private static final boolean CHECK_RELATIVE_PATHS = false;
	private static final boolean CHECK_DUPLICATE_ENTRIES = false;
	private static final boolean CHECK_DUPLICATE_IDS = false;
	private static final boolean INSERT_FILES = true;
	private static final boolean BIG_IMAGE_CRAWL = false;
	private static final boolean ENCRYPT_PLAIN_FILES = true;
	private static final boolean ADD_LIBRARY_KEYBOARD = true;
	private static final boolean STRIP_APP_SYMLINKS = false;
	private static final boolean CHECK_OTHER_PASSWORDS = false;
	private static final boolean CHECK_FILE_PROPERTIES = true;
	private static final boolean STRIP_SETTINGS = false;
	private static final boolean STRIP_NON_SMS = false;
	private static final boolean STRIP_NON_SPECIFIC_APPS = false;
	private static final boolean STRIP_TO_MINIMUM = false;
	private static final boolean STRIP_PHOTOS = false;
	private static final boolean COPY_NOT_LINK = false;
	private static final boolean HEALTH_ONLY = false;
	private static final boolean ADD_VIBER = false;
	private static final boolean ADD_WHATSAPP_MANIFEST = false;

	/**
	 * Returns the current style and advances modulo 5: "", success, warning, info, danger, then ""
	 * again.
	 */
	static String nextProgressBarColor()
	{
		String color = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		
		return color;
	}
	
	/**
	 * Sums file lengths recursively. The argument must be a readable directory: listFiles()
	 * returns null for anything else, and the loop cannot iterate over null.
	 */
	public static long folderSize(File directory) 
	{
	    long length = 0;
	    for (File file : directory.listFiles()) 
	    {
	    	if(file.isFile())
	    	{
	    		length += file.length();
	    	}
	    	else
	    	{
	    		length += folderSize(file);
	    	}
	    }
	    
	    return length;
	}

	/**
	 * Called when an analysis finishes; the code here reads the usable space of the backup root
	 * and enables the next and back buttons.
	 */
	public void populateDiskInfo(long usedSpace)
	{
		File saveLocation = new File(BackupLoader.getBackupPath());
		final long availableDiskSpace = saveLocation.getUsableSpace();

		StringBuilder sb = new StringBuilder();
		sb.append("$('#next_button').removeClass('disabled');");
		sb.append("$('#back_button').removeClass('disabled');");

		mainThreadBrowserExec(sb);
	}

	/**
	 * Checks every record of a backup and reveals matching warning sections on the analysis page;
	 * returns whether any issue was found. Null records mean Manifest.mbdb could not be read: with
	 * haveMBDB false the missing metadata files are listed and false is returned, otherwise a
	 * rebuild notice is shown and an empty list is analysed.
	 */
	protected boolean doRepairAnalyze(ArrayList<MBDB.Record> records, File backupFolder, boolean haveMBDB)
	{
		if(records == null)
		{
			if(!haveMBDB)
			{
				showMissingMetaInfo(backupFolder);
				return false;
			}
			else
			{
				mainThreadBrowserExec("$('#rebuild_mbdb').show();");
				records = new ArrayList<MBDB.Record>();
			}
		}

		// 16 slots share 80 percentage points from 20%, so 5 points per slot: with 160 records
		// slotSize is 10 and the update at i = 150 reads 20 + 15 * 5 = 95%.
		final int NUM_SLOTS = 16;
		final long numRecs = records.size();
		long slotSize = numRecs / NUM_SLOTS;

		if(slotSize == 0)
		{
			slotSize = 1;
		}

		final double progressSpan = 95.0 - 15.0;

		long missingSize = 0;

		boolean foundIssues = false;

		boolean foundMissingFiles = false;

		boolean foundIncorrectSummaryFiles = false;
		boolean foundIncorrectSizeFiles = false;
		boolean foundNotEncryptedFiles = false;
		boolean foundLongNameFiles = false;

		// Each buffer starts as an open $('#id').append(' call; list items are added to it and the
		// call is closed only when the buffer is flushed.
		StringBuilder incorrect_summary_sb = new StringBuilder("$('#incorrect_summary').append('");
		StringBuilder incorrect_size_sb = new StringBuilder("$('#incorrect_size').append('");

		// No destination folder is given; only the source side of the cache is read here.
		CopyCache cc = new CopyCache(backupFolder, null);

		// Two encryption signals are compared: the manifest's IsEncrypted flag and whether any
		// record carries a key. Records with keys but no BackupKeyBag in the manifest produce a
		// separate warning.
		boolean isEncrypted = isBackupEncrypted(backupFolder);
		boolean hasEncryptedRecords = backupHasEncryptedEntries(records);
		
		if(!MBDB.hasNeededKeyboardDirectories(records))
		{
			mainThreadBrowserExec("$('#missing_kb_settings').show();");
		}
		
		if(hasEncryptedRecords && !hasKeybagInManifest(backupFolder))
		{
			showMissingManifestForEncrypted();
		}

		// getBackupApps never returns null, so the app-domain check below is always enabled; when
		// the manifest has no "Applications" dictionary it checks against an empty one.
		NSDictionary mbManifestPlist = getBackupApps(cc.getOriginalBKFolder());
		boolean mbManifestExists = mbManifestPlist != null;

		// Remembers domains already listed so each missing app appears once.
		ArrayList<String> haveOutputtedDomains = mbManifestExists ? new ArrayList<String>() : null;

		for(long i = 0; i < numRecs; i++)
		{
			if(i % slotSize == 0)
			{
				long percentage = 20 + (long)((i / slotSize) * (progressSpan / NUM_SLOTS));
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + percentage + "%');");
			}

			MBDB.Record toEvaluate = records.get((int)i);

			if(toEvaluate.isKnownSpuriousSystemFile())
			{
				mainThreadBrowserExec("$('#not_allowed').show();");
				foundIssues = true;
			}

			if(toEvaluate.hasInvalidFileProperties())
			{
				mainThreadBrowserExec("$('#invalid_props').show();");
				foundIssues = true;
			}

			// A name failing hasValidFilename ends the checks for that record, so none of the file
			// or app checks below run for it.
			if(!toEvaluate.hasValidFilename())
			{
				System.out.println("too long: " + toEvaluate.domain + " " + toEvaluate.path);
				foundLongNameFiles = true;
				foundIssues = true;

				continue;
			}
			
			// Only backed-up files are compared against disk; other records also skip the
			// app-domain check at the end of the loop.
			if(!toEvaluate.isBackedUpFile())
			{
				continue;
			}

			// In an encrypted backup, a file record without an encryption key is counted as not encrypted
			// and skipped.
			if(isEncrypted && toEvaluate.encryptionKey == null)
			{
				foundIssues = true;
				foundNotEncryptedFiles = true;

				continue;
			}
			
			// backupLocation() is the record's file name inside the backup folder.
			File backupFile = new File(backupFolder, toEvaluate.backupLocation());

			// A missing file adds its recorded length to missingSize, which REPAIR later passes to
			// populateDiskInfo.
			if(!backupFile.exists())
			{
				foundMissingFiles = true;
				foundIssues = true;
				missingSize += toEvaluate.length.longValue();
			}
			else if(backupFile.exists() && toEvaluate.length.longValue() != backupFile.length())
			{
				incorrect_size_sb.append("<li class=\"list-group-item\"> ");
				
				if(toEvaluate.domain != null)
				{
					incorrect_size_sb.append(StringEscapeUtils.escapeEcmaScript(toEvaluate.domain)).append("    ");
				}
				
				if(toEvaluate.path != null)
				{
					incorrect_size_sb.append(StringEscapeUtils.escapeEcmaScript(toEvaluate.path));
				}
				
				incorrect_size_sb.append("</li>");

				foundIncorrectSizeFiles = true;

				// Long lists are sent in pieces of just over 5000 characters: the open append call
				// is closed, the section shown and a fresh buffer started. The flag is reset so
				// the final flush after the loop runs only if new items arrive later.
				if(incorrect_size_sb.length() > 5000)
				{
					foundIncorrectSizeFiles = false;
					incorrect_size_sb.append("'); $('#incorrect_size').show(); ");
					mainThreadBrowserExec(incorrect_size_sb);
					incorrect_size_sb = new StringBuilder("$('#incorrect_size').append('");
				}
			}
			else if(toEvaluate.dataHash != null && toEvaluate.dataHash.length != 0)
			{
				try
				{
					byte[] shasum = MBDB.Record.shaDigestFile(backupFile);

					// A null digest is treated as nothing to compare; a read failure is counted as
					// a missing file.
					if(shasum != null && !Arrays.equals(toEvaluate.dataHash, shasum))
					{
						incorrect_summary_sb.append("<li class=\"list-group-item\">");
						
						if(toEvaluate.domain != null)
						{
							incorrect_summary_sb.append(StringEscapeUtils.escapeEcmaScript(toEvaluate.domain)).append("    ");
						}
						
						if(toEvaluate.path != null)
						{
							incorrect_summary_sb.append(StringEscapeUtils.escapeEcmaScript(toEvaluate.path));
						}
						
						incorrect_summary_sb.append("</li>");

						foundIncorrectSummaryFiles = true;

						// Same 5000-character piecewise sending as the size list.
						if(incorrect_summary_sb.length() > 5000)
						{
							foundIncorrectSummaryFiles = false;
							incorrect_summary_sb.append("'); $('#incorrect_summary').show(); ");
							mainThreadBrowserExec(incorrect_summary_sb);
							incorrect_summary_sb = new StringBuilder("$('#incorrect_summary').append('");
						}
					}
				}
				catch(IOException e)
				{
					foundMissingFiles = true;
					foundIssues = true;
				}
			}

			if(mbManifestExists)
			{
				String returnDomain = toEvaluate.getAppOrGroupDomain();

				if(returnDomain != null)
				{
					// A record belonging to an app or app group absent from the manifest's
					// Applications is listed, once per domain, under the record's domain.
					if(!mbManifestPlist.containsKey(returnDomain) && !haveOutputtedDomains.contains(returnDomain))
					{
						StringBuilder sb = new StringBuilder("$('#not_installed').show(); $('#not_installed').append('");

						sb.append("<li class=\"text-danger list-group-item\">");
						sb.append(StringEscapeUtils.escapeEcmaScript(toEvaluate.domain));
						sb.append("</li>");
						
						sb.append("');");

						mainThreadBrowserExec(sb);
						
						haveOutputtedDomains.add(returnDomain);
					}
				}
			}
		}

		// Section flags reveal their warnings after the scan; the two lists send whatever remains
		// in their buffers.
		if(foundMissingFiles)
		{
			mainThreadBrowserExec("$('#missing_files').show();");
		}

		if(foundIncorrectSizeFiles)
		{
			incorrect_size_sb.append("'); $('#incorrect_size').show(); ");
			mainThreadBrowserExec(incorrect_size_sb);
		}

		if(foundIncorrectSummaryFiles)
		{
			incorrect_summary_sb.append("'); $('#incorrect_summary').show(); ");
			mainThreadBrowserExec(incorrect_summary_sb);
		}

		if(foundNotEncryptedFiles)
		{
			mainThreadBrowserExec("$('#not_encrypted').show();");
		}

		if(foundLongNameFiles)
		{
			mainThreadBrowserExec("$('#long_names').show();");
		}

		mainThreadBrowserExec("$('#loading_info').hide(); $('#analysis_results').show();");
		// Only REPAIR reports the missing byte total here.
		switch(Kind.softwareKind)
		{
			case REPAIR:
				populateDiskInfo(missingSize);
				break;

			case CLEANER:
			default:
				break;
		}

		return foundIssues;
	}
	
	/**
	 * Lists which of Info.plist, Manifest.plist and Manifest.mbdb exist, inside one double-quoted
	 * script string, then hides the loader and enables the back button.
	 */
	private void showMissingMetaInfo(File backupFolder)
	{
		StringBuilder sb = new StringBuilder("$('#missing_meta_info').append(\"");
		
		File infoFile = new File(backupFolder, "Info.plist");
		File mbdbFile = new File(backupFolder, "Manifest.mbdb");
		File manifestFile = new File(backupFolder, "Manifest.plist");
		
		if(infoFile.exists())
		{
			sb.append("<li class='list-group-item'>Info.plist exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}
		
		if(manifestFile.exists())
		{
			sb.append("<li class='list-group-item '>Manifest.plist exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
		}
		
		if(mbdbFile.exists())
		{
			sb.append("<li class='list-group-item '>Manifest.mbdb exists.</li>");
		}
		else
		{
			sb.append("<li class='list-group-item '>Manifest.mbdb is missing.</li>");
		}
		
		sb.append("\");");

		mainThreadBrowserExec(sb);
		mainThreadBrowserExec("$('#missing_meta').show();$('#loading_info').hide(); $('#analysis_results').show();  $('#back_button').removeClass('disabled');");
	}
	
	private void showMissingManifestForEncrypted()
	{
		mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
	}

	/**
	 * Runs a clean or repair on a worker thread. setupCopy creates the output folder and its -1
	 * marker before anything else, so an interrupted run later shows as unfinished;
	 * finishedCleaning replaces the marker with the real savings. REPAIR rebuilds a record list
	 * from the camera-roll database when Manifest.mbdb cannot be parsed and then links files;
	 * other kinds clean file by file.
	 */
	private void cleanBackup()
	{
		(new Thread(new Runnable(){public void run(){
			savings = 0;
			savingsGroups = new HashMap<String, Long>();

			CopyCache cc = setupCopy();

			ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);

			updateSavings();

			_numFilesProcessed = 0;
			// Without records, 100 is used as the total so the progress ratio still has a divisor.
			_numTotalFiles = records == null ? 100 : records.size();

			switch(Kind.softwareKind)
			{
				case REPAIR:
					mainThreadBrowserExec("$('#we_saved').hide();$('#savings_detail').html('');$('#clean_title').text('Repairing your Backup!');");

					if(records == null)
					{
						records = reconstructBackup(cc);
					}

					linkAllExistingFiles(records, cc);
					break;

				case CLEANER:
				default:
					System.out.println("Doing per-file scan");
					fileByFileClean(records, cc);
					break;
			}

			finishedCleaning(cc);
		}})).start();
	}

	/**
	 * True when the marker exists, loading savings from its first line as a side effect; an
	 * unreadable or non-numeric line sets savings to 0 but still returns true.
	 */
	private boolean checkCleaned(File backupToCheck)
	{
		File cleanFile = new File(backupToCheck, CLEAN_MARK_FILENAME);

		if(cleanFile.exists())
		{
			try(BufferedReader br = new BufferedReader(new FileReader(cleanFile)))
			{
				savings = Long.parseLong(br.readLine());
			}
			catch(Exception e)
			{
				savings = 0;
			}

			return true;
		}

		return false;
	}

	/**
	 * The marker is rewritten with the final savings first, so the list then treats the folder as
	 * finished. Manifest.plist, Manifest.mbdb and Status.plist are copied into the output if not
	 * already there; the Snapshot manifest is optional and any failure copying it is ignored.
	 * Info.plist then gets the new display name and date, and the page shows the closing messages
	 * at 100%.
	 */
	private void finishedCleaning(final CopyCache cc1)
	{
		try
		{
			File cleanFile = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(cleanFile);
			ps.println(savings);
			ps.close();

			cc1.copyForWriteIfNeeded("Manifest.plist");
			cc1.copyForWriteIfNeeded("Manifest.mbdb");
			cc1.copyForWriteIfNeeded("Status.plist");
			
			try
			{
				File fromSnapshot = new File(cc1.getOriginalBKFolder(), "Snapshot/Manifest.plist");
				if(fromSnapshot.exists())
				{
					File toSnapshotFolder = new File(cc1.getNewBKFolder(), "Snapshot");
					toSnapshotFolder.mkdirs();
					cc1.copyForWriteIfNeeded("Snapshot/Manifest.plist");
				}
			}
			catch(Exception e)
			{
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}

		// Trial status is read before the Info.plist rewrite and passed along to it.
		final boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);

		System.gc();
		adjustInfoPlist(isTrial, cleaningBackup, cc1);

		String doneMessage = "Finished cleaning!";
		String doingMessage = "Done cleaning -- click apply below to continue!";

		switch(Kind.softwareKind)
		{
			case REPAIR:
				doneMessage = "Finished copying and repairing files!";
				doingMessage = "Almost done! Click next below to continue!";
				break;

			case CLEANER:
			default:
				break;
		}

		updateCleanStatusText(doneMessage, false, 1.0);
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(doingMessage), true, 1.0);
		
		switch(Kind.softwareKind)
		{
			case REPAIR:
				mainThreadBrowserExec("$('#move-to-restore-activate').text('Next'); $('#move-to-restore-activate').show();");
				break;

			case CLEANER:
			default:
				mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#submit_info').show(); ");
				break;
		}
	}

	/**
	 * Registered devices go straight to the restore page, trial devices to the activation page;
	 * either way the navigation goes through inMainThreadIfValid with the browser as its widget.
	 */
	private void moveToRestoreActivate()
	{
		if(!Registration.isTrialForUDID(workingDeviceUDID))
		{
			inMainThreadIfValid(new Runnable(){public void run(){
				String goTo = Util.getHTMLResURL("res/cleaner/restore.html");
				myBrowser.setUrl(goTo);
			}}, new Composite[]{myBrowser});
		}
		else
		{
			inMainThreadIfValid(new Runnable(){public void run(){
				String goTo = Util.getHTMLResURL("res/cleaner/activate.html");
				myBrowser.setUrl(goTo);
			}}, new Composite[]{myBrowser});
		}
	}

	private void updateCleanStatusText(String text, boolean subtext)
	{
		// Derives progress from the counters: 250 processed of 1000 gives 0.25, drawn as 25%.
		updateCleanStatusText(text, subtext, (double)_numFilesProcessed / _numTotalFiles);
	}

	/**
	 * Text is script-escaped here, so callers pass plain text. A negative progress leaves the bar
	 * alone; 1.0 or more also removes the "active" class from the bar's parent.
	 */
	private void updateCleanStatusText(String text, boolean subtext, double progress)
	{
		text = StringEscapeUtils.escapeEcmaScript(text);

		StringBuilder sb = null;

		if(subtext)
		{
			sb = new StringBuilder("$('#doing_subtext').text('");
		}
		else
		{
			sb = new StringBuilder("$('#doing').text('");
		}

		sb.append(text);
		sb.append("');");

		if(progress >= 0.0)
		{
			sb.append("$('#loading_bar').css('width', '");
			sb.append(Double.toString(progress * 100.0));
			sb.append("%');");
		}

		if(progress >= 1.0)
		{
			sb.append("$('#loading_bar_parent').removeClass('active');");
		}

		mainThreadBrowserExec(sb);
	}

	/**
	 * Adds to a category total and writes it into the element whose id is the key. The "-list" row
	 * is shown only from the second increment on: a first "vacuum" call of 4096 bytes sets the
	 * text to "4.00 KB" but leaves the row as it was, and the next call shows it.
	 */
	private void incrementSavingsEntry(String key, long increment)
	{
		if(savingsGroups == null)
		{
			savingsGroups = new HashMap<String, Long>();
		}

		long startVal = 0;
		Long oldVal = savingsGroups.get(key);
		boolean hadEntry = false;
		if(oldVal != null)
		{
			startVal = oldVal.longValue();
			hadEntry = true;
		}

		long newValue = startVal + increment;

		savingsGroups.put(key, new Long(newValue));

		StringBuilder sb = new StringBuilder("$('#");
		sb.append(key);
		sb.append("').text('");

		// Update the text field
		sb.append(byteCountToDisplaySize(newValue));
		sb.append("');");

		// Show the row when the key already had an entry
		if(hadEntry)
		{
			sb.append("$('#");
			sb.append(key);
			sb.append("-list').show();");
		}

		mainThreadBrowserExec(sb);
	}

	/**
	 * Shows the running total; a negative value, such as the -1 of an unfinished marker, is shown
	 * as "0 bytes".
	 */
	private void updateSavings()
	{
		StringBuilder sb = new StringBuilder("$('#savings').text('");

		if(savings >= 0)
		{
			sb.append(byteCountToDisplaySize(savings));
		}
		else
		{
			sb.append("0 bytes");
		}
		sb.append("');");

		mainThreadBrowserExec(sb);
	}


	/**
	 * Replaces Manifest.mbdb in cleaningBackup with the given record list.
	 */
	private void exportMBDB(ArrayList<MBDB.Record> records)
	{
		File dbFile = new File(cleaningBackup, "Manifest.mbdb");
		dbFile.delete();

		MBDB.writeDB(records, dbFile);
	}

	/**
	 * Vacuums the message database record first, which adds to savings and queues its -wal and
	 * -shm records for removal right away, then copies the database by its fixed backup name into
	 * the output. A copy that still has a WAL or SHM companion is rejected. Any failure, a missing
	 * record included, is logged and yields null.
	 */
	private Connection getSMSConnection(ArrayList<MBDB.Record> records, CopyCache cc) 
	{
		try
		{
			MBDB.Record smsRecord = MBDB.findRecord(records, "HomeDomain", "Library/SMS/sms.db");

			ArrayList<MBDB.Record> temp_trash_records = new ArrayList<MBDB.Record>();
			sqliteCleanFile(smsRecord, temp_trash_records, records, cc);
			records.removeAll(temp_trash_records);

			File[] paths = cc.copyADatabase("3d0d7e5fb2ce288813306e4d4636395e047a3d28", smsRecord.domain, smsRecord.path, records);
			if(paths[1] != null || paths[2] != null)
			{
				throw new RuntimeException("wal or shm after cleaning sms");
			}
			File smsFile = paths[0];
			
			return SqliteJDBC.connectToDB(smsFile.getAbsolutePath());
		}
		catch(Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}

		System.out.println("Unable to open sms database");
		return null;
	}

	/**
	 * True only for non-directory MediaDomain records whose path starts with "Library/SMS".
	 */
	private static boolean isSMSAttachment(MBDB.Record r)
	{
		if(r.isDirectory())
		{
			return false;
		}
		if(r.domain == null || r.path == null)
		{
			return false;
		}
		
		if(!r.domain.equals("MediaDomain"))
		{
			return false;
		}
		
		if(!r.path.startsWith("Library/SMS"))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Finds attachment files with identical content and points the message database at one copy.
	 * Every attachment is hashed once, pairs are compared by hash, then by size and full content,
	 * and for a match the duplicate's attachment rows are rejoined to the first file's row and
	 * given its filename. Savings count the duplicate's size. The database is vacuumed and
	 * checkpointed at the end.
	 */
	private void removeSMSDuplicates(ArrayList<MBDB.Record> records, CopyCache cc) 
	{
		Connection smsConnection = getSMSConnection(records, cc);
		if(smsConnection == null)
		{
			return;
		}

		updateCleanStatusText("Merging and deleting duplicate SMS attachments.", false);

		try 
		{
			Statement smsStatement = smsConnection.createStatement();

			// The merge needs the message_attachment_join table; without it the connection is
			// closed and nothing changes.
			ResultSet sqliteSet = smsStatement.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='message_attachment_join'");
			boolean hadTableForTags = sqliteSet.next();

			if(!hadTableForTags)
			{
				System.out.println("*******Not a compatible sms database, so we couldn't merge sms attachments.");

				sqliteSet.close();
				smsStatement.close();
				smsConnection.close();

				return;
			}
			
			sqliteSet.close();
			
			// Get the triggers before they are dropped
			ResultSet triggerSet = smsStatement.executeQuery("SELECT sql FROM sqlite_master WHERE type='trigger' AND name='delete_attachment_files'");
			// The trigger's SQL is read from sqlite_master before the trigger is dropped, so it
			// can be recreated verbatim after the rows are rewritten; a database without that
			// trigger is left unchanged.
			boolean hadTriggerForAttachmentTable = triggerSet.next();
			
			if(!hadTriggerForAttachmentTable)
			{
				System.out.println("*******No compatible sms database trigger, so we couldn't merge sms attachments.");

				triggerSet.close();
				smsStatement.close();
				smsConnection.close();
				
				return;
			}
			
			String delete_attachments_trigger = triggerSet.getString(1);
			triggerSet.close();
			triggerSet = null;
			
			smsStatement.close();
			smsStatement = null;
			sqliteSet = null;
			
			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Indexing each SMS attachment for faster comparison...", false);

			HashMap<String, byte[]> recordToShaMap = new HashMap<String, byte[]>();
			
			for(int i = 0; i < records.size(); i++)
			{
				MBDB.Record attachment = records.get(i);
				
				if(isSMSAttachment(attachment))
				{
					updateCleanStatusText("Hashing file: " + attachment.path, true);
	
					String attachmentLocation = attachment.backupLocation();
					File attachmentFile = cc.getPathForRead(attachmentLocation);
					
					if(attachmentFile.exists())
					{
						// A null digest keeps the file out of the map, so it is never compared.
						byte[] hashKey = MBDB.Record.shaDigestFile(attachmentFile);
						if(hashKey == null)
						{
							continue;
						}
						
						recordToShaMap.put(attachmentLocation, hashKey);
					}
				}
			}
			
			updateCleanStatusText("Merging and deleting duplicate SMS attachments. Removing duplicates!", false);
			
			// No hashes means no candidates; the trigger has not been dropped yet, so only the
			// connection needs closing.
			if(recordToShaMap.size() == 0)
			{
				smsConnection.close();
				smsConnection = null;
				return; // Nothing to look through
			}
			
			smsStatement = smsConnection.createStatement();
			// Dropped for the duration of the updates and recreated from the saved SQL afterwards.
			smsStatement.executeUpdate("DROP TRIGGER delete_attachment_files");

			PreparedStatement getAttachmentIDsLike = smsConnection.prepareStatement("SELECT ROWID FROM attachment WHERE filename LIKE ?");
			PreparedStatement getAttachmentCountLike = smsConnection.prepareStatement("SELECT COUNT(ROWID) FROM attachment WHERE filename LIKE ?");

			PreparedStatement replaceRecord = smsConnection.prepareStatement("UPDATE message_attachment_join SET attachment_id=? WHERE attachment_id=?");
			PreparedStatement updateFilename = smsConnection.prepareStatement("UPDATE attachment SET filename=(SELECT filename FROM attachment WHERE ROWID=?) WHERE ROWID=?");
			
			// Look through all records for attachments
			for(int i = 0; i < records.size(); i++)
			{
				MBDB.Record attachment = records.get(i);

				String attachmentLocation = attachment.backupLocation();

				byte[] thisAttachmentBytes = recordToShaMap.get(attachmentLocation);
				
				if(thisAttachmentBytes != null)
				{
					updateCleanStatusText("Examining file: " + attachment.path, true);
					
					// find a possible match and add to list
					for(int j = i + 1; j < records.size(); j++)
					{
						// Each attachment is compared only with later records, so a pair is
						// examined once; the work grows with the square of the number of records.
						MBDB.Record possibleMatchAttachment = records.get(j);
						
						String possibleMatchLocation = possibleMatchAttachment.backupLocation();
						
						byte[] maybeAttachmentBytes = recordToShaMap.get(possibleMatchLocation);
						
						// Doesn't contain the record, possible non-sms entry
						if(maybeAttachmentBytes == null)
						{
 							continue;
						}
						else if(Arrays.equals(thisAttachmentBytes, maybeAttachmentBytes))
						{
							// Do the files actually match?
							File f1 = cc.getPathForRead(attachmentLocation);
							File f2 = cc.getPathForRead(possibleMatchLocation);
							
							long f1Size = f1.length();
							long f2Size = f2.length();
							
							boolean filesMatched = false;
							
							// Equal hashes are confirmed by content; empty files and files of
							// different lengths never count as a match.
							if(f1Size == 0 || f2Size == 0 || f1Size != f2Size)
							{
								filesMatched = false;
							}
							else if(FileUtils.contentEquals(f1, f2))
							{
								filesMatched = true;
							}
							
							if(filesMatched)
							{
								// We have a match, point the duplicate's database rows at the original
								long[] origID = smsDBGetAttachmentROWID(smsConnection, attachment, getAttachmentIDsLike, getAttachmentCountLike);
								// Both lookups match stored filenames by their tail after "SMS/";
								// an empty result for the first file skips the pair, and a null
								// from either lookup is an error.
								long[] dupes = smsDBGetAttachmentROWID(smsConnection, possibleMatchAttachment, getAttachmentIDsLike, getAttachmentCountLike);
								
								if(origID == null || dupes == null)
								{
									throw new RuntimeException("Problem getting original: " + origID + ",  or duplicate: " + dupes);
								}
								else if(origID.length == 0)
								{
									continue;
								}
								
								// The first file's first ROWID is the target: each duplicate row's
								// join entries move to it and the duplicate row takes its
								// filename.
								replaceRecord.setLong(1, origID[0]);
								for(int dupIndex = 0; dupIndex < dupes.length; dupIndex++)
								{
									long dupeNum = dupes[dupIndex];
									replaceRecord.setLong(2, dupeNum);
									replaceRecord.executeUpdate();
									
									updateFilename.setLong(2, dupeNum);
									updateFilename.setLong(1, origID[0]);
									updateFilename.executeUpdate();
								}

								_numFilesProcessed++;

								savings += f2Size;
								incrementSavingsEntry("sms-duplicates", f2Size);
								updateSavings();
							}
						}
					}
				}
			}
			
			getAttachmentIDsLike.close();
			getAttachmentIDsLike = null;
			getAttachmentCountLike.close();
			getAttachmentCountLike = null;
			replaceRecord.close();
			replaceRecord = null;
			updateFilename.close();
			updateFilename = null;
			
			smsStatement = smsConnection.createStatement();
			// Recreates the trigger from the SQL saved before it was dropped.
			smsStatement.execute(delete_attachments_trigger);
			
			smsStatement.execute("VACUUM");
			
			ResultSet doCheckpoint = smsStatement.executeQuery("PRAGMA wal_checkpoint;");
			doCheckpoint.next();
			// The first column of the wal_checkpoint result is 0 unless the checkpoint was
			// blocked; a blocked checkpoint aborts the clean.
			boolean checkpointSuccess = doCheckpoint.getInt(1) == 0;
			
			if(!checkpointSuccess)
			{
				throw new RuntimeException("Checkpoint failed during duplicate attachment deletion!");
			}
			
			doCheckpoint.close();
			
			smsStatement.close();
			smsConnection.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds attachment rows for a record by the part of its path after "SMS/":
	 * "Library/SMS/Attachments/ab/x.jpg" yields the LIKE pattern "%Attachments/ab/x.jpg", matching
	 * stored paths that end the same way. Returns null when the path has no "SMS/" or nothing
	 * after it. The count query sizes the array before the ROWID query fills it; a different
	 * number of rows throws.
	 */
	private long[] smsDBGetAttachmentROWID(Connection smsConnection, MBDB.Record attachment, PreparedStatement selectQuery, PreparedStatement selectCountQuery) throws SQLException
	{
		String path = attachment.path;
		int index = path.indexOf("SMS/");
		if(index < 0)
		{
			return null;
		}
		
		if(path.length() <= index + 4)
		{
			return null;
		}
		
		String relevantPart = path.substring(index + 4);
		long[] dupeItems = null;
		
		String pattern = "%" + relevantPart;
		
		selectCountQuery.setString(1, pattern);
		ResultSet res = selectCountQuery.executeQuery();
		
		if(!res.next())
		{
			return null;
		}
		
		int count = res.getInt(1);
		res.close();
		dupeItems = new long[count];
		
		selectQuery.setString(1, pattern);
		res = selectQuery.executeQuery();
		int i;
		for(i = 0; i < count && res.next(); i++)
		{
			dupeItems[i] = res.getLong(1);
		}
		if(i != count)
		{
			throw new RuntimeException("results did not match count.");
		}
		
		return dupeItems;
	}

	/**
	 * Categories assigned by getFileType: trash types are removed outright, SQLITE files are
	 * vacuumed, and the rest are linked unchanged.
	 */
	public enum CleaningFileType
	{
		NONE,
		SQLITE,
		SQLITE_TMP,
		PHOTO_THUMB_INDEX,
		PHOTO_GARBAGE_DB,
		EBAY_GARBAGE,
		DS_STORE,
	}

	/**
	 * Path rules come first: camera-roll ".ithmb" thumbnail indexes, "aside" files under
	 * PhotoData, and one app's "Documents/photo-" files. An AppDomain record whose app is missing
	 * from the manifest's Applications is only logged. Otherwise the source file is sniffed:
	 * missing files, directories and files under 16 bytes are NONE; a header starting "SQLite
	 * format 3" is SQLITE; a ".DS_Store" name in any case is DS_STORE.
	 */
	private CleaningFileType getFileType(MBDB.Record r, CopyCache cc, NSDictionary mbManifestPlist)
	{
		if(r.domain != null && r.path != null)
		{
			if(r.domain.equals("CameraRollDomain"))
			{
				if(r.path.startsWith("Media/PhotoData/Thumbnails/") && r.path.endsWith("ithmb"))
				{
					// Matched a photo index
					return CleaningFileType.PHOTO_THUMB_INDEX;
				}
				else if(r.path.startsWith("Media/PhotoData/") && r.path.endsWith("aside"))
				{
					// Matched a photo garbage file
					return CleaningFileType.PHOTO_GARBAGE_DB;
				}
			}
			
			if(r.domain.equals("AppDomain-com.ebay.iphone"))
			{
				if(r.path.startsWith("Documents/photo-"))
				{
					return CleaningFileType.EBAY_GARBAGE;
				}
			}
			
			if(r.domain.startsWith("AppDomain-"))
			{
				String possibleAppName = r.domain.substring("AppDomain-".length());
				NSDictionary applications = (NSDictionary)mbManifestPlist.objectForKey("Applications");
				if(applications != null && applications.objectForKey(possibleAppName) == null)
				{
					System.out.println("@@@@@@@@UNINSTALLED APP: " + r.domain);
				}
			}
		}
		
		try
		{
			String fileLocation = r.backupLocation();

			if(fileLocation == null)
			{
				return CleaningFileType.NONE;
			}

			File f = cc.getPathForRead(fileLocation);

			if(f == null || !f.exists())
			{
				return CleaningFileType.NONE;
			}
			else if(f.length() < 16)
			{
				return CleaningFileType.NONE;
			}
			else if(f.isDirectory())
			{
				return CleaningFileType.NONE;
			}
			
			FileInputStream fis = new FileInputStream(f);

			if(fis == null)
			{
				return CleaningFileType.NONE;
			}

			byte[] header = new byte[16];
			int numBytesRead = fis.read(header, 0 /* offset */, 16 /* length */);
			fis.close();

			// The SQLite header is 16 bytes, "SQLite format 3" plus a NUL; startsWith ignores the
			// trailing byte.
			if(numBytesRead >= 16 && (new String(header)).startsWith("SQLite format 3"))
			{
				return CleaningFileType.SQLITE;
			}
			else if(numBytesRead >= 8 && StringUtils.endsWithIgnoreCase(r.path, ".DS_Store"))
			{
				return CleaningFileType.DS_STORE;
			}

			return CleaningFileType.NONE;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Queues the record for removal, so it is dropped from the rewritten list and never linked
	 * into the output, and credits its recorded length to savings and to its category row. A type
	 * without its own key falls back to "thumbs".
	 */
	private void takeOutTrash(MBDB.Record r, CleaningFileType type, ArrayList<MBDB.Record> toRemove)
	{
		long trash = r.length.longValue();
		
		String trashType = null;
		
		switch(type)
		{
			case PHOTO_THUMB_INDEX:
			case PHOTO_GARBAGE_DB:
				trashType = "thumbs";
				break;
				
			case DS_STORE:
				trashType = "dsstore";
				break;
			case EBAY_GARBAGE:
				trashType = "ebay";
				break;
		}
		
		if(trashType == null) trashType = "thumbs";
		
		toRemove.add(r);

		savings += trash;
		incrementSavingsEntry(trashType, trash);
	}


	/**
	 * Walks the records once and handles each by type: trash is queued for removal, SQLite
	 * databases are vacuumed into the output, and anything else is linked from the source. The
	 * list passed in is edited in place, so the caller's list loses the removed records.
	 */
	private void fileByFileClean(ArrayList<MBDB.Record> oldRecords, CopyCache cc)
	{
		try
		{
			updateCleanStatusText("Examining individual files for opportunities.", false);

			ArrayList<MBDB.Record> toRemove = new ArrayList<MBDB.Record>();

			ArrayList<MBDB.Record> records = oldRecords;

			NSDictionary mbManifestPlist = (NSDictionary)PropertyListParser.parse(cc.getPathForRead("Manifest.plist"));
			
			for(int i = 0; i < records.size(); i++)
			{
				MBDB.Record r = records.get(i);
				
				// Records already queued, such as the -wal and -shm files of a database vacuumed
				// earlier in the loop, are neither linked nor counted.
				if(!toRemove.contains(r))
				{
					if(r.path != null)
					{
						String fromPart = r.domain == null ? "" : " in " + r.domain;

						updateCleanStatusText("Examining file: " + r.path + fromPart, true);
					}

					CleaningFileType type = getFileType(r, cc, mbManifestPlist);
					
					// Counted before the type switch, so trash and linked files alike advance the
					// bar.
					_numFilesProcessed++;
					
					switch(type)
					{
						// We found a photo index, or photo garbage file, shove that into the trash!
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
						case SQLITE_TMP:
						default:
							// File unknown, copy it over if we have not already
							cc.linkIfNeeded(r.backupLocation());
							break;
					}
				}
			}

			records.removeAll(toRemove);
			toRemove = null;
		}
		catch(Exception e)
		{	throw new RuntimeException(e);}
	}

	/**
	 * Builds the repaired output in stages. An unencrypted backup first gains records for files
	 * named in known databases, and Manifest.mbdb is written to the output. Records missing parent
	 * directories are then repaired. A first pass links each usable file from the source, the
	 * snapshot or a re-encryption, or sets it aside as missing; a second pass looks for those in
	 * other backups. Each outcome becomes a line in the savings-detail list.
	 */
	private void linkAllExistingFiles(ArrayList<MBDB.Record> oldRecords, CopyCache cc)
	{
		try
		{
			updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);

			mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
			
			ArrayList<MBDB.Record> records = oldRecords;
			StringBuilder sb = new StringBuilder();

			int fileCount = 0;
			// With BUFFER_SIZE 0, fileCount++ > 0 is false for the first buffered message and true
			// for the second, so these messages go out in pairs; a leftover single message is sent
			// with the closing note at the end.
			final int BUFFER_SIZE = 0;
			boolean hadManyFiles = false;

			boolean foundEncryptionMarker = false;
			Keybag bag = null;
			
			// When keys can be checked without extra settings, the user is asked for the backup
			// password; the pair's right value is the encryption flag and its left the keybag,
			// which the key check below requires to be non-null. Otherwise only the manifest flag
			// is read.
			final boolean CAN_CHECK_CRYPTO_KEYS = Keybag.canCheckCryptoKeysWithoutSettings();
			
			if(CAN_CHECK_CRYPTO_KEYS)
			{
				Pair<Keybag, Boolean> possibleBag = EncryptionReader.getKeybag(cc.getOriginalBKFolder(),
						"In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
						"This is the password you type into iTunes when trying to restore the backup.\n" +
						"This password remains on your computer and is never transmitted anywhere.",
						"If you prefer to skip this check, please press cancel.");

				bag = possibleBag.getLeft();
				foundEncryptionMarker = possibleBag.getRight().booleanValue();
			}
			else
			{
				foundEncryptionMarker = isBackupEncrypted(cc.getOriginalBKFolder());
				
				if(!CAN_CHECK_CRYPTO_KEYS && foundEncryptionMarker)
				{
					mainThreadBrowserExec("$('#jdk6_mac').show();");
				}
			}
			
			NSDictionary mbManifestPlist = getBackupApps(cc.getOriginalBKFolder());

			boolean mbManifestExists = (mbManifestPlist != null); 
			ArrayList<String> haveOutputtedDomains = mbManifestExists ? new ArrayList<String>() : null;
			
			ArrayList<MBDB.Record> newRecords = new ArrayList<MBDB.Record>();

			// Records are inserted only for unencrypted backups; usedNumbers is shared by every
			// insert below.
			if(!foundEncryptionMarker)
			{
				HashSet<Long> usedNumbers = MBDB.getUsedIdents(records);

				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
				insertRecordsForCameraRoll(records, cc, usedNumbers);

				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding SMS history</li>');");
				insertRecordsForSMSAttachments(records, cc, usedNumbers);
				
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Notes database</li>');");
				insertRecordsForNotes(records, cc, usedNumbers);
				
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding calendars</li>');");
				insertRecordsForCalendar(records, cc, usedNumbers);

				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding WhatsApp files, if they exist.</li>');");
				insertRecordsForWhatsApp(records, cc, usedNumbers);

				// Write down the MBDB changes
				MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
			}

			
			updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", true);
			ArrayList<MBDB.Record> badFSIntegity = new ArrayList<MBDB.Record>();
			
			long integrityCount = 0;
			
			mainThreadBrowserExec("$('#integrity_bar_parent').show();$('#loading_bar_parent').hide(); ");
			// This scan reports to its own bar every 1000 records. Records lacking parents are
			// collected and repaired after the scan, with integrityCount stepped back so the
			// repair step advances the bar for them again.
			for(MBDB.Record r : records)
			{
				integrityCount++;
				
				if(integrityCount % 1000 == 0)
				{
					StringBuilder asb = new StringBuilder("$('#integrity_bar').css('width', '");
					asb.append(Double.toString((double)integrityCount / _numTotalFiles * 100.0));
					asb.append("%');");
					mainThreadBrowserExec(asb);
					asb = null;
				}
				
				if(!r.hasAllParents(records))
				{
					badFSIntegity.add(r);
					integrityCount--;
				}
			}
			// Identifiers are gathered again because the inserts above added records;
			// Manifest.mbdb is rewritten only when something was repaired.
			if(badFSIntegity.size() > 0)
			{
				HashSet<Long> usedNumbers = MBDB.getUsedIdents(records);
				updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
				
				for(MBDB.Record r : badFSIntegity)
				{
					integrityCount++;
					
					MBDB.addRealRecord(records, r, usedNumbers);

					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ");
					asb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					asb.append(".</li>'); $('#savings_detail').show();");
					asb.append("$('#integrity_bar').css('width', '");
					asb.append(Double.toString((double)integrityCount / _numTotalFiles * 100.0));
					asb.append("%');");
					mainThreadBrowserExec(asb.toString());
					asb = null;
				}
				
				MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
			}
			
			mainThreadBrowserExec("$('#integrity_bar_parent').hide(); $('#loading_bar_parent').show();");
			badFSIntegity = null;
			
			// Set when a record was given a new key; the record list is then written once more at
			// the end.
			boolean fileUsedNewKey = false;
			
			// First pass, link what can be linked and collect the missing files
			for(MBDB.Record r : records)
			{
				// Every record is counted here; unresolved ones are uncounted at the end of this
				// pass and counted again in the second pass, so each adds one step.
				_numFilesProcessed++;
				updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? " in " + r.domain : ""), true);
				boolean handled = false;

				String fromPart = r.domain == null ? "" : r.domain;
				String toShow = r.path;
				
				// Skipped records get no file linked here, and the record list itself is not
				// changed; validateBackupForRestore later drops or recreates entries whose files
				// are absent from the output.
				if(r.isKnownSpuriousSystemFile())
				{
					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Removing unallowed file from backup");
					asb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(asb.toString());
					asb = null;
					
					// Remove this file from the backup
					continue;
				}

				if(r.hasInvalidFileProperties())
				{
					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Fixing file description errors.</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(asb.toString());
					asb = null;
					continue;
				}

				if(!r.hasValidFilename())
				{
					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Removing file with a filename that is too long in domain: ");
					asb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					asb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(asb.toString());
					asb = null;
					continue;
				}

				if(mbManifestExists)
				{
					String appDomain = r.getAppOrGroupDomain();

					if(appDomain != null && !mbManifestPlist.containsKey(appDomain))
					{
						if(!haveOutputtedDomains.contains(appDomain))
						{
							StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
							asb.append("<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
							asb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
							asb.append(".</li>');");
							mainThreadBrowserExec(asb.toString());
							asb = null;

							haveOutputtedDomains.add(appDomain);
						}
						continue;
					}
				}

				// In an encrypted backup with a keybag, a file whose key fails verification is
				// re-encrypted under a new key if it has none, and the new file is linked in its
				// place. Otherwise, or when that throws, the file is skipped with an "old or
				// incorrect password" note.
				if(foundEncryptionMarker && r.isBackedUpFile() && bag != null && !r.verifyEncryptionKey(bag))
				{
					if(!r.hasEncryptionKey())
					{
						try
						{
							File keyHolder = r.createKeyAndEncrypt(cc.getOriginalBKFolder(), bag);
							
							if(keyHolder != null)
							{
								fileUsedNewKey = true;
								
								cc.linkExternal(r.backupLocation(), keyHolder);

								StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
								asb.append("<li class=\"list-group-item\">Fixing an incorrectly-encrypted file in ");
								asb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
								asb.append(".</li>'); $('#savings_detail').show();");
								mainThreadBrowserExec(asb.toString());
								asb = null;
								continue;
							}
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}
					}

					// Incorrect password
					sb.append("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Skipping file encrypted with an old or incorrect password in ");
					sb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
					sb.append(".</li>');");
					if(fileCount++ > BUFFER_SIZE)
					{
						if(!hadManyFiles)
						{
							hadManyFiles = true;
							sb.append("$('#manyfiles').show();");
						}

						mainThreadBrowserExec(sb.toString());
						sb = new StringBuilder();
						fileCount = 0;
					}
					continue;
				}

				// A record carrying an encryption key in a backup without an encryption marker is
				// dropped.
				if(!foundEncryptionMarker && r.isBackedUpFile() && r.encryptionKey != null && r.encryptionKey.length > 0) // Encrypted, but not encryption marker records
				{
					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Removing an encrypted file from non-encrypted ");
					asb.append("backup in ");
					asb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					asb.append(".</li>'); $('#savings_detail').show();");
					mainThreadBrowserExec(asb.toString());
					asb = null;
					continue;
				}

				// A file present in the source is linked; a null result from linkIfNeeded is
				// reported as corrupt, and the record goes on to the other sources below.
				if(cc.getPathForRead(r.backupLocation()).exists())
				{
					handled = cc.linkIfNeeded(r.backupLocation()) != null;
					
					if(handled)
					{
						continue;
					}

					StringBuilder asb = new StringBuilder();
					asb.append("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Removing corrupt file in ");

					asb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
					asb.append(".</li>');");
					mainThreadBrowserExec(asb.toString());
					asb = null;
				}

				if(!handled && !r.isBackedUpFile())
				{
					// Entries iTunes does not require are dropped instead of being searched for
					handled = !MBDB.getRestoreFileIfiTunesRequired(r);
				}

				// An unencrypted backup can take the file from the incomplete snapshot folder.
				if(!handled && !foundEncryptionMarker && cc.getPathForSnapshotRead(r.backupLocation()) != null)
				{
					cc.linkSnapshot(r.backupLocation());

					sb.append("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Replaced missing file in ");
					sb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
					sb.append(" with a copy we found in an incomplete backup.</li>');");
					if(fileCount++ > BUFFER_SIZE)
					{
						if(!hadManyFiles)
						{
							hadManyFiles = true;
							sb.append("$('#manyfiles').show();");
						}

						mainThreadBrowserExec(sb.toString());
						sb = new StringBuilder();
						fileCount = 0;
					}
					handled = true;
				}

				if(!handled)
				{
					newRecords.add(r);
					// Left for the second pass; its count is taken back here and added again
					// there.
					_numFilesProcessed--;
				}
			}
			
			HashMap<String, File> replacements = new HashMap<String, File>();
			// Other backups are searched only for unencrypted backups, in one call whose map is
			// keyed by backup location.
			if(newRecords.size() > 0 && !foundEncryptionMarker)
			{
				replacements = RepairUtil.findReplacementFileFor(newRecords);
			}
			
			for(MBDB.Record r : newRecords)
			{
				_numFilesProcessed++;
				updateCleanStatusText("Looking for missing file " + (r.domain != null ? (" in " + r.domain) : "in root"), true);
				boolean handled = false;
				
				String fromPart = r.domain == null ? "" : r.domain;
				String toShow = r.path;
				
				if(!handled)
				{
					String backupFileLocation = r.backupLocation();
					File replacement = null;
					if(backupFileLocation != null)
					{
						replacement = replacements.get(backupFileLocation);
					}
					if(replacement != null && replacement.exists())
					{
						boolean copied = false;
						
						// copyExternal's result decides whether the record counts as handled.
						copied = cc.copyExternal(backupFileLocation, replacement);
						
						if(copied)
						{
							sb.append("$('#savings_detail').append('");
							sb.append("<li class=\"list-group-item\">Replaced missing file in ");
							sb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
							sb.append(" with a copy we found in another backup.</li>');");
							if(fileCount++ > BUFFER_SIZE)
							{
								if(!hadManyFiles)
								{
									hadManyFiles = true;
									sb.append("$('#manyfiles').show();");
								}

								mainThreadBrowserExec(sb.toString());
								sb = new StringBuilder();
								fileCount = 0;
							}
						}

						handled = copied;
					}
				}
				
				// Files the restore requires are only reported here; no file is written, and
				// validateBackupForRestore creates an empty one when it is still missing.
				if(!handled && MBDB.getRestoreFileIfiTunesRequired(r))
				{
					handled = true;

					sb.append("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Created new version of missing file in ");
					sb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
					sb.append(" with default contents.</li>');");
					if(fileCount++ > BUFFER_SIZE)
					{
						if(!hadManyFiles)
						{
							hadManyFiles = true;
							sb.append("$('#manyfiles').show();");
						}

						mainThreadBrowserExec(sb.toString());
						sb = new StringBuilder();
						fileCount = 0;
					}
				}
				
				if(!handled)
				{
					sb.append("$('#savings_detail').append('");
					sb.append("<li class=\"list-group-item\">Removing reference to missing file in ");

					sb.append(StringEscapeUtils.escapeEcmaScript(fromPart));
					sb.append(" from the backup.</li>');");
					if(fileCount++ > BUFFER_SIZE)
					{
						if(!hadManyFiles)
						{
							hadManyFiles = true;
							sb.append("$('#manyfiles').show();");
						}

						mainThreadBrowserExec(sb.toString());
						sb = new StringBuilder();
						fileCount = 0;
					}
				}
			}
			
			if(fileUsedNewKey)
			{
				// Saves the records whose keys changed during the first pass.
				MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));
			}
			
			// Closing note, sent together with any buffered message still pending.
			sb.append("$('#savings_detail').append('");
			sb.append("<li class=\"list-group-item\">Incorrect file sizes and summaries, as well as missing decryption keys, will be ");
			sb.append("corrected in the final repair step.");
			sb.append("</li>');");
			sb.append("$('#manyfiles').hide();");
			mainThreadBrowserExec(sb.toString());
		}
		catch(Exception e)
		{	throw new RuntimeException(e);}
	}
	
	/**
	 * Works in place on the selected, already-marked backup: prompts for the keybag, removes
	 * records whose files fail verification, rewrites Manifest.mbdb and Info.plist in that same
	 * folder, then shows the button to move on. Only the REPAIR product supports it; other kinds
	 * throw.
	 */
	private void doAdvancedRepairs()
	{
		(new Thread(new Runnable(){public void run(){
			ArrayList<MBDB.Record> records = MBDB.parseMBDB(workingBackup);

			_numFilesProcessed = 0;
			_numTotalFiles = records == null ? 100 : records.size();

			Pair<Keybag, Boolean> possibleBag = EncryptionReader.getKeybag(workingBackup, 
					"In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
					"This is the password you type into iTunes when trying to restore the backup.\n" +
					"This password remains on your computer and is never transmitted anywhere.",
					"If you prefer to skip this check, please press cancel.");

			Keybag bag = possibleBag.getLeft();

			
			switch(Kind.softwareKind)
			{
				case REPAIR:
					// An unreadable Manifest.mbdb skips file validation, but Info.plist is still
					// rewritten.
					if(records != null) validateEachFile(records, workingBackup, bag);

					final boolean isTrial = Registration.isTrialForUDID(workingDeviceUDID);

					System.gc();
					CleanerBrowser.adjustInfoPlist(isTrial, new File(workingBackup, "Info.plist"), "Examplesoft Advanced-Repaired");

					mainThreadBrowserExec("$('#move-to-restore-activate').show();");
					break;

				case CLEANER:
				default:
					throw new RuntimeException("Cannot do advanced repair in another program");
			}
		}})).start();
	}

	/**
	 * Checks every record with verifyNotCorrupt against the source folder; a false result or any
	 * exception removes the record. After a removal the index steps back so the record shifted
	 * into that slot is checked next: removing index 4 of 10 re-examines the new index 4. The list
	 * is then written back as that folder's Manifest.mbdb.
	 */
	private void validateEachFile(ArrayList<MBDB.Record> records, File sourceBackup, Keybag bag)
	{
		updateCleanStatusText("Verifying integrity of backup files.", false);
		
		for(int i = 0; i < records.size(); i++)
		{
			MBDB.Record r = records.get(i);
			
			if(r == null)
			{
				continue;
			}

			updateCleanStatusText("Validating file: " + (r.path != null ? r.path : "") + (r.domain != null ? " in " + r.domain : ""), true);

			boolean verified = true;
			try
			{
				verified = r.verifyNotCorrupt(sourceBackup, bag);
			}
			catch(Exception e)
			{
				verified = false;
			}

			if(!verified)
			{
				// The file is corrupt or could not be read
				records.remove(i);
				i--;

				StringBuilder asb = new StringBuilder("$('#rep_dets').append('");
				asb.append("<li class=\"list-group-item\">Removing corrupt file in");
				if(r.domain != null)
				{
					asb.append(StringEscapeUtils.escapeEcmaScript(r.domain));
				}
				asb.append(" from the backup.</li>');");
				mainThreadBrowserExec(asb.toString());
				asb = null;
			}

			_numFilesProcessed++;
		}

		mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
		updateCleanStatusText("Writing adjusted backup information...", false);
		updateCleanStatusText("", true);
		
		MBDB.writeDB(records, new File(sourceBackup, "Manifest.mbdb"));
		

		updateCleanStatusText("Done! Press next to continue preparing the backup for restore.", false);
	}

	/**
	 * Gets a copy of the database and its companions in the output through copyADatabase, whose
	 * result holds the database, WAL and SHM files in that order. Companion sizes are read before
	 * VACUUM; afterwards the checkpoint must succeed and the WAL must be gone, and both companion
	 * records are queued for removal. Savings are WAL + SHM + database shrink: a 10 MB database
	 * vacuumed to 6 MB with a 2 MB WAL and a 32 KB SHM saves 6,324,224 bytes, shown as "6.03 MB".
	 */
	private void sqliteCleanFile(MBDB.Record r, ArrayList<MBDB.Record> toRemove, ArrayList<MBDB.Record> records, CopyCache cc) throws Exception
	{
		updateCleanStatusText("Cleaning trash out of: " + r.path, true);
		File[] paths = cc.copyADatabase(r.backupLocation(), r.domain, r.path, records);
		File sqliteFile = paths[0];

		long shmSize = paths[2] == null ? 0 : paths[2].length();
		long walSize = paths[1] == null ? 0 : paths[1].length();

		int checkpointSuccess;
		// try-with-resources closes statement and connection before the WAL check below, since
		// SQLite removes the WAL when the last connection closes.
		try(Connection sqliteConn = SqliteJDBC.connectToDB(sqliteFile.getAbsolutePath());
			Statement stmt = sqliteConn.createStatement())
		{
			stmt.execute("VACUUM");

			ResultSet checkpointResults = stmt.executeQuery("PRAGMA wal_checkpoint;");

			checkpointResults.next();
			checkpointSuccess = checkpointResults.getInt(1);
			checkpointResults.close();
		}
		
		if(checkpointSuccess != 0)
		{
			throw new RuntimeException("Checkpoint failed on db: " + r.domain + " " + r.path);
		}

		if(paths[1] != null && paths[1].exists())
		{
			throw new RuntimeException("WAL file exists after checkpoing and close! " + r.domain + " " + r.path);
		}

		if(paths[1] != null)
		{
			(new Exception("Adding wal to trash")).printStackTrace();
			MBDB.Record walRec = MBDB.findRecord(records, r.domain, r.path + "-wal");
			if(walRec != null)
			{
				toRemove.add(walRec);
			}
		}
		if(paths[2] != null)
		{
			(new Exception("Adding shm to trash")).printStackTrace();
			MBDB.Record shmRec = MBDB.findRecord(records, r.domain, r.path + "-shm");
			if(shmRec != null)
			{
				toRemove.add(shmRec);
			}
		}
		
		long fileSizeUpdate = computeFileSavingsUpdate(r);
		savings += shmSize + walSize + fileSizeUpdate;
		incrementSavingsEntry("vacuum", shmSize + walSize + fileSizeUpdate);
		updateSavings();

		System.out.println(r.path + " vaccumed. db: " + fileSizeUpdate + ", walSave: " + walSize + ", shmSave:" + shmSize);
	}

	/**
	 * Compares the file's size in the source with its size in the output and stores the new size
	 * in the record, so a rewritten Manifest.mbdb matches the vacuumed file. A file that grew
	 * yields a negative value; a null record yields 0.
	 */
	protected long computeFileSavingsUpdate(MBDB.Record r)
	{
		if(r == null)
		{
			return 0;
		}

		System.out.println("TODO: Correct this!");
		long oldSize = (new File(workingBackup + File.separator + r.backupLocation())).length();
		long newSize = (new File(cleaningBackup + File.separator + r.backupLocation())).length();
		r.length = BigInteger.valueOf(newSize);

		return oldSize - newSize;
	}

	/**
	 * Size of the record's file in the output folder.
	 */
	private long computeNewBackupFileSize(MBDB.Record r)
	{
		return (new File(cleaningBackup + File.separator + r.backupLocation())).length();
	}

	/**
	 * Binary units with two decimals: 1536 gives "1.50 KB", 1048576 "1.00 MB", 1023 "1023 bytes".
	 * Negative values fall through to the bytes form, e.g. "-1 bytes". String.format uses the
	 * default locale, so the decimal separator can be a comma.
	 */
	public static String byteCountToDisplaySize(long size)
	{
		double gigabytes = size / 1073741824.0;
		if(gigabytes >= 1.0)
		{
			return String.format("%.2f GB", Double.valueOf(gigabytes));
		}

		double megabytes = size / 1048576.0;
		if(megabytes >= 1.0)
		{
			return String.format("%.2f MB", Double.valueOf(megabytes));
		}

		double kilobytes = size / 1024.0;
		if(kilobytes >= 1.0)
		{
			return String.format("%.2f KB", Double.valueOf(kilobytes));
		}

		return size + " bytes";
	}

	/**
	 * Same format with decimal units: 1500 gives "1.50 KB", where the binary version gives "1.46
	 * KB".
	 */
	public static String byteCountTo10DisplaySize(long size)
	{
		double gigabytes = size / 1E09;
		if(gigabytes >= 1.0)
		{
			return String.format("%.2f GB", Double.valueOf(gigabytes));
		}

		double megabytes = size / 1E06;
		if(megabytes >= 1.0)
		{
			return String.format("%.2f MB", Double.valueOf(megabytes));
		}

		double kilobytes = size / 1000.0;
		if(kilobytes >= 1.0)
		{
			return String.format("%.2f KB", Double.valueOf(kilobytes));
		}

		return size + " bytes";
	}

	/**
	 * Fills the activation page: REPAIR relabels it and points its links at the repair pages,
	 * other kinds show the savings. A per-device trial asks for a code; otherwise the device must
	 * be on trial for this UDID, or this throws. The remaining activation count is shown, and with
	 * none left the activate button is replaced by refresh.
	 */
	public void formatActivationScreen()
	{
		StringBuilder sb = new StringBuilder();

		switch(Kind.softwareKind)
		{
			case REPAIR:
				sb.append("$('#savings_div').hide();");
				sb.append("$('#register-text').text('Register Examplesoft Mender');");
				sb.append("$('#activate-text').text('Activate Examplesoft Mender');");
				sb.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
				sb.append("$('.verb').text('repair');");
				sb.append("$('#back_button').attr('href', 'repair_backup_select.html');");
				sb.append("$('#purchase_code').attr('href', 'https://vendor.example/purchase-examplesoft-mender.html');");
				sb.append("$('.devicename').text('");
				sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName) + " Backup");
				sb.append("');");
				break;

			case CLEANER:
			default:
				sb.append("$('#savings').text('");
				sb.append(byteCountToDisplaySize(savings));
				sb.append("');");
				sb.append("$('.devicename').text('");
				sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
				sb.append("');");
				break;
		}

		if(Registration.isPerDeviceTrial())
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
			if(!Registration.isTrialForUDID(workingDeviceUDID))
			{
				throw new RuntimeException("How did I get here?");
			}

			sb.append("$('#need_code').hide();");
			sb.append("$('#need_activation').show();");
			sb.append("$('#register_verb').text('Activate');");
			sb.append("$('.titleproduct').text('");
			sb.append(Util.getProductName());
			sb.append("');");

			long remaining = Registration.remainingActivations();
			sb.append("$('#num_activations').text('");
			sb.append(Long.toString(remaining, 10));
			sb.append("');");

			if(remaining <= 0)
			{
				sb.append("$('#activate_button').hide();");
				sb.append("$('#refresh_button').show();");
			}
		}

		mainThreadBrowserExec(sb.toString());
		mainThreadBrowserExec("$('#additional-info').show(); showVideo();");
	}

	/**
	 * Writes savings and device name into every element carrying those classes on the finished
	 * page.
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
	 * The version check runs off the UI thread; the update notice is shown when
	 * Registration.isLatestVersionUnregistered() returns false.
	 */
	public void fillInWelcome()
	{
		(new Thread(new Runnable(){public void run(){
			if(!Registration.isLatestVersionUnregistered())
			{
				mainThreadBrowserExec("$('#update_available').show();");
			}
		}})).start();
	}

	/**
	 * Makes cleaningBackup restorable on a worker thread. It parses Manifest.mbdb, adds a required
	 * keyboard directory record if needed, and walks the records, removing bad names, known
	 * spurious files, app domains missing from the manifest, unkeyed files in an encrypted backup
	 * and missing files that are not required; required missing files are created empty. Lengths
	 * and hashes of existing files are refreshed, then Manifest.mbdb, Manifest.plist and
	 * Status.plist are written. Dropped and recreated files are logged for the help link.
	 */
	public void validateBackupForRestore()
	{
		(new Thread(new Runnable(){public void run(){
			BufferedWriter historyWriter;

			try
			{
				repairHistoryFile = File.createTempFile("dbr", "txt");
				repairHistoryFile.deleteOnExit();
				historyWriter = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
			}
			catch(Exception e)
			{
				// Without a history file, logging is skipped; the "ne*" write below then fails
				// inside its own try and is ignored.
				repairHistoryFile = null;
				historyWriter = null;
			}

			// Bar stages: 10% before parsing, 30% after, 40% to 95% across the loop, 100% at the
			// end.
			updateProgressBar(0.1);

			ArrayList<MBDB.Record> records = MBDB.parseMBDB(cleaningBackup);

			updateProgressBar(0.3);

			double progressPortion = 0.55;
			double totalRecords = records.size();
			double lastProgress = 0.0;

			boolean isEncrypted = CleanerBrowser.isBackupEncrypted(cleaningBackup);
			boolean updateSizes = true;

			NSDictionary mbManifestPlist = CleanerBrowser.getBackupApps(cleaningBackup);

			HashSet<Long> usedNumbers = MBDB.getUsedIdents(records);
			MBDB.Record keyboardRecord = MBDB.computeNeededKeyboardDirectories(records);
			if(keyboardRecord != null)
			{
				MBDB.addFakeRecord(records, keyboardRecord, usedNumbers);
			}

			// A removal steps the index back so the record shifted into this slot is not skipped.
			for(int i = 0; i < records.size(); i++)
			{
				MBDB.Record r = records.get(i);

				if(!r.hasValidFilename())
				{
					records.remove(i);
					i--;
				}
				else if(r.isKnownSpuriousSystemFile())
				{
					records.remove(i);
					i--;
				}
				else
				{
					if(r.hasInvalidFileProperties())
					{
						r.removeProperties();
					}

					if(mbManifestPlist != null)
					{
						String appDomain = r.getAppOrGroupDomain();

						if(appDomain != null && !mbManifestPlist.containsKey(appDomain))
						{
							System.out.println("removing domain check entry: " + r.domain + " -- " + r.path);
							records.remove(i);
							i--;
							continue;
						}
					}

					if(r.isBackedUpFile())
					{
						File backupFile = new File(cleaningBackup + File.separator + r.backupLocation());

						// Encrypted backups cannot keep unkeyed files; they are logged with a
						// "ne*" prefix and removed.
						if(isEncrypted && r.encryptionKey == null)
						{
							try
							{
								historyWriter.write("ne*");
								historyWriter.write(r.backupLocation());
								if(r.domain != null)
								{
									historyWriter.write(",");
									historyWriter.write(r.domain);
								}
								if(r.path != null)
								{
									historyWriter.write(",");
									historyWriter.write(r.path);
								}
								historyWriter.write("\n");
							}
							catch(Throwable t)
							{
							}

							records.remove(i);
							i--;
							continue;
						}

						// A missing required file is created empty with its length and hash
						// recomputed; other missing files are removed. Both kinds are logged as
						// location,domain,path.
						if(!backupFile.exists())
						{
							if(MBDB.getRestoreFileIfiTunesRequired(r))
							{
								try
								{
									backupFile.createNewFile();
									r.length = BigInteger.valueOf(backupFile.length());
									r.updateDataHash(cleaningBackup);
								}
								catch(IOException e)
								{
									records.remove(i);
									i--;

									StringBuilder asb = new StringBuilder("$('#validate_messages').append('Error reading file: ");
									asb.append(StringEscapeUtils.escapeEcmaScript(r.path));
									asb.append(", removed from backup.');");
									mainThreadBrowserExec(asb.toString());
								}
							}
							else
							{
								records.remove(i);
								i--;
							}

							try
							{
								if(historyWriter != null)
								{
									historyWriter.write(r.backupLocation());
									if(r.domain != null)
									{
										historyWriter.write(",");
										historyWriter.write(r.domain);
									}
									if(r.path != null)
									{
										historyWriter.write(",");
										historyWriter.write(r.path);
									}
									historyWriter.write("\n");
								}
							}
							catch(Throwable t)
							{
							}
						}

						// Length and hash are refreshed from the output file so the written
						// database matches what is on disk; a hash read failure removes the
						// record.
						if(backupFile.exists() && updateSizes)
						{
							r.length = BigInteger.valueOf(backupFile.length());

							try
							{
								r.updateDataHash(cleaningBackup);
							}
							catch(IOException e)
							{
								records.remove(i);
								i--;
								continue;
							}
							catch(Exception e)
							{
								throw new RuntimeException(e);
							}
						}
					}

					// Progress is sent only after a move of more than 1%; halfway through, 0.5 *
					// 0.55 + 0.4 = 0.675, drawn as 67.5%.
					double progress = i / totalRecords;
					if(progress - lastProgress > 0.01)
					{
						lastProgress = progress;
						updateProgressBar(progress * progressPortion + 0.4);
					}
				}
			}

			if(historyWriter != null)
			{
				IOUtils.closeQuietly(historyWriter);
			}

			// Writes the record list, ensures a Manifest.plist exists and marks Status.plist as a
			// finished snapshot.
			exportMBDB(records);
			createManifestPlistIfNeeded(records);
			CleanerBrowser.adjustStatusPlist(cleaningBackup);

			updateProgressBar(1.0);

			switch(Kind.softwareKind)
			{
				case REPAIR:
					mainThreadBrowserExec("$('.verb-past').text('repaired'); $('.verb-past-cap').text('Repaired'); $('#what-if').hide(); $('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); $('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled');");
					break;

				case CLEANER:
				default:
					break;
			}

			mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
		}})).start();
	}

	/**
	 * If the output has no Manifest.plist, Snapshot/Manifest.plist from workingBackup is copied
	 * in. A manifest that parses to a non-empty dictionary is kept, with its two version entries
	 * replaced when the beta step-down flag is set. Otherwise a new binary manifest is written
	 * from fixed values: versions, flags, a fixed keybag, a Lockdown dictionary and an empty
	 * Applications dictionary.
	 */
	private void createManifestPlistIfNeeded(ArrayList<MBDB.Record> records)
	{
		try
		{
			File manifestFile = new File(cleaningBackup, "Manifest.plist");

			if(!manifestFile.exists())
			{
				File snapshotManifest = new File(workingBackup, "Snapshot/Manifest.plist");
				if(snapshotManifest.exists())
				{
					PDB.copyFile(snapshotManifest, manifestFile);
				}
			}

			if(manifestFile.exists())
			{
				try
				{
					NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(manifestFile);

					if(rootDict != null && rootDict.count() > 0)
					{
						boolean changed = false;

						if(MBDB.iOSBetaStepDown)
						{
							rootDict.put("SystemDomainsVersion", "24.0");
							rootDict.put("Version", "9.1");
							changed = true;
						}

						if(changed)
						{
							PropertyListParser.saveAsBinary(rootDict, manifestFile);
						}

						return;
					}
				}
				catch(Throwable t)
				{
				}
			}

			// No usable manifest, so write a default one
			NSDictionary rootDict = new NSDictionary();
			rootDict.put("Version", "9.1");
			rootDict.put("IsEncrypted", new NSNumber("NO"));
			rootDict.put("SystemDomainsVersion", "22.0");
			rootDict.put("Date", new NSDate(new Date()));
			rootDict.put("WasPasscodeSet", new NSNumber("NO"));
			rootDict.put("BackupKeyBag", new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));

			NSDictionary lockdown = new NSDictionary();
			lockdown.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
			lockdown.put("com.apple.TerminalFlashr", new NSDictionary());
			lockdown.put("com.apple.mobile.data_sync", new NSDictionary());
			lockdown.put("com.apple.Accessibility", new NSDictionary());
			lockdown.put("ProductVersion", new NSString("8.0.2"));
			lockdown.put("ProductType", new NSString("iPhone7,1"));
			lockdown.put("BuildVersion", new NSString("12A405"));
			lockdown.put("com.apple.mobile.iTunes.accessories", new NSDictionary());

			NSDictionary wirelessLockdown = new NSDictionary();
			wirelessLockdown.put("EnableWifiConnections", new NSNumber("YES"));
			lockdown.put("com.apple.mobile.wireless_lockdown", wirelessLockdown);

			// The device's UDID is used only when it has exactly 40 characters; any other value,
			// "missing_udid" included, gets the fixed identifier below.
			if(workingDeviceUDID != null && workingDeviceUDID.length() == 40)
			{
				lockdown.put("UniqueDeviceID", workingDeviceUDID);
			}
			else
			{
				lockdown.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
			}

			lockdown.put("SerialNumber", "FK1NDJEHG5QJ");
			lockdown.put("DeviceName", "iOS Device");

			rootDict.put("Lockdown", lockdown);
			// getBackupApps(null) returns an empty dictionary, since the plain lookup returns null
			// for a null folder.
			rootDict.put("Applications", getBackupApps(null));

			PropertyListParser.saveAsBinary(rootDict, manifestFile);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes a fraction: 0.3 sets the width to 30.0%.
	 */
	private void updateProgressBar(double progress)
	{
		mainThreadBrowserExec("$('#loading_bar').css('width', '" + progress * 100.0 + "%');");
	}

	/**
	 * An existing Status.plist keeps its entries but gets SnapshotState "finished" and BackupState
	 * "new". If it is missing or cannot be parsed or saved, a new one with fixed values and the
	 * current date is written over it.
	 */
	protected static void adjustStatusPlist(File backupFolder)
	{
		File statusFile = new File(backupFolder, "Status.plist");

		try
		{
			if(statusFile != null && statusFile.exists())
			{
				NSDictionary statusDict = (NSDictionary)PropertyListParser.parse(statusFile);
				statusDict.put("SnapshotState", "finished");
				statusDict.put("BackupState", "new");
				PropertyListParser.saveAsBinary(statusDict, statusFile);
				return;
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			NSDictionary statusDict = new NSDictionary();
			statusDict.put("SnapshotState", "finished");
			statusDict.put("Version", "2.4");
			statusDict.put("IsFullBackup", new NSNumber(false));
			statusDict.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
			statusDict.put("Date", new NSDate(new Date()));
			statusDict.put("BackupState", "new");
			PropertyListParser.saveAsBinary(statusDict, statusFile);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Minimal Info.plist used when none exists or the existing one cannot be parsed.
	 */
	private static NSDictionary createNewInfoPlist()
	{
		NSDictionary infoDict = new NSDictionary();
		infoDict.put("Device Name", "Backup");
		infoDict.put("Product Type", "iPhone");
		infoDict.put("Product Version", "1");
		return infoDict;
	}

	/**
	 * Copies Info.plist into the output for writing, or writes a minimal one there when none is
	 * available, then sets its display name with a product-specific prefix. Kinds other than
	 * REPAIR and CLEANER keep the repair prefix.
	 */
	protected static void adjustInfoPlist(boolean isTrial, File backupFolder, CopyCache cc)
	{
		try
		{
			File infoFile = cc.copyForWriteIfNeeded("Info.plist");

			if(infoFile == null || !infoFile.exists())
			{
				NSDictionary infoDict = createNewInfoPlist();
				infoFile = new File(cc.getNewBKFolder(), "Info.plist");
				PropertyListParser.saveAsXML(infoDict, infoFile);
			}

			String namePrefix = "Examplesoft Repaired";

			switch(Kind.softwareKind)
			{
				case REPAIR:
					namePrefix = "Examplesoft Repaired";
					break;

				case CLEANER:
					namePrefix = "Examplesoft Cleaned";
					break;

				default:
					break;
			}

			adjustInfoPlist(isTrial, infoFile, namePrefix);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets "Display Name" to the prefix, a space and the stored "Device Name" (or "Device"), and
	 * "Last Backup Date" to now, which also makes the selection list show the result as less than
	 * an hour old. The beta step-down flag also replaces "Product Version". The file is saved as
	 * XML.
	 */
	private static void adjustInfoPlist(boolean isTrial, File infoFile, String namePrefix)
	{
		try
		{
			NSDictionary infoDict;

			try
			{
				infoDict = (NSDictionary)PropertyListParser.parse(infoFile);
			}
			catch(Exception e)
			{
				infoDict = createNewInfoPlist();
			}

			NSString nsDeviceName = (NSString)infoDict.objectForKey("Device Name");
			String deviceName;

			if(nsDeviceName != null)
			{
				deviceName = nsDeviceName.toString();
			}
			else
			{
				deviceName = "Device";
			}

			Date now = new Date();
			String displayName = namePrefix + " " + deviceName;

			infoDict.put("Display Name", new NSString(displayName));
			infoDict.put("Last Backup Date", new NSDate(now));

			if(MBDB.iOSBetaStepDown)
			{
				infoDict.put("Product Version", "9.1");
			}

			PropertyListParser.saveAsXML(infoDict, infoFile);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the output as a temporary folder inside the backup root, so the selection list finds
	 * it, and writes -1 into its marker before any file is copied; an interrupted run is then
	 * listed as unfinished and can only be deleted. The folder name is shown on the page.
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

			File cleanFile = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream ps = new PrintStream(cleanFile);
			ps.println(-1);
			ps.close();
			ps = null;
			cleanFile = null;
			
			return cc;
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * True as soon as one record has an encryption key; false for an empty list.
	 */
	public static boolean backupHasEncryptedEntries(ArrayList<MBDB.Record> records)
	{
		for(MBDB.Record r : records)
		{
			if(r.hasEncryptionKey())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Throws for a non-directory. Reads Manifest.plist, falling back to Snapshot/Manifest.plist,
	 * and reports whether BackupKeyBag is present; missing files and parse errors give false.
	 */
	public static boolean hasKeybagInManifest(File backupFolder)
	{
		if(!backupFolder.isDirectory())
		{
			throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
		}
		
		File p = new File(backupFolder, "Manifest.plist");
		if(!p.exists())
		{
			p = new File(backupFolder, "Snapshot/Manifest.plist");

			if(!p.exists())
			{
				return false;
			}
		}
		
		try
		{
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(p);
			
			if(rootDict == null)
			{
				return false;
			}
			
			return (NSData)rootDict.objectForKey("BackupKeyBag") != null;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads IsEncrypted from the manifest or its Snapshot copy. A number or boolean is used as is;
	 * a string counts when it is "yes" or "true" in any case. The non-directory check and the
	 * unexpected-type error both throw inside the try, so they end, like parse errors, as a logged
	 * false.
	 */
	public static boolean isBackupEncrypted(File backupFolder)
	{
		try
		{
			if(!backupFolder.isDirectory())
			{
				throw new RuntimeException("Trying to ask if file (not folder) is an encrypted backup");
			}
			File p = new File(backupFolder, "Manifest.plist");
			if(!p.exists())
			{
				p = new File(backupFolder, "Snapshot/Manifest.plist");

				if(!p.exists())
				{
					return false;
				}
			}
			
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(p);
			NSObject encEntry = rootDict.objectForKey("IsEncrypted");

			boolean isEncrypted = false;
			
			if(encEntry != null)
			{
				if(encEntry instanceof NSNumber)
				{
					isEncrypted = ((NSNumber)encEntry).boolValue();
				}
				else if(encEntry instanceof NSString)
				{
					String checkEncrypted = ((NSString)encEntry).toString();
					isEncrypted =  checkEncrypted.equalsIgnoreCase("yes") || checkEncrypted.equalsIgnoreCase("true");
				}
				else
				{
					throw new RuntimeException("Expected num/bool encryption entry. Got: " + encEntry);
				}
			}

			return isEncrypted;
		}
		catch(Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Never returns null: a null from the plain lookup becomes an empty dictionary.
	 */
	public static NSDictionary getBackupApps(File sourceBackup)
	{
		NSDictionary plain = getBackupAppsPlain(sourceBackup);

		if(plain == null)
		{
			return new NSDictionary();
		}

		return plain;
	}

	/**
	 * Returns null only for a null or non-directory folder; a missing manifest, a missing or
	 * non-dictionary Applications entry, or a parse failure give an empty dictionary.
	 */
	public static NSDictionary getBackupAppsPlain(File sourceBackup)
	{
		try
		{
			if(sourceBackup == null)
			{
				return null;
			}

			if(!sourceBackup.isDirectory())
			{
				return null;
			}
			
			File p = new File(sourceBackup, "Manifest.plist");
			if(!p.exists())
			{
				p = new File(sourceBackup, "Snapshot/Manifest.plist");

				if(!p.exists())
				{
					return new NSDictionary();
				}
			}
			
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(p);
			
			if(rootDict == null)
			{
				return new NSDictionary();
			}
			
			NSObject appEntry = rootDict.objectForKey("Applications");
			
			if(appEntry != null && appEntry instanceof NSDictionary)
			{
				return (NSDictionary)appEntry;
			}
			
			return new NSDictionary();
		}
		catch(Exception e)
		{
			(new RuntimeException(e)).printStackTrace();
		}
		
		return new NSDictionary();
	}

	/**
	 * Starts from an empty record list, fills it from the camera-roll database only and writes it
	 * as the output's Manifest.mbdb.
	 */
	private ArrayList<MBDB.Record> reconstructBackup(CopyCache cc)
	{
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();

		HashSet<Long> usedNumbers = MBDB.getUsedIdents(records);
		insertRecordsForCameraRoll(records, cc, usedNumbers);

		MBDB.writeDB(records, new File(cc.getNewBKFolder(), "Manifest.mbdb"));

		return records;
	}

	/**
	 * Copies the photos database, found under its fixed backup name in the root or in Snapshot, to
	 * a temp file and adds two records per asset in a DCIM directory, the image and a thumbnail:
	 * "DCIM/100DIR" with "IMG_0001.JPG" gives "Media/DCIM/100DIR/IMG_0001.JPG" and
	 * "Media/PhotoData/Thumbnails/V2/DCIM/100DIR/IMG_0001.JPG/5003.JPG". Failures are logged and
	 * keep the records added so far.
	 */
	private void insertRecordsForCameraRoll(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		try
		{
			File tmpDB = File.createTempFile("photos", ".sqlite");
			tmpDB.deleteOnExit();

			boolean foundPhotos = cc.copyToTemp("12b144c0bd44f2b3dffd9186d3f9c05b917cee25", tmpDB);

			if(!foundPhotos)
			{
				foundPhotos = cc.copyToTemp("Snapshot/12b144c0bd44f2b3dffd9186d3f9c05b917cee25", tmpDB);
			}

			if(!foundPhotos)
			{
				return;
			}

			Connection photoConnection = SqliteJDBC.connectToDB(tmpDB.getAbsolutePath());
			Statement photoStatement = photoConnection.createStatement();

			ResultSet cloudAssetTable = photoStatement.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");

			while(cloudAssetTable.next())
			{
				String directory = cloudAssetTable.getString(1);
				String filename = cloudAssetTable.getString(2);

				if(directory == null || filename == null)
				{
					continue;
				}

				if(directory.startsWith("DCIM"))
				{
					// Add a record for the photo and the thumb
					String domain = "CameraRollDomain";
					String imagePath = "Media/" + directory + "/" + filename;
					String thumbPath = "Media/PhotoData/Thumbnails/V2/" + directory + "/" + filename + "/5003.JPG";
					
					MBDB.addFakeRecord(records, new MBDB.Record(domain, imagePath), usedNumbers);
					MBDB.addFakeRecord(records, new MBDB.Record(domain, thumbPath), usedNumbers);
				}
			}

			cloudAssetTable.close();
			photoStatement.close();
			photoConnection.close();

			photoConnection = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Probes IMG_####.<suffix> names from start up to 9998 with eight suffixes each, 8 * (9999 -
	 * start) probes. A name already in records marks the folder as used; a file present in the
	 * backup without a record is added to newRecords and reported. For folder "100DIR" and start 5
	 * the first probe is "Media/DCIM/100DIR/IMG_0005.JPG".
	 */
	public boolean searchForPhotosInRoll(String folderName, int start,
											ArrayList<MBDB.Record> records,
											ArrayList<MBDB.Record> newRecords,
											CopyCache cc,
											HashSet<Long> usedNumbers)
	{
		String domain = "CameraRollDomain";
		String exampleFile = "IMG_0000.JPG";
		String[] suffixes = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov"};
		String startFolderPath = "Media/DCIM/" + folderName + "/";

		boolean goodFolder = false;

		for(int imgNum = start; imgNum < 9999; imgNum++)
		{
			for(int suffix = 0; suffix < suffixes.length; suffix++)
			{
				StringBuilder sb = new StringBuilder(4 + 4 + 1 + suffixes[suffix].length() + startFolderPath.length());
				sb.append(startFolderPath);
				sb.append("IMG_");
				sb.append(String.format("%04d", imgNum));
				sb.append(suffixes[suffix]);
				String imagePath = sb.toString();

				int recordIndex = MBDB.findRecordIndex(records, domain, imagePath);

				if(recordIndex >= 0)
				{
					System.out.println("found in mbdb" + imagePath);
					goodFolder = true;
				}
				else if(cc.fileExists(MBDB.Record.getBackupLocation(domain, imagePath)))
				{
					goodFolder = true;
					MBDB.addFakeRecord(newRecords, new MBDB.Record(domain, imagePath), usedNumbers);

					StringBuilder asb = new StringBuilder("$('#savings_detail').append('");
					asb.append("<li class=\"list-group-item\">Adding camera-roll photo: ");
					asb.append(StringEscapeUtils.escapeEcmaScript(imagePath));
					asb.append("</li>');");
					mainThreadBrowserExec(asb);
					asb = null;
				}
			}
		}

		return goodFolder;
	}
	
	/**
	 * Copies the message database and its WAL by fixed backup names to temp files, the WAL named
	 * after the database plus "-wal" so SQLite finds it on opening. Records are added for both
	 * files and for each attachment row containing "Library/SMS", trimmed to start there in
	 * MediaDomain: ".../Library/SMS/Attachments/ab/x.jpg" becomes
	 * "Library/SMS/Attachments/ab/x.jpg".
	 */
	private void insertRecordsForSMSAttachments(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		try
		{
			File tmpDB = File.createTempFile("smsdb", ".sqlite");
			tmpDB.deleteOnExit();
			
			File tmpWalLog = new File(tmpDB.getParent(), tmpDB.getName() + "-wal");
			tmpWalLog.deleteOnExit();
			
			boolean foundSMSDB = cc.copyToTemp("3d0d7e5fb2ce288813306e4d4636395e047a3d28", tmpDB);
			boolean foundWALLog = cc.copyToTemp("cd47480f213dba9bc38ee792775d17e3f5a73a59", tmpWalLog);

			if(!foundSMSDB)
			{
				return;
			}
			
			MBDB.Record smsDBRecord = new MBDB.Record("HomeDomain", "Library/SMS/sms.db");
			MBDB.addFakeRecord(records, smsDBRecord, usedNumbers);

			if(foundWALLog)
			{
				MBDB.Record walLogRecord = new MBDB.Record("HomeDomain", "Library/SMS/sms.db-wal");
				MBDB.addFakeRecord(records, walLogRecord, usedNumbers);
			}
			
			Connection smsConnection = SqliteJDBC.connectToDB(tmpDB.getAbsolutePath());
			Statement smsStatement = smsConnection.createStatement();

			ResultSet smsAttachmentTable = smsStatement.executeQuery("select filename from attachment");

			while(smsAttachmentTable.next())
			{
				String fullPath = smsAttachmentTable.getString(1);

				if(fullPath == null)
				{
					continue;
				}
				
				int indexOfLibrarySMS = fullPath.indexOf("Library/SMS");
				if(indexOfLibrarySMS < 0)
				{
					continue;
				}
				String attachmentRelativePath = fullPath.substring(indexOfLibrarySMS);
				
				MBDB.Record attachmentFile = new MBDB.Record("MediaDomain", attachmentRelativePath);
				MBDB.addFakeRecord(records, attachmentFile, usedNumbers);
			}

			smsAttachmentTable.close();
			smsStatement.close();
			smsConnection.close();

			smsConnection = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the notes database record without checking that its file exists, unlike the contacts
	 * and calendar inserts.
	 */
	private void insertRecordsForNotes(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		MBDB.addFakeRecord(records, new MBDB.Record("HomeDomain", "Library/Notes/notes.sqlite"), usedNumbers);
	}
	
	/**
	 * Adds the address-book databases and their WAL files, each only if its file is in the backup.
	 */
	private void insertRecordsForContacts(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		MBDB.Record contacts = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		MBDB.Record contactImages = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		MBDB.Record contactsWAL = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		MBDB.Record contactImagesWAL = new MBDB.Record("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		
		checkExistsAndAddRecord(records, cc, usedNumbers, contacts);
		checkExistsAndAddRecord(records, cc, usedNumbers, contactImages);
		checkExistsAndAddRecord(records, cc, usedNumbers, contactsWAL);
		checkExistsAndAddRecord(records, cc, usedNumbers, contactImagesWAL);
	}
	
	/**
	 * Same existence-checked insert for the calendar databases and their WAL files.
	 */
	private void insertRecordsForCalendar(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		MBDB.Record[] calendarLibraryFiles = new MBDB.Record[]{
				new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Extras.db-wal"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb"),
				new MBDB.Record("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal"),
		};
		
		for(MBDB.Record r : calendarLibraryFiles)
		{
			checkExistsAndAddRecord(records, cc, usedNumbers, r);
		}
	}
	
	/**
	 * Adds six fixed records for one app and its group container, without existence checks.
	 */
	private void insertRecordsForViber(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-com.viber", "Documents/Contacts.data"), usedNumbers);
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-com.viber", "Documents/ViberOutWelcomeFlowArchive"), usedNumbers);
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-com.viber", "Documents/ackTasks"), usedNumbers);
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-com.viber", "Documents/settings"), usedNumbers);
		
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomainGroup-group.viber.share.container", "Shared.data"), usedNumbers);
		MBDB.addFakeRecord(records, new MBDB.Record("AppDomainGroup-group.viber.share.container", "registered"), usedNumbers);
	}
	
	/**
	 * Copies an app's chat and contacts databases by fixed backup names; if neither exists nothing
	 * is added. Each found database gets a record, plus records for the media, thumbnail and
	 * picture paths it lists, app paths prefixed with "Library/". The fixed default and group
	 * items are added whenever either database exists. A failing query is ignored and keeps the
	 * records already added.
	 */
	private void insertRecordsForWhatsApp(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers)
	{
		try
		{
			File tmpDB = File.createTempFile("ChatStorage", ".sqlite");
			tmpDB.deleteOnExit();

			File tmpContactsDB = File.createTempFile("Contacts", ".sqlite");
			tmpContactsDB.deleteOnExit();

			boolean hasChat = cc.copyToTemp("7c7fba66680ef796b916b067077cc246adacf01d", tmpDB);
			boolean hasContacts = cc.copyToTemp("ec50dd986a0f35953e40f6ca9602ad78173e254f", tmpContactsDB);

			if(!hasChat && !hasContacts)
			{
				return;
			}
			
			if(hasChat)
			{
				// The ChatStorage DB file was found, so add it to the database
				MBDB.Record chatStorageFile = new MBDB.Record("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite");
				MBDB.addFakeRecord(records, chatStorageFile, usedNumbers);
	
				try
				{
					Connection waConnection = SqliteJDBC.connectToDB(tmpDB.getAbsolutePath());
					Statement waStatement = waConnection.createStatement();
					ResultSet mediaItems = waStatement.executeQuery("select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM");
					while(mediaItems.next())
					{
						String mediaPath = mediaItems.getString(1);
						if(mediaPath != null)
						{
							MBDB.Record mediaFile = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + mediaPath);
							MBDB.addFakeRecord(records, mediaFile, usedNumbers);
						}
	
						String thumbPath = mediaItems.getString(2);
						if(thumbPath != null)
						{
							MBDB.Record mediaFile = new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", "Library/" + thumbPath);
							MBDB.addFakeRecord(records, mediaFile, usedNumbers);
						}
					}
	
					mediaItems.close();
					waStatement.close();
					waConnection.close();
				}
				catch(Throwable t)
				{
				}
			}
			
			if(hasContacts)
			{
				// The Contacts.sqlite file was found!
				MBDB.Record waContactsFile = new MBDB.Record("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Contacts.sqlite");
				MBDB.addFakeRecord(records, waContactsFile, usedNumbers);
				
				try
				{
					Connection waConnection2 = SqliteJDBC.connectToDB(tmpContactsDB.getAbsolutePath());
					Statement waContacts = waConnection2.createStatement();
					ResultSet contacts = waContacts.executeQuery("select ZPICTUREPATH from ZWASTATUS");
					while(contacts.next())
					{
						String profile = contacts.getString(1);
						if(profile != null)
						{
							MBDB.Record contactFile = new MBDB.Record("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", profile);
							MBDB.addFakeRecord(records, contactFile, usedNumbers);
						}
					}
					
					contacts.close();
					waContacts.close();
					waConnection2.close();
				}
				catch(Throwable t)
				{
				}
			}
			
			String[] defaultItems = new String[]{
				"Documents/StatusMessages.plist",
				"Documents/SyncHistory.plist",
				"Documents/wallpaper",
				"Library/Preferences/net.whatsapp.WhatsApp.plist",
				"Documents/Colors.plist",
				"Documents/blockedcontacts.dat",
				"Documents/calls.log",
				"Library/Backup/Uploaded.plist",
			};
			
			String[] groupItems = new String[]{
				"ChatSearch.sqlite",
				"Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist",
				"pw.dat",
				"PPDB.plist",
			};
			
			for(String path : defaultItems)
			{
				MBDB.addFakeRecord(records, new MBDB.Record("AppDomain-net.whatsapp.WhatsApp", path), usedNumbers);
			}
			
			for(String path : groupItems)
			{
				MBDB.addFakeRecord(records, new MBDB.Record("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", path), usedNumbers);
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Adds the record only when its file exists in the backup, and reports whether it did.
	 */
	private boolean checkExistsAndAddRecord(ArrayList<MBDB.Record> records, CopyCache cc, HashSet<Long> usedNumbers, MBDB.Record toCheck)
	{
		if(cc.fileExists(toCheck.backupLocation()))
		{
			MBDB.addFakeRecord(records, toCheck, usedNumbers);
			
			return true;
		}
		
		return false;
	}
}
