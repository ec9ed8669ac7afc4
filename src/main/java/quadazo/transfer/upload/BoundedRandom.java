/*
 * Extends Random with nextBounded, which returns an evenly spread int in [0, n) by drawing 31-bit
 * values and rejecting the few that would favour small results.
 */
package quadazo.transfer.upload;

import java.util.Random;

class BoundedRandom extends Random
{
    /**
     * Rejects n below one before sampling.
     */
    public int nextBounded(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException(decrypt(""));
        }
        while (true) {
            final int bits = this.next(31);
            final int value = bits % n;
            // bits - value is the largest multiple of n not above bits, and adding n - 1 overflows
            // when that multiple's full block of n values does not fit below 2^31. Example: n = 3,
            // bits = 2147483647 gives value 1 and check 2147483646 + 2, which wraps negative, so
            // the draw is rejected.
            int check = bits - value + (n - 1);
            // a negative check means overflow: draw again
            if (check >= 0) {
                return value;
            }
        }
    }
    
    /**
     * Same position-keyed XOR as the other classes, with its own five keys.
     */
    private static String decrypt(final String s) {
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 62;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }
        return new String(charArray);
    }
}
