/*
 * Base for PAP packets sent under the PAP protocol number, built like the CHAP base. It keeps the
 * code and identifier, writes them with a two-byte total length, and dispatches received bytes by
 * code. Subclasses override getDataLength and writeData, and writePacketInformation calls both, so
 * the length field matches the body.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.ppp.PppPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PapPacket extends PppPacket {
    private int code;
    /**
     * Package-visible so that subclass constructors can set it after calling super(code).
     */
    int identifier;

    static final int PAP_REQUEST_CODE = 1;
    static final int PAP_ACK_CODE = 2;
    static final int PAP_NACK_CODE = 3;

    PapPacket(int code, int id) {
        super(PAP_PROTOCOL_NUMBER);
        this.code = code;
        this.identifier = id;
    }

    PapPacket(int code) {
        super(PAP_PROTOCOL_NUMBER);
        this.code = code;
    }

    public String toString() {
        return super.toString() + "\n ::: PapPacket{" +
                "code=" + code +
                ", identifier=" + identifier +
                '}';
    }

    /**
     * Acknowledge and negative acknowledge get parsed subtypes. Any other code, a request
     * included, becomes a bare PapPacket with the unmasked identifier byte.
     */
    public static PapPacket createPapPacket(byte[] data) {
        switch (data[0]) {
            case PAP_ACK_CODE:
                return new PapAckPacket(data);
            case PAP_NACK_CODE:
                return new PapNackPacket(data);
            default:
                return new PapPacket(data[0], data[1]);
        }
    }

    protected void writePacketInformation(OutputStream out) throws IOException {
        out.write(code);
        out.write(identifier);
        // Example: a request with name "ab" and password "xyz" has a body of 2 + 2 + 3 = 7 bytes,
        // so length 11 goes out as 0x00 0x0B.
        int length = getLength();
        out.write((length >> 8) & 0xff);
        out.write((length >> 0) & 0xff);
        writeData(out);
    }

    void writeData(OutputStream out) throws IOException {
    }

    private int getLength() {
        return 4 + getDataLength();
    }

    int getDataLength() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    public int getIdentifier() {
        return identifier;
    }
}
