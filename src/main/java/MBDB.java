/*
 * Loads the backup's file index into a list of Record objects, lets callers add records, and
 * writes the list back. parse checks the header, then a Reader cursor decodes one record at a
 * time. writeDB encodes the records in the same layout to a temporary file that replaces the index
 * only after all writing succeeded. addFakeRecord and addRealRecord insert missing parent
 * directories, using a static domain-and-path index shared by all lists and kept in step by
 * insert; they and hasAll are synchronized on the class. Record carries each entry's fields and
 * the hashing, checking and encryption steps run on it.
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

// Reads and writes Manifest.mbdb, the file index of iOS 5-9 iTunes backups (big-endian records after a 6-byte header).
public class MBDB {
    public static volatile boolean iOSBetaStepDown;

    /**
     * Four magic bytes and a two-byte version; the lenient parse checks only the magic, the strict
     * one all six.
     */
    private static final byte[] HEADER = {'m', 'b', 'd', 'b', 5, 0};
    private static final int MODE_DIR = 0x41ED;
    /**
     * A length of 0xFFFF marks a null field, so a stored field holds at most 65534 bytes.
     */
    private static final int NULL_LEN = 0xFFFF;
    private static final String KEYBOARD_DOMAIN = "KeyboardDomain";
    // "domain-path" of files iTunes needs present for a restore (none known)
    private static final Set<String> ITUNES_REQUIRED = Collections.emptySet();
    /**
     * Shared by every list: new idents count up from 1 for the life of the process, skipping those
     * already in use.
     */
    private static final AtomicLong nextIdent = new AtomicLong(1);

    // lookup cache for addFakeRecord/addRealRecord/hasAllParents, tied to one list object and its size
    private static ArrayList<Record> cacheList;
    /**
     * The index is rebuilt only when another list is passed or its size differs from the one
     * recorded by the last index or insert.
     */
    private static int cacheSize = -1;
    private static HashMap<String, Record> cacheKeys;
    /**
     * First record of each domain and file type, from which prepareInserted copies owner and
     * class.
     */
    private static HashMap<String, Record> cacheFirstOfKind;

    public static ArrayList<Record> parseMBDB(File backupFolder) {
        return parse(backupFolder, false);
    }

    public static ArrayList<Record> parseMBDBStrict(File backupFolder) {
        return parse(backupFolder, true);
    }

    private static ArrayList<Record> parse(File backupFolder, boolean strict) {
        byte[] data;
        try {
            // A missing or unreadable file gives null, as do a file shorter than the header and a
            // header mismatch.
            data = Files.readAllBytes(new File(backupFolder, "Manifest.mbdb").toPath());
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (data.length < HEADER.length) return null;
        for (int i = 0; i < (strict ? 6 : 4); i++) {
            if (data[i] != HEADER[i]) return null;
        }
        Reader in = new Reader(data);
        ArrayList<Record> records = new ArrayList<Record>();
        while (in.pos < data.length) {
            Record r = in.readRecord();
            // A record running past the end rejects the whole file in strict mode; lenient mode
            // keeps the records read before it.
            if (r == null) {
                if (strict) return null;
                break;
            }
            records.add(r);
        }
        return records;
    }

    // cursor over the file's bytes
    private static class Reader {
        final byte[] data;
        /**
         * Starts after the header, which parse has already checked.
         */
        int pos = HEADER.length;
        boolean ok = true; // false once a field ran past EOF

        Reader(byte[] data_) {
            data = data_;
        }

        boolean has(int n) {
            // Written as n <= length - pos so a large n cannot overflow pos + n.
            return n <= data.length - pos;
        }

        long num(int n) {
            // Unsigned big-endian: the bytes 01 02 give 258.
            long v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 8) | (data[pos++] & 0xFF);
            }
            return v;
        }

        byte[] bytes() {
            if (!has(2)) {
                ok = false;
                return null;
            }
            int len = (int) num(2);
            // 0xFFFF is a null field, not a failure, so ok stays true; the bytes 00 03 'a' 'b' 'c'
            // give the three letters.
            if (len == NULL_LEN) return null;
            if (!has(len)) {
                // Truncation also returns null but clears ok, which is how readRecord tells it
                // apart from a null field.
                ok = false;
                return null;
            }
            byte[] b = Arrays.copyOfRange(data, pos, pos + len);
            pos += len;
            return b;
        }

        String string() {
            byte[] b = bytes();
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }

        Record readRecord() {
            Record r = new Record(string(), string());
            r.linkTarget = string();
            r.dataHash = bytes();
            r.encryptionKey = bytes();
            // An empty key is stored as null, so hasEncryptionKey and writeRecord see a single
            // form for no key.
            if (r.encryptionKey != null && r.encryptionKey.length == 0) r.encryptionKey = null;
            // mode..propertyCount: 2+8+4+4+4+4+4+8+1+1 bytes
            if (!ok || !has(40)) return null;
            r.mode = (int) num(2);
            r.inode = num(8);
            r.userId = num(4);
            r.groupId = num(4);
            r.mtime = num(4);
            r.atime = num(4);
            r.ctime = num(4);
            // Kept as an unsigned 64-bit value, so a set top bit does not make the length
            // negative.
            byte[] len = Arrays.copyOfRange(data, pos, pos + 8);
            pos += 8;
            r.length = new BigInteger(1, len);
            r.protectionClass = (int) num(1);
            // The count is one byte, so at most 255 pairs; ok is checked after each pair because a
            // truncated name or value also reads as null.
            int count = (int) num(1);
            for (int i = 0; i < count; i++) {
                byte[] name = bytes();
                byte[] value = bytes();
                if (!ok) return null;
                r.properties.add(new byte[][] {name, value});
            }
            // Parsed records are marked not inserted, overriding the constructor, which marks new
            // ones as inserted.
            r.isInsertedRecord = false;
            return r;
        }
    }

    public static void writeDB(ArrayList<Record> records, File manifestMbdbFile) {
        File folder = manifestMbdbFile.getAbsoluteFile().getParentFile();
        File tmp = null;
        try {
            // The temporary file sits in the target's folder, so the move below stays on one file
            // system.
            tmp = File.createTempFile("Manifest", ".mbdb.tmp", folder);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 1 << 16))) {
                out.write(HEADER);
                for (Record r : records) {
                    if (r != null) writeRecord(out, r);
                }
            }
            Files.move(tmp.toPath(), manifestMbdbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Clearing tmp keeps finally from deleting the new index; on any failure, including an
            // IllegalArgumentException from writeRecord, the temporary file is removed and the old
            // index stays.
            tmp = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private static void writeRecord(DataOutputStream out, Record r) throws IOException {
        writeString(out, r.domain);
        writeString(out, r.path);
        writeString(out, r.linkTarget);
        writeBytes(out, r.dataHash);
        writeBytes(out, r.encryptionKey != null && r.encryptionKey.length == 0 ? null : r.encryptionKey);
        out.writeShort(r.mode);
        out.writeLong(r.inode);
        // The casts keep the low 32 bits, matching the four-byte fields the reader fills.
        out.writeInt((int) r.userId);
        out.writeInt((int) r.groupId);
        out.writeInt((int) r.mtime);
        out.writeInt((int) r.atime);
        out.writeInt((int) r.ctime);
        // Lengths up to 2^64-1 pass: 2^63 has bitLength 64, is written as a negative long's bit
        // pattern and read back unsigned as 2^63.
        if (r.length.signum() < 0 || r.length.bitLength() > 64) {
            throw new IllegalArgumentException("length out of range: " + r.length + " for " + r);
        }
        out.writeLong(r.length.longValue());
        out.writeByte(r.protectionClass);
        if (r.properties.size() > 255) {
            throw new IllegalArgumentException("too many properties for " + r);
        }
        out.writeByte(r.properties.size());
        for (byte[][] p : r.properties) {
            writeBytes(out, p[0]);
            writeBytes(out, p[1]);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeShort(NULL_LEN);
            return;
        }
        // A length of 0xFFFF would read back as null, so it is rejected along with anything
        // longer.
        if (b.length >= NULL_LEN) {
            throw new IllegalArgumentException("field of " + b.length + " bytes is too long");
        }
        out.writeShort(b.length);
        out.write(b);
    }

    public static Record findRecord(ArrayList<Record> records, String domain, String path) {
        int i = findRecordIndex(records, domain, path);
        return i < 0 ? null : records.get(i);
    }

    public static int findRecordIndex(ArrayList<Record> records, String domain, String path) {
        // A linear scan returning the first match; later duplicates of the same domain and path
        // are never found.
        for (int i = 0; i < records.size(); i++) {
            Record r = records.get(i);
            if (r != null && equalOrBothNull(r.path, path) && equalOrBothNull(r.domain, domain)) return i;
        }
        return -1;
    }

    public static boolean equalOrBothNull(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static HashSet<Long> getUsedIdents(ArrayList<Record> records) {
        HashSet<Long> idents = new HashSet<Long>();
        for (Record r : records) {
            if (r != null) idents.add(r.inode);
        }
        return idents;
    }

    private static String key(String domain, String path) {
        // A NUL separator keeps domain and path apart, so a dash in either cannot make two pairs
        // share a key.
        return domain + '\0' + path;
    }

    private static String kindKey(String domain, int mode) {
        // Only the file-type bits of mode count: a mode of 0x81A4 keys as the domain, NUL, then
        // 32768.
        return domain + '\0' + (mode & 0xF000);
    }

    private static void index(ArrayList<Record> records) {
        if (cacheList == records && cacheSize == records.size()) return;
        cacheKeys = new HashMap<String, Record>();
        cacheFirstOfKind = new HashMap<String, Record>();
        for (Record r : records) {
            if (r == null) continue;
            // putIfAbsent keeps the first occurrence, as findRecord does with its scan.
            cacheKeys.putIfAbsent(key(r.domain, r.path), r);
            cacheFirstOfKind.putIfAbsent(kindKey(r.domain, r.mode), r);
        }
        cacheList = records;
        cacheSize = records.size();
    }

    // adds a record to the list at index (or the end for -1), keeping the cache in step
    private static void insert(ArrayList<Record> records, int index, Record r) {
        if (index < 0) {
            records.add(r);
        } else {
            records.add(index, r);
        }
        // The maps are updated in place and cacheSize is moved on, so the next index call does not
        // rebuild; index must have run on this list first.
        cacheKeys.putIfAbsent(key(r.domain, r.path), r);
        cacheFirstOfKind.putIfAbsent(kindKey(r.domain, r.mode), r);
        cacheSize = records.size();
    }

    // fresh ident, inserted flag, and owner/class from the first record of the same kind in the domain
    private static void prepareInserted(Record rec, HashSet<Long> idents) {
        long id;
        do {
            // Skips idents already in use, so a new record never shares one with a parsed record
            // or an earlier insert.
            id = nextIdent.getAndIncrement();
        } while (idents.contains(id));
        idents.add(id);
        rec.inode = id;
        rec.isInsertedRecord = true;
        // Without a record of the same domain and file type, the constructor's owner and class
        // defaults stay.
        Record like = cacheFirstOfKind.get(kindKey(rec.domain, rec.mode));
        if (like != null) {
            rec.userId = like.userId;
            rec.groupId = like.groupId;
            rec.protectionClass = like.protectionClass;
        }
    }

    // inserts the missing ancestor directories of rec, outermost first, at index (or appended for -1)
    private static void addAncestors(ArrayList<Record> records, Record rec, int index, HashSet<Long> idents) {
        if (rec.path == null) return;
        // Each slash marks a parent: for Library/Keyboard/x.dat the parents are Library, then
        // Library/Keyboard.
        int slash = rec.path.indexOf('/');
        while (slash >= 0) {
            String parent = rec.path.substring(0, slash);
            // An empty parent, from a leading or doubled slash, is skipped; each added parent
            // enters cacheKeys, so it is never added twice.
            if (!parent.isEmpty() && !cacheKeys.containsKey(key(rec.domain, parent))) {
                Record dir = newDirectory(rec.domain, parent);
                prepareInserted(dir, idents);
                insert(records, index, dir);
                // Moving the index past each new directory keeps them outermost first and all
                // ahead of the record at the original position.
                if (index >= 0) index++;
            }
            slash = rec.path.indexOf('/', slash + 1);
        }
    }

    public static synchronized void addFakeRecord(ArrayList<Record> records, Record rec, HashSet<Long> idents) {
        index(records);
        // A record whose domain and path already exist is not added again, and its ancestors are
        // not checked.
        if (cacheKeys.containsKey(key(rec.domain, rec.path))) return;
        addAncestors(records, rec, -1, idents);
        // Ancestors get their idents before the record, and all are appended at the end.
        prepareInserted(rec, idents);
        insert(records, -1, rec);
    }

    public static synchronized void addRealRecord(ArrayList<Record> records, Record rec, HashSet<Long> idents) {
        index(records);
        int at = -1;
        // rec must be the very object in the list; if it is not found, the missing directories are
        // appended instead of placed before it.
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i) == rec) {
                at = i;
                break;
            }
        }
        // The record keeps its own ident and flag; only its new ancestors are prepared as
        // inserted.
        addAncestors(records, rec, at, idents);
    }

    /**
     * Needs a non-null path, which hasAllParents checks before calling.
     */
    private static synchronized boolean hasAll(ArrayList<Record> records, Record rec) {
        index(records);
        int slash = rec.path.indexOf('/');
        while (slash >= 0) {
            String parent = rec.path.substring(0, slash);
            if (!parent.isEmpty() && !cacheKeys.containsKey(key(rec.domain, parent))) return false;
            slash = rec.path.indexOf('/', slash + 1);
        }
        return true;
    }

    private static Record newDirectory(String domain, String path) {
        Record r = new Record(domain, path);
        // The type bits of this mode are 0x4000, so isDirectory is true for the record.
        r.mode = MODE_DIR;
        r.length = BigInteger.ZERO;
        return r;
    }

    public static boolean hasNeededKeyboardDirectories(ArrayList<Record> records) {
        return computeNeededKeyboardDirectories(records) == null;
    }

    // the deepest missing keyboard directory as a new record (not added), or null when both exist
    public static Record computeNeededKeyboardDirectories(ArrayList<Record> records) {
        // The deeper directory is checked first, so with both missing only Library/Keyboard is
        // returned; adding it through addFakeRecord also adds Library as its ancestor.
        if (findRecordIndex(records, KEYBOARD_DOMAIN, "Library/Keyboard") < 0) {
            return newDirectory(KEYBOARD_DOMAIN, "Library/Keyboard");
        }
        if (findRecordIndex(records, KEYBOARD_DOMAIN, "Library") < 0) {
            return newDirectory(KEYBOARD_DOMAIN, "Library");
        }
        return null;
    }

    public static boolean getRestoreFileIfiTunesRequired(Record r) {
        return r.isBackedUpFile() && ITUNES_REQUIRED.contains(r.domain + "-" + r.path);
    }

    public static String getBreakoutDomain(String domain, String path) {
        return domain;
    }

    public static class Record {
        public String domain, path;
        public BigInteger length = BigInteger.ZERO;
        public byte[] dataHash, encryptionKey;
        public long mtime, atime, ctime;
        public boolean isInsertedRecord;
        public int protectionClass;

        private String linkTarget;
        private int mode;
        private long inode;
        private long userId, groupId;
        // raw {name, value} pairs in file order
        private ArrayList<byte[][]> properties = new ArrayList<byte[][]>();

        // entries known to break restores ("domain-path"; none known)
        private static final Set<String> SPURIOUS = Collections.emptySet();

        public Record(String domain, String path) {
            this.domain = domain;
            this.path = path;
            // Defaults for a new record: a mode whose type bits make isBackedUpFile true, times in
            // seconds since the epoch, and isInsertedRecord true.
            mode = 0x81A4;
            userId = 501;
            groupId = 501;
            long now = System.currentTimeMillis() / 1000;
            mtime = now;
            atime = now;
            ctime = now;
            protectionClass = 4;
            isInsertedRecord = true;
        }

        @Override
        public String toString() {
            return domain + "-" + path;
        }

        public static byte[] shaDigestFile(File f) throws IOException {
            // Anything but a regular file gives null instead of throwing.
            if (!f.isFile()) return null;
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            byte[] buf = new byte[1 << 16];
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            return md.digest();
        }

        public static String getBackupLocation(String domain, String path) {
            // Null parts become empty, so the hashed text is always the domain, a dash, then the
            // path.
            String s = (domain == null ? "" : domain) + "-" + (path == null ? "" : path);
            try {
                byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(40);
                for (byte b : d) {
                    // Each byte becomes two lowercase hex digits, giving the 40-character name of
                    // the file inside the backup folder.
                    sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public String backupLocation() {
            return getBackupLocation(domain, path);
        }

        public boolean isBackedUpFile() {
            return (mode & 0xF000) == 0x8000;
        }

        public boolean isDirectory() {
            return (mode & 0xF000) == 0x4000;
        }

        public boolean isDirectoryOrEmpty() {
            return isDirectory() || length.signum() == 0;
        }

        public boolean hasValidFilename() {
            if (path == null) return true;
            // Limits are in UTF-8 bytes: 100 three-byte characters count as 300 and exceed the 255
            // allowed per component.
            if (path.getBytes(StandardCharsets.UTF_8).length > 1024) return false;
            for (String part : path.split("/")) {
                if (part.getBytes(StandardCharsets.UTF_8).length > 255) return false;
            }
            return true;
        }

        public boolean isKnownSpuriousSystemFile() {
            return SPURIOUS.contains(domain + "-" + path);
        }

        public boolean hasInvalidFileProperties() {
            if (properties.size() > 255) return true;
            for (byte[][] p : properties) {
                // These mirror writeRecord's limits: a non-empty name, a present value, and
                // neither reaching 0xFFFF bytes.
                if (p[0] == null || p[0].length == 0 || p[1] == null) return true;
                if (p[0].length >= NULL_LEN || p[1].length >= NULL_LEN) return true;
            }
            return false;
        }

        public void removeProperties() {
            properties.clear();
        }

        public String getAppOrGroupDomain() {
            if (domain == null) return null;
            if (domain.startsWith("AppDomain-")) return domain.substring("AppDomain-".length());
            if (domain.startsWith("AppDomainGroup-")) return domain.substring("AppDomainGroup-".length());
            return null;
        }

        public boolean hasAllParents(ArrayList<Record> records) {
            if (path == null || path.indexOf('/') < 0) return true;
            return hasAll(records, this);
        }

        public boolean isNeededForNoErrors() {
            return isDirectory() || getRestoreFileIfiTunesRequired(this);
        }

        public boolean isNeededForHealthData() {
            return "HealthDomain".equals(domain);
        }

        public boolean isSMSFile() {
            return ("HomeDomain".equals(domain) || "MediaDomain".equals(domain)) && path != null
                    && path.startsWith("Library/SMS");
        }

        public boolean isVoicemail() {
            return "HomeDomain".equals(domain) && path != null && path.startsWith("Library/Voicemail");
        }

        public long getRealFileSize(File backupFolder) {
            // File.length reports 0 when the stored file does not exist.
            return new File(backupFolder, backupLocation()).length();
        }

        public void updateDataHash(File backupFolder) throws IOException {
            File f = new File(backupFolder, backupLocation());
            byte[] h = shaDigestFile(f);
            // A path that is not a regular file leaves the old hash in place.
            if (h == null) throw new FileNotFoundException(f.getPath());
            dataHash = h;
        }

        public boolean hasEncryptionKey() {
            return encryptionKey != null && encryptionKey.length > 0;
        }

        public boolean verifyEncryptionKey(Keybag bag) {
            try {
                return getDecryptionKey(bag) != null;
            } catch (RuntimeException e) {
                return false;
            }
        }

        public byte[] getDecryptionKey(Keybag bag) {
            if (bag == null || !hasEncryptionKey()) return null;
            return bag.unwrapFileKey(encryptionKey, protectionClass);
        }

        public File createKeyAndEncrypt(File originalBackupFolder, Keybag bag) throws IOException, GeneralSecurityException {
            File plain = new File(originalBackupFolder, backupLocation());
            if (!plain.isFile()) return null;
            int cls;
            // The record's own class is preferred, with class 4 as fallback; with neither key
            // present, nothing is written and null is returned.
            if (bag.hasClassKey(protectionClass)) {
                cls = protectionClass;
            } else if (bag.hasClassKey(4)) {
                cls = 4;
            } else {
                return null;
            }
            byte[] fileKey = new byte[32];
            // A fresh random 32-byte key per file, wrapped with the chosen class key into the
            // 44-byte blob.
            new SecureRandom().nextBytes(fileKey);
            byte[] blob = bag.wrapFileKey(cls, fileKey);
            // The encrypted copy goes beside the backup folder, not inside it, and is deleted on
            // exit unless moved sooner.
            File tmp = File.createTempFile("enc", ".tmp", originalBackupFolder.getAbsoluteFile().getParentFile());
            tmp.deleteOnExit();
            try {
                Keybag.AESEncrypt(fileKey, plain, tmp);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                tmp.delete();
                throw e;
            }
            // Key and class change only after encryption succeeded; the caller must put the
            // returned file in place.
            encryptionKey = blob;
            protectionClass = cls;
            return tmp;
        }

        public boolean verifyNotCorrupt(File backupFolder, Keybag bag) throws IOException {
            if (!isBackedUpFile()) return true;
            File f = new File(backupFolder, backupLocation());
            if (!f.isFile() || !f.canRead()) return false;
            // An absent or empty stored hash skips this check.
            if (dataHash != null && dataHash.length > 0 && !Arrays.equals(dataHash, shaDigestFile(f))) return false;
            // Unencrypted files must match the recorded length exactly.
            if (!hasEncryptionKey()) return f.length() == length.longValue();
            // Encrypted files pass without a keybag; with one, their key must unwrap.
            return bag == null || verifyEncryptionKey(bag);
        }
    }
}
