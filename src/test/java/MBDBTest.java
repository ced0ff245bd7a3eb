/*
 * Round-trips the backup manifest format: helpers hand-build the byte stream record by record,
 * then the tests parse it, write it back and compare both bytes and fields. Further tests cover
 * truncated and headerless input, backup file naming, insertion of missing parent directories, and
 * content checks against a stored length and hash. Each test gets its own temporary directory,
 * which the parsers read as a backup folder holding Manifest.mbdb.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MBDBTest {
    @TempDir
    File dir;

    static void str(DataOutputStream o, String s) throws Exception {
        bytes(o, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    static void bytes(DataOutputStream o, byte[] b) throws Exception {
        // Each field has a 16-bit length prefix; 0xFFFF marks null and 0 marks an empty value, so
        // null and "" read back differently.
        o.writeShort(b == null ? 0xFFFF : b.length);
        if (b != null) o.write(b);
    }

    // one record in the documented layout
    static void record(DataOutputStream o, String domain, String path, String link, byte[] hash, byte[] key, int mode,
            long inode, long time, long length, int cls, String... props) throws Exception {
        str(o, domain);
        str(o, path);
        str(o, link);
        bytes(o, hash);
        bytes(o, key);
        o.writeShort(mode);
        o.writeLong(inode);
        // The owner and group ids are fixed and never checked one by one; the byte-for-byte
        // comparison covers them.
        o.writeInt(501);
        o.writeInt(20);
        // Times are written as 32-bit ints, so 0xF0000000L becomes a negative int here. The
        // read-back test still expects the unsigned value, with ctime at 0xF0000002.
        o.writeInt((int) time);
        o.writeInt((int) (time + 1));
        o.writeInt((int) (time + 2));
        o.writeLong(length);
        o.writeByte(cls);
        // The count is of pairs, so props must alternate name and value.
        o.writeByte(props.length / 2);
        for (String p : props) str(o, p);
    }

    static byte[] manifest() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Four magic bytes come first, then two version bytes; overwriting byte 3 makes the file
        // headerless.
        o.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
        // A directory record with mode 0x41ED, an empty path, and a null link, hash and key.
        record(o, "HomeDomain", "", null, null, null, 0x41ED, 7, 100, 0, 3);
        // A symlink record with a negative inode and a time above the signed 32-bit range, plus
        // two property pairs, the second with an empty value.
        record(o, "HomeDomain", "Library/link", "../target", null, null, 0xA1ED, -2, 0xF0000000L, 0, 4,
                "com.apple.x", "v1", "name2", "");
        byte[] hash = new byte[20], key = new byte[44];
        Arrays.fill(hash, (byte) 0xAB);
        Arrays.fill(key, (byte) 0xCD);
        // A regular file with a 20-byte hash and a 44-byte key. Its length of -1 checks that the
        // 64-bit length reads back unsigned, as 2^64 - 1.
        record(o, "HomeDomain", "Library/SMS/sms.db", null, hash, key, 0x81A4, 9, 200, -1L, 2);
        return b.toByteArray();
    }

    static void assertSameFields(MBDB.Record a, MBDB.Record b) {
        assertEquals(a.domain, b.domain);
        assertEquals(a.path, b.path);
        assertEquals(a.length, b.length);
        assertArrayEquals(a.dataHash, b.dataHash);
        assertArrayEquals(a.encryptionKey, b.encryptionKey);
        assertEquals(a.mtime, b.mtime);
        assertEquals(a.atime, b.atime);
        assertEquals(a.ctime, b.ctime);
        assertEquals(a.protectionClass, b.protectionClass);
        assertEquals(a.isDirectory(), b.isDirectory());
        assertEquals(a.isBackedUpFile(), b.isBackedUpFile());
    }

    @Test
    void writtenManifestReadsBackFieldByField() throws Exception {
        byte[] data = manifest();
        Files.write(new File(dir, "Manifest.mbdb").toPath(), data);
        ArrayList<MBDB.Record> records = MBDB.parseMBDBStrict(dir);
        assertEquals(3, records.size());
        MBDB.Record d = records.get(0), l = records.get(1), f = records.get(2);
        assertTrue(d.isDirectory() && d.isDirectoryOrEmpty() && !d.isBackedUpFile());
        assertEquals("", d.path);
        assertNull(d.dataHash);
        assertFalse(l.isDirectory() || l.isBackedUpFile());
        assertEquals(0xF0000000L, l.mtime);
        assertEquals(0xF0000002L, l.ctime);
        assertTrue(f.isBackedUpFile() && f.hasEncryptionKey() && !f.isInsertedRecord);
        assertEquals(new BigInteger("18446744073709551615"), f.length);
        assertEquals(44, f.encryptionKey.length);
        assertEquals(2, f.protectionClass);

        File out = new File(dir, "copy");
        out.mkdir();
        // The folder starts empty, so the one-entry listing below shows that writeDB created
        // nothing besides Manifest.mbdb.
        MBDB.writeDB(records, new File(out, "Manifest.mbdb"));
        // byte-identical, so link target, mode, inode, owner and properties survive too
        assertArrayEquals(data, Files.readAllBytes(new File(out, "Manifest.mbdb").toPath()));
        ArrayList<MBDB.Record> again = MBDB.parseMBDB(out);
        for (int i = 0; i < 3; i++) assertSameFields(records.get(i), again.get(i));
        assertEquals(1, out.list().length);
    }

    @Test
    void truncatedAndHeaderlessFiles() throws Exception {
        byte[] data = manifest();
        File mbdb = new File(dir, "Manifest.mbdb");
        // Dropping the last five bytes cuts the third record. The lenient parser keeps the two
        // complete records, while the strict one returns null.
        Files.write(mbdb.toPath(), Arrays.copyOf(data, data.length - 5));
        assertEquals(2, MBDB.parseMBDB(dir).size());
        assertNull(MBDB.parseMBDBStrict(dir));
        // Byte 3 is the last magic letter; with a wrong magic, both parsers return null.
        data[3] = 'x';
        Files.write(mbdb.toPath(), data);
        assertNull(MBDB.parseMBDB(dir));
        assertNull(MBDB.parseMBDBStrict(dir));
    }

    @Test
    void backupFileName() {
        // Pins the 40-hex-digit backup file name for this domain and path pair.
        assertEquals("3d0d7e5fb2ce288813306e4d4636395e047a3d28",
                new MBDB.Record("HomeDomain", "Library/SMS/sms.db").backupLocation());
    }

    @Test
    void addRealRecordInsertsMissingParentsBeforeTheRecord() {
        ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();
        MBDB.Record a = new MBDB.Record("D", "a"), rec = new MBDB.Record("D", "a/b/c/f");
        records.add(a);
        records.add(new MBDB.Record("E", "a/b"));
        records.add(rec);
        // Only records in the same domain count as parents, so the E-domain "a/b" does not stop
        // "a/b" and "a/b/c" from being added for D.
        assertFalse(rec.hasAllParents(records));
        MBDB.addRealRecord(records, rec, MBDB.getUsedIdents(records));
        // The expected order is a, E's a/b, new a/b, new a/b/c, then rec. The new directories go
        // directly before the record that needs them, and rec itself appears once.
        assertEquals(5, records.size());
        assertEquals("a/b", records.get(2).path);
        assertEquals("a/b/c", records.get(3).path);
        assertTrue(records.get(2).isDirectory() && records.get(3).isDirectory());
        assertEquals("D", records.get(3).domain);
        assertSame(rec, records.get(4));
        assertTrue(rec.hasAllParents(records));
    }

    @Test
    void verifyNotCorruptChecksSizeAndHash() throws Exception {
        MBDB.Record r = new MBDB.Record("HomeDomain", "Library/x");
        File f = new File(dir, r.backupLocation());
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        r.length = BigInteger.valueOf(3);
        // The hash is taken from the three bytes on disk, so the first check passes. A wrong
        // length fails, and so does same-length content that differs.
        r.updateDataHash(dir);
        assertTrue(r.verifyNotCorrupt(dir, null));
        r.length = BigInteger.valueOf(4);
        assertFalse(r.verifyNotCorrupt(dir, null));
        r.length = BigInteger.valueOf(3);
        Files.write(f.toPath(), new byte[] {1, 2, 4});
        assertFalse(r.verifyNotCorrupt(dir, null));
    }
}
