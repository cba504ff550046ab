/*
 * Datagrams from PppPeer.ip enter handle, which reads the WTP PDU type and transaction id. Class 0
 * invokes go straight to wsp and any reply is dropped; other invokes are reassembled by invoke,
 * answered through wsp, and kept in results as a Result whose segments sendGroup sends three at a
 * time. Acks move to the next group or end the transaction, Nacks and retransmitted invokes resend
 * the current group, and Aborts drop the transaction from both maps. Every reply leaves through
 * PppPeer.sendUdp.
 */
package ie.evsavia.stubs.modem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Part of GsmModemStandIn, standing in for the operator's WAP gateway on UDP port 9201: the WTP
 * responder (WAP-224: class 0 and 2, segmentation and reassembly) and connection-oriented WSP
 * (WAP-230: Connect, Get, Post, Disconnect). Get serves files from the WAP root folder and Post
 * stores the body there.
 */
class WapGateway {
    /**
     * WSP data per WTP packet, so that every datagram fits the client's 1500-octet MRU.
     */
    private static final int SEGMENT_SIZE = 1400;
    private static final int GROUP_SIZE = 3;
    private static final byte[] TEXT_PLAIN = {(byte) 0x83};

    private final Logger logger = Logger.getLogger(getClass());
    private final GsmModemStandIn modem;
    private final File root;
    private final PppPeer ppp;
    /**
     * Invoke messages being reassembled, by transaction id: sequence number to data.
     */
    private final Map invokes = new HashMap();
    /**
     * Results waiting for acknowledgement, by transaction id.
     */
    private final Map results = new HashMap();
    private final Set sessions = new HashSet();

    WapGateway(GsmModemStandIn modem, PppPeer ppp) {
        this.modem = modem;
        this.root = modem.wapRoot;
        this.ppp = ppp;
    }

    void handle(byte[] address, int port, byte[] d) throws IOException {
        logger.debug("WTP in  " + PppPeer.hex(d));
        if (d.length < 3) {
            return;
        }
        int first = d[0] & 0xFF;
        int type = first >> 3 & 0x0F;
        Integer tid = Integer.valueOf(PppPeer.word(d, 1) & 0x7FFF);
        Result result = (Result) results.get(tid);
        if ((type == 1 || type == 5) && d.length >= 4) {
            // No retransmission timer runs here, unlike a WAP-224 responder, so a lost result is
            // resent only when the client retransmits its invoke or sends a Nack, and it stays in
            // results until acknowledged or aborted.
            if (result != null && (first & 1) != 0) {
                // A retransmitted invoke: our result was lost.
                sendGroup(result, true);
            } else if (type == 1 && (d[3] & 3) == 0) {
                wsp(Arrays.copyOfRange(d, 4, d.length));
            } else {
                // Class 1 invokes get a Result here too, although in WTP a class 1 transaction
                // ends with the responder's acknowledgement.
                invoke(address, port, tid, type == 1 ? 0 : d[3] & 0xFF, first, Arrays.copyOfRange(d, 4, d.length));
            }
        } else if (type == 3 && result != null) {
            // An Ack with a packet sequence number TPI (19 psn) acknowledges a group.
            int last = result.segments.size() - 1;
            int psn = (first & 0x80) != 0 && d.length >= 5 && d[3] == 0x19 ? d[4] & 0xFF : -1;
            if (last == 0 || psn == last) {
                results.remove(tid);
            } else if (psn == result.groupEnd) {
                result.groupStart = psn + 1;
                sendGroup(result, false);
            }
        } else if (type == 7 && result != null) {
            // The Nack's list of missing packets is ignored and the whole current group is resent.
            sendGroup(result, true);
        } else if (type == 4) {
            logger.info("Transaction " + tid + " aborted by the client");
            invokes.remove(tid);
            results.remove(tid);
        }
    }

    /**
     * Collects one invoke packet; acknowledges each complete group of a segmented invoke and
     * answers the whole message with a Result.
     */
    private void invoke(byte[] address, int port, Integer tid, int sequence, int first, byte[] data) throws IOException {
        TreeMap parts = (TreeMap) invokes.get(tid);
        if (parts == null) {
            parts = new TreeMap();
            invokes.put(tid, parts);
        }
        parts.put(Integer.valueOf(sequence), data);
        boolean groupTrailer = (first & 4) != 0;
        boolean last = (first & 2) != 0;
        if (!groupTrailer && !last || parts.headMap(Integer.valueOf(sequence + 1)).size() != sequence + 1) {
            return;
        }
        if (sequence > 0 || !last) {
            ppp.sendUdp(address, port, new byte[]{(byte) 0x98, (byte) (0x80 | tid.intValue() >> 8), tid.byteValue(), 0x19, (byte) sequence});
        }
        if (!last) {
            return;
        }
        invokes.remove(tid);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (Iterator i = parts.values().iterator(); i.hasNext();) {
            message.write((byte[]) i.next());
        }
        byte[] reply = wsp(message.toByteArray());
        Result result = new Result(address, port, tid.intValue(), reply == null ? new byte[0] : reply);
        results.put(tid, result);
        sendGroup(result, false);
    }

    /**
     * Sends the current group: a Result, then Segmented Results with their sequence numbers.
     */
    private void sendGroup(Result result, boolean again) throws IOException {
        int last = result.segments.size() - 1;
        result.groupEnd = Math.min(result.groupStart + GROUP_SIZE - 1, last);
        for (int i = result.groupStart; i <= result.groupEnd; i++) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write((i == 0 ? 0x10 : 0x30) | (i == last ? 2 : i == result.groupEnd ? 4 : 0) | (again ? 1 : 0));
            packet.write(0x80 | result.tid >> 8);
            packet.write(result.tid);
            if (i > 0) {
                packet.write(i);
            }
            packet.write((byte[]) result.segments.get(i));
            logger.debug("WTP out result packet " + i + " of " + (last + 1) + " for transaction " + result.tid);
            ppp.sendUdp(result.address, result.port, packet.toByteArray());
        }
    }

    /**
     * Handles one WSP PDU and returns the reply PDU, or null when there is none.
     */
    private byte[] wsp(byte[] pdu) throws IOException {
        int type = pdu.length > 0 ? pdu[0] & 0xFF : -1;
        int[] position = {1};
        if (type == 0x01) {
            Integer session = Integer.valueOf(modem.nextSessionId());
            sessions.add(session);
            logger.info("WSP Connect: session " + session);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(0x02);
            writeUintvar(reply, session.intValue());
            reply.write(0);
            reply.write(0);
            return reply.toByteArray();
        } else if (type == 0x05) {
            Integer session = Integer.valueOf(uintvar(pdu, position));
            logger.info("WSP Disconnect: session " + session + (sessions.remove(session) ? "" : " (unknown)"));
            return null;
        } else if (type == 0x40) {
            int length = uintvar(pdu, position);
            return get(new String(pdu, position[0], length, StandardCharsets.ISO_8859_1));
        } else if (type == 0x60) {
            int uriLength = uintvar(pdu, position);
            int headersLength = uintvar(pdu, position);
            String uri = new String(pdu, position[0], uriLength, StandardCharsets.ISO_8859_1);
            return post(uri, Arrays.copyOfRange(pdu, position[0] + uriLength + headersLength, pdu.length));
        }
        logger.info("WSP PDU type " + type + " not supported");
        return reply(0x45, TEXT_PLAIN, PppPeer.ascii("Method not allowed"));
    }

    private byte[] get(String uri) throws IOException {
        String path = path(uri);
        File file = new File(root, path);
        if (path.length() == 0 || !file.isFile()) {
            logger.info("WSP Get " + uri + ": not found");
            return reply(0x44, TEXT_PLAIN, PppPeer.ascii("Not found: " + uri));
        }
        logger.info("WSP Get " + uri + ": " + file);
        String name = file.getName().toLowerCase();
        byte[] type = name.endsWith(".wml") ? new byte[]{(byte) 0x88}
                : name.endsWith(".wmlc") ? new byte[]{(byte) 0x94}
                : name.endsWith(".txt") ? TEXT_PLAIN : PppPeer.ascii("application/octet-stream\0");
        return reply(0x20, type, Files.readAllBytes(file.toPath()));
    }

    private byte[] post(String uri, byte[] body) throws IOException {
        String path = path(uri);
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = name.length() == 0 ? File.createTempFile("post", ".bin", root) : new File(root, name);
        Files.write(file.toPath(), body);
        logger.info("WSP Post " + uri + ": stored " + body.length + " bytes in " + file);
        return reply(0x20, TEXT_PLAIN, PppPeer.ascii("Stored " + file.getName()));
    }

    /**
     * Reply PDU: type 04, status, headers length (the content type is the first header), body.
     */
    private static byte[] reply(int status, byte[] contentType, byte[] body) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x04);
        reply.write(status);
        writeUintvar(reply, contentType.length);
        reply.write(contentType, 0, contentType.length);
        reply.write(body, 0, body.length);
        return reply.toByteArray();
    }

    /**
     * The path part of a URL without its leading slash: http://host/a/b.wml?x gives a/b.wml.
     */
    private static String path(String uri) {
        int scheme = uri.indexOf("://");
        if (scheme >= 0) {
            int slash = uri.indexOf('/', scheme + 3);
            uri = slash < 0 ? "" : uri.substring(slash);
        }
        int end = uri.length();
        for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) == '?' || uri.charAt(i) == '#') {
                end = i;
                break;
            }
        }
        uri = uri.substring(0, end);
        while (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        return uri;
    }

    private static int uintvar(byte[] bytes, int[] position) {
        int value = 0;
        int b;
        do {
            b = bytes[position[0]++] & 0xFF;
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) != 0);
        return value;
    }

    private static void writeUintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | value >>> shift & 0x7F);
        }
        out.write(value & 0x7F);
    }

    /**
     * A Result split into WTP packets, and the group being sent.
     */
    private static class Result {
        final byte[] address;
        final int port;
        final int tid;
        final List segments = new ArrayList();
        int groupStart;
        int groupEnd;

        Result(byte[] address, int port, int tid, byte[] pdu) {
            this.address = address;
            this.port = port;
            this.tid = tid;
            for (int i = 0; i == 0 || i < pdu.length; i += SEGMENT_SIZE) {
                segments.add(Arrays.copyOfRange(pdu, i, Math.min(pdu.length, i + SEGMENT_SIZE)));
            }
        }
    }
}
