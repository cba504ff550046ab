package ie.evsavia.stubs.modem;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Part of GsmModemStandIn, standing in for a GSM modem's command interpreter. One line of the
 * modem stand-in (the physical port, or one 27.010 channel): AT command mode with echo, then PPP
 * after CONNECT, or the multiplexer after at+cmux=0 on the physical line. It is fed the received
 * bytes one at a time and writes its answers to out.
 */
class ModemLine {
    private static final int COMMAND = 0;
    private static final int PPP = 1;
    private static final int MUX = 2;

    private final Logger logger = Logger.getLogger(getClass());
    private final GsmModemStandIn modem;
    private final OutputStream out;
    private final boolean physical;
    private final StringBuffer command = new StringBuffer();
    private int mode = COMMAND;
    private PppPeer ppp;
    private Multiplexer mux;
    private int previous1;
    private int previous2;

    ModemLine(GsmModemStandIn modem, OutputStream out, boolean physical) {
        this.modem = modem;
        this.out = out;
        this.physical = physical;
    }

    void feed(int b) throws IOException {
        if (mode == MUX) {
            mux.feed(b);
            return;
        }
        if (mode == PPP) {
            // Inside PPP frames every control character is escaped, so a raw CR after "AT" means
            // the client is talking to the modem again (for example after reopening the port).
            if (b != '\r' || Character.toUpperCase((char) previous2) != 'A' || Character.toUpperCase((char) previous1) != 'T') {
                previous2 = previous1;
                previous1 = b;
                ppp.feed(b);
                return;
            }
            logger.info("AT received during PPP: back to command mode");
            endPpp();
            command(previous2);
            command(previous1);
        }
        command(b);
    }

    /**
     * Collects a command line; like a modem, characters before "AT" are ignored.
     */
    private void command(int b) throws IOException {
        int length = command.length();
        if (b == '\r') {
            String line = command.toString();
            command.setLength(0);
            if (length >= 2) {
                write(new byte[]{'\r'});
                execute(line);
            }
            return;
        }
        char c = Character.toUpperCase((char) b);
        if (length < 2 && c != "AT".charAt(length)) {
            command.setLength(0);
            if (c != 'A') {
                return;
            }
        }
        command.append((char) b);
        write(new byte[]{(byte) b});
    }

    private void execute(String line) throws IOException {
        logger.debug("AT command '" + line + "'");
        modem.recordCommand(line);
        String c = line.toUpperCase();
        boolean locked = modem.isSimLocked();
        if (c.equals("AT") || c.startsWith("AT+IPR=")) {
            reply("OK");
        } else if (c.startsWith("AT+CFUN=")) {
            modem.resetSim();
            reply("OK");
        } else if (c.equals("AT+CPIN?")) {
            reply(locked ? "+CPIN: SIM PIN" : "+CPIN: READY");
            reply("OK");
        } else if (c.startsWith("AT+CPIN=")) {
            reply(modem.unlockSim(line.substring(8).replace("\"", "")) ? "OK" : "ERROR");
        } else if (locked && (c.startsWith("AT+CG") || c.startsWith("ATD") || c.startsWith("AT+CMUX"))) {
            reply("+CME ERROR: 11");
        } else if (c.startsWith("AT+CGDCONT=")) {
            reply("OK");
        } else if (c.startsWith("AT+CGDATA=")) {
            reply("CONNECT");
            startPpp();
        } else if (c.startsWith("ATD")) {
            reply("CONNECT 115200");
            startPpp();
        } else if (c.equals("AT+CMUX=0") && physical) {
            reply("OK");
            mode = MUX;
            mux = new Multiplexer(modem, this, out);
        } else {
            reply("ERROR");
        }
    }

    private void reply(String text) throws IOException {
        logger.debug("AT reply '" + text + "'");
        write(("\r\n" + text + "\r\n").getBytes("ISO-8859-1"));
    }

    private void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private void startPpp() {
        mode = PPP;
        previous1 = 0;
        previous2 = 0;
        ppp = new PppPeer(modem, this, out);
    }

    private void endPpp() {
        if (ppp != null) {
            ppp.end();
            ppp = null;
        }
        mode = COMMAND;
    }

    /**
     * Called by the PPP peer once the client has terminated the link.
     */
    void pppEnded() throws IOException {
        endPpp();
        reply("NO CARRIER");
    }

    /**
     * Called by the multiplexer when it closes; text is a command that arrived in plain text.
     */
    void leaveMultiplex(String text) throws IOException {
        logger.info("Leaving multiplex mode");
        mux.end();
        mux = null;
        mode = COMMAND;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                command(text.charAt(i));
            }
            command('\r');
        }
    }

    /**
     * The line has gone: stops what runs on it.
     */
    void end() {
        endPpp();
        if (mux != null) {
            mux.end();
        }
    }
}
