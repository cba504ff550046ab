/*
 * A Configure-Reject packet. LinkEstablishmentState builds one from the request's identifier and
 * just the options that request had which are not supported.
 */
package ie.evsavia.wapstack.ppp.lcp;

import java.util.List;

public class ConfigureRejectPacket extends ConfigureOptionsLcpPacket {
    public ConfigureRejectPacket(int identifier, List options) {
        super(CONFIGURE_REJECT_CODE, identifier, options);
    }

    public ConfigureRejectPacket(byte[] data) {
        super(CONFIGURE_REJECT_CODE, data);
    }

    public String toString() {
        return super.toString() + " :: ConfigureRejectPacket{" +
                '}';
    }
}
