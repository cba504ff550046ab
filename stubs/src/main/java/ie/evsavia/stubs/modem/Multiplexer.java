/*
 * Decodes 27.010 basic-option frames one byte at a time, checks their FCS, answers SABM and DISC
 * with UA, and hands UIH or UI data to one ModemLine per DLCI, whose output goes back out in UIH
 * frames.
 */
package ie.evsavia.stubs.modem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Part of GsmModemStandIn, standing in for a GSM modem's multiplexer: the modem's side of 3GPP
 * 27.010 basic-option multiplexing: UA for SABM and DISC, UIH data frames of at most 31 bytes, CLD
 * on DLCI 0. Each DLCI from 1 up is its own ModemLine.
 */
class Multiplexer {
    private static final int SABM = 0x2F;
    private static final int UA = 0x63;
    private static final int DM = 0x0F;
    private static final int DISC = 0x43;
    private static final int UIH = 0xEF;
    private static final int UI = 0x03;
    private static final int PF = 0x10;

    private final Logger logger = Logger.getLogger(getClass());
    private final GsmModemStandIn modem;
    private final ModemLine physical;
    private final OutputStream out;
    private final Map channels = new HashMap();
    private final ByteArrayOutputStream header = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final StringBuffer text = new StringBuffer();
    private int state;
    private int address;
    private int control;
    private int length;

    Multiplexer(GsmModemStandIn modem, ModemLine physical, OutputStream out) {
        this.modem = modem;
        this.physical = physical;
        this.out = out;
    }

    /**
     * States: 0 between frames, 1 after a flag, 2 control, 3 and 4 length, 5 data, 6 FCS.
     */
    void feed(int b) throws IOException {
        switch (state) {
            case 0:
                // Plain "AT" CR between frames: the client has left multiplex mode without CLD.
                if (b == 0xF9) {
                    state = 1;
                    text.setLength(0);
                } else if (b == '\r') {
                    String line = text.toString();
                    text.setLength(0);
                    if (line.toUpperCase().endsWith("AT")) {
                        physical.leaveMultiplex(line.substring(line.length() - 2));
                    }
                } else if (text.length() < 16) {
                    text.append((char) b);
                }
                break;
            case 1:
                if (b != 0xF9) {
                    address = b;
                    state = 2;
                }
                break;
            case 2:
                int c = b & ~PF;
                if (c == SABM || c == UA || c == DM || c == DISC || c == UIH || c == UI) {
                    control = c;
                    header.reset();
                    data.reset();
                    header.write(address);
                    header.write(b);
                    state = 3;
                } else {
                    text.setLength(0);
                    text.append((char) address).append((char) b);
                    state = 0;
                }
                break;
            case 3:
                header.write(b);
                length = b >> 1;
                state = (b & 1) == 0 ? 4 : length > 0 ? 5 : 6;
                break;
            case 4:
                header.write(b);
                length |= b << 7;
                state = length > 0 ? 5 : 6;
                break;
            case 5:
                data.write(b);
                state = data.size() == length ? 6 : 5;
                break;
            default:
                header.write(b);
                state = 0;
                byte[] checked = header.toByteArray();
                if (fcs(checked, 0, checked.length) == 0xCF) {
                    frame(address >> 2, control, data.toByteArray());
                } else {
                    logger.warn("Dropping frame with bad FCS: " + PppPeer.hex(checked));
                }
        }
    }

    private void frame(int dlci, int c, byte[] bytes) throws IOException {
        logger.debug("27.010 in: DLCI " + dlci + " control " + Integer.toHexString(c) + " " + PppPeer.hex(bytes));
        Integer key = Integer.valueOf(dlci);
        ModemLine line = (ModemLine) channels.get(key);
        if (c == SABM) {
            if (dlci > 0) {
                if (line != null) {
                    line.end();
                }
                channels.put(key, new ModemLine(modem, channelOutput(dlci), false));
            }
            send(dlci, true, UA | PF, bytes, 0, 0);
        } else if (c == DISC) {
            send(dlci, true, UA | PF, bytes, 0, 0);
            if (line != null) {
                line.end();
                channels.remove(key);
            }
            if (dlci == 0) {
                physical.leaveMultiplex(null);
            }
        } else if (dlci == 0) {
            // CLD command (C3 01): answer with the CLD response and go back to AT commands
            if ((c == UIH || c == UI) && bytes.length > 0 && (bytes[0] & 0xFF) == 0xC3) {
                // Any other message on DLCI 0, such as MSC or PN, gets no reply in this stub,
                // whereas 27.010 has the responder answer every command, with NSC if it is not
                // supported.
                send(0, false, UIH, new byte[]{(byte) 0xC1, 1}, 0, 2);
                physical.leaveMultiplex(null);
            }
        } else if ((c == UIH || c == UI) && line != null) {
            for (int i = 0; i < bytes.length; i++) {
                line.feed(bytes[i] & 0xFF);
            }
        }
    }

    /**
     * The modem is the responder: C/R is set in its responses and clear in its commands (UIH).
     */
    private void send(int dlci, boolean response, int control, byte[] bytes, int offset, int count) throws IOException {
        byte[] frame = new byte[count + 6];
        frame[0] = (byte) 0xF9;
        frame[1] = (byte) (dlci << 2 | (response ? 2 : 0) | 1);
        frame[2] = (byte) control;
        frame[3] = (byte) (count << 1 | 1);
        System.arraycopy(bytes, offset, frame, 4, count);
        frame[count + 4] = (byte) (0xFF - fcs(frame, 1, 3));
        frame[count + 5] = (byte) 0xF9;
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    private OutputStream channelOutput(final int dlci) {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                // This stub always cuts output into frames of at most 31 bytes and ignores any
                // frame size agreed with the client.
                for (int i = 0; i < len; i += 31) {
                    send(dlci, false, UIH, b, off + i, Math.min(31, len - i));
                }
            }
        };
    }

    /**
     * CRC-8 of 27.010 (reflected polynomial 0xE0, initial 0xFF) before the final complement.
     */
    static int fcs(byte[] bytes, int offset, int count) {
        int fcs = 0xFF;
        for (int i = offset; i < offset + count; i++) {
            fcs ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0xE0 : fcs >>> 1;
            }
        }
        return fcs;
    }

    void end() {
        for (Iterator i = channels.values().iterator(); i.hasNext();) {
            ((ModemLine) i.next()).end();
        }
        channels.clear();
    }
}
