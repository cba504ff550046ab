/*
 * Base class for a type-length-value configuration option. Subclasses supply the payload size and
 * bytes, and writeTo emits a one-byte type, a one-byte total length and then the payload.
 * sumLengths adds up the encoded sizes of a list so that a packet knows its length field before
 * writing it.
 */
package ie.evsavia.wapstack.ppp.lcp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ConfigurationOption {
    private final int optionType;

    protected ConfigurationOption(int optionType) {
        this.optionType = optionType;
    }

    /**
     * The total includes the two header bytes, so a 4-byte payload gives 6.
     */
    private int getLength() {
        return 2 + getOptionDataLength();
    }

    protected int getOptionDataLength() {
        return 0;
    }

    public final void writeTo(OutputStream os) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so both the type and the total length
        // must fit in a byte.
        os.write(optionType);
        os.write(getLength());

        writeOptionData(os);
    }

    protected void writeOptionData(OutputStream os) throws IOException {
    }

    /**
     * Every element must be a ConfigurationOption, or the cast throws ClassCastException. An empty
     * list sums to 0.
     */
    public static int sumLengths(List options) {
        int sum = 0;
        for (int i = 0; i < options.size(); i++) {
            ConfigurationOption configurationOption = (ConfigurationOption) options.get(i);
            sum += configurationOption.getLength();

        }
        return sum;
    }

    protected final int getOptionType() {
        return optionType;
    }
}
