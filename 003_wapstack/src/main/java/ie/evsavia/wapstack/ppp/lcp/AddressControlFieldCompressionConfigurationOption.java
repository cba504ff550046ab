/*
 * Represents an LCP option with no payload that is built from its type number alone. It reports
 * its value as unsupported, so a Configure-Request carrying it gets a Reject rather than an Ack.
 */
package ie.evsavia.wapstack.ppp.lcp;

public class AddressControlFieldCompressionConfigurationOption extends LcpConfigurationOption {
    public AddressControlFieldCompressionConfigurationOption(int optionType) {
        super(optionType);
    }

    public String toString() {
        return "AddressControlFieldCompressionConfigurationOption{" +
                '}';
    }

    public boolean isOptionValueSupported() {
        return false; // TODO support this
    }
}
