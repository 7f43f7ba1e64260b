/*
 * Tests Prinotor against the real database through the connection that Prinotor.dc holds. A box
 * serial is stored once before any test if none exists yet. The tests then run Prinotor's main
 * class in a child JVM, count heartbeat rows with and without a listener on port 80, and fill the
 * donation summary report for a fresh shift to check every text on its first page.
 */
package prinotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrinotorTest {

    @BeforeAll
    static void storeSerial() throws SQLException {
        // The serial is inserted only when none is stored, so repeated runs add no duplicate
        // parameter rows.
        if (Prinotor.getSerial() == null) {
            PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("insert into parameter (field,value) values ('serial',?)");
            ps.setString(1, "0000000000000000");
            ps.executeUpdate();
        }
    }

    @Test
    void startOnAnotherBoxPrintsNotMatch() throws Exception {
        // Runs the main class in a separate JVM on the same classpath, with its error stream
        // merged into its output so the check sees both.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "prinotor.Prinotor").redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        // The captured output is passed as the failure message.
        assertTrue(out.contains("Not match"), out);
    }

    @Test
    void heartbeatIsLoggedOnlyWhileTheServerAnswers() throws Exception {
        int before = heartbeats();
        // A listener on port 80 exists only inside this block, so only the first heartbeat finds a
        // server.
        try (ServerSocket server = new ServerSocket(80)) {
            Prinotor.heartbeat();
        }
        assertEquals(before + 1, heartbeats());
        Prinotor.heartbeat();
        assertEquals(before + 1, heartbeats());
    }

    @Test
    void donationSummaryCountsEachDenominationAndTotals() throws Exception {
        // Builds a shift key from the last seven digits of the current millisecond count, e.g.
        // 1234567 gives "T1234567", so the report sees only these three rows.
        String shift = "T" + System.currentTimeMillis() % 10000000;
        PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("insert into cashin (denom,shift,datetime) values (?,?,now())");
        // Inserting 10, 50, 10 should give RM 10 with quantity 2 and amount RM 20, RM 50 with
        // quantity 1 and amount RM 50, and a total of RM 70.
        for (int denom : new int[]{10, 50, 10}) {
            ps.setInt(1, denom);
            ps.setString(2, shift);
            ps.executeUpdate();
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("shift", shift);
        map.put("serial", Prinotor.getSerial());
        map.put("date", "2026-12-17 10:00:00");
        JasperPrint print = JasperFillManager.fillReport("Printing/donationsummary.jasper", map, Prinotor.dc.getConnection());
        List<String> texts = new ArrayList<>();
        // Every element on the first page is cast to JRPrintText, and the texts are compared in
        // page order.
        for (JRPrintElement element : print.getPages().get(0).getElements()) {
            texts.add(((JRPrintText) element).getFullText());
        }
        assertEquals(List.of("Donation Summary", "Box: " + Prinotor.getSerial(), "Shift: " + shift, "Date: 2026-12-17 10:00:00",
                "Denomination", "Quantity", "Amount", "RM 10", "2", "RM 20", "RM 50", "1", "RM 50", "Total: RM 70"), texts);
    }

    /**
     * Returns how many heartbeat rows exist for the stored serial; the single count row is read
     * after rs.next().
     */
    static int heartbeats() throws SQLException {
        PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("select count(*) from log_heartbeat where id_tabung=?");
        ps.setString(1, Prinotor.getSerial());
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
