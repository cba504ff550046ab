/*
 * Octets from the line arrive one at a time through feed, which unstuffs them into the frame
 * buffer; handleFrame checks the FCS, strips the address, control and protocol fields, and
 * dispatches to the LCP, PAP, CHAP, IPCP or IP handler, each of which answers through send, which
 * adds the FCS and stuffs the octets. The link comes up in order: both LCP Configure-Acks, then
 * the authentication chosen by modem.chap, then IPCP, after which UDP datagrams reach the
 * WapGateway built in the constructor, which answers through sendUdp. feed, end, sendUdp and the
 * one-second IPCP thread all lock this object, so PPP state only changes under that lock.
 */
package ie.evsavia.stubs.modem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Part of GsmModemStandIn, standing in for the operator's PPP/GPRS network: the network's end of a
 * PPP link: HDLC-like framing (RFC 1662), LCP (RFC 1661), PAP (RFC 1334) or CHAP-MD5 (RFC 1994),
 * IPCP (RFC 1332), then IPv4 (RFC 791) and UDP (RFC 768) carrying the WAP gateway's datagrams. The
 * gateway is 127.0.0.1 and the client is given 127.0.0.2.
 */
class PppPeer {
    private static final int LCP = 0xC021;
    private static final int PAP = 0xC023;
    private static final int CHAP = 0xC223;
    private static final int IPCP = 0x8021;
    private static final int IP = 0x0021;
    private static final byte[] GATEWAY = {127, 0, 0, 1};
    private static final byte[] CLIENT = {127, 0, 0, 2};
    private static final int MAX_FRAME = 4096;

    private final Logger logger = Logger.getLogger(getClass());
    private final GsmModemStandIn modem;
    private final ModemLine line;
    private final OutputStream out;
    private final WapGateway gateway;
    private final Random random = new Random();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    private boolean ended;
    private int nextId = 1;
    private byte[] lcpOptions;
    private int lcpRequestId = -1;
    private boolean lcpAckSent;
    private boolean lcpAckReceived;
    private boolean lcpOpen;
    private int challengeId;
    private byte[] challenge;
    private int ipcpRequestId = -1;
    private int ipIdentification;

    PppPeer(GsmModemStandIn modem, ModemLine line, OutputStream out) {
        this.modem = modem;
        this.line = line;
        this.out = out;
        this.gateway = new WapGateway(modem, this);
        byte[] magic = new byte[4];
        random.nextBytes(magic);
        byte[] auth = modem.chap ? new byte[]{3, 5, (byte) 0xC2, 0x23, 5} : new byte[]{3, 4, (byte) 0xC0, 0x23};
        lcpOptions = new byte[auth.length + 6];
        System.arraycopy(auth, 0, lcpOptions, 0, auth.length);
        lcpOptions[auth.length] = 5;
        lcpOptions[auth.length + 1] = 6;
        System.arraycopy(magic, 0, lcpOptions, auth.length + 2, 4);
    }

    /**
     * Takes one received octet: flags delimit frames, 7D escapes the next octet, and raw control
     * characters are dropped (the async map stays at its default).
     */
    synchronized void feed(int b) throws IOException {
        if (b == 0x7E) {
            if (inFrame && !escaped && frame.size() > 0) {
                handleFrame(frame.toByteArray());
            }
            frame.reset();
            inFrame = true;
            escaped = false;
        } else if (!inFrame || b < 0x20) {
            return;
        } else if (b == 0x7D) {
            escaped = true;
        } else {
            frame.write(escaped ? b ^ 0x20 : b);
            escaped = false;
            if (frame.size() > MAX_FRAME) {
                inFrame = false;
            }
        }
    }

    synchronized void end() {
        ended = true;
    }

    private void handleFrame(byte[] f) throws IOException {
        if (f.length < 4 || fcs(f, f.length) != 0xF0B8) {
            logger.warn("Dropping bad frame " + hex(f));
            return;
        }
        int p = (f[0] & 0xFF) == 0xFF && f[1] == 3 ? 2 : 0;
        int protocol = f[p++] & 0xFF;
        if ((protocol & 1) == 0) {
            protocol = protocol << 8 | f[p++] & 0xFF;
        }
        byte[] info = Arrays.copyOfRange(f, Math.min(p, f.length - 2), f.length - 2);
        logger.debug("PPP in  " + Integer.toHexString(protocol) + " " + hex(info));
        try {
            if (protocol == IP) {
                ip(info);
            } else if (info.length >= 4) {
                int code = info[0] & 0xFF;
                int id = info[1] & 0xFF;
                byte[] data = Arrays.copyOfRange(info, 4, Math.max(4, Math.min(word(info, 2), info.length)));
                if (protocol == LCP) {
                    lcp(code, id, data);
                } else if (protocol == PAP && code == 1) {
                    pap(id, data);
                } else if (protocol == CHAP && code == 2) {
                    chap(id, data);
                } else if (protocol == IPCP) {
                    ipcp(code, id, data);
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Could not handle " + hex(info), e);
        }
    }

    /**
     * Only codes 1 to 5 are handled, so LCP Echo-Requests get no Echo-Reply, unlike RFC 1661,
     * where an open link must answer them.
     */
    private void lcp(int code, int id, byte[] data) throws IOException {
        if (code == 1) {
            // Every option the client asks for is acceptable to us.
            send(LCP, packet(2, id, data));
            lcpAckSent = true;
            if (lcpRequestId < 0) {
                sendLcpRequest();
            }
            checkLcpOpen();
        } else if (code == 2 && id == lcpRequestId) {
            lcpAckReceived = true;
            checkLcpOpen();
        } else if ((code == 3 || code == 4) && id == lcpRequestId) {
            logger.info("Client refused our LCP options; asking for none");
            lcpOptions = new byte[0];
            sendLcpRequest();
        } else if (code == 5) {
            send(LCP, packet(6, id, new byte[0]));
            logger.info("Link terminated by the client");
            ended = true;
            line.pppEnded();
        }
    }

    /**
     * Each request is sent once with no restart timer, so, unlike RFC 1661, a lost
     * Configure-Request or its ack is never resent and the link stays down.
     */
    private void sendLcpRequest() throws IOException {
        lcpRequestId = nextId++ & 0xFF;
        send(LCP, packet(1, lcpRequestId, lcpOptions));
    }

    private void checkLcpOpen() throws IOException {
        if (lcpAckSent && lcpAckReceived && !lcpOpen) {
            lcpOpen = true;
            logger.info("LCP opened");
            if (modem.chap && lcpOptions.length > 0) {
                challengeId = nextId++ & 0xFF;
                challenge = new byte[16];
                random.nextBytes(challenge);
                byte[] name = ascii("modem");
                byte[] data = new byte[17 + name.length];
                data[0] = 16;
                System.arraycopy(challenge, 0, data, 1, 16);
                System.arraycopy(name, 0, data, 17, name.length);
                send(CHAP, packet(1, challengeId, data));
            }
        }
    }

    private void pap(int id, byte[] data) throws IOException {
        int userLength = data.length > 0 ? data[0] & 0xFF : 0;
        int passwordLength = data.length > userLength + 1 ? data[userLength + 1] & 0xFF : 0;
        String user = string(data, 1, userLength);
        String password = string(data, userLength + 2, passwordLength);
        boolean ok = user.equals(modem.pppUser) && password.equals(modem.pppPassword);
        logger.info("PAP login of '" + user + "' " + (ok ? "accepted" : "refused"));
        byte[] message = ascii(ok ? "" : "Login incorrect");
        byte[] reply = new byte[message.length + 1];
        reply[0] = (byte) message.length;
        System.arraycopy(message, 0, reply, 1, message.length);
        send(PAP, packet(ok ? 2 : 3, id, reply));
        if (ok) {
            authenticated();
        }
    }

    private void chap(int id, byte[] data) throws IOException {
        if (challenge == null || id != challengeId || data.length < 1) {
            return;
        }
        int size = data[0] & 0xFF;
        byte[] value = Arrays.copyOfRange(data, 1, Math.min(1 + size, data.length));
        String name = string(data, 1 + size, data.length - 1 - size);
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        md5.update((byte) id);
        md5.update(ascii(modem.pppPassword));
        md5.update(challenge);
        boolean ok = name.equals(modem.pppUser) && Arrays.equals(value, md5.digest());
        logger.info("CHAP login of '" + name + "' " + (ok ? "accepted" : "refused"));
        send(CHAP, packet(ok ? 3 : 4, id, ascii(ok ? "Welcome" : "Authentication failed")));
        if (ok) {
            challenge = null;
            authenticated();
        }
    }

    /**
     * The client normally starts IPCP now; if it does not within a second, we start it.
     */
    private void authenticated() {
        Thread thread = new Thread("PppPeer-IPCP") {
            public void run() {
                try {
                    Thread.sleep(1000);
                    synchronized (PppPeer.this) {
                        if (!ended && ipcpRequestId < 0) {
                            sendIpcpRequest();
                        }
                    }
                } catch (Exception e) {
                    logger.debug("IPCP request not sent: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void ipcp(int code, int id, byte[] data) throws IOException {
        if (code == 1) {
            byte[] address = null;
            for (int i = 0; i + 1 < data.length; ) {
                int length = data[i + 1] & 0xFF;
                if (length < 2 || i + length > data.length) {
                    break;
                }
                // Only the IP-Address option is checked; every other option the client asks for is
                // acked as given.
                if (data[i] == 3 && length == 6) {
                    address = Arrays.copyOfRange(data, i + 2, i + 6);
                }
                i += length;
            }
            if (address != null && !Arrays.equals(address, CLIENT)) {
                send(IPCP, packet(3, id, new byte[]{3, 6, CLIENT[0], CLIENT[1], CLIENT[2], CLIENT[3]}));
            } else {
                send(IPCP, packet(2, id, data));
            }
            if (ipcpRequestId < 0) {
                sendIpcpRequest();
            }
        } else if (code == 2 && id == ipcpRequestId) {
            logger.info("IPCP opened: gateway 127.0.0.1, client 127.0.0.2");
        }
    }

    private void sendIpcpRequest() throws IOException {
        ipcpRequestId = nextId++ & 0xFF;
        send(IPCP, packet(1, ipcpRequestId, new byte[]{3, 6, GATEWAY[0], GATEWAY[1], GATEWAY[2], GATEWAY[3]}));
    }

    /**
     * Checks the IPv4 header and the UDP checksum, then hands datagrams for port 9201 to the
     * gateway. The client never fragments (it refuses packets over its MTU), so fragments are
     * dropped.
     */
    private void ip(byte[] p) throws IOException {
        int headerLength = p.length > 0 ? (p[0] & 0x0F) * 4 : 0;
        if (p.length < 28 || (p[0] & 0xF0) != 0x40 || headerLength < 20 || word(p, 2) > p.length
                || word(p, 2) < headerLength + 8 || checksum(p, 0, headerLength, 0) != 0) {
            logger.warn("Dropping bad IP packet " + hex(p));
            return;
        }
        if ((word(p, 6) & 0x3FFF) != 0 || p[9] != 17) {
            logger.warn("Dropping IP fragment or non-UDP packet " + hex(p));
            return;
        }
        // The destination address is not compared with GATEWAY, so a datagram for any address is
        // accepted, where an IP host discards datagrams not addressed to it.
        byte[] source = Arrays.copyOfRange(p, 12, 16);
        byte[] udp = Arrays.copyOfRange(p, headerLength, word(p, 2));
        int length = word(udp, 4);
        if (length < 8 || length > udp.length
                || word(udp, 6) != 0 && checksum(udp, 0, length, pseudoHeader(source, Arrays.copyOfRange(p, 16, 20), length)) != 0) {
            logger.warn("Dropping bad UDP datagram " + hex(p));
            return;
        }
        if (word(udp, 2) == 9201) {
            gateway.handle(source, word(udp, 0), Arrays.copyOfRange(udp, 8, length));
        } else {
            logger.debug("Nobody listens on UDP port " + word(udp, 2));
        }
    }

    /**
     * Sends a datagram from the gateway's port 9201.
     */
    synchronized void sendUdp(byte[] destination, int port, byte[] data) throws IOException {
        int length = 8 + data.length;
        byte[] p = new byte[20 + length];
        p[0] = 0x45;
        putWord(p, 2, p.length);
        putWord(p, 4, ++ipIdentification);
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(GATEWAY, 0, p, 12, 4);
        System.arraycopy(destination, 0, p, 16, 4);
        putWord(p, 10, checksum(p, 0, 20, 0));
        putWord(p, 20, 9201);
        putWord(p, 22, port);
        putWord(p, 24, length);
        System.arraycopy(data, 0, p, 28, data.length);
        int checksum = checksum(p, 20, length, pseudoHeader(GATEWAY, destination, length));
        putWord(p, 26, checksum == 0 ? 0xFFFF : checksum);
        send(IP, p);
    }

    private void send(int protocol, byte[] info) throws IOException {
        logger.debug("PPP out " + Integer.toHexString(protocol) + " " + hex(info));
        byte[] f = new byte[info.length + 6];
        f[0] = (byte) 0xFF;
        f[1] = 3;
        putWord(f, 2, protocol);
        System.arraycopy(info, 0, f, 4, info.length);
        int fcs = fcs(f, f.length - 2) ^ 0xFFFF;
        f[f.length - 2] = (byte) fcs;
        f[f.length - 1] = (byte) (fcs >> 8);
        ByteArrayOutputStream framed = new ByteArrayOutputStream(2 * f.length + 2);
        framed.write(0x7E);
        for (int i = 0; i < f.length; i++) {
            int b = f[i] & 0xFF;
            if (b < 0x20 || b == 0x7D || b == 0x7E) {
                framed.write(0x7D);
                b ^= 0x20;
            }
            framed.write(b);
        }
        framed.write(0x7E);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static byte[] packet(int code, int id, byte[] data) {
        byte[] packet = new byte[4 + data.length];
        packet[0] = (byte) code;
        packet[1] = (byte) id;
        putWord(packet, 2, packet.length);
        System.arraycopy(data, 0, packet, 4, data.length);
        return packet;
    }

    /**
     * FCS-16 of RFC 1662 over the first count octets; over a frame with its FCS it gives 0xF0B8.
     */
    private static int fcs(byte[] bytes, int count) {
        int fcs = 0xFFFF;
        for (int i = 0; i < count; i++) {
            fcs ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return fcs;
    }

    /**
     * Internet checksum (ones' complement of the ones' complement sum) of bytes, starting from sum;
     * 0 when checking a block that holds a correct checksum.
     */
    private static int checksum(byte[] bytes, int offset, int count, int sum) {
        for (int i = 0; i < count; i += 2) {
            sum += (bytes[offset + i] & 0xFF) << 8 | (i + 1 < count ? bytes[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return ~sum & 0xFFFF;
    }

    private static int pseudoHeader(byte[] source, byte[] destination, int length) {
        return word(source, 0) + word(source, 2) + word(destination, 0) + word(destination, 2) + 17 + length;
    }

    static int word(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    static void putWord(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String string(byte[] bytes, int offset, int count) {
        return new String(bytes, Math.min(offset, bytes.length), Math.max(0, Math.min(count, bytes.length - offset)), StandardCharsets.ISO_8859_1);
    }

    static String hex(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            s.append(Integer.toHexString(0x100 | bytes[i] & 0xFF).substring(1)).append(i + 1 < bytes.length ? " " : "");
        }
        return s.toString();
    }
}
