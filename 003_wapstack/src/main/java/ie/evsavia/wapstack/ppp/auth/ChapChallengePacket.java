/*
 * Parses an incoming CHAP challenge from raw bytes laid out as code, identifier, a length word and
 * a body. It keeps the body so it can be written back unchanged, and splits it into a challenge
 * value and a trailing UTF-8 name. ChapPacket.createChapPacket builds it, and the authentication
 * state digests its identifier and challenge value.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ChapChallengePacket extends ChapPacket {
    private byte[] challengeValue;
    private String name;
    private byte[] data;

    public ChapChallengePacket(byte[] data) {
        super(CHAP_CHALLENGE_CODE);

        // The identifier byte is read unmasked, so values of 0x80 and up are stored negative, and
        // the array needs at least two bytes.
        identifier = data[1];
        // The body length is the length word capped at the buffer size, minus the 4 header bytes.
        // Example: a word of 21 in a 20-byte buffer gives 16. A word below 4 or a buffer under 4
        // bytes gives an empty body.
        int dataLength = data.length >= 4 ? Math.min(ByteUtils.extractWord(data, 2), data.length) - 4 : 0;
        this.data = dataLength > 0 ? ByteUtils.subarray(data, 4, dataLength) : new byte[0];

        // The first body byte counts the challenge bytes and is capped at the body end: 16 claimed
        // in a 10-byte body yields 9.
        int challengeLength = this.data.length > 0 ? Math.min(this.data[0] & 0xff, this.data.length - 1) : 0;
        challengeValue = this.data.length > 0 ? ByteUtils.subarray(this.data, 1, challengeLength) : new byte[0];
        byte[] nameBytes = this.data.length > 0 ? ByteUtils.subarray(this.data, 1 + challengeLength) : new byte[0];
        try {
            name = new String(nameBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8", e);
        }
    }

    public String toString() {
        return super.toString() + "\n ::: ChapChallengePacket{" +
                "challengeValue=" + ByteUtils.hexString(challengeValue) +
                ", name='" + name + '\'' +
                '}';
    }

    protected int getDataLength() {
        return data.length;
    }

    protected void writeData(OutputStream out) throws IOException {
        out.write(data);
    }

    public byte[] getChallengeValue() {
        return challengeValue;
    }
}
