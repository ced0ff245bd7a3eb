/*
 * Drives one ACTIVITY-kind ActXfer window through a fixed sequence against a synthetic backup B1:
 * list, analysis, customise, clean, restore, delete. Methods run in name order (a1, a1b, a2
 * through a6) and share static state, so each test starts on the page the previous one left. The
 * copy folder found in a4 is reused in a5 and a6. open() builds B1 with five files, one of them
 * truncated on disk, and a Status.plist in a mid-upload state; later tests check how the app
 * reports and rewrites these.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import com.dd.plist.NSDictionary;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** ACTIVITY jobs, one ActXfer window walked through in order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ActivityJobsTest {
    static {
        // Set during class initialisation, so the kind is already in place when open() constructs
        // the window.
        Kind.softwareKind = Kind.SoftwareKind.ACTIVITY;
    }

    static ActXfer ui;
    /**
     * copy is the cleaned folder the app creates; it stays null until a4 reads its name from the
     * page.
     */
    static File root, copy;
    static BackupFixture b1;
    /**
     * Records of B1's files, kept so later tests can find each one by backupLocation() in B1 or in
     * the copy.
     */
    static MBDB.Record health, healthCut, sms, voicemail, other;

    @BeforeAll
    static void open() throws Exception {
        // A refused local port: no update notice and no network.
        System.setProperty("licence.server", "http://127.0.0.1:9");
        root = BackupFixture.newRoot();
        b1 = new BackupFixture(root, "B1", "0123456789abcdef0123456789abcdef01234567");
        health = b1.file("HealthDomain", "Health/healthdb.sqlite", 100);
        healthCut = b1.file("HealthDomain", "Health/healthdb_secure.sqlite", 100);
        // Cuts the data file to 40 bytes after its record was made from 100, so the manifest's
        // length no longer matches; a2 expects this file, and only this one, under
        // #incorrect_size.
        try (RandomAccessFile f = new RandomAccessFile(new File(b1.dir, healthCut.backupLocation()), "rw")) {
            f.setLength(40);
        }
        sms = b1.file("HomeDomain", "Library/SMS/sms.db", 64);
        voicemail = b1.file("HomeDomain", "Library/Voicemail/1.amr", 64);
        other = b1.file("HomeDomain", "Library/Preferences/x.plist", 64);
        b1.write();
        // Puts B1's status in a mid-backup state; a5 checks that the copy comes back as
        // finished/new.
        b1.plist("Status.plist", "SnapshotState", "uploading");
        b1.plist("Status.plist", "BackupState", "empty");
        ui = new ActXfer(UiTestSupport.display());
        UiTestSupport.recordCrashes();
        ui.getShell().open();
        onPage("repair_welcome.html");
    }

    @AfterAll
    static void close() {
        UiTestSupport.close(ui);
    }

    static void await(String what, BooleanSupplier c) {
        UiTestSupport.await(ui, what, c, UiTestSupport.T);
    }

    static void awaitJs(String expr) {
        UiTestSupport.awaitJs(ui, expr, UiTestSupport.T);
    }

    static boolean jsTrue(String expr) {
        // Boolean.TRUE.equals treats a null or non-boolean script result as false instead of
        // failing on unboxing.
        return Boolean.TRUE.equals(UiTestSupport.js(ui, expr));
    }

    static void onPage(String name) {
        UiTestSupport.onPage(ui, "res/actxfer/" + name, UiTestSupport.T);
    }

    static void listPage() {
        onPage("repair_backup_select.html");
        // The list fills in asynchronously; #done_loading_info appears once it is complete.
        awaitJs("$('#done_loading_info').is(':visible')");
    }

    @Test
    void a1ListWarnsAboutUnencryptedOnly() throws Exception {
        // B2 is encrypted with a password, so the list can be checked for warning on the
        // unencrypted B1 only.
        BackupFixture b2 = new BackupFixture(root, "B2", "fedcba9876543210fedcba9876543210fedcba98");
        b2.file("HealthDomain", "Health/healthdb.sqlite", 100);
        b2.encrypt("pw");
        b2.write();
        UiTestSupport.click(ui, "a[href=\"repair_backup_select.html\"]");
        listPage();
        // Selector prefix for list links whose href contains %2F (an encoded slash) followed by B;
        // each assertion appends the digit and the closing bracket.
        String entry = "#backup_list a[href*=\"%2FB";
        assertTrue(jsTrue("$('" + entry + "1\"] img[src=\"warning-icon.png\"]').length == 1"), "B1 unwarned");
        assertTrue(jsTrue("$('" + entry + "2\"]').length == 1"), "B2 not listed");
        assertTrue(jsTrue("$('" + entry + "2\"] img[src=\"warning-icon.png\"]').length == 0"), "B2 warned");
        assertFalse(UiTestSupport.text(ui, "#backup_list a[href*=\"%2FB2\"]").contains("not encrypted"));
    }

    @Test
    void a1bOpenBackupFolderKeepsTheList() {
        UiTestSupport.click(ui, "a[href=\"openBackups://\"]");
        // The condition never holds, so this pumps events for two seconds to let any navigation
        // happen before the page is checked.
        UiTestSupport.pumpUntil(() -> false, 2000);
        assertTrue(UiTestSupport.page(ui).endsWith("res/actxfer/repair_backup_select.html"), UiTestSupport.page(ui));
    }

    @Test
    void a2ReviewShowsHealthAndTruncatedFile() {
        UiTestSupport.click(ui, "#backup_list a[href*=\"%2FB1\"]");
        onPage("repair_analyze.html");
        // Next is enabled only after analysis finishes, so both conditions are awaited together.
        awaitJs("$('#analysis_results').is(':visible') && !$('#next_button').hasClass('disabled')");
        assertTrue(UiTestSupport.visible(ui, "#has_health"));
        assertTrue(UiTestSupport.visible(ui, "#incorrect_size"));
        String sizes = UiTestSupport.text(ui, "#incorrect_size");
        assertTrue(sizes.contains("HealthDomain") && sizes.contains("Health/healthdb_secure.sqlite"), sizes);
        // This file still has its full 100 bytes, so it must not be reported as wrong-sized.
        assertFalse(sizes.contains("Health/healthdb.sqlite"), sizes);
    }

    @Test
    void a3TrialChoosesHealthOnly() {
        UiTestSupport.click(ui, "#next_button");
        onPage("customize.html");
        // Waits until the form is set up: the health box enabled and the #need_code prompt
        // visible.
        awaitJs("!$('#health').prop('disabled') && $('#need_code').is(':visible')");
        assertTrue(jsTrue("$('#health').prop('checked')"));
        // Without a code, SMS and voicemail stay disabled and unchecked even though B1 holds files
        // for both.
        for (String box : new String[] {"#sms", "#voicemail"}) {
            assertTrue(jsTrue("$('" + box + "').prop('disabled') && !$('" + box + "').prop('checked')"), box);
        }
        assertTrue(UiTestSupport.visible(ui, ".trialmode"));
    }

    @Test
    void a4CleanLinksHealthOnlyAndCutsInfoPlist() throws Exception {
        UiTestSupport.click(ui, "a[href=\"clean.html\"]");
        onPage("clean.html");
        awaitJs("$('#move-to-restore-activate').is(':visible')");
        // #our_folder shows the copy's folder name, which is resolved against the backup root.
        copy = new File(root, UiTestSupport.text(ui, "#our_folder"));
        assertEquals("0", Files.readAllLines(new File(copy, "dat.dpc").toPath()).get(0).trim());
        for (MBDB.Record r : new MBDB.Record[] {health, healthCut}) {
            // isSameFile is true for two paths to one file, so the health files were hard-linked
            // into the copy rather than duplicated.
            assertTrue(Files.isSameFile(new File(b1.dir, r.backupLocation()).toPath(),
                    new File(copy, r.backupLocation()).toPath()), r.path);
        }
        // Records outside the health selection get no data file in the copy.
        for (MBDB.Record r : new MBDB.Record[] {sms, voicemail, other}) {
            assertFalse(new File(copy, r.backupLocation()).exists(), r.path);
        }
        NSDictionary info = BackupFixture.readPlist(new File(copy, "Info.plist"));
        // Only these five keys survive: Unique Identifier from the fixture is dropped and the
        // display name is replaced, while Product Type is kept.
        assertEquals(Set.of("Device Name", "Display Name", "Product Version", "Product Type", "Last Backup Date"),
                info.keySet());
        assertEquals("Vaultmend Cleaned Test iPhone", info.objectForKey("Display Name").toString());
        assertEquals("iPhone7,2", info.objectForKey("Product Type").toString());
    }

    @Test
    void a4bWritingALinkedFileLeavesTheOriginal() throws Exception {
        // Runs CopyCache directly on a fresh temporary folder, independent of the window's state.
        CopyCache cc = new CopyCache(b1.dir, Files.createTempDirectory("copy").toFile());
        String name = other.backupLocation();
        assertNotNull(cc.linkIfNeeded(name));
        // The file returned for writing must not share storage with B1's file, so writing one byte
        // leaves the original at 64 bytes.
        Files.write(cc.copyForWriteIfNeeded(name).toPath(), new byte[] {1});
        assertEquals(64, new File(b1.dir, name).length());
    }

    @Test
    void a5RestoreKeepsAllowedRecordsOnly() throws Exception {
        UiTestSupport.click(ui, "#move-to-restore-activate");
        onPage("restore.html");
        awaitJs("$('#restore_instructions').is(':visible')");
        // Reads the copy's rewritten Manifest.mbdb.
        ArrayList<MBDB.Record> records = MBDB.parseMBDB(copy);
        Set<String> files = new TreeSet<String>();
        for (MBDB.Record r : records) {
            // Every remaining record is either needed for an error-free restore or is health data.
            assertTrue(r.isNeededForNoErrors() || r.isNeededForHealthData(), r.domain + " " + r.path);
            if (r.isBackedUpFile()) {
                files.add(r.path);
            }
        }
        // Only records with isBackedUpFile true are compared, so records without data may remain
        // without affecting this set.
        assertEquals(Set.of(health.path, healthCut.path), files);
        NSDictionary manifest = BackupFixture.readPlist(new File(copy, "Manifest.plist"));
        // The fixture's single application entry has been removed from Manifest.plist.
        assertEquals(0, ((NSDictionary) manifest.objectForKey("Applications")).count());
        NSDictionary status = BackupFixture.readPlist(new File(copy, "Status.plist"));
        // The uploading/empty state set in open() has been reset in the copy.
        assertEquals("finished", status.objectForKey("SnapshotState").toString());
        assertEquals("new", status.objectForKey("BackupState").toString());
    }

    @Test
    void a6DeleteOwnCopy() {
        UiTestSupport.go(ui, "repair_backup_select.html");
        listPage();
        // Only the app's own copy gets a delete button; B1 and B2 do not.
        assertTrue(jsTrue("$('#backup_list button').length == 1"), "one delete button, for the copy");
        UiTestSupport.click(ui, "#backup_list button");
        // Deletion runs asynchronously, so the folder is polled until it is gone.
        await("copy deleted", () -> !copy.exists());
        listPage();
        // The list is back to the two original backups with no delete buttons, and B1 is left
        // intact.
        awaitJs("$('#backup_list a').length == 2 && $('#backup_list button').length == 0");
        assertTrue(b1.dir.isDirectory());
    }
}
