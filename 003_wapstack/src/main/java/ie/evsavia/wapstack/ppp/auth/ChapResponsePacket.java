/*
 * Builds an outgoing CHAP response that carries the identifier of the challenge it answers, a
 * value and a name. Its body is a value-length byte, the value, then the name as ASCII with no
 * length prefix.
 */
package ie.evsavia.wapstack.ppp.auth;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class ChapResponsePacket extends ChapPacket {
    private String name;
    private byte[] value;

    public ChapResponsePacket(int identifier, String name, byte[] value) {
        super(CHAP_RESPONSE_CODE, identifier);
        this.name = name;
        this.value = value;
    }

    public String toString() {
        return super.toString() + "\n ::: ChapResponsePacket{" +
                "value=" + ByteUtils.hexString(value) +
                ", name='" + name + '\'' +
                '}';
    }

    protected void writeData(OutputStream out) throws IOException {
        out.write(value.length);
        out.write(value);
        out.write(ByteUtils.getAsciiBytes(name));
    }

    protected int getDataLength() {
        // This must stay in step with writeData: one length byte, the value bytes, and one byte
        // per char of the name.
        return 1 + value.length + name.length();
    }
}
