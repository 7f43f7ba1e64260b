/*
 * Opens a MariaDB connection to the host that Prinotor.getHost() returns, runs insert or update
 * SQL on it, and closes it through close().
 */
package prinotor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataComF {

    private Connection con;

    public DataComF() {
        try {
            con = DriverManager.getConnection("jdbc:mariadb://" + Prinotor.getHost() + ":3306/prinotor", "prinotor", "prinotor");
        } catch (SQLException | IOException ex) {
            Logger.getLogger(DataComF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void insertUpdateData(String sql) throws SQLException {
        con.createStatement().executeUpdate(sql);
    }

    public void close() throws SQLException {
        con.close();
    }
}
