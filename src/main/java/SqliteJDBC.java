import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// Opens SQLite databases read-write with the driver's defaults (auto-commit on).
public class SqliteJDBC {
    public static Connection connectToDB(String absolutePath) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + absolutePath);
    }
}
