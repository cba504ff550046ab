/*
 * A Terminate-Request with no data. It is either parsed from raw bytes, keeping only the code and
 * identifier, or built with a given identifier for sending.
 */
package ie.evsavia.wapstack.ppp.lcp;

public class TerminateRequestPacket extends LinkControlProtocolPacket {
    public TerminateRequestPacket(byte[] data) {
        super(data);
    }

    public TerminateRequestPacket(int identifier) {
        super(TERMINATE_REQUEST_CODE, identifier);
    }

    public String toString() {
        return super.toString() + " :: TerminateRequestPacket{" +
                '}';
    }
}
