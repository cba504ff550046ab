/*
 * LCP option holding a 32-bit magic number read from the first four payload bytes. It writes the
 * same four bytes back high byte first and reports every value as supported, so this option alone
 * never causes a Reject.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class MagicNumberConfigurationOption extends LcpConfigurationOption {
    private final int magicNumber;

    public MagicNumberConfigurationOption(int optionType, byte[] optionData) {
        super(optionType);
        // Needs at least four payload bytes. Any extra bytes are not kept, so the option is always
        // re-encoded with exactly four.
        magicNumber = ByteUtils.extract4Word(optionData, 0);
    }

    public String toString() {
        return "MagicNumberConfigurationOption{" +
                "magicNumber=" + Integer.toHexString(magicNumber) +
                '}';
    }

    /**
     * A fixed size, which gives a 6-byte option once the header is added.
     */
    public int getOptionDataLength() {
        return 4;
    }

    protected void writeOptionData(OutputStream os) throws IOException {
        os.write((magicNumber >> 24) & 0xff);
        os.write((magicNumber >> 16) & 0xff);
        os.write((magicNumber >> 8) & 0xff);
        os.write((magicNumber >> 0) & 0xff);
    }

    public boolean isOptionValueSupported() {
        return true; // TODO what checks should be done here?
    }
}
