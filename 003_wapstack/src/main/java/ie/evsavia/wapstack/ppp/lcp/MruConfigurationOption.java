/*
 * LCP option carrying the peer's maximum receive unit as a 16-bit value, written back high byte
 * first. Every value is accepted, but saveOption is left at the base default, so acknowledging it
 * records nothing on the PPP object.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class MruConfigurationOption extends LcpConfigurationOption {
    private final int mru;

    public MruConfigurationOption(int optionType, byte[] optionData) {
        super(optionType);
        // Reads the first two payload bytes. For example, 05 DC gives 1500, and any extra payload
        // bytes are dropped when the option is re-encoded.
        mru = ByteUtils.extractWord(optionData, 0);
    }

    public String toString() {
        return "MruConfigurationOption{" +
                "mru=" + mru +
                '}';
    }

    /**
     * A fixed size, which gives a 4-byte option once the header is added.
     */
    public int getOptionDataLength() {
        return 2;
    }

    protected void writeOptionData(OutputStream os) throws IOException {
        os.write((mru >> 8) & 0xff);
        os.write((mru >> 0) & 0xff);
    }

    public boolean isOptionValueSupported() {
        return true;
    }
}
