/*
 * Runs CLEANER-mode flows in a PhoneReport window against a device directory served by the
 * devicetool program and a backup B1 built once for the class. setUp copies the device tree to a
 * temporary folder, takes the UDID from its 40-hex-digit folder name, and redirects user.home and
 * the backup root. It then fills B1 with an SMS database, attachments, large media, app files and
 * a pathless record. Each test opens its own window through open(), and closeWindow() closes it;
 * the device folder, properties and B1 are shared, so changes such as deleted thumbnails persist
 * into later tests. pdfText extracts text from the generated report for checking.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import com.dd.plist.NSDictionary;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CLEANER jobs in a real PhoneReport window with the device stand-in. */
public class CleanerJobsTest {
    static final long T = UiTestSupport.T;
    /**
     * device is the writable copy of the device tree; home replaces user.home so the report lands
     * in its Desktop folder.
     */
    static File device, root, home;
    static String udid;
    static BackupFixture b;
    static MBDB.Record smsAttachment, download;
    /**
     * One window per test, set by open() and closed after each test.
     */
    PhoneReport ui;

    @BeforeAll
    static void setUp() throws Exception {
        Kind.softwareKind = Kind.SoftwareKind.CLEANER;
        System.setProperty("licence.server", "http://127.0.0.1:9");
        device = Files.createTempDirectory("device").toFile();
        FileUtils.copyDirectory(new File("stubs/device"), device);
        // The tool is run through the device.tool property, so the copy must be executable.
        new File(device, "devicetool").setExecutable(true);
        for (File f : device.listFiles()) {
            // The device tree names its data folder by the UDID; if several names match, the last
            // one listed wins.
            if (f.getName().matches("[0-9a-fA-F]{40}")) {
                udid = f.getName();
            }
        }
        System.setProperty("device.tool", new File(device, "devicetool").getAbsolutePath());
        home = Files.createTempDirectory("home").toFile();
        new File(home, "Desktop").mkdir();
        // writesPdf reads the PDF from this Desktop folder.
        System.setProperty("user.home", home.getAbsolutePath());
        root = BackupFixture.newRoot();
        b = new BackupFixture(root, "B1", udid);
        // The schema joins attachment 1 (IMG_1.jpg) to message 1 from handle +15550001, while
        // IMG_2.jpg added below has no row, so the two attachments differ in whether a message
        // refers to them.
        b.sqlite("HomeDomain", "Library/SMS/sms.db",
                "create table attachment(ROWID integer primary key, filename text)",
                "create table message(ROWID integer primary key, handle_id integer, date integer, is_from_me integer)",
                "create table message_attachment_join(message_id integer, attachment_id integer)",
                "create table handle(ROWID integer primary key, id text)",
                "create table chat_message_join(chat_id integer, message_id integer)",
                "create table chat_handle_join(chat_id integer, handle_id integer)",
                "insert into attachment values(1, '~/Library/SMS/Attachments/ab/12/IMG_1.jpg')",
                "insert into message values(1, 1, 400000000, 0)",
                "insert into message_attachment_join values(1, 1)",
                "insert into handle values(1, '+15550001')");
        smsAttachment = b.file("MediaDomain", "Library/SMS/Attachments/ab/12/IMG_1.jpg", 100);
        b.file("MediaDomain", "Library/SMS/Attachments/cd/34/IMG_2.jpg", 200);
        // 1 << 20 is 1,048,576 zero bytes, shared by a download and a camera-roll video.
        byte[] big = new byte[1 << 20];
        download = b.file("HomeDomain", "Library/Downloads/a.mov", big);
        b.file("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.MOV", big);
        MBDB.Record old = b.file("AppDomain-com.x.app", "Documents/a", 10);
        // The timestamps are set before write() so they reach Manifest.mbdb; the report test
        // expects X App listed as unused.
        old.mtime = old.atime = old.ctime = 1400000000L;
        b.file("AppDomain-com.gone.app", "Documents/b", 10);
        NSDictionary apps = (NSDictionary) BackupFixture.readPlist(new File(b.dir, "Manifest.plist")).objectForKey("Applications");
        // Registers a second application with the same attributes as com.x.app; the report test
        // looks for it by bundle id.
        apps.put("com.gone.app", apps.objectForKey("com.x.app"));
        b.plist("Manifest.plist", "Applications", apps);
        b.records.add(new MBDB.Record("MobileDeviceDomain", null)); // an entry with no path
        // Written last, after the timestamp change and the extra record, so Manifest.mbdb holds
        // every record above.
        b.write();
    }

    @AfterEach
    void closeWindow() {
        if (ui != null) {
            UiTestSupport.close(ui);
        }
    }

    void open() {
        ui = new PhoneReport(UiTestSupport.display());
        UiTestSupport.recordCrashes();
        ui.getShell().open();
        onPage("welcome.html", T);
    }

    /** Then the window's load handler gets time to run, as it reads the URL of whatever page is current. */
    void onPage(String page, long ms) {
        UiTestSupport.onPage(ui, "res/report/" + page, ms);
        UiTestSupport.pumpUntil(() -> false, 500);
    }

    void waitFor(String js, String what) {
        UiTestSupport.awaitJs(ui, js, T);
    }

    void deviceList() {
        UiTestSupport.go(ui, "device-select.html");
        onPage("device-select.html", T);
    }

    /** Clicks the backup in folder name in the list; the analysis starts. */
    void selectBackup(String name) {
        UiTestSupport.go(ui, "backup_select.html");
        onPage("backup_select.html", T);
        // $= matches the end of the href, and with %2F before it only a folder named exactly name
        // matches.
        String link = "#backup_list a[href$=\"%2F" + name + "\"]";
        waitFor("$('" + link + "').length == 1", "backup " + name);
        UiTestSupport.click(ui, link);
    }

    void analyseB1() {
        open();
        selectBackup("B1");
        // Analysis may take longer than a plain page load, hence twice the usual timeout.
        onPage("activate.html", 2 * T);
    }

    @Test
    void choosesConnectedDevice() {
        open();
        deviceList();
        waitFor("$('#done_loading_info').is(':visible')", "device list done");
        String list = UiTestSupport.text(ui, "#device_list");
        // Expects the device's name, the model name mapped from its product type, the iOS version
        // and the UDID in the list.
        assertTrue(list.contains("Example iPhone") && list.contains(Splitter.mapTypeToName("iPhone7,2"))
                && list.contains("iOS 8.4") && list.contains(udid), list);

        // With the tool missing, the list should stall at half progress rather than complete.
        System.setProperty("device.tool", new File(device, "missing-tool").getAbsolutePath());
        try {
            deviceList();
            waitFor("$('#loading_bar')[0].style.width == '50%'", "half bar");
            // Pumps for one more second to show the stalled state holds rather than passing
            // through.
            UiTestSupport.pumpUntil(() -> false, 1000);
            assertTrue(UiTestSupport.visible(ui, "#loading_info"));
            assertFalse(UiTestSupport.visible(ui, "#done_loading_info"));
            assertEquals("", UiTestSupport.text(ui, "#device_list"));
        } finally {
            // Restored in finally so later tests still reach the device tool even if an assertion
            // fails.
            System.setProperty("device.tool", new File(device, "devicetool").getAbsolutePath());
        }
    }

    @Test
    void purgesThumbnailsOnDevice() {
        // Thumbnail folder in the shared device copy; deleting it here is permanent for the rest
        // of the class.
        File thumbs = new File(device, udid + "/media/PhotoData/Thumbnails");
        assertTrue(thumbs.isDirectory());
        open();
        deviceList();
        waitFor("$('#device_list a').length == 1", "device entry");
        UiTestSupport.click(ui, "#device_list a");
        onPage("toolkit.html", T);
        UiTestSupport.click(ui, "a[href=\"thumbnails.html\"]");
        waitFor("$('#status_detail').text().indexOf('Done!') == 0", "Done!");
        assertFalse(thumbs.exists());
        // Other media such as DCIM must survive the purge.
        assertTrue(new File(device, udid + "/media/DCIM").isDirectory());
    }

    @Test
    void analysesBackupForReport() throws Exception {
        analyseB1();
        waitFor("$('#need_code').is(':visible')", "#need_code");
        // _foXML is the report XML file the window wrote during analysis.
        String xml = FileUtils.readFileToString(ui._foXML, StandardCharsets.UTF_8);
        for (String s : new String[] {"<deviceName>Example iPhone</deviceName>", "<cycleCount>312</cycleCount>",
                "<space>", "<deviceSpace><size>", "<unused><name>X App</name>", "<app>",
                "<bundleid>com.gone.app</bundleid>", "<name>IMG_2.jpg</name>", "Library/Downloads/a.mov"}) {
            assertTrue(xml.contains(s), s + " missing from " + xml);
        }
        // IMG_1.jpg, the attachment referenced by a message, must not appear as a named entry,
        // while IMG_2.jpg does.
        assertFalse(xml.contains("IMG_1.jpg</name>"), xml);

        // A second, encrypted backup for the same device, added after B1's analysis.
        BackupFixture e = new BackupFixture(root, "E1", udid);
        e.file("HomeDomain", "Library/a.txt", 10);
        e.encrypt("pw");
        e.write();
        // Arranged before E1 is selected, so the dialog raised while opening it is answered with
        // Cancel.
        UiTestSupport.answerDialog("", "Cancel");
        selectBackup("E1");
        waitFor("$('#nopassword').is(':visible')", "#nopassword");
        // After cancelling, the no-password message shows and #dflt stays hidden.
        assertFalse(UiTestSupport.visible(ui, "#dflt"));
    }

    @Test
    void writesPdf() throws Exception {
        analyseB1();
        waitFor("$('#need_code').is(':visible')", "#need_code");
        UiTestSupport.go(ui, "generate.html");
        // The next button appears once generation finishes, so the PDF is complete before it is
        // read.
        waitFor("$('#nextbutton').is(':visible')", "#nextbutton");
        String text = pdfText(new File(home, "Desktop/dpr_report.pdf"));
        for (String s : new String[] {"Example iPhone", "Charge cycles: 312", "X App", "IMG_2.jpg",
                "HomeDomain, Library/Downloads/a.mov"}) {
            assertTrue(text.contains(s), s + " missing from the PDF");
        }
    }

    @Test
    void describesEachFileInOneClosedElement() throws Exception {
        // No keybag and not encrypted: the same pair that getKeybag returns for an unencrypted
        // backup.
        Pair<Keybag, Boolean> plain = new Pair<Keybag, Boolean>(null, false);
        Report report = new ReportDuplicates();
        StringWriter sms = new StringWriter(), misc = new StringWriter();
        report.writeXMLFileDescribe(smsAttachment, b.dir, plain, b.records, sms);
        report.writeXMLFileDescribe(download, b.dir, plain, b.records, misc);
        // The attachment becomes one <sms> element with the sender taken from the handle table and
        // an empty recipient; the date varies, so only its opening tag is checked.
        assertTrue(sms.toString().startsWith("<sms><date>")
                && sms.toString().endsWith("</date><from>+15550001</from><recp></recp></sms>"), sms.toString());
        // The download is described only by domain and path inside <misc>.
        assertEquals("<misc><domain>HomeDomain</domain><path>Library/Downloads/a.mov</path></misc>", misc.toString());
    }

    /** The PDF's inflated content streams, where FOP writes each line as [(text)] TJ. */
    static String pdfText(File pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the raw stream bytes can be recovered
        // from the string.
        String s = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(s.startsWith("%PDF"));
        StringBuilder out = new StringBuilder();
        // A non-greedy DOTALL match captures each stream body up to the next endstream, across
        // line breaks.
        Matcher m = Pattern.compile("stream\r?\n(.*?)endstream", Pattern.DOTALL).matcher(s);
        while (m.find()) {
            Inflater inf = new Inflater();
            inf.setInput(m.group(1).getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                // Stops when the stream ends or all input is used, collecting output in 8192-byte
                // pieces.
                while (!inf.finished() && !inf.needsInput()) {
                    bo.write(buf, 0, inf.inflate(buf));
                }
            } catch (java.util.zip.DataFormatException ex) {
                // Streams that are not valid deflate data throw here and are skipped along with
                // their partial output.
                continue;
            }
            out.append(bo.toString(StandardCharsets.ISO_8859_1));
        }
        return out.toString();
    }
}
