/*
 * Parses the option area of an LCP packet into typed option objects and sets the default policy
 * for them. extractOptions reads the bytes as a chain of type-length-value records and passes each
 * payload to a factory that chooses a subclass by type number. Types it does not recognize become
 * UnknownConfigurationOption. By default an option counts as unsupported and saving it changes
 * nothing, and subclasses override either.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class LcpConfigurationOption extends ConfigurationOption {
    private final static int MAXIMUM_RECEIVE_UNIT_TYPE = 1;
    private final static int AUTHENTICATION_PROTOCOL_TYPE = 3;
    private final static int MAGIC_NUMBER_TYPE = 5;
    private final static int PROTOCOL_FIELD_COMPRESSION_TYPE = 7;
    private final static int ADDRESSCONTROL_FIELD_COMPRESSION_TYPE = 8;

    LcpConfigurationOption(int optionType) {
        super(optionType);
    }

    /**
     * Receives only the payload, without the two header bytes. Each subclass reads only as many
     * payload bytes as it needs.
     */
    private static ConfigurationOption createConfigurationOption(int type, byte[] data) {
        switch (type) {
            case MAXIMUM_RECEIVE_UNIT_TYPE:
                return new MruConfigurationOption(type, data);
            case AUTHENTICATION_PROTOCOL_TYPE:
                return new AuthenticationProtocolConfigurationOption(type, data);
            case MAGIC_NUMBER_TYPE:
                return new MagicNumberConfigurationOption(type, data);
            case PROTOCOL_FIELD_COMPRESSION_TYPE:
                return new ProtocolFieldCompressionConfigurationOption(type);
            case ADDRESSCONTROL_FIELD_COMPRESSION_TYPE:
                return new AddressControlFieldCompressionConfigurationOption(type);
            default:
                return new UnknownConfigurationOption(type, data);
        }
    }

    public String toString() {
        return "ConfigurationOption{" +
                "optionType=" + getOptionType() +
                '}';
    }


    static List extractOptions(byte[] lcpData) {
        int index = 0;
        List options = new ArrayList();
        while (index < lcpData.length) {
            // At least the type and length bytes must remain before a record header can be read.
            if (index + 2 > lcpData.length) {
                throw new IllegalArgumentException("Truncated LCP configuration option at offset " + index);
            }
            // The type is read as a signed byte, so values from 128 upward become negative and
            // fall through to the unknown case.
            int type = lcpData[index];
            int length = lcpData[index + 1] & 0xff;
            // The length counts its own two header bytes and must fit in the bytes that remain.
            // For example, 01 04 05 DC is type 1 with length 4 and payload 05 DC, and the next
            // record starts 4 bytes later. A length below 2 is rejected because the index would
            // stop advancing.
            if (length < 2 || length > lcpData.length - index) {
                throw new IllegalArgumentException("Invalid LCP configuration option length " + length +
                        " at offset " + index);
            }
            byte[] optionData = ByteUtils.subarray(lcpData, index + 2, length - 2);
            options.add(createConfigurationOption(type, optionData));
            index += length;
        }
        return options;
    }

    /**
     * Defaults to unsupported, so any subclass that does not override this causes a Reject.
     */
    public boolean isOptionValueSupported() {
        return false;
    }

    public void saveOption(PppProtocol ppp) {
        // the default behaviour is to do nothing.
    }
}
