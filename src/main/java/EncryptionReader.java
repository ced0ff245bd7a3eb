/*
 * Unlocks encrypted iTunes backups and reads their files. getKeybag reads Manifest.plist and
 * checks IsEncrypted. It then hands the BackupKeyBag bytes to getKeybagFromFile, which parses them
 * into a Keybag, tries a given password and then asks the user until the keybag unlocks or the
 * user cancels. The unlocked Keybag is passed to openEncryptedFileForRead or decryptFile, which
 * unwrap the per-file key from the MBDB record and decrypt with AES-CBC. The dialog is built on
 * the SWT UI thread, so a worker thread calling in blocks until it closes.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

// Reads encrypted backups: the keybag from Manifest.plist (asking for the password) and the file contents.
public class EncryptionReader {
    /**
     * Shown in red on each dialog after the first wrong password within one getKeybagFromFile
     * call.
     */
    private static final String RETRY_LINE = "That password did not unlock this backup. Please try again.";

    // left: the unlocked keybag or null; right: whether the backup is encrypted. Never null.
    public static Pair<Keybag, Boolean> getKeybag(File backupFolder, String prompt, String subPrompt) {
        NSDictionary dict;
        try {
            File manifest = new File(backupFolder, "Manifest.plist");
            // A backup without a top-level Manifest.plist is looked up in its Snapshot subfolder
            // instead.
            if (!manifest.exists()) {
                manifest = new File(new File(backupFolder, "Snapshot"), "Manifest.plist");
            }
            // A parse error, or a root that is not a dictionary (ClassCastException), lands in the
            // catch and reports the backup as unencrypted.
            dict = (NSDictionary) PropertyListParser.parse(manifest);
        } catch (Exception e) {
            return new Pair<Keybag, Boolean>(null, Boolean.FALSE);
        }
        if (dict == null || !isEncryptedAsBoolean(dict.objectForKey("IsEncrypted"))) {
            return new Pair<Keybag, Boolean>(null, Boolean.FALSE);
        }
        // Passing true keeps asking until the password is right or the user cancels; a cancel
        // still reports the backup as encrypted, with a null keybag.
        Pair<Keybag, String> kp = getKeybagFromFile(dict, prompt, subPrompt, true, null);
        return new Pair<Keybag, Boolean>(kp == null ? null : kp.left, Boolean.TRUE);
    }

    // left: the unlocked keybag or null; right: the password that unlocked it.
    public static Pair<Keybag, String> getKeybagFromFile(NSDictionary manifest, String prompt, String subPrompt,
            boolean retryUntilCorrect, String passwordToTry) {
        NSObject data = manifest.objectForKey("BackupKeyBag");
        // A missing or non-data BackupKeyBag gives no keybag and never shows the dialog; so does a
        // keybag that fails to parse below.
        if (!(data instanceof NSData)) {
            return new Pair<Keybag, String>(null, null);
        }
        Keybag keybag;
        try {
            keybag = new Keybag(((NSData) data).bytes());
        } catch (IllegalArgumentException e) {
            return new Pair<Keybag, String>(null, null);
        }
        // A known password is tried silently first; when it fails, the user is asked as if none
        // had been given.
        if (passwordToTry != null && keybag.unlock(passwordToTry)) {
            return new Pair<Keybag, String>(keybag, passwordToTry);
        }
        // retry is false only for the first dialog, so the red retry line appears from the second
        // one on.
        boolean retry = false;
        while (true) {
            String password = askPassword(prompt, subPrompt, retry);
            if (password == null) {
                return new Pair<Keybag, String>(null, null);
            }
            if (keybag.unlock(password)) {
                return new Pair<Keybag, String>(keybag, password);
            }
            // With retryUntilCorrect false the user gets one attempt, and a wrong password returns
            // nulls just like a cancel.
            if (!retryUntilCorrect) {
                return new Pair<Keybag, String>(null, null);
            }
            retry = true;
        }
    }

    // The "Backup Password" dialog on the UI thread; the typed text, or null for Cancel or close.
    private static String askPassword(final String prompt, final String subPrompt, final boolean retry) {
        final Display display = Display.getDefault();
        // A one-element array lets the Runnable hand back the text, since it cannot assign a local
        // variable.
        final String[] answer = new String[1];
        Runnable r = new Runnable() {
            public void run() {
                // The dialog is parented to the active shell, else to the first shell not yet
                // disposed, else made top-level on the display.
                Shell parent = display.getActiveShell();
                if (parent == null) {
                    for (Shell s : display.getShells()) {
                        if (!s.isDisposed()) {
                            parent = s;
                            break;
                        }
                    }
                }
                int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
                final Shell shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
                shell.setText("Backup Password");
                shell.setLayout(new GridLayout(2, false));
                addLabel(shell, prompt, null);
                if (subPrompt != null && subPrompt.length() > 0) {
                    addLabel(shell, subPrompt, null);
                }
                if (retry) {
                    addLabel(shell, RETRY_LINE, display.getSystemColor(SWT.COLOR_RED));
                }
                final Text text = new Text(shell, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
                text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                Button cancel = new Button(shell, SWT.PUSH);
                cancel.setText("Cancel");
                cancel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
                Button ok = new Button(shell, SWT.PUSH);
                ok.setText("OK");
                shell.setDefaultButton(ok);
                // Cancel, like closing the window, disposes without setting answer[0], so null
                // comes back; OK stores the text, possibly empty, before disposing.
                cancel.addListener(SWT.Selection, e -> shell.dispose());
                ok.addListener(SWT.Selection, e -> {
                    answer[0] = text.getText();
                    shell.dispose();
                });
                shell.pack();
                shell.open();
                // This nested event loop keeps the UI alive and returns only once the shell is
                // disposed, so the dialog acts as a blocking call.
                while (!shell.isDisposed()) {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            }
        };
        // On the UI thread the dialog runs directly; from any other thread syncExec blocks the
        // caller until the Runnable, dialog loop included, has finished.
        if (Display.getCurrent() == display) {
            r.run();
        } else {
            display.syncExec(r);
        }
        return answer[0];
    }

    private static void addLabel(Shell shell, String s, org.eclipse.swt.graphics.Color color) {
        Label l = new Label(shell, SWT.WRAP);
        l.setText(s);
        if (color != null) {
            l.setForeground(color);
        }
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // The width hint fixes the wrapping width, so long prompts wrap instead of widening the
        // dialog.
        gd.widthHint = 480;
        l.setLayoutData(gd);
    }

    // Null → false; NSNumber → its boolean; NSString → "yes" or "true", ignoring case.
    public static boolean isEncryptedAsBoolean(NSObject isEncryptedValue) {
        if (isEncryptedValue instanceof NSNumber) {
            return ((NSNumber) isEncryptedValue).boolValue();
        }
        if (isEncryptedValue instanceof NSString) {
            String s = isEncryptedValue.toString();
            return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true");
        }
        return false;
    }

    // Streams the plaintext, cut to the record's length; the plain file without a keybag or key.
    public static InputStream openEncryptedFileForRead(File file, MBDB.Record record, Keybag keybag) throws IOException {
        // Records without a key, or callers without an unlocked keybag, get the stored bytes
        // unchanged.
        if (keybag == null || !record.hasEncryptionKey()) {
            return new BufferedInputStream(new FileInputStream(file));
        }
        // A null key means none of this keybag's class keys unwrapped the blob, which ends the
        // read with an IOException.
        byte[] key = keybag.unwrapFileKey(record.encryptionKey, record.protectionClass);
        if (key == null) {
            throw new IOException("No file key for " + record.domain + "-" + record.path);
        }
        Cipher c;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is sixteen zero bytes, the same parameters Keybag.AESEncrypt uses, so files
            // written there read back here.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        InputStream in = new CipherInputStream(new BufferedInputStream(new FileInputStream(file)), c);
        long len = record.length.longValue();
        // Only a positive length bounds the stream: for length 1000 at most 1000 plaintext bytes
        // are read, while length 0 leaves the whole decrypted content.
        if (len > 0) {
            in = BoundedInputStream.builder().setInputStream(in).setMaxCount(len).get();
        }
        return in;
    }

    // Writes the exact plaintext to a fresh plainOut (deleted first, never written through).
    public static void decryptFile(File encryptedIn, MBDB.Record record, Keybag keybag, File plainOut) throws IOException {
        // Files.copy refuses an existing target, and deleting first also breaks any hard link so
        // the linked file keeps its bytes.
        Files.deleteIfExists(plainOut.toPath());
        try (InputStream in = openEncryptedFileForRead(encryptedIn, record, keybag)) {
            Files.copy(in, plainOut.toPath());
        }
    }
}
