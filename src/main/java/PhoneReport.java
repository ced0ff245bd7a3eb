/*
 * Drives a desktop wizard hosted in an embedded browser that lists local phone backups, analyzes a
 * chosen one and turns the findings into a PDF report. Clicks on custom link schemes are
 * intercepted in changing to record the selected device and backup, and each finished page load is
 * routed in completed to a method that fills that page by running jQuery snippets in the browser.
 * Slow work runs on background threads, which push text and progress back through
 * mainThreadBrowserExec. The analysis writes an XSLT stylesheet and an XML data file to temporary
 * files; loading the generate page then transforms them through FOP into a PDF. The fields
 * workingBackup, workingDeviceName and workingDeviceUDID carry the selection between pages and
 * threads.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Acts as the browser's location listener, progress listener and Reloadable target, so all
 * navigation and page-load events for the wizard pass through this one object.
 */
public class PhoneReport extends BrowserUI implements LocationListener, Reloadable, ProgressListener {    
    /**
     * Short date-and-time format in the default locale, shared by every backup entry in the list.
     */
    protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    public PhoneReport(Display display) {
        super(display);
    }



    /**
     * Together with getDesiredWidth and shouldForceSize this fixes the window at 1100 by 750.
     */
    protected int getDesiredHeight() {
        return 750;
    }

    protected int getDesiredWidth() {
        return 1100;
    }

    protected boolean shouldForceSize() {
        return true;
    }

    public String getInitialURL() {
        return Util.getHTMLResURL("res/report/welcome.html");
    }
    
    /**
     * Current selection, written by link clicks and list refreshes and read by later pages and by
     * the worker threads; fillInWelcome and populateBackupList clear it.
     */
    protected File workingBackup;
    protected String workingDeviceName;
    protected String workingDeviceUDID;

    public void changing(LocationEvent event) {
        if(event.location == null) {
            return;
        }
        try {
            if(event.location.startsWith("dvselect://")) {
                String linkPath = event.location.substring(11);
                int firstSlash = linkPath.indexOf("/");
                int secondSlash = linkPath.indexOf("/", firstSlash + 1);
                // The name and UDID are decoded with the platform default charset, to match the
                // single-argument URLEncoder.encode calls that built them.
                String devName = URLDecoder.decode(linkPath.substring(0, firstSlash));
                workingDeviceUDID = URLDecoder.decode(linkPath.substring(firstSlash + 1, secondSlash));
                workingDeviceName = devName;
                event.doit = false;
                myBrowser.setUrl(Util.getHTMLResURL("res/report/toolkit.html"));
            } else if(event.location.startsWith("bkselect://")) {
                String linkPath = event.location.substring(11);
                int firstSlash = linkPath.indexOf("/");
                int secondSlash = linkPath.indexOf("/", firstSlash + 1);
                String devName = URLDecoder.decode(linkPath.substring(0, firstSlash));
                String devUDID = URLDecoder.decode(linkPath.substring(firstSlash + 1, secondSlash));
                // The path alone uses UTF-8, mirroring the UTF-8 encode in populateBackupList.
                String backupPath = URLDecoder.decode(linkPath.substring(secondSlash + 1), "UTF-8");
                workingBackup = new File(backupPath);
                workingDeviceName = devName;
                workingDeviceUDID = devUDID;
                event.doit = false;
                // The analyze page is loaded only when no report exists yet; its load then starts
                // analyzeBackup through completed.
                if(!reportGeneratedAlready(workingBackup)) {
                    myBrowser.setUrl(Util.getHTMLResURL("res/report/analyze.html"));
                }
            } else if(event.location.endsWith("res/report/register.html")) {
                // On success, reload runs, which moves on only when the browser is showing the
                // activate page and throws on any other page.
                if(Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this)) {
                    this.reload();
                }
                event.doit = false;
            } else if(event.location.contains("licmgmt.html")) {
                Registration.openLicenseManagement();
                event.doit = false;
            } else if (event.location.endsWith("res/report/thumbnails.html")) {
                event.doit = false;
                doPurgeThumbnails();
            } else if(event.location.startsWith("http://") || event.location.startsWith("https://")) {
                event.doit = false;
                Util.openURLInBrowser(event.location, true);
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        
    }

    public void changed(LocationEvent event) {
    }
    
    private boolean reportGeneratedAlready(File backupRoot) {
        return false;
    }
    
    public void changed(ProgressEvent event) {
    }

    /**
     * Runs after each page finishes loading and dispatches on the URL's ending, so each page's
     * contents are filled in only once its DOM exists. A missing browser or URL makes this a
     * no-op.
     */
    public void completed(ProgressEvent event) {
        if(myBrowser == null) {
            System.out.println("browser is null, aborting");
            return;
        }
        String url = myBrowser.getUrl();
        if(url == null) {
            return;
        }
        if(url.endsWith("res/report/backup_select.html")) {
            populateBackupList();
        }
        else if(url.endsWith("res/report/device-select.html")) {
            populateDeviceList();            
        }
        else if(url.endsWith("res/report/analyze.html")) {
            analyzeBackup();
        } else if(url.endsWith("res/report/activate.html")) {
            formatActivationScreen();
        } else if(url.endsWith("res/report/generate.html")) {
            try {
                generatePDF();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if(url.endsWith("res/report/finished.html")) {
            fillInFinished();
        } else if(url.endsWith("res/report/welcome.html")) {
            fillInWelcome();
        }
    }

    /**
     * Called after registration succeeds; it is valid only on the activation page, where it
     * re-decides between activating and generating.
     */
    public void reload() {
        System.out.println("Reload?");
        if(myBrowser.getUrl().endsWith("res/report/activate.html")) {
            moveToGenReportOrActivate();            
        }
        else {
            throw new RuntimeException("Not sure how we go there");
        }
    }
    
    /**
     * Clears the device so a later flow starts fresh, then checks for an update on a separate
     * thread so the welcome page isn't blocked. The banner is shown through mainThreadBrowserExec.
     */
    public void fillInWelcome() {
        workingDeviceUDID = null;
        new Thread(new Runnable() {
            public void run() {
                if(!Registration.isLatestVersionUnregistered()) {
                    mainThreadBrowserExec("$('#update_available').show();");
                }
            }
        }).start();
    }
    
    /**
     * Trial devices go to the activation page and all others go straight to PDF generation. The
     * URL change is wrapped for the UI thread because this is also called from the analysis worker
     * thread.
     */
    private void moveToGenReportOrActivate() {
        if(Registration.isTrialForUDID(workingDeviceUDID)) {
            inMainThreadIfValid(new Runnable() {
                public void run() {
                    myBrowser.setUrl(Util.getHTMLResURL("res/report/activate.html"));
                }
            }, new Composite[] {myBrowser});
        }
        else {
            inMainThreadIfValid(new Runnable() {
                public void run() {
                    myBrowser.setUrl(Util.getHTMLResURL("res/report/generate.html"));
                }
            }, new Composite[] {myBrowser});
        }
    }
    
    /**
     * Resets the selection and scans the backup folder on a worker thread; only the first entry of
     * the array is read by the overload.
     */
    private void populateBackupList() {
        new Thread(new Runnable() {
            public void run() {
                workingBackup = null;
                workingDeviceName = null;
                workingDeviceUDID = null;
                populateBackupList(new String[] { BackupLoader.getBackupPath() });
            }
        }).start();
    }
    
    /**
     * Builds one entry per child of the backup folder and fills it from Info.plist, then from
     * Manifest.plist, then from the folder itself. It sorts the entries newest first and writes
     * them into #backup_list as bkselect links. A missing or unreadable folder yields an empty
     * list.
     */
    private void populateBackupList(String[] paths) {
        File[] files = (new File(paths[0])).listFiles();
        if(files == null ) {
            files = new File[0];
        }
        // Float so the bar width is fractional: with 3 entries the first update is 100/3.0 =
        // 33.333332%.
        float totalCount = files.length;
        
        ArrayList<HashMap<String, Object>> possibleBackups = new ArrayList<HashMap<String, Object>>();
        
        for(int x=0; x<files.length; x++) {
            File f = files[x];
            boolean ours = reportGeneratedAlready(f);
            
            String deviceName = "Unknown Device Name";
            String udid = "missing_udid";
            String backupDate = "Unknown Backup Date";
            
            File infoPlist = new File(f, "Info.plist");
            // With no Info.plist, directories still appear under a warning label, while plain
            // files are dropped from the list.
            if( ! infoPlist.exists() && ! ours ) {
                if( f.isDirectory() ) {
                    deviceName = "Possible Corrupt Backup Folder with folder name: "+f.getName();
                }
                else {
                    continue;
                }
                try {
                    // The UDID is read from additionalInfo/udid in this fixed-name plist. Any
                    // parse or cast failure is ignored and "missing_udid" is kept.
                    File source = new File(f, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
                    if( source.exists() ) {
                        NSDictionary status = (NSDictionary) PropertyListParser.parse(source);
                        if(status != null ) {
                            NSDictionary additionalInfo = (NSDictionary) status.objectForKey("additionalInfo");
                            if( additionalInfo != null) {
                                NSString nsUDID = (NSString) additionalInfo.objectForKey("udid");
                                if( nsUDID != null) {
                                    udid = nsUDID.toString();
                                }
                            }                            
                        }
                    }
                } catch(Exception e) {
                }
            }
            
            File manifestPlist = new File(f, "Manifest.plist");
            // The folder's modification time is the fallback date; later reads from the plists
            // overwrite it when they find one.
            if( ! manifestPlist.exists() && ! ours ) {
                backupDate = globalShortFormatter.format(new Date(f.lastModified()));
            }
                        
            Date backupDateDate = null;
            // Starts equal to the label so an entry without a usable Device Name key links with
            // the same text it shows.
            String actualDeviceName = deviceName;
            
            try {
                
                // Display Name feeds the visible label and Device Name feeds the link. The UDID
                // and Last Backup Date come from here when present.
                if( infoPlist.exists() ) {
                    NSDictionary info = (NSDictionary) PropertyListParser.parse(infoPlist);
    
                    NSString nsDisplayName = (NSString) info.objectForKey("Display Name");
                    if(nsDisplayName != null) {
                        deviceName = nsDisplayName.toString();
                    }
                    
                    NSString nsDeviceName = (NSString) info.objectForKey("Device Name");
                    if(nsDeviceName != null) {
                        actualDeviceName = nsDeviceName.toString();
                    }
                    else {
                        actualDeviceName = deviceName;
                    }
                    
                    NSString nsUDID = (NSString) info.objectForKey("Unique Identifier");
                    if(nsUDID != null) {
                        udid = nsUDID.toString();
                    }

                    NSDate backupTime = ((NSDate)info.objectForKey("Last Backup Date"));
                    if( backupTime != null) {
                        backupDateDate = backupTime.getDate();
                        backupDate = globalShortFormatter.format(backupDateDate);
                        backupTime = null;
                    }
                    
                    info = null;
                }
                
                // Manifest.plist is consulted only when Info.plist gave no date. An exception
                // partway through keeps whatever fields were already set.
                if( backupDateDate == null && manifestPlist.exists() ) {
                    NSDictionary manifest = (NSDictionary) PropertyListParser.parse(manifestPlist);
                    
                    // older backups keep the date in Manifest.plist
                    NSDate backupTime = ((NSDate)manifest.objectForKey("Date"));
                    if( backupTime != null) {
                        backupDateDate = backupTime.getDate();
                        backupDate = globalShortFormatter.format(backupDateDate);
                        backupTime = null;
                    }
                    
                    manifest = null;
                }
            } catch(Exception e) {
            }
            
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("deviceName", deviceName);
            map.put("actualDeviceName", actualDeviceName);
            map.put("deviceUDID", udid);
            map.put("backupDate", backupDate);
            map.put("ours", new Boolean(ours));
            map.put("parentAbsPath", f.getAbsolutePath());
            
            // Only entries whose date came from a plist get a real Date, and only those take part
            // in date ordering.
            if( backupDateDate != null ) {
                map.put("actualBackupDate", backupDateDate);
            }
            
            possibleBackups.add(map);
            mainThreadBrowserExec("$('#loading_bar').css('width', '"+(x+1)*100/totalCount+"%');");
        }
        
        // Orders by actualBackupDate, newest first, with undated entries after dated ones.
        // Collections.sort is stable, so undated entries keep their folder-listing order.
        Collections.sort(possibleBackups, new Comparator<HashMap>() {
            public int compare(HashMap o1, HashMap o2) {
                Date d1 = (Date)o1.get("actualBackupDate");
                Date d2 = (Date)o2.get("actualBackupDate");
                if(d1 == null && d2 == null) {
                    return 0;
                }
                if( d1 == null) {
                    return 1;
                }
                if(d2 == null) {
                    return -1;
                }
                return d2.compareTo(d1);
            }

            public boolean equals(HashMap o1, HashMap o2) {
                Date d1 = (Date)o1.get("actualBackupDate");
                Date d2 = (Date)o2.get("actualBackupDate");
                if(d1 != null && d2 != null ) {
                    return d1.equals(d2);
                }
                return d1 == d2;
            }        
        });
        
        // Reserves an estimated 300 characters per entry plus 500 for the fixed script text.
        StringBuilder sb = new StringBuilder(( possibleBackups.size() * 300 ) + 500);
        // The whole list is one JavaScript string literal in double quotes, so the HTML inside
        // uses single quotes for attributes.
        sb.append("$('#backup_list').html(\"");
        for(Iterator<HashMap<String, Object>> it = possibleBackups.iterator(); it.hasNext();) {
            HashMap<String, Object> map = it.next();
            boolean ours = ((Boolean) map.get("ours")).booleanValue();
            String backupDate = (String) map.get("backupDate");
            String deviceName = (String) map.get("deviceName");
            String deviceUDID = (String) map.get("deviceUDID");
            String parentAbsPath = (String) map.get("parentAbsPath");
            String actualDeviceName = (String) map.get("actualDeviceName");
            
            sb.append("<a class='list-group-item' href='bkselect://");
            try {
                // The link carries Device Name, UDID and absolute path in exactly the order and
                // encodings that the bkselect branch of changing splits and decodes.
                sb.append(URLEncoder.encode(actualDeviceName));
                sb.append("/");
                sb.append(URLEncoder.encode(deviceUDID));
                sb.append("/");
                sb.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            sb.append("'>");
            
            sb.append("<div class='media'>");
            sb.append("<img class='media-item pull-left' src='iphone_plain.png' />");
            sb.append("<h4 class='list-group-item-heading'>");
            // Escaped for HTML first and then for JavaScript, because the text lands in markup
            // that is itself inside a script string.
            sb.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
            
            if( ! ours) {
                sb.append(" - ");
                sb.append(backupDate);
            }
            
            sb.append("</h4>");
            sb.append("</div>");
            sb.append("</a>");
        }
        sb.append("\");");
        // Ends with the bar at 100% whatever the count, and swaps the loading notice for the done
        // notice.
        sb.append("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
        
        mainThreadBrowserExec(sb);
    }
    
    /**
     * Fills the activation page for the selected device. Per-device trials show the code-entry
     * panel and the verb "Register". UDID trials show the activation panel, the remaining
     * activation count, and hide the button when none are left. Any other registration state
     * throws.
     */
    public void formatActivationScreen() {
        StringBuilder sb = new StringBuilder();
        sb.append("$('#savings').text('");
        sb.append(CleanerBrowser.byteCountToDisplaySize(0l));
        sb.append("');");
        sb.append("$('.devicename').text('");
        sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
        sb.append("');");
        if(Registration.isPerDeviceTrial()) {
            sb.append("$('#need_code').show();");
            sb.append("$('#need_activation').hide();");
            sb.append("$('#register_verb').text('Register');");
            sb.append("$('.titleproduct').text('");
            sb.append(Util.getProductName());
            sb.append("');");
        }
        else if(Registration.isTrialForUDID(workingDeviceUDID)) {
            sb.append("$('#need_code').hide();");
            sb.append("$('#need_activation').show();");
            sb.append("$('#register_verb').text('Activate');");
            sb.append("$('.titleproduct').text('");
            sb.append(Util.getProductName());
            sb.append("');");
            long remAct = Registration.remainingActivations();
            sb.append("$('#num_activations').text('");
            sb.append(Long.toString(remAct, 10));
            sb.append("');");
            if(remAct <= 0) {
                sb.append("$('#activate_button').hide();");
            }
        } else {
            throw new RuntimeException("How did I get here?");
        }
        mainThreadBrowserExec(sb.toString());               
    }
    
    /**
     * Fills the final page with the device name and a savings figure formatted from zero bytes.
     */
    public void fillInFinished() {
        StringBuilder sb = new StringBuilder("$('.savings').text('");
        sb.append(CleanerBrowser.byteCountToDisplaySize(0l));
        sb.append("');");
        sb.append("$('.devicename').text('");
        sb.append(StringEscapeUtils.escapeEcmaScript(workingDeviceName));
        sb.append("');");

        mainThreadBrowserExec(sb.toString());               
    }
    
    /**
     * Set when the strict MBDB parse fails and the lenient parse is used instead.
     */
    private boolean backupHasError = false;
    /**
     * Parses the backup's file records on a worker thread and feeds them to generateReport. If the
     * strict parser returns null, it falls back to the lenient one. Failures are rethrown on the
     * worker thread.
     */
    private void analyzeBackup() {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<MBDB.Record> files = MBDB.parseMBDBStrict(workingBackup);
                if(files == null) {
                    backupHasError = true;                    
                    files = MBDB.parseMBDB(workingBackup);
                }
                try {
                    generateReport(files);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }
    
    /**
     * Gives the report only the records no earlier report claimed, then removes the ones it
     * returns. The order of runReport calls therefore decides which report sees which file, and
     * ReportDuplicates, run last, sees only leftovers. Each call advances the progress phase by
     * one.
     */
    private void runReport(Report r, ArrayList<MBDB.Record> remainder, org.apache.commons.lang3.Pair<Keybag,Boolean> keybag, Writer foOutput, Writer xmlOutput) {
        ArrayList<MBDB.Record> foundRecords = r.generateReport(remainder, workingBackup, keybag, foOutput, xmlOutput, this);
        remainder.removeAll(foundRecords);
        myCurrentPhase++;
    }
    
    /**
     * Produces the two report files and then hands off to activation or PDF generation. It stops
     * early with a message page when no keybag is available or no device is connected.
     */
    private void generateReport(ArrayList<MBDB.Record> files) throws Exception {
        // how many steps are there in this report...
        myNumReportPhases = 9;
        myCurrentPhase = 0;
        myCurrentProgress = 0.0d;
        
        updatePrimaryStatusText("Starting analysis...");
        updateDetailStatusText("Looking to see if backup is encrypted...");
        org.apache.commons.lang3.Pair<Keybag,Boolean> keybag = EncryptionReader.getKeybag(workingBackup, 
                "In order to read your backup, we will need your backup password.\n" + 
                "This is the password you type into iTunes when trying to restore the backup.\n" + 
                "This password remains on your computer and is never transmitted anywhere.", 
                "");
        // Goes on when the Boolean in the pair is explicitly FALSE or a keybag was obtained. With
        // TRUE or null and no keybag, the no-password panel is shown instead.
        if ( !(keybag.right != null && !keybag.right.booleanValue()) && keybag.left == null) {
            mainThreadBrowserExec("$('#dflt').hide(); $('#nopassword').show();");
        } else {
            updatePrimaryStatusText("Collecting photo and music file-size data from device. This may take a few moments...");

            BundleInfo sizedata;
            try {
                sizedata = new BundleInfo(workingDeviceUDID, this);
                myCurrentPhase++;
            } catch(BundleInfo.NoDeviceException e) {
                mainThreadBrowserExec("$('#dflt').hide(); $('#nodevice').show();");
                return;
            }
            
            // _foTmp receives the XSLT stylesheet and _foXML the UTF-8 XML data; both are kept in
            // fields for generatePDF and deleted when the JVM exits.
            _foTmp = File.createTempFile("trash", ".fo");
            _foXML = File.createTempFile("trash", ".xml");
            _foTmp.deleteOnExit();
            _foXML.deleteOnExit();
            Writer foOutput = new BufferedWriter(new FileWriter(_foTmp));
            Writer xmlOutput = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_foXML), "UTF-8"));
            try {
                // Headers, each report's output, then footers in reverse order, so every element
                // opened in the header is closed by the matching footer.
                writeReportFOHeader(foOutput, xmlOutput);
                writeReportFOSectionHeader(foOutput);

                runReport(new ReportDeviceInfo(workingDeviceUDID), files, keybag, foOutput, xmlOutput);
                runReport(new ReportBattery(workingDeviceUDID), files, keybag, foOutput, xmlOutput);
                runReport(new ReportDeviceSpace(sizedata), files, keybag, foOutput, xmlOutput);
                runReport(new ReportUnusedApps(sizedata), files, keybag, foOutput, xmlOutput);
                runReport(new ReportApps(sizedata), files, keybag, foOutput, xmlOutput);
                runReport(new ReportUninstalledAppData(sizedata), files, keybag, foOutput, xmlOutput);
                runReport(new ReportSMSOrphans(), files, keybag, foOutput, xmlOutput);
                runReport(new ReportDuplicates(), files, keybag, foOutput, xmlOutput);
            
                updatePrimaryStatusText("Finishing analysis...");
                writeReportFOSectionFooter(foOutput);            
                writeReportFOFooter(foOutput, xmlOutput);
            } finally {
                // Closing in finally flushes the buffered writers, so the files are complete
                // before the generate page reads them.
                foOutput.close();
                xmlOutput.close();
            }

            updatePrimaryStatusText("Done!");

            moveToGenReportOrActivate();
        }
    }

    /**
     * Shared between the analysis worker, which fills them, and generatePDF, which runs later on
     * the generate page load and clears them afterwards.
     */
    File _foTmp = null;
    File _foXML = null;
    /**
     * Applies the stylesheet in _foTmp to the data in _foXML and streams the resulting FO events
     * straight into FOP, which writes the PDF. Output goes to Downloads on macOS and to Desktop
     * elsewhere, as dpr_report.pdf, overwriting any earlier report.
     */
    private void generatePDF() throws Exception {
        mainThreadBrowserExec("$('#stuff').append('Making the PDF....<br/>');");
        
        
        FopFactory fopFactory = FopFactory.newInstance();

        // Setup output
        File outFile;
        if(Util.isMac()) {
            outFile = new File(System.getProperty("user.home")+File.separator+"Downloads", "dpr_report.pdf");
        } else {
            outFile = new File(System.getProperty("user.home")+File.separator+"Desktop", "dpr_report.pdf");            
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));

        try
        {
        // Construct fop with desired output format
        Fop fop;
        fop = fopFactory.newFop("application/pdf", out);

        // Setup JAXP using the generated FO stylesheet
        StreamSource src = new StreamSource(_foTmp);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer(src);

        // Setup input for XSLT transformation
        StreamSource src2 = new StreamSource(_foXML);

        // Resulting SAX events (the generated FO) must be piped through to FOP
        SAXResult res = new SAXResult(fop.getDefaultHandler());

        // Start XSLT transformation and FOP processing
        transformer.transform(src2, res);
        } finally {
            // The output stream is closed even when the transform fails, and before the file is
            // opened, so the PDF is fully written first.
            out.close();
        }

        mainThreadBrowserExec("$('#stuff').append('Done! PDF opening...<br/>'); $('#nextbutton').show();");
        Util.openFile(outFile.getAbsolutePath());
        
        _foTmp = null;
        _foXML = null;
    }
    
    /**
     * Starts the stylesheet by concatenating the FO page template and the XSLT body resource, and
     * opens the dpr root element of the data file.
     */
    private void writeReportFOHeader(Writer output, Writer xmlOutput) throws IOException {
        InputStream reportTemplate = Util.class.getResourceAsStream("res/fop/report-template.fo");
        IOUtils.copy(reportTemplate, output, Charset.forName("UTF-8"));
        reportTemplate.close();

        InputStream reportTemplateXSLT = Util.class.getResourceAsStream("res/fop/report-body.xslt");
        IOUtils.copy(reportTemplateXSLT, output, Charset.forName("UTF-8"));
        reportTemplateXSLT.close();
        
        xmlOutput.write("<dpr>");
    }
    
    /**
     * Closes fo:root, the template and the stylesheet, innermost first, and closes the dpr root in
     * the data file.
     */
    private void writeReportFOFooter(Writer output, Writer xmlOutput) throws IOException {
        output.write("</fo:root>");
        output.write("  </xsl:template>");
        output.write(" </xsl:stylesheet>");

        xmlOutput.write("</dpr>");
    }
    
    /**
     * Opens the page sequence and flow that the reports write into; writeReportFOSectionFooter
     * closes both.
     */
    private void writeReportFOSectionHeader(Writer output) throws IOException {
        InputStream reportTemplate = Util.class.getResourceAsStream("res/fop/report-section.fo");
        IOUtils.copy(reportTemplate, output, Charset.forName("UTF-8"));
        reportTemplate.close();
    }

    private void writeReportFOSectionFooter(Writer output) throws IOException {
        output.write("</fo:flow>");
        output.write(" </fo:page-sequence>");
    }    

    /**
     * Primary messages also go to the #log list; detail messages only replace #status_detail.
     */
    public void updatePrimaryStatusText(String status) {
        updateStatusText(status, false);
    }

    public void updateDetailStatusText(String status) {
        updateStatusText(status, true);
    }

    private int myNumReportPhases = 0;
    private int myCurrentPhase = 0;
    private double myCurrentProgress = 0.0d;
    /**
     * percent is a fraction of one phase: with 9 phases at phase 3 and percent 0.5, progress is
     * 11.11 × 3 + 11.11 × 0.5 ≈ 38.89. The new value is shown with the next status update.
     */
    public void incrementPhaseProgressToPercent(double percent) {
        double progressPerPhase = 100.0d / myNumReportPhases;
        myCurrentProgress = (progressPerPhase * myCurrentPhase) + progressPerPhase * (percent);
    }
    /**
     * Builds one script that sets the status text, resizes the bar to the current progress, stops
     * the bar's active style once progress reaches 100, and logs primary messages. The status is
     * JavaScript-escaped because it is placed inside single-quoted script strings.
     */
    private void updateStatusText(String status, boolean detail) {
        String s = StringEscapeUtils.escapeEcmaScript(status);
        StringBuilder sb;
        if( detail ) {
            sb = new StringBuilder("$('#status_detail').text('");
        }
        else {
            sb = new StringBuilder("$('#status').text('");
        }
        sb.append(s);
        sb.append("');");
        
        if(myCurrentProgress >= 0) {
            sb.append("$('#loading_bar').css('width', '");
            sb.append(Double.toString(myCurrentProgress));
            sb.append("%');");
        }
        
        if(myCurrentProgress >= 100.0d) {
            sb.append("$('#loading_bar_parent').removeClass('active');");
        }
        
        if( !detail ) {
            sb.append("$('#log').append('");
            sb.append(s);
            sb.append("');");
            sb.append("$('#log').append('<br/>');");
        }
        
        mainThreadBrowserExec(sb);
    }
    
    /**
     * Deletes the device's PhotoData/Thumbnails folder on a worker thread for the selected UDID
     * and then tells the user to restart the phone.
     */
    private void doPurgeThumbnails() {
        new Thread(new Runnable() {
            public void run() {
                DeviceBattery.deletePath(workingDeviceUDID, "/PhotoData/Thumbnails", PhoneReport.this);
                updateDetailStatusText("Done! Close this program and restart the iPhone.");
            }
        }).start();
    }
}
