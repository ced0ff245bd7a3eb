/*
 * Drives one repair-mode browser window through the backup repair flow, using a local licence
 * server and a folder of hand-made backups. Tests run in method-name order and share static state:
 * the copies made in r3 are reopened, damaged and deleted by r4 to r7, so those tests cannot run
 * alone. Page state is checked through jQuery expressions polled until true, and licence requests
 * are observed through the server log.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.dd.plist.NSDictionary;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** REPAIR jobs, one CleanerBrowser window walked through in order. */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class RepairJobsTest {
    static {
        // Set in the static initializer so the mode is in place before open() builds the window.
        Kind.softwareKind = Kind.SoftwareKind.REPAIR;
    }

    static final String UDID = "0123456789ABCDEF0123456789ABCDEF01234567";
    static CleanerBrowser ui;
    static Process server;
    static File log, root, copy1, copy2;
    static BackupFixture b1;
    static MBDB.Record good, cut, gone, badHash;

    @BeforeAll
    static void open() throws Exception {
        log = File.createTempFile("licence", ".log");
        server = UiTestSupport.startLicenceServer(log);

        root = BackupFixture.newRoot();
        b1 = new BackupFixture(root, "B1", UDID);
        // good stays intact and serves for the hard-link and in-place corruption checks.
        good = b1.file("HomeDomain", "Library/Preferences/a.plist", 64);
        cut = b1.file("HomeDomain", "Library/Preferences/cut.plist", 100);
        // cut keeps its record length of 100 while its file shrinks to 40 bytes; later, the
        // repaired copy records 40.
        try (RandomAccessFile f = new RandomAccessFile(new File(b1.dir, cut.backupLocation()), "rw")) {
            f.setLength(40);
        }
        gone = b1.file("MediaDomain", "Media/gone.dat", 64);
        // gone loses its file entirely, so only its record remains.
        Files.delete(new File(b1.dir, gone.backupLocation()).toPath());
        badHash = b1.file("HomeDomain", "Library/Preferences/hash.plist", 64);
        // badHash keeps its size, but its content becomes 64 zero bytes, so only a hash check
        // catches it.
        Files.write(new File(b1.dir, badHash.backupLocation()).toPath(), new byte[64]);
        // A file in an app domain, which analysis reports as an app that is not installed.
        b1.file("AppDomain-com.gone.app", "Documents/a", 16);
        b1.write();
        // Unfinished status values in the source, used later to show that the copy is rewritten
        // while the source is left alone.
        b1.plist("Status.plist", "SnapshotState", "uploading");
        b1.plist("Status.plist", "BackupState", "empty");

        // R1's odd children, and R2's garbage database.
        BackupFixture b9 = new BackupFixture(root, "B9", "FEDCBA9876543210FEDCBA9876543210FEDCBA98");
        // B9's manifest is not a database, and r2 expects analysis to offer a rebuild for it.
        Files.write(new File(b9.dir, "Manifest.mbdb").toPath(), "not a database".getBytes());
        // An empty folder and a loose file: the list shows the folder as a possibly corrupt backup
        // and leaves the file out.
        new File(root, "Corrupt1").mkdir();
        Files.write(new File(root, "stray").toPath(), new byte[10]);
        BackupFixture bad = new BackupFixture(root, "Bad", UDID);
        // Bad shares B1's UDID and has a dpc.dpc whose content is not a number; r1 expects the
        // list to leave it out.
        Files.write(new File(bad.dir, "dpc.dpc").toPath(), "abc\n".getBytes());

        ui = new CleanerBrowser(UiTestSupport.display());
        UiTestSupport.recordCrashes();
        ui.getShell().open();
        onPage("repair_welcome.html");
        // The welcome page's update check has run, so its load event will not name the next page.
        await("update check", () -> logText().contains("GET /latest"));
    }

    @AfterAll
    static void close() {
        UiTestSupport.close(ui);
        server.destroy();
    }

    static void await(String what, BooleanSupplier c) {
        UiTestSupport.await(ui, what, c, UiTestSupport.T);
    }

    static void awaitJs(String expr) {
        UiTestSupport.awaitJs(ui, expr, UiTestSupport.T);
    }

    static void onPage(String page) {
        UiTestSupport.onPage(ui, "res/cleaner/" + page, UiTestSupport.T);
    }

    static void listPage() {
        onPage("repair_backup_select.html");
        awaitJs("$('#done_loading_info').is(':visible')");
    }

    /**
     * Matches list links whose href ends in the URL-encoded slash %2F followed by the folder name.
     */
    static String entry(File dir) {
        return "#backup_list a[href$=\"%2F" + dir.getName() + "\"]";
    }

    static int entries(String selector) {
        return ((Number) UiTestSupport.js(ui, "$('" + selector + "').length")).intValue();
    }

    static void analyze(File dir) {
        UiTestSupport.click(ui, entry(dir));
        onPage("repair_analyze.html");
        // Also waits for Next to lose its disabled class, so the click in repair() is not made too
        // early.
        awaitJs("$('#analysis_results').is(':visible') && !$('#next_button').hasClass('disabled')");
    }

    static File repair() {
        UiTestSupport.click(ui, "#next_button");
        onPage("clean.html");
        awaitJs("$('#move-to-restore-activate').is(':visible')");
        // The page shows only the copy's folder name, so it is resolved against the backup root.
        return new File(root, UiTestSupport.text(ui, "#our_folder"));
    }

    /**
     * Equal unix:ino values mean the copy holds a hard link to the same bytes; this attribute
     * needs a POSIX file system.
     */
    static Object inode(File dir, MBDB.Record r) throws Exception {
        return Files.getAttribute(new File(dir, r.backupLocation()).toPath(), "unix:ino");
    }

    /**
     * Matches by domain and path because parsed records are new objects; returns null when nothing
     * matches.
     */
    static MBDB.Record find(ArrayList<MBDB.Record> records, MBDB.Record r) {
        for (MBDB.Record x : records) {
            if (r.domain.equals(x.domain) && r.path.equals(x.path)) {
                return x;
            }
        }
        return null;
    }

    @Test
    void r1ListShowsFoldersNotFilesNorBadMarks() {
        UiTestSupport.click(ui, "a[href=\"repair_backup_select.html\"]");
        listPage();
        // Expects entries for B1, B9 and Corrupt1 only; the list text becomes the failure message
        // if the count differs.
        assertEquals(3, entries("#backup_list a.list-group-item"), UiTestSupport.text(ui, "#backup_list"));
        assertTrue(UiTestSupport.text(ui, entry(b1.dir)).startsWith("TestPhone - "));
        assertEquals(1, entries(entry(new File(root, "B9"))));
        assertTrue(UiTestSupport.text(ui, entry(new File(root, "Corrupt1")))
                .contains("Possible Corrupt Backup Folder with folder name: Corrupt1"));
    }

    @Test
    void r1bOpenBackupFolderKeepsTheList() {
        UiTestSupport.click(ui, "a[href=\"openBackups://\"]");
        // Pumps events for two seconds with a condition that never holds, so any navigation caused
        // by the click has time to happen.
        UiTestSupport.pumpUntil(() -> false, 2000);
        assertTrue(UiTestSupport.page(ui).endsWith("res/cleaner/repair_backup_select.html"), UiTestSupport.page(ui));
    }

    @Test
    void r2AnalysisShowsEachProblem() throws Exception {
        File b9 = new File(root, "B9");
        analyze(b9);
        assertTrue(UiTestSupport.visible(ui, "#rebuild_mbdb"));
        UiTestSupport.click(ui, "#back_button");
        listPage();
        analyze(b1.dir);
        assertFalse(UiTestSupport.visible(ui, "#rebuild_mbdb"));
        assertTrue(UiTestSupport.visible(ui, "#missing_files"));
        assertTrue(UiTestSupport.visible(ui, "#incorrect_size"));
        assertTrue(UiTestSupport.text(ui, "#incorrect_size").contains("HomeDomain    Library/Preferences/cut.plist"));
        assertTrue(UiTestSupport.visible(ui, "#incorrect_summary"));
        assertTrue(UiTestSupport.text(ui, "#incorrect_summary").contains("Library/Preferences/hash.plist"));
        assertTrue(UiTestSupport.visible(ui, "#not_installed"));
        assertTrue(UiTestSupport.text(ui, "#not_installed").contains("AppDomain-com.gone.app"));
        // The other backups would only be searched for replacements from here on.
        FileUtils.deleteDirectory(b9);
        FileUtils.deleteDirectory(new File(root, "Corrupt1"));
        FileUtils.deleteDirectory(new File(root, "Bad"));
        Files.delete(new File(root, "stray").toPath());
    }

    @Test
    void r3RepairMakesLinkedCopy() throws Exception {
        copy1 = repair();
        assertNotEquals(root, copy1);
        // The first line of each copy's dpc.dpc reads 0.
        assertEquals("0", Files.readAllLines(new File(copy1, "dpc.dpc").toPath()).get(0).trim());
        assertEquals(inode(b1.dir, good), inode(copy1, good));
        assertTrue(UiTestSupport.text(ui, "#savings_detail")
                .contains("Removing reference to missing file in MediaDomain from the backup."));
        // Only the copy's Display Name gets the repaired prefix; the source Info.plist keeps
        // TestPhone.
        assertEquals("Examplesoft Repaired Test iPhone",
                BackupFixture.readPlist(new File(copy1, "Info.plist")).objectForKey("Display Name").toString());
        assertEquals("TestPhone",
                BackupFixture.readPlist(new File(b1.dir, "Info.plist")).objectForKey("Display Name").toString());

        // An encrypted backup: the password is asked for and the copy is made.
        BackupFixture b2 = new BackupFixture(root, "B2", "AAAA56789ABCDEF0123456789ABCDEF01234567");
        MBDB.Record secret = b2.file("HomeDomain", "Library/Preferences/b.plist", 64);
        // The password answer is queued after analysis and before repair(), where the prompt for
        // it appears.
        b2.encrypt("pw");
        b2.write();
        UiTestSupport.go(ui, "repair_backup_select.html");
        listPage();
        analyze(b2.dir);
        UiTestSupport.answerDialog("pw", "OK");
        copy2 = repair();
        assertNotEquals(copy1, copy2);
        assertEquals("0", Files.readAllLines(new File(copy2, "dpc.dpc").toPath()).get(0).trim());
        // The hard-link check holds for the encrypted backup too.
        assertEquals(inode(b2.dir, secret), inode(copy2, secret));
    }

    @Test
    void r4RestoreBehindTheGateRewritesTheCopy() throws Exception {
        UiTestSupport.click(ui, "#move-to-restore-activate");
        onPage("activate.html");
        awaitJs("$('#need_code').is(':visible')");

        // An own finished copy in the list leads to the same gate.
        UiTestSupport.go(ui, "repair_backup_select.html");
        listPage();
        UiTestSupport.click(ui, entry(copy1));
        onPage("activate.html");
        // Leaving before Java filled the page would let its late load event start restore.html twice.
        awaitJs("$('#need_code').is(':visible')");
        // No Manifest.plist: the default one is written.
        Files.delete(new File(copy1, "Manifest.plist").toPath());
        UiTestSupport.go(ui, "restore.html");
        onPage("restore.html");
        awaitJs("$('#restore_instructions').is(':visible')");

        ArrayList<MBDB.Record> records = MBDB.parseMBDB(copy1);
        assertNull(find(records, gone));
        assertNotNull(find(records, good));
        // The record's length now matches the 40-byte file instead of the original 100.
        assertEquals(40, find(records, cut).length.intValue());
        NSDictionary status = BackupFixture.readPlist(new File(copy1, "Status.plist"));
        // The copy's status is reset to finished and new, while the last assertion shows the
        // source still reads uploading.
        assertEquals("finished", status.objectForKey("SnapshotState").toString());
        assertEquals("new", status.objectForKey("BackupState").toString());
        NSDictionary manifest = BackupFixture.readPlist(new File(copy1, "Manifest.plist"));
        // These are values from the default Manifest.plist, written because the test deleted the
        // copy's own.
        assertEquals("9.1", manifest.objectForKey("Version").toString());
        assertEquals(UDID, ((NSDictionary) manifest.objectForKey("Lockdown")).objectForKey("UniqueDeviceID").toString());
        assertEquals("uploading", BackupFixture.readPlist(new File(b1.dir, "Status.plist")).objectForKey("SnapshotState").toString());
    }

    @Test
    void r5RefusedCodeKeepsTheGate() throws Exception {
        UiTestSupport.go(ui, "restore://");
        onPage("activate.html");
        awaitJs("$('#need_code').is(':visible')");
        // Queued answers: the wrong code, then the dismissal of the refusal note.
        UiTestSupport.answerDialog("WRONG-CODE", "OK");
        UiTestSupport.answerDialog(null, "OK");
        Display d = UiTestSupport.display();
        UiTestSupport.click(ui, "#need_code a[href=\"register.html\"]");
        // Waits for the server to log the request and for the dialogs to close, which leaves the
        // main window as the only visible shell.
        await("refusal", () -> logText().contains("POST /register") && visibleShells(d) == 1);
        // One more second lets any late navigation show up before the check that the page is still
        // activate.html.
        UiTestSupport.pumpUntil(() -> false, 1000);
        assertTrue(UiTestSupport.page(ui).endsWith("res/cleaner/activate.html"), UiTestSupport.page(ui));
        assertTrue(UiTestSupport.visible(ui, "#need_code"));
    }

    static String logText() {
        // A read failure yields an empty string, so polling conditions keep waiting until the log
        // appears.
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts only visible shells, so hidden or disposed dialogs do not keep the refusal wait from
     * finishing.
     */
    static int visibleShells(Display d) {
        int n = 0;
        for (Shell s : d.getShells()) {
            n += s.isVisible() ? 1 : 0;
        }
        return n;
    }

    @Test
    void r6AdvancedRepairDropsCorruptFileInPlace() throws Exception {
        int before = MBDB.parseMBDB(copy1).size();
        Path p = new File(copy1, good.backupLocation()).toPath();
        Files.delete(p);
        // Deleting first gives the copy's file a new inode, so B1's hard-linked original keeps its
        // bytes; the new file has the right size but zero content.
        Files.write(p, new byte[64]);
        // The URL carries the device name, the UDID and the copy's absolute path, with the name
        // and path URL-encoded.
        UiTestSupport.go(ui, "bkadvrpr://" + URLEncoder.encode("Test iPhone", "UTF-8") + "/" + UDID + "/"
                + URLEncoder.encode(copy1.getAbsolutePath(), "UTF-8"));
        onPage("repair_advanced.html");
        awaitJs("$('#move-to-restore-activate').is(':visible')");
        ArrayList<MBDB.Record> records = MBDB.parseMBDB(copy1);
        // Advanced repair edits copy1 in place: only the corrupted record goes, and the display
        // name gets the advanced-repair prefix.
        assertEquals(before - 1, records.size());
        assertNull(find(records, good));
        assertTrue(UiTestSupport.text(ui, "#rep_dets").contains("Removing corrupt file inHomeDomain from the backup."));
        assertEquals("Examplesoft Advanced-Repaired Test iPhone",
                BackupFixture.readPlist(new File(copy1, "Info.plist")).objectForKey("Display Name").toString());
    }

    @Test
    void r7DeleteOwnCopy() {
        UiTestSupport.go(ui, "repair_backup_select.html");
        listPage();
        assertEquals(1, entries(entry(copy2)));
        // A page reload clears this marker, so the wait below sees the refreshed list and not the
        // old one.
        UiTestSupport.js(ui, "window.stale = true");
        // The default-styled button inside copy2's entry deletes that copy.
        UiTestSupport.click(ui, entry(copy2) + " button.btn-default");
        await("deletion", () -> !copy2.exists());
        awaitJs("window.stale === undefined && $('#done_loading_info').is(':visible')");
        assertEquals(0, entries(entry(copy2)));
        // copy1 stays listed after copy2 is removed.
        assertEquals(1, entries(entry(copy1)));
    }
}
