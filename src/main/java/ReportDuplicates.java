/*
 * Finds large files stored more than once in the backup and writes them as duplicate sets to
 * detailOut. groupBySize buckets records by the length of their file in the backup directory.
 * generateReport then walks the sizes from largest down, skipping those under the threshold or
 * held by a single record. It compares same-size records pairwise and writes each group with an
 * optional thumbnail. Nothing is written to out, and the returned record list is empty.
 */
import org.apache.commons.lang3.Pair;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.TreeMap;

class ReportDuplicates extends Report { 

    
    public String getReportName() {
        return "Duplicate Large Files";
    }
    
    public String getReportIntroductionText() {
        return "We've found the following files duplicated in multiple places. In order to free up space, you could delete one or more of these duplicate files.";
    }

    /**
     * 1024*1024 is 1,048,576 bytes; a size of 1,048,575 is skipped and 1,048,576 is checked.
     */
    public static final long LARGE_FILE_THRESHOLD = 1024*1024; // ignore anything smaller than 1 MB
    
    public ArrayList<MBDB.Record> generateReport(ArrayList<MBDB.Record> files, 
                                            File backupDirectory, 
                                            Pair<Keybag,Boolean> keybag, 
                                            Writer out,
                                            Writer detailOut,
                                            PhoneReport pr) {

        try {
            pr.incrementPhaseProgressToPercent(0.0);
            pr.updatePrimaryStatusText("Looking for duplicate files.");

            TreeMap<Long,ArrayList<MBDB.Record>> filesBySize = groupBySize(files, backupDirectory);

            detailOut.write("<duplicateMedia>");
            
            // descendingKeySet visits the largest sizes first, so the biggest duplicate sets are
            // written first.
            for (Long size:filesBySize.descendingKeySet()) {
                if (size < LARGE_FILE_THRESHOLD) {
                    continue; // ignore trivially small files
                }
                
                ArrayList<MBDB.Record> sameSizeFiles = filesBySize.get(size);
                if (sameSizeFiles.size() <= 1) {
                    continue; // only one file of this size
                }
                
                // Each record in turn is compared with every later one. Matches are removed from
                // the list, so a copy found once is not reported again as the head of its own set.
                for (int i = 0; i < sameSizeFiles.size(); i++) {
                    MBDB.Record r = sameSizeFiles.get(i);
                    boolean foundDuplicate = false;
                    MBDB.Record bestGuessImage = null;

                    for (int j = i+1; j < sameSizeFiles.size(); j++) {
                        MBDB.Record r2 = sameSizeFiles.get(j);
                        
                        // A true result from compareFileContents treats r2 as a copy of r. The
                        // first match opens the set and writes the length of r's backup file and r
                        // itself as the first instance.
                        if (compareFileContents(r, r2, backupDirectory, keybag)) {
                            // yes, they're duplicates
                            if (foundDuplicate == false) {
                                foundDuplicate = true;
                                detailOut.write("<dupset>");
                                detailOut.write("<size>");
                                detailOut.write(CleanerBrowser.byteCountToDisplaySize(new File(backupDirectory, r.backupLocation()).length()));
                                detailOut.write("</size>");
                                
                                detailOut.write("<instance>");
                                detailOut.write(describeFile(r, backupDirectory, keybag, files));
                                detailOut.write("</instance>");
                                

                                // The thumbnail candidate comes from r first and, if that gives
                                // none, from each matched copy until one is found.
                                bestGuessImage = getAssociatedImage(r, files);
                            }
                            
                            detailOut.write("<instance>");
                            detailOut.write(describeFile(r2, backupDirectory, keybag, files));
                            detailOut.write("</instance>");
                            
                            if (bestGuessImage == null) {
                                bestGuessImage = getAssociatedImage(r2, files);
                            }
                            
                            // Removing r2 and stepping j back keeps the next record from being
                            // skipped. For example, with [A, B, C, D] where only A and C match: at
                            // i=0, C is removed and j returns to 1, so D is checked next; then at
                            // i=1, B is compared with D.
                            sameSizeFiles.remove(j);
                            j--;
                          
                        } 
                    } // for (int j = i+1 ....)
                    
                    
                    
                    // The set element is closed only when it was opened. The thumbnail is written
                    // only when both an image record and a source string are found.
                    if (foundDuplicate) {
                        System.out.println("Image to use is: " + bestGuessImage);
                        if (null != bestGuessImage) {
                            String imgSrc = maybeImageExGraphicSrc(bestGuessImage, backupDirectory, keybag, files);
                            if (imgSrc != null) {
                                detailOut.write("<thumb>");
                                detailOut.write(imgSrc);
                                detailOut.write("</thumb>");
                            }
                        }
                        
                        detailOut.write("</dupset>");
                    }
                    
                } 
                
            } // for (size:filesBySize.descendingKeySet()) {
            detailOut.write("</duplicateMedia>");
            
        } catch (IOException ioe) {
            // Only IOException is wrapped here; runtime exceptions pass through unchanged.
            throw new RuntimeException(ioe);
        }
        
        return new ArrayList<MBDB.Record>();
        
    }


    
    /**
     * Keys each record by the on-disk length of its backup file, skipping records whose file is
     * absent or empty, so those never reach comparison. The TreeMap keeps sizes in ascending
     * order, which generateReport reverses.
     */
    private TreeMap<Long,ArrayList<MBDB.Record>> groupBySize(ArrayList<MBDB.Record> files, File backupDirectory) {
        TreeMap<Long,ArrayList<MBDB.Record>> groupedFiles = new TreeMap<Long,ArrayList<MBDB.Record>>();
        
        
        for (MBDB.Record r:files) {
            File f = new File(backupDirectory, r.backupLocation());
            if (f.exists()) {
                long length = f.length();
                if (length > 0) {
                    Long fileSize = new Long(length);
                    ArrayList<MBDB.Record> recordsThisSize = groupedFiles.get(fileSize);
                    if (null == recordsThisSize) {
                        recordsThisSize = new ArrayList<MBDB.Record>();
                        groupedFiles.put(fileSize, recordsThisSize);
                    }
                    recordsThisSize.add(r);
                }
            }
        }
        
        
        return groupedFiles;
    }



}
