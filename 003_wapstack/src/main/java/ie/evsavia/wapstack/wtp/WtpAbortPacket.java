/*
 * Decodes and encodes the WTP Abort packet. The first octet holds the continue flag, the four-bit
 * PDU type and a three-bit abort type. Octets 1–2 hold the response flag and 15-bit TID, and octet
 * 3 holds the abort reason. The reason code is looked up in a static table only to give toString a
 * readable description.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** WTP Abort packet.  */
public class WtpAbortPacket extends WtpPacket {
    /**
     * Abort type, taken from the low three bits of the first octet.
     */
    private int abortType;

    private int abortReason;

    /**
     * Maps reason codes to text: 0x00–0x09 are WTP reasons and 0xE0–0xEA are WSP ones. A code
     * missing from the table is described as null.
     */
    private static final Map ABORT_REASONS = new HashMap();
    static {
        ABORT_REASONS.put(new Integer(0x00), "Unknown");
        ABORT_REASONS.put(new Integer(0x01), "Protocol Error");
        ABORT_REASONS.put(new Integer(0x02), "Invalid Tid");
        ABORT_REASONS.put(new Integer(0x03), "Class 2 transactions not implemented");
        ABORT_REASONS.put(new Integer(0x04), "SAR not implemented");
        ABORT_REASONS.put(new Integer(0x05), "Userack not implemented");
        ABORT_REASONS.put(new Integer(0x06), "Unsupported WTP version");
        ABORT_REASONS.put(new Integer(0x07), "Capacity Temporarily Exceeded");
        ABORT_REASONS.put(new Integer(0x08), "No Response");
        ABORT_REASONS.put(new Integer(0x09), "Message too large");

        ABORT_REASONS.put(new Integer(0xE0), "WSP Protocol Error");
        ABORT_REASONS.put(new Integer(0xE1), "WSP Session disconnected");
        ABORT_REASONS.put(new Integer(0xE2), "WSP Session suspended");
        ABORT_REASONS.put(new Integer(0xE3), "WSP Session resumed");
        ABORT_REASONS.put(new Integer(0xE4), "WSP Peer congested");
        ABORT_REASONS.put(new Integer(0xE5), "WSP Session Connect Failed");
        ABORT_REASONS.put(new Integer(0xE6), "WSP Maximum Receive Unit size exceeded");
        ABORT_REASONS.put(new Integer(0xE7), "WSP Maximum Outstanding Requests exceeded");
        ABORT_REASONS.put(new Integer(0xE8), "WSP Peer request");
        ABORT_REASONS.put(new Integer(0xE9), "WSP Network Error");
        ABORT_REASONS.put(new Integer(0xEA), "WSP User request");
    }

    /**
     * Decodes a WTP abort packet.
     * @param data The WTP packet data, including the initial octet.
     */
    public WtpAbortPacket(final byte[] data) {
        // The PDU type passed to the superclass is then replaced by the one decoded from the first
        // octet.
        super(PDU_TYPE_ABORT);

        // Example: 0x21 decodes to PDU type 4 and abort type 1, with the continue flag clear.
        final int first = data[0] & 0xFF;

        pduType = 0xF & (first >> 3);
        continueFlag = (0 != (first & 0x80));
        abortType = (first & 0x07);

        transactionId = ByteUtils.extractWord(data, 1);
        response = (0 != (transactionId & 0x8000));

        transactionId = transactionId & 0x7FFF;
        // The array must hold at least four octets, or reading octet 3 throws
        // ArrayIndexOutOfBoundsException.
        abortReason = data[3] & 0xFF;
    }

    /**
     * Leaves the abort type and reason at 0, so toString shows reason 0 as Unknown.
     */
    public WtpAbortPacket() {
        super(PDU_TYPE_ABORT);
    }

    public int getAbortType() {
        return abortType;
    }

    public int getAbortReason() {
        return abortReason;
    }

    /**
     * Writes the header octet and TID word in the decoded layout, then any data bytes set on the
     * packet.
     */
    void writePacketDataTo(final ByteArrayOutputStream stream) throws IOException {
        stream.write((continueFlag ? 0x80 : 0) | (pduType << 3) | abortType);
        ByteUtils.writeWord(stream, (response ? 0x8000 : 0) | transactionId);
        if (data != null) {
            stream.write(data);
        }
    }

    public String toString() {
        return super.toString() + " ::: WtpAbortPacket{" +
            "abortType=" + abortType +
            ", abortReason=" + Integer.toHexString(abortReason) +
            "(" + getAbortReasonDescription() + ")" +
            "}";
    }

    private String getAbortReasonDescription() {
        return (String)ABORT_REASONS.get(new Integer(abortReason));
    }
}
