/*
 * Runs Prinotor's polling loop on a thread against a socat pseudo-terminal pair, with the
 * stubs/Validator.java program on the far end. The test writes events to the Validator's standard
 * input and waits for the state lines that Prinotor prints to a captured System.out. It then
 * compares those lines, the cashin rows of the shift and the previous shift. start must run before
 * each test, and stop undoes it in reverse order.
 */
package prinotor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs Prinotor as startAccept() drives it, on a socat pty pair, with the validator stand-in at the far end. */
class ValidatorTest {

    /**
     * Prinotor opens PORT, while the Validator, or the raw-frame test, opens FAR_END.
     */
    static final String PORT = "target/ttyUSB0";
    static final String FAR_END = "target/validator";

    final PrintStream stdout = System.out;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Process socat;
    Process validator;
    Prinotor prinotor;
    Thread loop;

    void start(boolean withValidator) throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + FAR_END).inheritIO().start();
        // Waits up to 50 × 100 ms, which is 5 s, for socat to create the link.
        for (int i = 0; i < 50 && !Files.exists(Path.of(FAR_END)); i++) {
            Thread.sleep(100);
        }
        if (withValidator) {
            validator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Validator.java", FAR_END)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Blocks until the Validator prints its first line after opening the pty, so no poll
            // is sent before it listens.
            new BufferedReader(new InputStreamReader(validator.getInputStream())).readLine();
        }
        // Output is redirected before Prinotor is constructed so that all of its printing is
        // captured.
        System.setOut(new PrintStream(out, true));
        prinotor = new Prinotor(PORT);
        // startAccept keeps running until stopPolling, so it needs its own thread.
        loop = new Thread(() -> {
            try {
                prinotor.startAccept();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        loop.start();
    }

    @AfterEach
    void stop() throws Exception {
        // The loop must end and be joined before stop and before the processes are killed.
        prinotor.stopPolling();
        loop.join();
        prinotor.stop();
        System.setOut(stdout);
        if (validator != null) {
            validator.destroy();
            validator.waitFor();
        }
        socat.destroy();
        socat.waitFor();
    }

    void type(String line) throws Exception {
        // Each line is one event for the Validator, such as "10" or "reject 64".
        validator.getOutputStream().write((line + "\n").getBytes());
        validator.getOutputStream().flush();
    }

    void await(String text, int times) throws Exception {
        // Polls for up to 10 s until the text appears often enough, then requires the exact count,
        // so an extra line also fails.
        for (int i = 0; i < 100 && Collections.frequency(lines(), text) < times; i++) {
            Thread.sleep(100);
        }
        assertEquals(times, Collections.frequency(lines(), text), text + " in\n" + out);
    }

    List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n")) {
            // Lines that begin with "[" are left out of every comparison.
            if (!line.startsWith("[")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static List<Integer> cashins(String shift) throws Exception {
        PreparedStatement ps = Prinotor.dc.getConnection().prepareStatement("select denom from cashin where shift=?");
        ps.setString(1, shift);
        ResultSet rs = ps.executeQuery();
        List<Integer> denoms = new ArrayList<>();
        while (rs.next()) {
            denoms.add(rs.getInt(1));
        }
        return denoms;
    }

    @Test
    void billsArePrintedAndRecordedInTheCurrentShift() throws Exception {
        // Rows already stored for this shift are kept in the expected list, so earlier runs do not
        // matter.
        String shift = Prinotor.getShift();
        List<Integer> expected = cashins(shift);
        start(true);
        await("Normal", 1);
        for (String bill : new String[]{"10", "50", "2"}) {
            type(bill);
            await("RM " + bill, 1);
            expected.add(Integer.parseInt(bill));
        }
        assertEquals(expected, cashins(shift));
        // The current shift key must be exactly eight digits.
        assertTrue(shift.matches("\\d{8}"), shift);
    }

    @Test
    void eachStateIsReportedOnceWhenItChanges() throws Exception {
        start(true);
        await("Normal", 1);
        type("reject 64");
        await("Rejecting", 1);
        await("Normal", 2);
        // The full list below allows no second "Rejecting" line for this reject.
        type("reject 60");
        type("fail 55");
        await("Optic Canal Failure", 1);
        // Killing the Validator leaves the pty unanswered, which must be reported as "Power Off/
        // Not Connected".
        validator.destroy();
        await("Power Off/ Not Connected", 1);
        assertEquals(List.of("Normal", "Rejecting", "Normal", "Optic Canal Failure", "Power Off/ Not Connected"), lines());
    }

    @Test
    void removingTheCashBoxClosesOnlyAShiftWithCashins() throws Exception {
        start(true);
        await("Normal", 1);
        type("20");
        await("RM 20", 1);
        String shift = Prinotor.getShift();
        type("out");
        await("Cash Box Removed", 1);
        // Waits up to 5 s for the shift that holds the RM 20 cashin to become the previous shift.
        for (int i = 0; i < 50 && !shift.equals(Prinotor.getPreviousShift()); i++) {
            Thread.sleep(100);
        }
        assertEquals(shift, Prinotor.getPreviousShift());
        assertTrue(Prinotor.getDate(shift) != null);
        type("in");
        await("Cash Box Inserted", 1);
        await("Normal", 2);
        // The second removal comes in a shift with no cashins, so the previous shift must stay
        // unchanged.
        type("out");
        await("Cash Box Removed", 2);
        type("in");
        await("Cash Box Inserted", 2);
        assertEquals(shift, Prinotor.getPreviousShift());
        assertEquals(List.of(), cashins(Prinotor.getShift()));
    }

    @Test
    void pollAndAckAreFramedWithTheirCrc() throws Exception {
        start(false);
        // With no Validator running, the first 24 bytes Prinotor sends are read; only bytes 12 to
        // 23 are compared with the expected poll and acknowledge frames.
        byte[] frames = new byte[24];
        try (FileInputStream far = new FileInputStream(FAR_END)) {
            far.readNBytes(frames, 0, frames.length);
        }
        byte[] pollAndAck = {0x02, 0x03, 0x06, 0x33, (byte) 0xDA, (byte) 0x81, 0x02, 0x03, 0x06, 0x00, (byte) 0xC2, (byte) 0x82};
        assertArrayEquals(pollAndAck, Arrays.copyOfRange(frames, 12, 24));
    }
}
