/*
 * Builds a backup folder on disk for tests. The constructor writes the Info, Manifest and Status
 * plists, and file and sqlite add data files plus matching MBDB records in memory. write()
 * serialises those records into Manifest.mbdb, so records changed or added afterwards reach disk
 * only when write() is called again. encrypt() must run before the final write() so the wrapped
 * keys reach the manifest, and plist() edits any of the plists in place.
 */
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** A synthetic iTunes backup folder (Info.plist, Manifest.plist, Status.plist, Manifest.mbdb, data files). */
public class BackupFixture {

    public final File dir;
    /**
     * Records in the order added; write() emits them in this order, and tests may append entries
     * directly.
     */
    public final ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();

    public static File newRoot() throws Exception {
        File root = Files.createTempDirectory("backups").toFile();
        // Published as the backup.dir property, so code that reads it finds every fixture created
        // under this root.
        System.setProperty("backup.dir", root.getAbsolutePath());
        return root;
    }

    public BackupFixture(File root, String folderName, String udid) throws Exception {
        dir = new File(root, folderName);
        dir.mkdirs();
        NSDictionary info = new NSDictionary();
        info.put("Device Name", "Test iPhone");
        info.put("Display Name", "TestPhone");
        info.put("Unique Identifier", udid);
        info.put("Last Backup Date", new Date());
        info.put("Product Version", "8.4");
        info.put("Product Type", "iPhone7,2");
        PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
        NSDictionary lockdown = new NSDictionary();
        lockdown.put("UniqueDeviceID", udid);
        lockdown.put("DeviceName", "Test iPhone");
        NSDictionary app = new NSDictionary();
        app.put("ContainerContentClass", "Data/Application");
        NSDictionary apps = new NSDictionary();
        apps.put("com.x.app", app);
        NSDictionary manifest = new NSDictionary();
        // Stays unencrypted until encrypt() sets IsEncrypted and adds a keybag.
        manifest.put("IsEncrypted", false);
        manifest.put("Date", new Date());
        manifest.put("Lockdown", lockdown);
        manifest.put("Applications", apps);
        PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));
        NSDictionary status = new NSDictionary();
        status.put("SnapshotState", "finished");
        status.put("BackupState", "new");
        PropertyListParser.saveAsXML(status, new File(dir, "Status.plist"));
    }

    public MBDB.Record file(String domain, String path, byte[] data) throws Exception {
        MBDB.Record r = new MBDB.Record(domain, path);
        File f = new File(dir, r.backupLocation());
        Files.write(f.toPath(), data);
        r.length = BigInteger.valueOf(data.length);
        // Length and hash come from the data just written, so the record matches the file until a
        // test changes the file.
        r.dataHash = MBDB.Record.shaDigestFile(f);
        r.isInsertedRecord = false;
        records.add(r);
        return r;
    }

    public MBDB.Record file(String domain, String path, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Deterministic filler that depends on the path: byte i is the path's hashCode plus
            // 31·i, truncated to a byte, so the same path always yields the same content.
            data[i] = (byte) (path.hashCode() + i * 31);
        }
        return file(domain, path, data);
    }

    public MBDB.Record sqlite(String domain, String path, String... sql) throws Exception {
        File tmp = File.createTempFile("fixture", ".sqlite");
        // Deleted so that SQLite creates a new, empty database under this name.
        tmp.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.getAbsolutePath());
             Statement s = c.createStatement()) {
            for (String statement : sql) {
                // Statements run in the order given, so table creation must come before inserts.
                s.execute(statement);
            }
        }
        MBDB.Record r = file(domain, path, Files.readAllBytes(tmp.toPath()));
        tmp.delete();
        return r;
    }

    public void write() {
        MBDB.writeDB(records, new File(dir, "Manifest.mbdb"));
    }

    public void plist(String plistName, String key, Object value) throws Exception {
        File f = new File(dir, plistName);
        NSDictionary d = readPlist(f);
        // A null value removes the key instead of storing it.
        if (value == null) {
            d.remove(key);
        } else {
            d.put(key, value);
        }
        PropertyListParser.saveAsXML(d, f);
    }

    public void encrypt(String password) throws Exception {
        byte[] tlv = TestKeybag.build(password);
        Keybag bag = new Keybag(tlv);
        // Unlocked with the same password so the bag holds the class keys used to wrap each file
        // key.
        bag.unlock(password);
        SecureRandom random = new SecureRandom();
        // Only records present at this point are encrypted; files added later stay plain.
        for (MBDB.Record r : records) {
            File f = new File(dir, r.backupLocation());
            File enc = new File(dir, r.backupLocation() + ".enc");
            byte[] key = new byte[32];
            random.nextBytes(key);
            // Each file gets a fresh random 32-byte key, wrapped under protection class 3 and
            // stored on the record.
            r.encryptionKey = bag.wrapFileKey(3, key);
            r.protectionClass = 3;
            Keybag.AESEncrypt(key, f, enc);
            // The ciphertext is written beside the file and then moved over it; the hash is
            // recomputed from the ciphertext, while length keeps the plain size.
            Files.move(enc.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            r.dataHash = MBDB.Record.shaDigestFile(f);
        }
        plist("Manifest.plist", "IsEncrypted", true);
        // The keybag bytes are stored so a reader can rebuild the Keybag and unlock it with the
        // password.
        plist("Manifest.plist", "BackupKeyBag", new NSData(tlv));
    }

    public static NSDictionary readPlist(File f) throws Exception {
        // Assumes the root of the plist is a dictionary; any other type fails the cast.
        return (NSDictionary) PropertyListParser.parse(f);
    }
}
