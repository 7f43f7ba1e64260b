package prinotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrinotorTest {

    @BeforeAll
    static void storeSerial() throws SQLException {
        if (Prinotor.getSerial() == null) {
            PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("insert into parameter (field,value) values ('serial',?)");
            ps.setString(1, "0000000000000000");
            ps.executeUpdate();
        }
    }

    @Test
    void startOnAnotherBoxPrintsNotMatch() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "prinotor.Prinotor").redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(out.contains("Not match"), out);
    }

    @Test
    void heartbeatIsLoggedOnlyWhileTheServerAnswers() throws Exception {
        int before = heartbeats();
        try (ServerSocket server = new ServerSocket(80)) {
            Prinotor.heartbeat();
        }
        assertEquals(before + 1, heartbeats());
        Prinotor.heartbeat();
        assertEquals(before + 1, heartbeats());
    }

    static int heartbeats() throws SQLException {
        PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("select count(*) from log_heartbeat where id_tabung=?");
        ps.setString(1, Prinotor.getSerial());
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
