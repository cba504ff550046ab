package ie.evsavia.wapstack.util;

/**
 * The internet checksum arithmetic (RFC 791, RFC 768).
 */
public final class OnesComplement {

    private OnesComplement() {
    }

    /**
     * Folds the carries of an unsigned 32 bit sum into 16 bits.
     */
    public static int doCarry(int x) {
        while ((x >>> 16) != 0) {
            x = (x & 0xFFFF) + (x >>> 16);
        }
        return x;
    }

    /**
     * Sum of the big-endian 16 bit words of d; an odd last byte is the high byte of a padded word.
     */
    public static int doOnesComplementAdd(byte[] d) {
        int sum = 0;
        if (d == null) {
            return 0;
        }
        for (int i = 0; i < d.length; i += 2) {
            int word = (d[i] & 0xFF) << 8;
            if (i + 1 < d.length) {
                word |= d[i + 1] & 0xFF;
            }
            sum = doCarry(sum + word);
        }
        return sum;
    }
}
