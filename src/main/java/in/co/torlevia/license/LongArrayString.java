package in.co.torlevia.license;

import java.io.UnsupportedEncodingException;
import java.util.Random;

final class LongArrayString {

    private static final String charsetName =
            (new String(new char[]{'U', 'T', 'F', '8'}));

    /**
     * The value is used for character storage.
     */
    private final String value;


    private static final void writeLongBytes(long value, byte[] b, int index) {
        int l = Math.min(b.length, index + 8);
        for (int i = index; i < l; i++) {
            b[i] = (byte) value;
            value >>= 8;
        }
    }

    // The first element seeds a Random whose values are XOR-ed with the remaining elements.
    LongArrayString(long[] val) {
        int l = val.length;
        byte[] b = new byte[(l - 1) * 8];
        long seed = val[0];
        Random r = new Random(seed);
        for (int i = 1; i < l; i++) {
            long next = r.nextLong();
            writeLongBytes(next ^ val[i], b, (i - 1) * 8);
        }
        String v = null;
        try {
            v = new String(b, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        int zeroIdx = v.indexOf(0);
        value = zeroIdx != -1 ? v.substring(0, zeroIdx) : v;
    }

    /**
     * Returns the string representation of this object.
     */
    @Override
    public final String toString() {
        return value;
    }

}
