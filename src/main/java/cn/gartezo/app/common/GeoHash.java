/*
 * Encodes a latitude/longitude pair into a base-32 string over the geohash alphabet. encodeRange
 * bisects each coordinate's range 30 times into bits. encode interleaves those bits, longitude
 * first, into a 60-bit binary number. encodeBits writes that number in base 32, most significant
 * digit first.
 */
package cn.gartezo.app.common;

import java.util.BitSet;
import java.util.HashMap;

public final class GeoHash {
    static final char[] ALPHABET = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k',
            'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

    /**
     * Reverse lookup from an alphabet character to its 5-bit value, filled by the static block.
     */
    static final HashMap<Character, Integer> DECODE_MAP = new HashMap<Character, Integer>();

    private static GeoHash geohash = null;
    private static int cipherLength = 30;

    public static GeoHash getInstance() {
        if (geohash == null) {
            geohash = new GeoHash();
        }
        return geohash;
    }

    static {
        int i = 0;
        for (char c : ALPHABET) {
            DECODE_MAP.put(Character.valueOf(c), Integer.valueOf(i));
            i++;
        }
    }

    private static String encodeBits(long bitsVal) {
        int readCount = 13;

        boolean negative = bitsVal < 0L;
        if (!negative) {
            // Works on the negative side of long, where the range is wider, and takes each digit
            // as -(value % 32).
            bitsVal = -bitsVal;
        }

        int charPos = readCount * 5;
        char[] buf = new char[charPos];

        // 60 bits give at most 12 base-32 digits; leading zero digits are not written, so results
        // can be shorter.
        while (bitsVal <= -32L) {
            buf[(--charPos)] = ALPHABET[((int) -(bitsVal % 32L))];
            bitsVal /= 32L;
        }
        buf[(--charPos)] = ALPHABET[((int) -bitsVal)];

        if (negative) {
            buf[(--charPos)] = '-';
        }

        return new String(buf, charPos, readCount * 5 - charPos);
    }

    public static String encode(double lat, double lon) {
        BitSet latbits = encodeRange(lat, -90.0D, 90.0D);
        BitSet lonbits = encodeRange(lon, -180.0D, 180.0D);
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < cipherLength; i++) {
            buf.append(lonbits.get(i) ? '1' : '0');
            buf.append(latbits.get(i) ? '1' : '0');
        }
        return encodeBits(Long.parseLong(buf.toString(), 2));
    }

    private static BitSet encodeRange(double x, double min, double max) {
        BitSet bits = new BitSet(cipherLength);

        for (int i = 0; i < cipherLength; i++) {
            double mid = (min + max) / 2.0D;
            // Each step keeps the half that contains x; for latitude 45 over -90..90, mid 0 sets
            // bit 0, then mid 45 sets bit 1.
            if (x >= mid) {
                bits.set(i);
                min = mid;
            } else {
                max = mid;
            }
        }
        return bits;
    }
}
