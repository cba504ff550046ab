package ie.evsavia.util.bin;

/**
 * The first length bytes of a buffer, for dumping to a log.
 */
public class Bytes {

    private byte[] buffer;
    private int length;

    public Bytes(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }

    /**
     * Lines of 16 bytes: offset, hex, then the printable characters.
     */
    public String hexDump() {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < length; line += 16) {
            if (line > 0) {
                sb.append('\n');
            }
            sb.append(String.format("%04x ", line));
            StringBuffer text = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i < length) {
                    int b = buffer[i] & 0xFF;
                    sb.append(String.format(" %02x", b));
                    text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  ").append(text);
        }
        return sb.toString();
    }
}
