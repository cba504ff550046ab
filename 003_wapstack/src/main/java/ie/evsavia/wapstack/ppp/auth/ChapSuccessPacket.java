/*
 * Parses a CHAP success packet into its identifier and an optional UTF-8 message that follows the
 * four-byte header. Its arrival moves the link to the network phase.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public class ChapSuccessPacket extends ChapPacket {
    private String message;

    public ChapSuccessPacket(byte[] data) {
        super(CHAP_SUCCESS_CODE);

        identifier = data[1];
        // The length word is capped at the buffer size, minus 4. A word of 4 or less, or a buffer
        // under 4 bytes, leaves the message empty.
        int messageLength = data.length >= 4 ? Math.min(ByteUtils.extractWord(data, 2), data.length) - 4 : 0;
        byte[] messageBytes = messageLength > 0 ? ByteUtils.subarray(data, 4, messageLength) : new byte[0];
        try {
            message = new String(messageBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8", e);
        }
    }

    public String toString() {
        return super.toString() + "\n ::: ChapSuccessPacket{" +
                ", message='" + message + '\'' +
                '}';
    }

}
