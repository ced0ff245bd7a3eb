/*
 * Unit checks of the crypto and file helpers with no window. They cover keybag unlocking and
 * identity, AES file encryption with wrapped per-file keys read back through EncryptionReader,
 * hard links versus copies in PDB, and how getKeybag reports manifests without a keybag. Each test
 * works in its own JUnit temporary directory.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListWriter;

public class CryptoTest {
    @TempDir
    Path dir;

    @Test
    void keybagUnlocksOnlyWithItsPassword() {
        byte[] tlv = TestKeybag.build("secret");
        Keybag wrong = new Keybag(tlv);
        // Password checks are case-sensitive, and a failed unlock leaves no class keys.
        assertFalse(wrong.unlock("Secret"));
        assertFalse(wrong.hasClassKey(4));
        Keybag bag = new Keybag(tlv);
        assertTrue(bag.unlock("secret"));
        assertTrue(bag.hasClassKey(1) && bag.hasClassKey(4));
        assertTrue(bag.dataHasSameUUID(new NSData(tlv)));
        // Two bags built from the same password still differ by UUID, so the check compares the
        // bag's identity, not the password.
        assertFalse(bag.dataHasSameUUID(new NSData(TestKeybag.build("secret"))));
        assertFalse(bag.dataHasSameUUID(new NSData(new byte[] { 1, 2, 3 })));
        // Dropping the last byte leaves the TLV data malformed, and the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new Keybag(Arrays.copyOf(tlv, tlv.length - 1)));
    }

    @Test
    void encryptedFileDecryptsToRecordLength() throws Exception {
        Keybag bag = new Keybag(TestKeybag.build(""));
        assertTrue(bag.unlock(""));
        byte[] plain = new byte[1000];
        new SecureRandom().nextBytes(plain);
        byte[] fileKey = new byte[32];
        new SecureRandom().nextBytes(fileKey);
        File in = Files.write(dir.resolve("plain"), plain).toFile();
        File enc = dir.resolve("enc").toFile();
        Keybag.AESEncrypt(fileKey, in, enc);
        // AES works in 16-byte blocks: 1000 bytes round up to 63 blocks, which is 1008 bytes.
        assertEquals(1008, enc.length());

        MBDB.Record r = new MBDB.Record("HomeDomain", "Library/x.db");
        r.encryptionKey = bag.wrapFileKey(3, fileKey);
        r.protectionClass = 2; // the blob's class prefix wins
        r.length = BigInteger.valueOf(plain.length);
        File out = Files.createFile(dir.resolve("out")).toFile();
        // The decrypted output is cut back to the record's length of 1000, so padding is dropped.
        EncryptionReader.decryptFile(enc, r, bag, out);
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));

        // A shorter record length truncates the stream, so only the first 990 bytes come back.
        r.length = BigInteger.valueOf(990);
        try (InputStream is = EncryptionReader.openEncryptedFileForRead(enc, r, bag)) {
            assertArrayEquals(Arrays.copyOf(plain, 990), is.readAllBytes());
        }
        // without a keybag the file is read as it is
        try (InputStream is = EncryptionReader.openEncryptedFileForRead(enc, r, null)) {
            assertArrayEquals(Files.readAllBytes(enc.toPath()), is.readAllBytes());
        }
        Keybag other = new Keybag(TestKeybag.build(""));
        assertTrue(other.unlock(""));
        // A different bag cannot unwrap this key, so opening the file with it fails with
        // IOException.
        assertNull(other.unwrapFileKey(r.encryptionKey, 3));
        assertThrows(java.io.IOException.class, () -> EncryptionReader.openEncryptedFileForRead(enc, r, other));
    }

    @Test
    void hardLinkSharesTheFileAndCopyReplacesWithoutWritingThrough() throws Exception {
        Path a = Files.writeString(dir.resolve("a"), "original");
        Path b = dir.resolve("b");
        assertTrue(PDB.hardLinkFile(a.toString(), b.toString()));
        // unix:ino is the inode number; equal inodes show that b is a hard link to a, not a copy.
        assertEquals(Files.getAttribute(a, "unix:ino"), Files.getAttribute(b, "unix:ino"));
        // Linking fails when the target already exists.
        assertFalse(PDB.hardLinkFile(a.toString(), b.toString()));

        Path src = Files.writeString(dir.resolve("src"), "new");
        PDB.copyFile(src.toFile(), b.toFile());
        assertEquals("new", Files.readString(b));
        assertEquals("original", Files.readString(a));
        // copyFile replaced b with a new file instead of writing through the link, so a keeps its
        // text.
        assertNotEquals(Files.getAttribute(a, "unix:ino"), Files.getAttribute(b, "unix:ino"));
    }

    @Test
    void unencryptedOrKeylessBackupNeedsNoDialog() throws Exception {
        NSDictionary d = new NSDictionary();
        d.put("IsEncrypted", false);
        XMLPropertyListWriter.write(d, dir.resolve("Manifest.plist").toFile());
        org.apache.commons.lang3.Pair<Keybag, Boolean> p = EncryptionReader.getKeybag(dir.toFile(), "p", "");
        assertNull(p.left);
        assertEquals(Boolean.FALSE, p.right);

        // A non-boolean IsEncrypted with no BackupKeyBag still gives no keybag, but the flag comes
        // back TRUE.
        d.put("IsEncrypted", "Yes");
        XMLPropertyListWriter.write(d, dir.resolve("Manifest.plist").toFile());
        p = EncryptionReader.getKeybag(dir.toFile(), "p", "");
        assertNull(p.left);
        assertEquals(Boolean.TRUE, p.right);
    }
}
