package app.ads;

import android.content.Context;

public final class AlphaCodec {

    private final Context context;

    public AlphaCodec(Context context) {
        this.context = context;
    }

    /** Encodes the absolute value of the given number in base 14, using the letters A to N as digits. */
    public final String toAlphaId(String input) {
        long n = Math.abs(Long.parseLong(input));
        return n == 0 ? "A" : resolveAlphaId(n);
    }

    private String resolveAlphaId(long count) {
        long n = count;
        StringBuilder id = new StringBuilder();
        while (n > 0) {
            // Adds 'A', so digit 0 becomes 'A' and 13 becomes 'N'. Digits come out least
            // significant first.
            id.append((char) ((n % 14) + 'A'));
            n /= 14;
        }
        // Reversing puts the most significant digit first, so 28 gives "CA".
        return id.reverse().toString();
    }

    /** Packs a dotted four-part address into a long, first part in the highest byte. */
    public final long ipToLong(String input) {
        if (input != null && input.length() != 0) {
            long result = 0L;
            // a negative limit keeps trailing empty parts
            String[] octets = input.split("\\.", -1);
            for (int shift = 3; -1 < shift; --shift) {
                result |= Long.parseLong(octets[3 - shift]) << (shift * 8);
            }
            return result;
        }
        return 0L;
    }
}
