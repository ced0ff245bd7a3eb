/*
 * Runs the power log renderer end to end against a fixed database path. The test builds a small
 * SQLite file there with a battery table and an app run-time table, points user.home at a
 * temporary folder, and compares the three text files written to its Desktop. Everything it
 * creates at the fixed path is removed afterwards, and any file already there is put back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PowerLogReaderTest {
    // the path hard-coded in PowerLogReader.render()
    static final Path LOG = Paths.get("/Users/jdoe/Library/Containers/com.apple.mail/Data/Library/Mail Downloads/"
            + "DF0143D2-42ED-47C2-8084-E12F9C6FC76B/sysdiagnose_2015.12.03_21-11-52-0800/logs/powerlogs/"
            + "powerlog_2015-12-02-2015-12-03_5495AA6E.PLSQL");

    @TempDir
    Path home;

    @Test
    void renderWritesBatteryAggregateAndBarChart() throws Exception {
        List<Path> made = new ArrayList<Path>(); // folders this test creates, deepest first
        // Walks up from the log folder to the first existing ancestor, recording each missing
        // folder so that only those are deleted later.
        for (Path p = LOG.getParent(); !Files.exists(p); p = p.getParent()) {
            made.add(p);
        }
        Path saved = null;
        String oldHome = System.getProperty("user.home");
        try {
            Files.createDirectories(LOG.getParent());
            // An existing log is moved aside rather than overwritten, and the finally block moves
            // it back.
            if (Files.exists(LOG)) {
                saved = Files.move(LOG, home.resolve("saved.PLSQL"));
            }
            long t1 = 1449100800L, t2 = t1 + 3600, t3 = t2 + 3600;
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + LOG);
                    Statement s = c.createStatement()) {
                s.execute("create table PLBatteryAgent_EventBackward_Battery(timestamp REAL, RawLevel REAL)");
                s.execute("create table PLAppTimeService_Aggregate_AppRunTime(timestamp REAL, BundleID TEXT, ScreenOnTime REAL, BackgroundTime REAL)");
                PreparedStatement b = c.prepareStatement("insert into PLBatteryAgent_EventBackward_Battery values (?, ?)");
                // The second row sits 17 seconds past t2, which gives 1449104417000 ms in the
                // expected output; 80 is stored as REAL and prints as 80.0.
                for (Object[] r : new Object[][] { { t1, 85.5 }, { t2 + 17, 80 } }) {
                    b.setObject(1, r[0]);
                    b.setObject(2, r[1]);
                    b.executeUpdate();
                }
                PreparedStatement a = c.prepareStatement("insert into PLAppTimeService_Aggregate_AppRunTime values (?, ?, ?, ?)");
                // Rows with zero ScreenOnTime (com.b at t1, com.a at t3) are absent from
                // Aggregate.txt, while the bar chart takes BackgroundTime instead.
                for (Object[] r : new Object[][] { { t1, "com.a", 60, 10 }, { t1, "com.b", 0, 300 }, { t2, "com.a", 120, 20 },
                        { t3, "com.a", 0, 0 }, { t3, "com.b", 30, 50 } }) {
                    for (int i = 0; i < 4; i++) {
                        a.setObject(i + 1, r[i]);
                    }
                    a.executeUpdate();
                }
            }
            Files.createDirectories(home.resolve("Desktop"));
            // This is set only after the database is built, so the renderer writes into the
            // temporary home; the old value is restored in finally.
            System.setProperty("user.home", home.toString());

            PowerLogReader.render();

            Path desk = home.resolve("Desktop");
            assertEquals(List.of("[ new Date(1449100800000), 85.5],", "[ new Date(1449104417000), 80.0],"),
                    Files.readAllLines(desk.resolve("BatteryLevels.txt")));
            // Each line spans from the hour start to the start plus ScreenOnTime seconds; for
            // example, com.a at t2 runs from t2*1000 to (t2+120)*1000.
            assertEquals(List.of(
                    "['com.a', '', 'com.a in use for 60 seconds during the " + new Date(t1 * 1000) + " hour block', new Date("
                            + t1 * 1000 + "), new Date(" + (t1 + 60) * 1000 + ")],",
                    "['com.a', '', 'com.a in use for 120 seconds during the " + new Date(t2 * 1000) + " hour block', new Date("
                            + t2 * 1000 + "), new Date(" + (t2 + 120) * 1000 + ")],",
                    "['com.b', '', 'com.b in use for 30 seconds during the " + new Date(t3 * 1000) + " hour block', new Date("
                            + t3 * 1000 + "), new Date(" + (t3 + 30) * 1000 + ")],"),
                    Files.readAllLines(desk.resolve("Aggregate.txt")));
            // Each row holds BackgroundTime per hour, com.b first, with 0 for an app that has no
            // row that hour: t2 has no com.b row, so its row is 0, 20.
            assertEquals(List.of("var data = google.visualization.arrayToDataTable([",
                    "['App On Screen Time',",
                    "'com.b', 'com.a',  /*{ role: 'annotation' }*/ ],",
                    "[new Date(" + t1 * 1000 + "),300,10],",
                    "[new Date(" + t2 * 1000 + "),0,20],",
                    "[new Date(" + t3 * 1000 + "),50,0],",
                    "]);"),
                    Files.readAllLines(desk.resolve("BarChart.txt")));
        } finally {
            System.setProperty("user.home", oldHome);
            Files.deleteIfExists(LOG);
            if (saved != null) {
                Files.move(saved, LOG);
            }
            // The list is deepest first, so each folder is already empty when it is deleted.
            for (Path p : made) {
                Files.deleteIfExists(p);
            }
        }
    }
}
