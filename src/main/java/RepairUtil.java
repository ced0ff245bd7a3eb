import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class RepairUtil
{
	static private final boolean UDID_CHECK_KEYBAGS = true;

	//look through all other backups for records matching these ones and use their files
	static public HashMap<String, File> findReplacementFileFor(ArrayList<MBDB.Record> recordList)
	{
		// Found records are removed from this copy, so the caller's list is left unchanged.
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>(recordList);

		//process all "hashDir" backups
		String backupPath = BackupLoader.getBackupPath();

		File[] backups = new File(backupPath).listFiles();

		HashMap<String,File> foundFiles = new HashMap<String,File>();

		for(File backupDir : backups)
		{
			try
			{
				// Encrypted backups are skipped, and so is any backup whose encryption check
				// throws.
				if (CleanerBrowser.isBackupEncrypted(backupDir))
				{
					continue;
				}
			}
			catch(Exception e)
			{
				continue;
			}

			ArrayList<MBDB.Record> mbdb = null;
			try
			{
				// A backup whose MBDB cannot be parsed leaves mbdb null and adds nothing.
				mbdb = MBDB.parseMBDB(backupDir);
			}
			catch (Exception e) { }
			catch (OutOfMemoryError e)
			{
				// On running out of memory, the remaining backups are not searched and the matches
				// found so far are returned.
				break;//just return what we found so far if we run out of memory
			}

			if (mbdb != null)
			for(MBDB.Record record : mbdb)
				for (int i = 0; i < records.size(); i++)
				{
					MBDB.Record lookingFor = records.get(i);
					// this object is the same thing requested
					if (MBDB.equalOrBothNull(record.path, lookingFor.path) && MBDB.equalOrBothNull(record.domain,lookingFor.domain))
					{
						// A record that was not inserted matches only if mtime or atime equals the
						// requested one. Inserted records match on path and domain alone.
						if (!lookingFor.isInsertedRecord && record.mtime != lookingFor.mtime && record.atime != lookingFor.atime)
						{//we didn't have the same timestamp, so don't treat it as the same file
							continue;
						}

						String backupfilename = record.backupLocation();
						File staticFile = new File(backupDir, backupfilename);
						if (staticFile.exists())
						{
							foundFiles.put(backupfilename, staticFile);
							// A satisfied request is dropped so later backups cannot override it.
							// The index steps back so the next request is not skipped.
							records.remove(i);
							i--;
						}
					}
				}
		}
		return foundFiles;
	}

	/**
	 * Sorts the CameraRollDomain records under Media/DCIM into files that are backed up and files that are not.
	 * The sorted lists are not used yet.
	 *
	 * @param records the records to go through
	 * @param cache currently unused
	 * @param visited currently unused
	 */
	public static void searchForPhotoRolls(ArrayList<MBDB.Record> records, CopyCache cache, HashSet<Long> visited)
	{
		ArrayList<MBDB.Record> inserted = new ArrayList<MBDB.Record>();
		ArrayList<MBDB.Record> mapped = new ArrayList<MBDB.Record>();

		for(MBDB.Record record : records)
			if (MBDB.equalOrBothNull(record.domain,"CameraRollDomain"))
			{
				if (record.isBackedUpFile())
				{
					if (record.path != null && record.path.startsWith("Media/DCIM"))
					{//These files are from DCIM, we need to possibly map these to other files
						mapped.add(record);
					}
				}
				else
				{
					if (record.path != null && record.path.startsWith("Media/DCIM/") && record.path.indexOf("APPLE") > 0)
					{
						inserted.add(record);
					}
				}
			}
	}

	public static ArrayList<Keybag> searchForOtherKeybags(File root, String currentUDID, Keybag originalKeybag)
	{
		IOFileFilter manifestFilter = FileFilterUtils.nameFileFilter("Manifest.plist", IOCase.INSENSITIVE);
		// Accepting every directory makes the search recurse through the whole tree under root.
		IOFileFilter dirFilter = TrueFileFilter.INSTANCE;

		Iterator<File> manifestlist = FileUtils.iterateFilesAndDirs(root, manifestFilter, dirFilter);
		ArrayList<Keybag> foundKeybags = new ArrayList<Keybag>();
		while(manifestlist.hasNext())
		{
			File tmpManifest = manifestlist.next();
			// iterateFilesAndDirs also returns the directories it walks, and only files can be
			// manifests.
			if (tmpManifest.isDirectory())
			{
				continue;
			}
			try
			{
				NSDictionary dict = (NSDictionary) PropertyListParser.parse(tmpManifest);

				if (!EncryptionReader.isEncryptedAsBoolean(dict.objectForKey("IsEncrypted")))
				{
					continue;//skip dumps without passwords
				}

				NSData backupKeys = null;

				String sourceUDID = null;
				try
				{
					// A manifest without Lockdown/UniqueDeviceID leaves sourceUDID null and is not
					// filtered by device.
					sourceUDID = ((NSString) ((NSDictionary) dict.objectForKey("Lockdown")).objectForKey("UniqueDeviceID")).toString().toLowerCase();
				}
				catch (Throwable t) { /* ignore notfound */ }
				if (sourceUDID != null && currentUDID != null && !currentUDID.equalsIgnoreCase(sourceUDID))
				{
					continue;
				}

				backupKeys = (NSData) dict.objectForKey("BackupKeyBag");
				if (backupKeys == null)
				{
					continue;
				}

				// A keybag with the same UUID as the original needs no other password.
				if (UDID_CHECK_KEYBAGS && originalKeybag.dataHasSameUUID(backupKeys))
				{
					continue;//same keybag as the original one
				}

				NSDate mdate = (NSDate) dict.objectForKey("Date");
				// Without a Date key, the manifest file's modification time stands in for the
				// backup date.
				Date manifestDate = mdate != null ? mdate.getDate() : new Date(tmpManifest.lastModified());
				String dialogPrompt = "Some files in your backup are encrypted with an older password.\n" +
						"We located an older backup made with a different password for us to use in folder:\n" + tmpManifest.getParent() + "\n" +
						"We estimate this backup is from " + manifestDate + "." +
						"\nPlease enter an old backup password if you would like to try to use it.";
				org.apache.commons.lang3.Pair<Keybag, String> keybagAndPassword = EncryptionReader.getKeybagFromFile(dict, dialogPrompt, "Press cancel to skip using this old file, or if you cannot remember the password.", false, null);

				if (keybagAndPassword != null && keybagAndPassword.left != null)
				{
					foundKeybags.add(keybagAndPassword.left);
				}
			}
			catch (Exception e) { }
		}

		return foundKeybags;
	}
}
