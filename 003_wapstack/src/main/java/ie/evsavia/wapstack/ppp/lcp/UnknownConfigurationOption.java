/*
 * Keeps an LCP option of unrecognized type together with its raw payload, so it can be written
 * back byte for byte, for example inside a Configure-Reject. It always reports itself unsupported.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class UnknownConfigurationOption extends LcpConfigurationOption {
    private byte[] optionData;

    public UnknownConfigurationOption(int optionType, byte[] optionData) {
        super(optionType);
        // Stores the array reference without copying it.
        this.optionData = optionData;
    }

    /**
     * The length follows the stored payload exactly, so the rewritten length byte equals the one
     * received.
     */
    public int getOptionDataLength() {
        return optionData.length;
    }

    protected void writeOptionData(OutputStream os) throws IOException {
        os.write(optionData);
    }

    public String toString() {
        return super.toString() + " ::: UnknownConfigurationOption{" +
                "optionData=" + ByteUtils.hexString(optionData) +
                '}';
    }

    public boolean isOptionValueSupported() {
        return false;
    }
}
