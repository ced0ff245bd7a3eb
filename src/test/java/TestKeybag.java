/*
 * Builds keybag bytes as tag-length-value entries, each a four-letter ASCII tag, a 4-byte
 * big-endian length and the value. A 256-bit key is derived from the password with
 * PBKDF2-HMAC-SHA1 over a random 20-byte salt and 1000 rounds. For each of classes 1 to 4, a fresh
 * random 32-byte key is AES-wrapped under that derived key. Header entries come first, then one
 * group per class, each starting with its own UUID.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Test helper: BackupKeyBag TLV bytes whose classes 1-4 unlock with the given password.
public class TestKeybag {
    static byte[] build(String password) {
        try {
            SecureRandom rnd = new SecureRandom();
            byte[] salt = new byte[20];
            rnd.nextBytes(salt);
            int iter = 1000;
            byte[] passcodeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iter, 256)).getEncoded();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tag(out, "VERS", intBytes(3));
            tag(out, "TYPE", intBytes(1));
            tag(out, "UUID", random(rnd, 16));
            tag(out, "WRAP", intBytes(0));
            tag(out, "SALT", salt);
            tag(out, "ITER", intBytes(iter));
            for (int cls = 1; cls <= 4; cls++) {
                // A new cipher is made for each class; the 32-byte key wraps to 40 bytes.
                Cipher c = Cipher.getInstance("AESWrap");
                c.init(Cipher.WRAP_MODE, new SecretKeySpec(passcodeKey, "AES"));
                tag(out, "UUID", random(rnd, 16));
                tag(out, "CLAS", intBytes(cls));
                tag(out, "WRAP", intBytes(2));
                tag(out, "KTYP", intBytes(0));
                tag(out, "WPKY", c.wrap(new SecretKeySpec(random(rnd, 32), "AES")));
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static byte[] random(SecureRandom rnd, int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    private static byte[] intBytes(int v) {
        // ByteBuffer is big-endian by default, so 3 becomes 00 00 00 03.
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static void tag(ByteArrayOutputStream out, String tag, byte[] value) {
        out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(intBytes(value.length));
        out.writeBytes(value);
    }
}
