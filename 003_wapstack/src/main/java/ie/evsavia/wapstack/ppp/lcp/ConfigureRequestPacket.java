/*
 * A Configure-Request packet, either sent with an empty option list or parsed from the peer. It
 * can pick out the requested options that are not supported, deciding each one through
 * isOptionValueSupported. That sublist becomes the body of a Configure-Reject.
 */
package ie.evsavia.wapstack.ppp.lcp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigureRequestPacket extends ConfigureOptionsLcpPacket {
    public ConfigureRequestPacket(int identifier, List options) {
        super(CONFIGURE_REQUEST_CODE, identifier, options);
    }

    public ConfigureRequestPacket(byte[] data) {
        super(CONFIGURE_REQUEST_CODE, data);
    }

    /**
     * Builds a new list on each call and keeps the request's order. The cast holds for parsed
     * packets, since extractOptions creates only LcpConfigurationOption subclasses.
     */
    List getUnsupportedOptions() {
        List unsupportedOptions = new ArrayList();
        for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
            LcpConfigurationOption option = (LcpConfigurationOption) iterator.next();
            if (!option.isOptionValueSupported()) {
                unsupportedOptions.add(option);
            }
        }
        return unsupportedOptions;
    }


    /**
     * Scans the whole list each time it is called. A request with no options yields false.
     */
    boolean containsUnsupportedOptions() {
        return !getUnsupportedOptions().isEmpty();
    }

    public String toString() {
        return super.toString() + " :: ConfigureRequestPacket{" +
                '}';
    }
}
