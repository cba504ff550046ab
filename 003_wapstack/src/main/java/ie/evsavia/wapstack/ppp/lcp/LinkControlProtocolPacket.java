/*
 * Base LCP packet carried inside PPP, holding a code and an identifier. It writes them, then a
 * 16-bit length, then the data specific to each packet type. createLinkControlProtocolPacket
 * builds a subclass for Configure-Ack, Configure-Request and Terminate-Request. Any other code,
 * including Configure-Reject, yields a plain instance with only the code and identifier.
 * Subclasses add data by overriding getLcpDataLength and writeLcpData.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.ppp.PppPacket;

import java.io.IOException;
import java.io.OutputStream;

public class LinkControlProtocolPacket extends PppPacket {
    private int code;
    /**
     * Package-visible so that subclasses parsing raw bytes can set it after calling super(code).
     */
    int identifier;

    static final int CONFIGURE_REQUEST_CODE = 1;
    static final int CONFIGURE_ACK_CODE = 2;
    static final int CONFIGURE_REJECT_CODE = 4;
    static final int TERMINATE_REQUEST_CODE = 5;
    static final int TERMINATE_ACK_CODE = 6;

    LinkControlProtocolPacket(int code, int identifier) {
        super(LINK_CONTROL_PROTOCOL_NUMBER);
        this.code = code;
        this.identifier = identifier;
    }

    LinkControlProtocolPacket(int code) {
        super(LINK_CONTROL_PROTOCOL_NUMBER);
        this.code = code;
    }

    /**
     * The code is a signed byte here; the identifier is read unsigned, 0 to 255.
     */
    LinkControlProtocolPacket(byte[] data) {
        super(LINK_CONTROL_PROTOCOL_NUMBER);
        code = data[0];
        identifier = data[1] & 0xFF;
    }

    public String toString() {
        return super.toString() + "\n ::: LinkControlProtocolPacket{" +
                "code=" + code +
                ", identifier=" + identifier +
                '}';
    }

    public static LinkControlProtocolPacket createLinkControlProtocolPacket(byte[] data) {
        // data[0] is signed, so codes above 127 come out negative and go to the default branch.
        int code = data[0];
        switch (code) {
            case CONFIGURE_ACK_CODE:
                return new ConfigureAckPacket(data);
            case CONFIGURE_REQUEST_CODE:
                return new ConfigureRequestPacket(data);
            case TERMINATE_REQUEST_CODE:
                return new TerminateRequestPacket(data);
            default:
                return new LinkControlProtocolPacket(data);
        }
    }

    /**
     * Writes in this order: code, identifier, length with the high byte first, then the data.
     */
    protected void writePacketInformation(OutputStream os) throws IOException {
        os.write(code);
        os.write(identifier);

        // The length covers the four header bytes plus the data. For example, an Ack that echoes
        // one MRU option gives 4 + 4 = 8, written as 00 08.
        int length = getLength();
        os.write((length >> 8) & 0xff);
        os.write((length >> 0) & 0xff);

        writeLcpData(os);
    }

    void writeLcpData(OutputStream os) throws IOException {
    }

    private int getLength() {
        return 4 + getLcpDataLength();
    }

    int getLcpDataLength() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    public int getIdentifier() {
        return identifier;
    }
}
