/*
 * Drives a bill acceptor on a serial port and records accepted notes, shifts and heartbeats in a
 * database. main checks this machine's CPU serial against the stored serial, starts a heartbeat
 * thread, then blocks in a polling loop. Each cycle sends a poll and an ack; the PortReader
 * listener, on the serial library's thread, copies the reply into the shared data buffer, and
 * action then interprets it. A stacked note inserts a cashin row. Removing the cash box closes a
 * non-empty shift and starts a print thread for that shift's summary report.
 */
package prinotor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class Prinotor {

    /**
     * Reflected polynomial used by getCrc16, which shifts right and XORs this value in whenever
     * the bit shifted out was 1.
     */
    private final int POLYNOMIAL = 0x8408;
    /**
     * Milliseconds slept after every write, which gives the device time to answer before the
     * polling loop reads data.
     */
    private final int DELAY = 100;
    /**
     * Volatile so that a stopPolling call from another thread is seen by the loop in
     * startPollingLoop.
     */
    private volatile boolean isLoop = false;

    private SerialPort serialPort;

    static Thread heartbeat;
    static Thread print;

    /**
     * True while the box is taken to be in place. It goes false on the first removal frame and
     * back to true on the insertion frame, so each removal closes a shift only once.
     */
    static boolean cashBoxRemoved = true;

    static DataCom dc = new DataCom();
    static DataComF dcf = new DataComF();
    /**
     * Time of the last heartbeat. min counts heartbeats and wraps after passing 60, so it cycles
     * through 0 to 60.
     */
    static LocalDateTime now = LocalDateTime.now();
    static Integer min = 0;

    boolean ready = false;
    /**
     * Set whenever a reply's command byte is not 129. stacked records a note only while this is
     * true, so one stacked frame is counted once.
     */
    boolean stackPending = false;
    /**
     * Latest reply, capped at 15 bytes. The listener thread writes it and the polling loop reads
     * it, with index as the shared write position.
     */
    int[] data = new int[15];
    int index = 0;

    /**
     * Last message printed by handler, so that repeated statuses print only once.
     */
    String status = "";

    /**
     * Reads /proc/cpuinfo and keeps the last 16 characters of the last line containing "Serial".
     * If that differs from the serial in the parameter table, the process exits.
     */
    public static void main(String[] args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sudo", "cat", "/proc/cpuinfo");
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String serial = null;
        while ((line = in.readLine()) != null) {
            if (line.contains("Serial")) {
                serial = line.substring(line.length() - 16, line.length());
            }
        }

        // Started before the serial check, so a heartbeat can be attempted while the check runs.
        heartbeat = new heartbeat();
        heartbeat.start();

        if (getSerial().equals(serial)) {
            Prinotor prinotor = new Prinotor("/dev/ttyUSB0");
            prinotor.startAccept();
        } else {
            System.out.println("Not match");
            System.exit(0);
        }
    }

    /**
     * Spins without sleeping and fires heartbeat once more than 60 seconds have passed since now.
     * Exceptions are swallowed so the loop never ends.
     */
    static class heartbeat extends Thread {

        public void run() {
            while (true) {
                try {
                    if (now.plusSeconds(60).compareTo(LocalDateTime.now()) < 0) {
                        heartbeat();
                        now = LocalDateTime.now();
                        min++;

                        if (min > 60) {
                            min = 0;
                        }

                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Prints the summary for the shift just closed. It relies on the shift counter having been
     * incremented first, and drops the last two characters of that shift's stored datetime text to
     * form the report date.
     */
    static class print extends Thread {

        public void run() {
            try {
                String date = getDate(getPreviousShift());
                date = date.substring(0, date.length() - 2);
                printDonationSummary(getPreviousShift(), date);
            } catch (SQLException | JRException ex) {
                Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Only creates the port object; startAccept opens and configures it.
     */
    public Prinotor(String portName) {
        serialPort = new SerialPort(portName);
    }

    /**
     * Opens the port at 9600 baud, 8 data bits, 1 stop bit and no parity, and registers the
     * listener. It enables bill types with 0xff, then blocks in the polling loop until isLoop is
     * cleared. Any port error is logged and ends the process.
     */
    public void startAccept() throws InterruptedException, SQLException, JRException {
        try {

            serialPort.openPort();
            serialPort.setParams(
                    SerialPort.BAUDRATE_9600,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE
            );

            // The listener must be registered before the first command is sent, or the device's
            // replies would not reach data.
            serialPort.addEventListener(new PortReader(), SerialPort.MASK_RXCHAR);

            sendEnableBillTypes(0xff);

            startPollingLoop();

        } catch (SerialPortException ex) {
            Logger.getLogger(Prinotor.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(0);
        }
    }

    /**
     * Returns false when the port was already closed; otherwise returns closePort's result.
     */
    public boolean stop() throws SerialPortException {
        stopPolling();
        return serialPort.isOpened() ? serialPort.closePort() : false;
    }

    public void pause() throws InterruptedException {
        Thread.sleep(DELAY);
    }

    public void startPollingLoop() throws SerialPortException, InterruptedException, SQLException, JRException {
        isLoop = true;
        while (isLoop) {
            // The listener writes replies into data starting at index, so resetting it before each
            // poll puts the new reply at position 0. The buffer is cleared too, so a poll that gets
            // no reply reads as Power Off/ Not Connected, not as the previous frame. The buffer
            // holds at most 15 bytes per cycle; later bytes are dropped.
            index = 0;
            Arrays.fill(data, 0);
            // Poll and ack each sleep DELAY, so a cycle takes at least 200 ms. Any reply to the
            // ack is appended after the poll reply, since index is not reset between them.
            sendPoll();
            sendAck();
            System.out.println(Arrays.toString(data));
            action();
        }
    }

    public void stopPolling() {
        isLoop = false;
    }

    /**
     * Each send method wraps one command byte, plus any data bytes, in a framed packet through
     * formPacket and sendPacket.
     */
    public void sendNsc() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0xff, new int[]{}));
    }

    public void sendAsc() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x00, new int[]{}));
    }

    public void sendStack() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x35, new int[]{}));
    }

    public void sendReset() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x30, new int[]{}));
    }

    public void sendIdent() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x37, new int[]{}));
    }

    public void sendStatus() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x31, new int[]{}));
    }

    /**
     * Sends three data bytes: two zeros, then value.
     */
    public void sendSecurity(int value) throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x32, new int[]{0x00, 0x00, value}));
    }

    /**
     * Puts value into each of the first three data bytes and zero into the last three. With 0xff,
     * every bit in those three bytes is set.
     */
    public void sendEnableBillTypes(int value) throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x34, new int[]{value, value, value, 0x00, 0x00, 0x00}));
    }

    public void sendReturn() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x36, new int[]{}));
    }

    public void sendPoll() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x33, new int[]{}));
    }

    public void sendAck() throws SerialPortException, InterruptedException {
        sendPacket(formPacket(0x00, new int[]{}));
    }

    private void sendPacket(int[] packet) throws SerialPortException, InterruptedException {
        serialPort.writeIntArray(packet);

        pause();
    }

    /**
     * Builds a frame of 0x02, 0x03, total length, command, data, then CRC low and CRC high bytes.
     * For example, poll with no data gives length 6: the CRC covers bytes 0 to 3 and is stored at
     * indexes 4 and 5. Enable bill types has six data bytes, so its length is 12.
     */
    private int[] formPacket(int command, int[] data) {
        int dataLength = data.length + 6;
        int[] commandArr = new int[256];
        commandArr[0] = 0x02;
        commandArr[1] = 0x03;
        commandArr[2] = dataLength;
        commandArr[3] = command;

        if (data.length != 0) {
            int i = 4;
            for (int d = 0; d != data.length; d++) {
                commandArr[i] = data[d];
                i++;
            }
        }

        // Stops two bytes short of the frame length so that the CRC slots, still zero, are left
        // out of the checksum.
        int[] crcPacket = Arrays.copyOfRange(commandArr, 0, dataLength - 2);
        int crcValue = getCrc16(crcPacket);

        commandArr[dataLength - 1] = (crcValue >> 8) & 0xFF;
        commandArr[dataLength - 2] = (crcValue >> 0) & 0xFF;

        return Arrays.copyOfRange(commandArr, 0, dataLength);
    }

    /**
     * CRC-16 with initial value 0. Each input byte is XORed into the low bits, then eight right
     * shifts follow, each XORing POLYNOMIAL when the dropped bit was 1. Inputs of 0 to 255 keep
     * the result within 16 bits.
     */
    private int getCrc16(int[] arr) {
        int tmpCrc = 0x0000;

        for (int i = 0; i <= arr.length - 1; i++) {
            tmpCrc ^= arr[i];
            for (byte bit = 0; bit <= 7; bit++) {
                if ((tmpCrc & 0x0001) != 0) {
                    tmpCrc >>= 1;
                    tmpCrc ^= POLYNOMIAL;
                } else {
                    tmpCrc >>= 1;
                }
            }
        }

        return tmpCrc;
    }

    /**
     * The first seven branches match whole fixed frames whose byte 4 runs from 0 to 6 with
     * matching CRC bytes, and map them to the labels 1 to 100. Later branches test bytes 3 and 4.
     * The first match wins, so order matters. For example, 66 and 212 with cashBoxRemoved true
     * hits the removal branch, while the same bytes on later polls fall to the empty branch
     * further down.
     */
    public void action() throws SQLException, JRException, SerialPortException, InterruptedException {

        if (data[3] != 129) {
            stackPending = true;
        }
       
        // Checks all seven bytes, so a stacked frame only counts when its length and CRC bytes are
        // exactly these values.
        if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 0 && data[5] == 84 && data[6] == 42) {
            stacked("1");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 1 && data[5] == 221 && data[6] == 59) {
            stacked("2");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 2 && data[5] == 70 && data[6] == 9) {
            stacked("5");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 3 && data[5] == 207 && data[6] == 24) {
            stacked("10");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 4 && data[5] == 112 && data[6] == 108) {
            stacked("20");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 5 && data[5] == 249 && data[6] == 125) {
            stacked("50");
        } else if (data[0] == 2 && data[1] == 3 && data[2] == 7 && data[3] == 129 && data[4] == 6 && data[5] == 98 && data[6] == 79) {
            stacked("100");
        } else if (data[3] == 66 && data[4] == 212 && cashBoxRemoved) {
            handler("Cash Box Removed");
            cashBoxRemoved = false;
            
            // A new shift is opened only if the current shift has cashin rows. The counter must be
            // incremented before the print thread starts, because getPreviousShift reads the
            // incremented count minus one, which is the shift just closed.
            if(!isEmpty()){
                // Inserts a shift row with the current counter value before the increment, which
                // stamps the closing time that the print thread later reads back through getDate.
                dc.insertUpdateData("insert into shift (shift,datetime) values ('" + Prinotor.getShift() + "',now())");
                dc.insertUpdateData("update counter set count=count+1 where field='shift'");

                print = new print();
                print.start();
            }
            

            
        } else if (data[3] == 25 && data[4] == 130 && !cashBoxRemoved) {
            System.out.println("Cash Box Inserted");
            cashBoxRemoved = true;
        } else if (data[3] == 16 && data[4] == 67) {
            // Resets the write position so that the reset reply is written from the start of the
            // buffer.
            index = 0;
            sendReset();
        } else if (data[3] == 20 && data[4] == 103) {
            handler("Normal");
        } else if (data[3] == 21 && data[4] == 238) {

        } else if (data[3] == 23 && data[4] == 252) {

        } else if (data[3] == 28 && data[4] == 96) {

        } else if (data[3] == 25 && data[4] == 130) {
            index = 0;
            sendEnableBillTypes(0xff);
        } else if (data[3] == 66 && data[4] == 212) {

        } else if (data[3] == 19 && data[4] == 216) {

        } else if (data[3] == 28 && data[4] == 102) {

        } else if (data[3] == 0 && data[4] == 0) {
            // A cleared buffer ends up here, because no bytes arrived during the cycle.
            handler("Power Off/ Not Connected");
        } else if (data[3] == Integer.parseInt("41", 16)) {
            handler("Drop Cassette full condition");
        } else if (data[3] == Integer.parseInt("42", 16)) {
            handler("Drop Cassette out of position");
        } else if (data[3] == Integer.parseInt("43", 16)) {
            handler("Validator Jammed");
        } else if (data[3] == Integer.parseInt("44", 16)) {
            handler("Drop Cassette Jammed");
        } else if (data[3] == Integer.parseInt("45", 16)) {
            handler("Cheated");
        } else if (data[3] == Integer.parseInt("46", 16)) {
            handler("Paused");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("50", 16)) {
            handler("Stack Motor Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("51", 16)) {
            handler("Transport Motor Speed Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("52", 16)) {
            handler("Transport Motor Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("53", 16)) {
            handler("Aligning Motor Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("54", 16)) {
            handler("Initial Cassette Status Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("55", 16)) {
            handler("Optic Canal Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("56", 16)) {
            handler("Magnetic Canal Failure");
        } else if (data[3] == Integer.parseInt("47", 16) && data[4] == Integer.parseInt("5F", 16)) {
            handler("Capacitance Canal Failure");
        } else if (data[3] == Integer.parseInt("1c", 16)) {
            handler("Rejecting");
        } else {
            // Prints both bytes in hex with no padding; for example, 16 and 5 print as "Code : 10
            // 5".
            handler("Code : " + Integer.toHexString(data[3]) + " " + Integer.toHexString(data[4]));
        }
    }

    /**
     * Reads every available byte on each receive event and appends it at index, stopping once the
     * 15-byte buffer is full. On a read error the local array stays empty, so nothing is appended.
     * The local data shadows the field, hence Prinotor.this.data.
     */
    private class PortReader implements SerialPortEventListener {

        public void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR() && event.getEventValue() > 0) {
                int[] data = new int[0];
                try {
                    data = serialPort.readIntArray();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }

                for (int x = 0; x < data.length && index < Prinotor.this.data.length; x++) {
                     Prinotor.this.data[index]=data[x];
                     index++;
                }

            }
        }
    }

    public static String getSerial() throws SQLException {
        String serial = null;

        // If several rows match, the last one wins; with no rows the result is null.
        ResultSet rs = dc.getData("SELECT value FROM parameter where field='serial'");
        while (rs.next()) {
            serial = rs.getString(1);
        }
        return serial;
    }

    public static String getHost() throws SQLException, FileNotFoundException, IOException {
        // Reads only the first line of connection.txt in the working directory; it is used as the
        // host part of the heartbeat URL.
        File file = new File("connection.txt");
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        String line = br.readLine();
        fr.close();

        return line;
    }

    public static String getShift() throws SQLException {
        String shift = null;

        ResultSet rs = dc.getData("SELECT count FROM counter where field='shift'");
        while (rs.next()) {
            shift = rs.getString(1);
        }

        // Left-pads with zeros and keeps eight characters; for example, count 42 becomes 00000042.
        shift = "00000000" + shift;
        shift = shift.substring(shift.length() - 8, shift.length());

        return shift;
    }

    public static String getPreviousShift() throws SQLException {
        String shift = null;
        Integer tmp = null;

        ResultSet rs = dc.getData("SELECT count FROM counter where field='shift'");
        while (rs.next()) {
            shift = rs.getString(1);
        }
        // Subtracts one from the counter; for example, count 43 gives 00000042, which is the shift
        // closed just before the increment.
        tmp = Integer.parseInt(shift);
        tmp--;

        shift = "00000000" + tmp;
        shift = shift.substring(shift.length() - 8, shift.length());

        return shift;
    }

    public static String getDate(String shift) throws SQLException {
        String date = null;

        ResultSet rs = dc.getData("SELECT datetime FROM shift where shift='" + shift + "'");
        while (rs.next()) {
            date = rs.getString(1);
        }

        return date;
    }

    /**
     * Opens an HTTP connection to the configured host; only if that succeeds is a heartbeat row
     * logged with this machine's serial. Every failure is ignored, and a separate DataComF
     * instance is used and closed each time.
     */
    public static void heartbeat() {
        try {
            DataComF dcf = new DataComF();
            
            URL url = new URL("http://" + getHost());
            URLConnection connection = url.openConnection();
            connection.connect();
            
            dcf.insertUpdateData("Insert into log_heartbeat (id_tabung,heartbeat_at) values ('" + getSerial() + "',now())");
            dcf.close();
        } catch (Exception e) {
        }
    }

    public static boolean isEmpty() throws SQLException {
        boolean empty = false;
        String tmp = "x";
        // The sentinel "x" stays unchanged only when no cashin row exists for the current shift,
        // which makes the result true.
        ResultSet rs = dc.getData("SELECT * FROM cashin where shift='" + Prinotor.getShift() + "'");
        while (rs.next()) {
            tmp = rs.getString(1);
        }
        
        if(tmp.equals("x"))
            empty = true;
        
        else if(!tmp.equals("x"))
            empty = false;
        
        return empty;
    }

    public static void printDonationSummary(String shift, String date) throws JRException, SQLException {
        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(MediaSizeName.ISO_A4);
        attr.add(OrientationRequested.PORTRAIT);

        HashMap map = new HashMap<>();
        map.put("shift", shift);
        map.put("serial", getSerial());
        map.put("date", date);

        // Fills the compiled report with the shift, serial and date parameters over the shared
        // connection. All pages are then printed without a print dialog, as the false argument
        // sets.
        JasperPrint print = JasperFillManager.fillReport("Printing/donationsummary.jasper", map, dc.getConnection());
        JRPrinterAWT.printPages(print, 0, print.getPages().size() - 1, false);
    }

    public void handler(String s) {
        if (!status.equals(s)) {
            status = s;
            System.out.println(s);
        }
    }

    /**
     * Inserts s as a numeric denomination for the current shift and clears stackPending. If a
     * stacked frame arrives while stackPending is false, for example the same frame on two polls
     * in a row, the process exits.
     */
    public void stacked(String s) throws SQLException {
        if (stackPending) {
            System.out.println("RM " + s);
            
            dc.insertUpdateData("insert into cashin (denom,shift,datetime) values (" + s + ",'" + Prinotor.getShift() + "',now())");
            stackPending = false;
        } else if(!stackPending){
            System.exit(0);
        }
    }
}
