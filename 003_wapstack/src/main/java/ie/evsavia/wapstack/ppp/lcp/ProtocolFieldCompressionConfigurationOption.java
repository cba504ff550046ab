/*
 * Represents an LCP option with no payload, built from its type number alone. It reports itself
 * unsupported, so a request containing it is answered with a Reject.
 */
package ie.evsavia.wapstack.ppp.lcp;

public class ProtocolFieldCompressionConfigurationOption extends LcpConfigurationOption {
    public ProtocolFieldCompressionConfigurationOption(int optionType) {
        super(optionType);
    }

    public String toString() {
        return "ProtocolFieldCompressionConfigurationOption{" +
                '}';
    }

    public boolean isOptionValueSupported() {
        return false;
    }
}
