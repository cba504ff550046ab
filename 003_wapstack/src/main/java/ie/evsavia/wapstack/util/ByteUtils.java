package ie.evsavia.wapstack.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for reading and writing big-endian values and byte arrays.
 */
public final class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * Unsigned big-endian 16 bit value at off.
     */
    public static int extractWord(byte[] a, int off) {
        return ((a[off] & 0xFF) << 8) | (a[off + 1] & 0xFF);
    }

    /**
     * Big-endian 32 bit value at off.
     */
    public static int extract4Word(byte[] a, int off) {
        return (extractWord(a, off) << 16) | extractWord(a, off + 2);
    }

    public static void writeWord(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    public static byte[] subarray(byte[] a, int start) {
        return subarray(a, start, a.length - start);
    }

    /**
     * A copy of at most len bytes from start; shorter when the array ends first.
     */
    public static byte[] subarray(byte[] a, int start, int len) {
        len = Math.max(0, Math.min(len, a.length - start));
        byte[] result = new byte[len];
        System.arraycopy(a, start, result, 0, len);
        return result;
    }

    public static String hexString(byte[] a) {
        return hex(a, "");
    }

    public static String hexStringWithSpaces(byte[] a) {
        return hex(a, " ");
    }

    private static String hex(byte[] a, String separator) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(HEX[(a[i] >> 4) & 0x0F]).append(HEX[a[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * One byte per char.
     */
    public static byte[] getAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String stringFromUtf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
