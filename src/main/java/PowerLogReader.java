/*
 * Reads a SQLite power log and writes three text files to the user's Desktop, each holding rows of
 * JavaScript array literals for chart data: battery level over time, per-app screen-on intervals,
 * and per-app background time per timestamp. render opens one connection, runs each query in turn,
 * and closes each result set, statement and stream before the variables are reused. The bar chart
 * rows depend on the app list built from the header query, so that query must run first.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

public class PowerLogReader
{
	static public void render() throws Exception
	{
		Connection c = SqliteJDBC.connectToDB("/Users/jdoe/Library/Containers/com.apple.mail/Data/Library/Mail Downloads/DF0143D2-42ED-47C2-8084-E12F9C6FC76B/sysdiagnose_2015.12.03_21-11-52-0800/logs/powerlogs/powerlog_2015-12-02-2015-12-03_5495AA6E.PLSQL");

		PrintStream bout = new PrintStream(new FileOutputStream(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "BatteryLevels.txt"), true);

		PreparedStatement pstmt = c.prepareStatement("select timestamp, RawLevel from PLBatteryAgent_EventBackward_Battery");
		ResultSet rs = pstmt.executeQuery();
		while(rs.next())
		{
			bout.print("[ ");
			// The timestamp is in seconds, stored as a double; multiplying by 1000 and rounding
			// gives the milliseconds a JavaScript Date takes, so 1449200000.5 becomes
			// 1449200000500.
			bout.print("new Date(" + Math.round(rs.getDouble(1)*1000) + ")");
			bout.print(", ");
			bout.print(rs.getFloat(2));
			bout.println("],");
		}
		rs.close();
		pstmt.close();
		bout.close();

		bout = new PrintStream(new FileOutputStream(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "Aggregate.txt"), true);

		// timeline rows: bundle ID, empty label, tooltip, start date, end date
		pstmt = c.prepareStatement("select timestamp, BundleID, ScreenOnTime from PLAppTimeService_Aggregate_AppRunTime where ScreenOnTime > 0");
		rs = pstmt.executeQuery();
		while(rs.next())
		{
			long date = rs.getLong(1);
			String bundleID = rs.getString(2);
			long sctime = rs.getLong(3);

			bout.print("[");
			bout.print("'"+bundleID+"'");
			bout.print(", ''");
			bout.print(", ");
			bout.print("'" + bundleID+ " in use for " + sctime + " seconds during the " + new Date(date*1000) + " hour block'");
			bout.print(", ");
			bout.print("new Date("+(date*1000)+")");
			bout.print(", ");
			// The end date is the start plus ScreenOnTime, both in milliseconds: a start of 1000 s
			// with 60 s on screen gives 1000000 and 1060000.
			bout.print("new Date("+(date*1000 + (sctime*1000))+")");
			bout.println("],");
		}

		bout.close();
		rs.close();
		pstmt.close();


		// header row lists every bundle ID
		bout = new PrintStream(new FileOutputStream(System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "BarChart.txt"), true);

		bout.println("var data = google.visualization.arrayToDataTable([");

		bout.println("['App On Screen Time',");
		pstmt = c.prepareStatement("select BundleID as BID, sum(BackgroundTime) from PLAppTimeService_Aggregate_AppRunTime group by BundleID order by sum(BackgroundTime) DESC");
		rs = pstmt.executeQuery();
		// Bundle IDs are kept in descending order of total background time, and each one's index
		// is its column in every data row below.
		ArrayList<String> apps = new ArrayList<String>();
		while(rs.next())
		{
			apps.add(rs.getString(1));
			bout.print("'" + rs.getString(1) + "'");
			bout.print(", ");
		}
		bout.println(" /*{ role: 'annotation' }*/ ],");
		rs.close();
		pstmt.close();

		// one row per timestamp: the date, then each app's background time
		pstmt = c.prepareStatement("select timestamp from PLAppTimeService_Aggregate_AppRunTime where BackgroundTime > 0 group by timestamp order by timestamp");
		PreparedStatement pstmt2 = c.prepareStatement("select BundleID, BackgroundTime from PLAppTimeService_Aggregate_AppRunTime where BackgroundTime > 0 and timestamp=?");
		rs = pstmt.executeQuery();
		while(rs.next())
		{
			long date = rs.getLong(1);
			pstmt2.setLong(1, date);
			ResultSet rs2 = pstmt2.executeQuery();
			// There is one slot per app, so an app with no background time at this timestamp keeps
			// 0.
			long[] data = new long[apps.size()];
			while(rs2.next())
			{
				// indexOf finds the column from the header order, so each value lines up with its
				// app's name.
				data[apps.indexOf(rs2.getString(1))] = rs2.getLong(2);
			}
			rs2.close();
			bout.print("[");
			bout.print("new Date(" + date*1000 + ")");
			for(int i=0; i<data.length; i++)
			{
				bout.print(",");
				bout.print(data[i]);
			}
			bout.println("],");
		}
		rs.close();
		pstmt.close();
		pstmt2.close();

		// This closes the arrayToDataTable call opened before the header row.
		bout.println("]);");
		bout.close();

		c.close();
	}
}
