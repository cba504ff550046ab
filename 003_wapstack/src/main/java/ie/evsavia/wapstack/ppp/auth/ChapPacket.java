/*
 * Base for CHAP packets sent under the CHAP protocol number. It holds the code and identifier,
 * writes them with a two-byte total length, and dispatches raw bytes to a subtype by code.
 * Subclasses supply their body through getDataLength and writeData, and writePacketInformation
 * calls both, so the length field and the body come from the same subclass.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.ppp.PppPacket;

import java.io.IOException;
import java.io.OutputStream;

public class ChapPacket extends PppPacket {
    private int code;
    /**
     * Package-visible so that subclass constructors that parse raw bytes can set it after calling
     * super(code).
     */
    int identifier;

    static final int CHAP_CHALLENGE_CODE = 1;
    static final int CHAP_RESPONSE_CODE = 2;
    static final int CHAP_SUCCESS_CODE = 3;
    public static final int CHAP_FAILURE_CODE = 4;

    ChapPacket(int code, int id) {
        super(CHAP_PROTOCOL_NUMBER);
        this.code = code;
        this.identifier = id;
    }

    ChapPacket(int code) {
        super(CHAP_PROTOCOL_NUMBER);
        this.code = code;
    }

    public String toString() {
        return super.toString() + "\n ::: ChapPacket{" +
                "code=" + code +
                ", identifier=" + identifier +
                '}';
    }

    /**
     * Every code other than challenge and success, including response and failure, becomes a bare
     * ChapPacket holding only the code and identifier.
     */
    public static ChapPacket createChapPacket(byte[] data) {
        switch (data[0]) {
            case CHAP_CHALLENGE_CODE:
                return new ChapChallengePacket(data);
            case CHAP_SUCCESS_CODE:
                return new ChapSuccessPacket(data);
            default:
                return new ChapPacket(data[0], data[1]);
        }
    }

    protected void writePacketInformation(OutputStream out) throws IOException {
        out.write(code);
        out.write(identifier);
        // The length counts the 4 header bytes plus the body and is written high byte first.
        // Example: a 19-byte body gives 23, sent as 0x00 0x17.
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
