/*
 * A Terminate-Ack with no data. It is built either from an explicit identifier or from the
 * Terminate-Request it answers, whose identifier it copies.
 */
package ie.evsavia.wapstack.ppp.lcp;

class TerminateAckPacket extends LinkControlProtocolPacket {
    public TerminateAckPacket(int identifier) {
        super(TERMINATE_ACK_CODE, identifier);
    }

    public TerminateAckPacket(TerminateRequestPacket terminateRequestPacket) {
        super(TERMINATE_ACK_CODE, terminateRequestPacket.getIdentifier());
    }
}
