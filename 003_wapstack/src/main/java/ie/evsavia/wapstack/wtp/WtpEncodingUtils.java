package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

/**
 * Contains utility methods for dealing with
 * the encoding of WTP packets.
 */
public class WtpEncodingUtils {

    /**
     * Extracts a TPI from the given data.
     * @param data The data to search in, without the initial
     * octet.
     * @param code The type code for the TPI.
     */
    public static byte[] extractTpi(final byte[] data, final int code) {
        for (int ptr = 0; ptr < data.length;) {
            final int first = (data[ptr] & 0xFF);

            // TPI header: bits 3-6 hold the type, bit 2 selects the long form, and bits 0-1 hold a
            // short length of 0 to 3. Bit 7 is ignored.
            final int type = ((first >> 3) & 0xF);
            final boolean ext = (((first >> 2) & 0x1) == 1);

            final int length;
            // The long form takes its length, 0 to 255, from the next octet.
            if (ext) {
                if (ptr + 1 >= data.length) {
                    return null;
                }
                length = (data[ptr + 1] & 0xFF);
                // ptr now points at the last header octet, so the value starts at ptr + 1 in both
                // forms.
                ptr++;

            } else {
                length = first & 0x3;
            }

            // A truncated TPI ends the search with null instead of reading past the end.
            if (length > data.length - ptr - 1) {
                return null;
            }

            final byte[] value = ByteUtils.subarray(data, ptr + 1, length);
            ptr += length + 1;
            // The first TPI of the requested type wins.
            if (type == code) return value;
        }

        return null;
    }

}
