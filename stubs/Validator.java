// Stand-in for the bill validator, a device: not a rebuild of one. It answers the program's CCNET
// frames on the far end of a socat pty pair and takes what happens to it from its standard input, a
// line each:
//   1 2 5 10 20 50 100   a bill of that value is accepted, stacked and reported stacked once
//   out / in             the cash box is taken out / put back
//   reject XX            one rejecting frame with reason byte XX (hex)
//   fail XX              failure XX (hex) from then on
// Run: java stubs/Validator.java <pty>

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class Validator {

    static final List<Integer> BILLS = List.of(1, 2, 5, 10, 20, 50, 100);
    static final int[] IDLE = {0x14};
    static int[] state = {0x10};
    static final Deque<int[]> next = new ArrayDeque<>();

    public static void main(String[] args) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        OutputStream out = new FileOutputStream(args[0]);
        Thread input = new Thread(Validator::readInput);
        input.setDaemon(true);
        input.start();
        System.out.println("Validator on " + args[0]);
        while (true) {
            if (in.readUnsignedByte() != 0x02 || in.readUnsignedByte() != 0x03) {
                continue;
            }
            byte[] rest = new byte[in.readUnsignedByte() - 3];
            in.readFully(rest);
            int[] reply = answer(rest[0] & 0xff);
            if (reply != null) {
                out.write(frame(reply));
            }
        }
    }

    static synchronized int[] answer(int command) {
        switch (command) {
            case 0x33: // POLL
                return next.isEmpty() ? state : next.poll();
            case 0x00: // the controller's ACK is not answered
                return null;
            case 0x30: // RESET
                state = new int[]{0x19};
                next.add(new int[]{0x13});
                break;
            case 0x34: // ENABLE BILL TYPES
                if (state[0] == 0x19) {
                    state = IDLE;
                }
                break;
        }
        return new int[]{0x00};
    }

    static void readInput() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    happen(line.trim().split("\\s+"));
                } catch (RuntimeException ex) {
                    System.out.println("Not understood: " + line);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    static synchronized void happen(String[] words) {
        if (words[0].equals("out")) {
            state = new int[]{0x42};
        } else if (words[0].equals("in")) {
            state = new int[]{0x19};
        } else if (words[0].equals("reject")) {
            next.add(new int[]{0x1C, Integer.parseInt(words[1], 16)});
        } else if (words[0].equals("fail")) {
            state = new int[]{0x47, Integer.parseInt(words[1], 16)};
        } else if (state != IDLE) {
            System.out.println("Not accepting bills now");
        } else {
            int type = BILLS.indexOf(Integer.parseInt(words[0]));
            if (type < 0) {
                throw new IllegalArgumentException();
            }
            next.add(new int[]{0x15});
            next.add(new int[]{0x17});
            next.add(new int[]{0x81, type});
        }
    }

    static byte[] frame(int[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = 0x03;
        frame[2] = (byte) frame.length;
        int crc = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            if (i >= 3) {
                frame[i] = (byte) data[i - 3];
            }
            crc ^= frame[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
