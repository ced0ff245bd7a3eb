/*
 * Parses a backup keybag and holds its class keys once a password unlocks it. The constructor
 * walks the tag-length-value entries, taking SALT and ITER from the header and grouping each later
 * UUID with its CLAS, WRAP and WPKY tags into a class entry. unlock derives a key from the
 * password with PBKDF2 and AES-unwraps the class keys, which unwrapFileKey and wrapFileKey then
 * use for per-file keys. Before a successful unlock the class key map is empty, so those two find
 * no key.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.dd.plist.NSData;

// An iOS backup keybag (BackupKeyBag of Manifest.plist): TLV entries, big-endian lengths and ints.
public class Keybag {
    /**
     * Set by the first UUID tag only; dataHasSameUUID compares keybags by it.
     */
    private byte[] uuid;
    private byte[] salt;
    /**
     * Stays -1 until an ITER tag is read; the constructor rejects any value not above zero.
     */
    private int iter = -1;
    /**
     * CLAS stays -1 and WRAP 0 when their tags are missing from a class entry.
     */
    private final ArrayList<int[]> classInfo = new ArrayList<int[]>(); // {class, wrap}
    /**
     * Parallel to classInfo: entry i is the wrapped key of class entry i, or null when that entry
     * had no WPKY tag.
     */
    private final ArrayList<byte[]> classWpky = new ArrayList<byte[]>();
    private HashMap<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>(); // read-only once unlocked

    // Parses only; IllegalArgumentException on a malformed keybag.
    Keybag(byte[] keybagTlv) {
        ByteBuffer b = ByteBuffer.wrap(keybagTlv);
        int[] cur = null;
        byte[] curWpky = null;
        while (b.hasRemaining()) {
            // Each entry starts with a 4-byte ASCII tag and a 4-byte length, so fewer than 8
            // remaining bytes cannot hold one.
            if (b.remaining() < 8) {
                throw new IllegalArgumentException("truncated keybag entry");
            }
            byte[] t = new byte[4];
            b.get(t);
            String tag = new String(t, StandardCharsets.US_ASCII);
            int len = b.getInt();
            // A negative length, or one past the end of the data, stops parsing instead of reading
            // beyond the buffer.
            if (len < 0 || len > b.remaining()) {
                throw new IllegalArgumentException("truncated keybag entry " + tag);
            }
            byte[] v = new byte[len];
            b.get(v);
            if (tag.equals("UUID")) {
                // Only the first UUID names the keybag; each later one closes the current class
                // entry and opens a new one.
                if (uuid == null) {
                    uuid = v;
                } else {
                    if (cur != null) {
                        classInfo.add(cur);
                        classWpky.add(curWpky);
                    }
                    cur = new int[] { -1, 0 };
                    curWpky = null;
                }
            } else if (cur != null) {
                if (tag.equals("CLAS")) {
                    cur[0] = intValue(v);
                } else if (tag.equals("WRAP")) {
                    cur[1] = intValue(v);
                } else if (tag.equals("WPKY")) {
                    curWpky = v;
                }
            } else if (tag.equals("SALT")) {
                salt = v;
            } else if (tag.equals("ITER")) {
                iter = intValue(v);
            }
        }
        // The last class entry has no following UUID, so it is stored after the loop.
        if (cur != null) {
            classInfo.add(cur);
            classWpky.add(curWpky);
        }
        if (salt == null || iter <= 0) {
            throw new IllegalArgumentException("keybag without SALT or ITER");
        }
    }

    private static int intValue(byte[] v) {
        // Every numeric tag must hold exactly four bytes, read as a big-endian int.
        if (v.length != 4) {
            throw new IllegalArgumentException("keybag int of " + v.length + " bytes");
        }
        return ByteBuffer.wrap(v).getInt();
    }

    // false = wrong password; on success the passcode-wrapped class keys are kept.
    boolean unlock(String password) {
        HashMap<Integer, byte[]> keys = new HashMap<Integer, byte[]>();
        try {
            byte[] passcodeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iter, 256)).getEncoded();
            for (int i = 0; i < classInfo.size(); i++) {
                int[] info = classInfo.get(i);
                // Bit 2 of WRAP marks a passcode-wrapped key; classes without it are skipped.
                if ((info[1] & 2) == 0) {
                    continue;
                }
                byte[] wpky = classWpky.get(i);
                if (wpky == null) {
                    return false;
                }
                // AES key wrap checks integrity, so a wrong password makes unwrap throw and unlock
                // return false.
                byte[] key = unwrap(passcodeKey, wpky);
                // Only WRAP exactly 2 is kept; a WRAP of 3, for example, is unwrapped, which still
                // checks the password, but not stored.
                if (info[1] == 2) {
                    keys.put(info[0], key);
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        // The map is replaced only after every class unwrapped, so a failed attempt leaves earlier
        // keys in place.
        classKeys = keys;
        return true;
    }

    private static byte[] unwrap(byte[] kek, byte[] wrapped) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AESWrap");
        c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
        return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
    }

    private static byte[] wrap(byte[] kek, byte[] key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AESWrap");
        c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
        return c.wrap(new SecretKeySpec(key, "AES"));
    }

    public static boolean canCheckCryptoKeysWithoutSettings() {
        try {
            // True when the runtime allows 256-bit AES, which the 32-byte keys used here need.
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    // AES-256-CBC, zero IV, PKCS#7. The output is deleted first: it may be a hard link into the original backup.
    public static void AESEncrypt(byte[] fileKey, File plainIn, File encryptedOut) throws IOException, GeneralSecurityException {
        if (fileKey == null) {
            throw new InvalidKeyException("no file key");
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
        Files.deleteIfExists(encryptedOut.toPath());
        try (InputStream in = new BufferedInputStream(new FileInputStream(plainIn));
                OutputStream out = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(encryptedOut)), c)) {
            // Closing the CipherOutputStream writes the final padded block, so the file is
            // complete only after the try block ends.
            in.transferTo(out);
        }
    }

    // Compares the header UUIDs; no password needed, never throws.
    public boolean dataHasSameUUID(NSData otherKeybag) {
        try {
            // The other keybag is parsed in full, so one without SALT or ITER, or a null argument,
            // counts as different.
            return Arrays.equals(uuid, new Keybag(otherKeybag.bytes()).uuid);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // keyBlob: little-endian class, then the 40-byte wrapped file key. Returns the 32-byte key or null.
    public byte[] unwrapFileKey(byte[] keyBlob, int protectionClass) {
        if (keyBlob == null || keyBlob.length < 44) {
            return null;
        }
        // The first four bytes name the wrapping class, little-endian unlike the keybag's own
        // ints.
        int prefix = ByteBuffer.wrap(keyBlob, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Bytes 4 to 43 are a 32-byte key plus the 8-byte integrity block of AES key wrap; later
        // bytes are ignored.
        byte[] wrapped = Arrays.copyOfRange(keyBlob, 4, 44);
        // Tried in order: the blob's class, the record's class, then every class key; the
        // integrity check rejects wrong keys.
        ArrayList<byte[]> tries = new ArrayList<byte[]>();
        tries.add(classKeys.get(prefix));
        tries.add(classKeys.get(protectionClass));
        tries.addAll(classKeys.values());
        for (byte[] k : tries) {
            if (k == null) {
                continue;
            }
            try {
                return unwrap(k, wrapped);
            } catch (GeneralSecurityException | RuntimeException e) {
                // not this class key
            }
        }
        return null;
    }

    public byte[] wrapFileKey(int protectionClass, byte[] fileKey) throws GeneralSecurityException {
        byte[] k = classKeys.get(protectionClass);
        if (k == null) {
            throw new InvalidKeyException("no key for protection class " + protectionClass);
        }
        // A 32-byte file key wraps to 40 bytes, filling the 44-byte blob after the class, as
        // unwrapFileKey expects.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(protectionClass).put(wrap(k, fileKey)).array();
    }

    public boolean hasClassKey(int protectionClass) {
        return classKeys.get(protectionClass) != null;
    }
}
