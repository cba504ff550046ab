/*
 * Parses a PAP acknowledge into its identifier and message, and can write them back as a length
 * byte followed by the ASCII bytes.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class PapAckPacket extends PapPacket {
    private String message;

    public PapAckPacket(byte[] data) {
        super(PAP_ACK_CODE);
        identifier = data[1] & 0xff;
        // The message length comes from the byte at offset 4, not from the header length word, and
        // is capped at what the buffer holds. Example: 20 claimed in a 10-byte buffer yields 5.
        int msgLength = data.length > 4 ? Math.min(data[4] & 0xff, data.length - 5) : 0;
        message = msgLength > 0 ? ByteUtils.stringFromUtf8(ByteUtils.subarray(data, 5, msgLength)) : "";
    }

    public String toString() {
        return super.toString() + " ::: PapAckPacket{" +
                "message='" + message + '\'' +
                '}';
    }

    protected void writeData(OutputStream out) throws IOException {
        out.write(message.length());
        out.write(ByteUtils.getAsciiBytes(message));
    }

    protected int getDataLength() {
        return 1 + message.length();
    }

    public String getMessage() {
        return message;
    }
}
