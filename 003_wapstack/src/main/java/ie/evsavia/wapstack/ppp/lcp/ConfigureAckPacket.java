/*
 * A Configure-Ack packet, either built from an identifier and option list for sending or parsed
 * from raw LCP bytes. All the encoding is done by ConfigureOptionsLcpPacket.
 */
package ie.evsavia.wapstack.ppp.lcp;

import java.util.List;

public class ConfigureAckPacket extends ConfigureOptionsLcpPacket {
    public ConfigureAckPacket(int identifier, List options) {
        super(CONFIGURE_ACK_CODE, identifier, options);
    }

    public ConfigureAckPacket(byte[] data) {
        super(CONFIGURE_ACK_CODE, data);
    }

    public String toString() {
        return super.toString() + " :: ConfigureAckPacket{" +
                '}';
    }
}
