/*
 * Opens a single MariaDB connection to a fixed local database when constructed and runs raw SQL
 * text on it, either returning a query's rows or running an insert or update. The same connection
 * is also handed out to callers that need their own statements.
 */
package prinotor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataCom {

    private Connection con;

    /**
     * If the connection fails, the exception is only logged and con stays null.
     */
    public DataCom() {
        try {
            con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/prinotor", "prinotor", "prinotor");
        } catch (SQLException ex) {
            Logger.getLogger(DataCom.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each call creates a new Statement on the shared connection, and the caller reads the
     * returned ResultSet.
     */
    public ResultSet getData(String sql) throws SQLException {
        return con.createStatement().executeQuery(sql);
    }

    public void insertUpdateData(String sql) throws SQLException {
        con.createStatement().executeUpdate(sql);
    }

    public Connection getConnection() {
        return con;
    }
}
