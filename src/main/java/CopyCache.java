import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Shares files between an original backup folder and a new one:
// files only read are hard linked, files to be written are copied.
public class CopyCache {
    /**
     * All names are relative to both folders; the lists start empty.
     */
    public CopyCache(File originalFolder, File newFolder) {
        originalBackup = originalFolder;
        newBackup = newFolder;
        copiedFilenames = new ArrayList<String>();
        linkedFilenames = new ArrayList<String>();
    }

    private File originalBackup;
    private File newBackup;
    /**
     * A name may be listed here with no file yet, marking a file to be created in the new folder.
     */
    private ArrayList<String> copiedFilenames; // copied with intent to write to
    private ArrayList<String> linkedFilenames; // hard linked with intent to read from

    public File getOriginalBKFolder() {
        return originalBackup;
    }

    public File getNewBKFolder() {
        return newBackup;
    }

    // return path to the object with some filename, but do not perform any copying
    public File getPathForRead(String fileName) throws IOException {
        File theFile = null;
        // file already modified some way
        if (copiedFilenames.contains(fileName) || linkedFilenames.contains(fileName)) {
            theFile = new File(newBackup, fileName);
            return theFile;
        } else {
            theFile = new File(originalBackup, fileName);
            return theFile;
        }
    }

    // hard link the original file into the new folder unless already linked or copied.
    // Do not modify the contents of a linked file; use copyForWriteIfNeeded for that.
    public File linkIfNeeded(String fileName) throws IOException {
        File theFile = new File(newBackup, fileName); // destination
        if (linkedFilenames.contains(fileName) || copiedFilenames.contains(fileName)) {
            if (theFile.exists()) return theFile;
            return null;
        } else {
            File srcFile = new File(originalBackup, fileName); // source
            if (srcFile.exists()) {
                boolean succ = PDB.hardLinkFile(srcFile.getAbsolutePath(), theFile.getAbsolutePath()); // linking must occur
                if (succ) {
                    linkedFilenames.add(fileName);
                    return theFile;
                }
            }
        }
        return null;
    }

    // copy entire file to new dir for altering, and add filename to list
    // if exists in new dir already, or has just been copied, return path to it
    public File copyForWriteIfNeeded(String fileName) {
        File theFile = new File(newBackup, fileName);
        if (theFile.exists() && !linkedFilenames.contains(fileName)) {
            return theFile; // exists in new folder ready for use already
        } else if (copiedFilenames.contains(fileName)) {
            if (theFile.exists()) return theFile;
            return null;
        } else {
            if (linkedFilenames.contains(fileName)) {
                if (theFile.exists()) {
                    linkedFilenames.remove(fileName);
                    theFile.delete(); // break link since need to write
                } else return null; // unknown error - should be there
            }
            // need to copy
            File srcFile = new File(originalBackup, fileName);
            if (srcFile.exists() == false) { // nothing to copy in original
                // Recording the name sends later reads to the new folder, where the caller creates
                // the file.
                copiedFilenames.add(fileName); // signal not in original, but it will be created in newer folder
                return null;
            }

            // retrieve from original backup
            try {
                PDB.copyFile(srcFile, theFile);
                copiedFilenames.add(fileName);
                return theFile;
            } catch (IOException ioe) {
                // The partial copy is removed and the name stays untracked, so a retry copies
                // again.
                if (theFile.exists()) theFile.delete();
                return null;
            }
        }
    }

    // copy a wal/shm file next to the copied database, named after it with the given suffix
    private File copyWalShm(String fileName, String suffix, String walShmFilName) throws IOException {
        // Null if already copied. The name is recorded before copying, so an absent source or a
        // failed copy still counts as handled.
        if (copiedFilenames.contains(walShmFilName)) return null;
        else if (linkedFilenames.contains(walShmFilName)) {
            File linkedWS = new File(newBackup, walShmFilName);
            if (linkedWS.exists()) linkedWS.delete();
        }
        File srcFile = new File(originalBackup, walShmFilName);
        File target = null;

        copiedFilenames.add(walShmFilName);
        if (srcFile.exists()) {
            // Named after the copied database plus the suffix, e.g. "-wal", not the record's own
            // backup name, so it sits beside the database.
            target = new File(newBackup, fileName+suffix);
            PDB.copyFile(srcFile, target);
        }
        return target;
    }

    // Add the copied database and wal/shm files at the same time

    // This method tags files with intent to write to them. if fileName was previously linked, the link
    // is removed, and a copy is made.
    public File[] copyADatabase(String fileName, String domain, String relPath, ArrayList<MBDB.Record> flist) throws IOException {
        // Slot 0 is the database, 1 the wal file, 2 the shm file; a slot is null when there is
        // none.
        File[] retSet = new File[3];
        retSet[0] = copyForWriteIfNeeded(fileName);

        MBDB.Record wf = MBDB.findRecord(flist, domain, relPath+"-wal");
        if (wf!=null) {
            new Exception("FOUND A WAL FILE IN BACKUP").printStackTrace();
            retSet[1] = copyWalShm(fileName, "-wal", wf.backupLocation());
            System.out.println("Wal file copy is" + retSet[1]);
        }

        MBDB.Record sf = MBDB.findRecord(flist, domain, relPath+"-shm");
        if (sf!=null) {
            new Exception("FOUND A SHM FILE IN BACKUP").printStackTrace();
            retSet[2] = copyWalShm(fileName, "-shm", sf.backupLocation());
            System.out.println("Shm file copy is" + retSet[2]);
        }
        return retSet;
    }

    /**
     * Looks only in the original's Snapshot subfolder; null when the folder or the file is
     * missing.
     */
    public File getPathForSnapshotRead(String fileName) throws IOException {
        File snapshot_folder = new File(originalBackup, "Snapshot");
        if (!snapshot_folder.exists() || !snapshot_folder.isDirectory()) {
            return null;
        }
        File f = new File(snapshot_folder, fileName);
        if (f.exists()) return f;
        return null;
    }

    public boolean linkSnapshot(String fileName) throws IOException {

        File source = getPathForSnapshotRead(fileName);
        File dest = new File(newBackup, fileName);
        if (source == null || dest == null) {
            return false;
        }

        boolean ok = PDB.hardLinkFile(source.getAbsolutePath(), dest.getAbsolutePath());
        if (ok) {
            linkedFilenames.add(fileName);
        }

        return ok;
    }

    // link if possible, other wise, return false
    public boolean linkExternal(String fileName, File source) {
        File dest = new File(newBackup, fileName);
        // Never overwrites: an existing destination returns false.
        if (source == null || !source.exists() || dest.exists()) {
            return false;
        }

        boolean ok = PDB.hardLinkFile(source.getAbsolutePath(), dest.getAbsolutePath());
        if (ok) {
            linkedFilenames.add(fileName);
            return true;
        } else {
            return false;
        }
    }

    // copy an external file into the new folder if it isn't there yet
    public boolean copyExternal(String fileName, File source) {
        try {
            File dest = new File(newBackup, fileName);
            if (source == null || !source.exists() || dest.exists()) {
                return false;
            }
            // Not added to copiedFilenames, so getPathForRead still resolves this name to the
            // original folder.
            PDB.copyFile(source, dest);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    // given a backup record, encrypt the external file (fpath) into the new folder
    public void encryptFromExternal(MBDB.Record toEncrypt, File fpath, Keybag bg) throws Exception {
        String encBackupName = toEncrypt.backupLocation();
        // Written under the record's backup name and recorded as copied, so reads go to the
        // encrypted output.
        Keybag.AESEncrypt(toEncrypt.getDecryptionKey(bg), fpath, new File(newBackup, encBackupName));
        copiedFilenames.add(encBackupName);
    }

    // creates a blank file in the new folder
    public boolean newBlankFile(String fileName) throws IOException {
        File blankFile = new File(newBackup, fileName);
        // Returns false and leaves the content as is when the file already exists.
        return blankFile.createNewFile();
    }

    // copies file from original backup to temporary file location, if exists in original, return true, else false
    public boolean copyToTemp(String fileName, File tmpFile) throws IOException {
        // Reads the original folder only, whatever the new folder holds.
        File orig_file_to_copy = new File(originalBackup, fileName);
        if (orig_file_to_copy.exists()) {
            PDB.copyFile(orig_file_to_copy, tmpFile);
            return true;
        }
        return false;
    }

    public boolean fileExists(String fileName) {
        // Checks the original folder only.
        File fToCheck = new File(originalBackup, fileName);
        return fToCheck.exists();
    }
}
