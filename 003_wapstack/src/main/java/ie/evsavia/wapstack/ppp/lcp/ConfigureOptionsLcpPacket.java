/*
 * Shared body for LCP packets whose data is a run of configuration options. A received packet is
 * parsed by taking the identifier and the 16-bit length from the four-byte header and splitting
 * the rest into option objects. A packet to send instead holds an identifier and a list supplied
 * by the caller. The base class calls getLcpDataLength to fill in the header length and then
 * writeLcpData to emit the options.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConfigureOptionsLcpPacket extends LinkControlProtocolPacket {
    /**
     * Holds the options in wire order. The three-argument constructor stores the caller's list
     * itself rather than a copy.
     */
    List options = new ArrayList();

    public ConfigureOptionsLcpPacket(int code) {
        super(code);
    }

    ConfigureOptionsLcpPacket(int code, byte[] data) {
        super(code);
        // Read unsigned, 0 to 255, so it matches the id of the request it answers.
        identifier = data[1] & 0xFF;

        // The length field includes the four header bytes, so it must be at least 4 and no larger
        // than the bytes received. Bytes past it are ignored: a length of 10 leaves 6 option bytes
        // at offsets 4 to 9.
        int length = ByteUtils.extractWord(data, 2);
        if (length < 4 || length > data.length) {
            throw new IllegalArgumentException("Invalid LCP packet length " + length);
        }
        byte[] optionData = ByteUtils.subarray(data, 4, length - 4);

        // Throws IllegalArgumentException if any option inside is truncated or has a bad length.
        options = LcpConfigurationOption.extractOptions(optionData);
    }

    ConfigureOptionsLcpPacket(int code, int identifier, List options) {
        super(code);
        this.identifier = identifier;
        this.options = options;
    }

    protected void writeLcpData(OutputStream os) throws IOException {
        for (int i = 0; i < options.size(); i++) {
            ConfigurationOption configurationOption = (ConfigurationOption) options.get(i);
            configurationOption.writeTo(os);
        }
    }

    /**
     * Must agree with what writeLcpData writes, because the header length is written before the
     * options.
     */
    protected int getLcpDataLength() {
        return ConfigurationOption.sumLengths(options);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString()).append("\n ::: ConfigureOptionsLcpPacket{");
        buffer.append("options=");
        buffer.append("{");
        // Each entry is prefixed with a comma, including the first one.
        for (Iterator iterator = options.iterator(); iterator.hasNext(); ) {
            buffer.append(", \n    ");
            buffer.append((ConfigurationOption) iterator.next());
        }
        buffer.append("\n}");
        return buffer.toString();
    }

    public List getOptions() {
        return options;
    }


}
