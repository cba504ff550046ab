package ie.evsavia.stubs.modem;

import ie.evsavia.wapstack.serial.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Stand-in for a real GSM modem, the operator's PPP/GPRS network behind it and a WAP gateway.
 * It answers AT commands (3GPP 27.007, with 27.010 multiplexing after at+cmux=0), then plays the
 * far end of PPP (LCP, PAP/CHAP, IPCP), IPv4/UDP and a WAP gateway (WTP/WSP) on port 9201 that
 * serves and stores files in a folder. The gateway is 127.0.0.1; the client is given 127.0.0.2.
 * Used in-process as a SerialPort, or by main() on one end of a pseudo-terminal pair.
 */
public class GsmModemStandIn implements SerialPort {

    private final Logger logger = Logger.getLogger(getClass());

    final File wapRoot;
    private String simPin;
    private boolean simLocked;
    String pppUser = "wap";
    String pppPassword = "wap";
    boolean chap;
    private final List atCommands = new ArrayList();
    private int sessionIds;

    private Pipe toModem;
    private Pipe toClient;

    public GsmModemStandIn(File wapRoot) {
        this.wapRoot = wapRoot;
    }

    /**
     * The PIN the SIM asks for; null means the SIM asks for none.
     */
    public synchronized void setSimPin(String simPin) {
        this.simPin = simPin;
        this.simLocked = simPin != null;
    }

    /**
     * The user name the network accepts over PAP or CHAP; "wap" by default.
     */
    public void setPppUser(String pppUser) {
        this.pppUser = pppUser;
    }

    /**
     * The password the network accepts; "wap" by default.
     */
    public void setPppPassword(String pppPassword) {
        this.pppPassword = pppPassword;
    }

    /**
     * Asks for CHAP-MD5 instead of PAP.
     */
    public void setChap(boolean chap) {
        this.chap = chap;
    }

    /**
     * Every AT command line received so far, on every line and channel, without the CR.
     */
    public synchronized List getAtCommands() {
        return new ArrayList(atCommands);
    }

    synchronized void recordCommand(String command) {
        atCommands.add(command);
    }

    synchronized boolean isSimLocked() {
        return simLocked;
    }

    synchronized boolean unlockSim(String pin) {
        if (simPin == null || !simPin.equals(pin)) {
            return false;
        }
        simLocked = false;
        return true;
    }

    synchronized int nextSessionId() {
        return ++sessionIds;
    }

    synchronized void resetSim() {
        simLocked = simPin != null;
    }

    /**
     * Opens a fresh line: the modem starts in command mode.
     */
    public synchronized void connect() throws IOException {
        close();
        toModem = new Pipe();
        toClient = new Pipe();
        final Pipe in = toModem;
        final ModemLine line = new ModemLine(this, toClient.out, true);
        Thread thread = new Thread("GsmModemStandIn") {
            public void run() {
                serve(in, line);
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized InputStream getInputStream() {
        return toClient;
    }

    public synchronized OutputStream getOutputStream() {
        return toModem == null ? null : toModem.out;
    }

    public synchronized void close() {
        if (toModem != null) {
            toModem.close();
            toClient.close();
        }
    }

    private void serve(InputStream in, ModemLine line) {
        byte[] buffer = new byte[2048];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    line.feed(buffer[i] & 0xFF);
                }
            }
        } catch (IOException e) {
            logger.debug("Line ended: " + e);
        }
        line.end();
        logger.debug("Line closed");
    }

    /**
     * Serves the device (one end of a pseudo-terminal pair) until killed, reopening it when it
     * ends.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 2) {
            System.err.println("Usage: GsmModemStandIn <device> <wap root> [--pin P] [--user U] [--password P] [--chap]");
            System.exit(2);
        }
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        GsmModemStandIn modem = new GsmModemStandIn(new File(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--chap")) {
                modem.setChap(true);
            } else if (i + 1 < args.length && args[i].equals("--pin")) {
                modem.setSimPin(args[++i]);
            } else if (i + 1 < args.length && args[i].equals("--user")) {
                modem.setPppUser(args[++i]);
            } else if (i + 1 < args.length && args[i].equals("--password")) {
                modem.setPppPassword(args[++i]);
            } else {
                System.err.println("Unknown argument " + args[i]);
                System.exit(2);
            }
        }
        while (true) {
            try (FileInputStream in = new FileInputStream(args[0]);
                 FileOutputStream out = new FileOutputStream(args[0])) {
                modem.logger.info("Serving " + args[0]);
                modem.serve(in, new ModemLine(modem, out, true));
            } catch (IOException e) {
                modem.logger.warn("Device " + args[0] + ": " + e);
            }
            Thread.sleep(1000);
        }
    }

    /**
     * One direction of the line: a byte queue read as an InputStream and written through out.
     * After close, reads return -1 and writes fail.
     */
    static class Pipe extends InputStream {
        private byte[] buffer = new byte[4096];
        private int start;
        private int end;
        private boolean closed;

        final OutputStream out = new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                put(b, off, len);
            }
        };

        synchronized void put(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Line closed");
            }
            if (end + len > buffer.length) {
                byte[] larger = new byte[Math.max(buffer.length, 2 * (end - start + len))];
                System.arraycopy(buffer, start, larger, 0, end - start);
                end -= start;
                start = 0;
                buffer = larger;
            }
            System.arraycopy(b, off, buffer, end, len);
            end += len;
            notifyAll();
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (start == end && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (closed) {
                return -1;
            }
            int n = Math.min(len, end - start);
            System.arraycopy(buffer, start, b, off, n);
            start += n;
            return n;
        }

        public synchronized int available() {
            return closed ? 0 : end - start;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
