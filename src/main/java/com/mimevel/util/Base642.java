/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes. A one-shot
 * Base64Decoder walks the string with a position cursor and skips every character outside that
 * alphabet. Each group of four sextets becomes three bytes, or fewer when the group is padded.
 * Decoding ends at the end of input or right after the first padded group, and anything after that
 * is not read.
 */
package com.mimevel.util;

import java.io.ByteArrayOutputStream;

public class Base642 {
    public static byte[] decode(String str) {
        return new Base64Decoder(str).decode();
    }

    private static final class Base64Decoder {
        private final String input;
        private final int length;
        private int position = 0;
        private final ByteArrayOutputStream output;

        private Base64Decoder(String input) {
            this.input = input;
            this.length = input.length();

            // Sized for the case where every character belongs to the alphabet; e.g. 8 characters
            // reserve 6 bytes.
            int expectedLength = (3 * length) / 4;
            this.output = new ByteArrayOutputStream(expectedLength);
        }

        // Returns the sextet value, -2 for padding and -1 for ignored characters
        private static int decodeChar(char ch) {
            if (ch >= 'A' && ch <= 'Z')
                return ch - 'A';
            else if (ch >= 'a' && ch <= 'z')
                return ch - 'a' + 26;
            else if (ch >= '0' && ch <= '9')
                return ch - '0' + 52;
            else if (ch == '+')
                return 62;
            else if (ch == '/')
                return 63;
            else if (ch == '=')
                return -2;
            else
                return -1;
        }

        private int nextSextet() {
            if (position == length)
                throw new IllegalArgumentException("char expected");

            // skipIgnoredChars runs after each read, so position always rests on an alphabet or
            // pad character or at the end, and -1 is never returned here.
            int sextet = decodeChar(input.charAt(position++));
            skipIgnoredChars();
            return sextet;
        }

        private void skipIgnoredChars() {
            while (position < length && decodeChar(input.charAt(position)) == -1)
                position++;
        }

        public byte[] decode() {
            // Leading ignored characters are skipped, so an empty or all-ignored input ends the
            // loop at once and returns an empty array.
            skipIgnoredChars();

            while (position < length) {
                int sextet1 = nextSextet();
                if (sextet1 == -2)
                    throw new IllegalArgumentException("unexpected pad");

                int sextet2 = nextSextet();
                if (sextet2 == -2)
                    throw new IllegalArgumentException("unexpected pad");

                int sextet3 = nextSextet();
                // A pad in the third slot needs a second pad, and the group then holds a single
                // byte taken from 12 bits; input that ends after the first pad throws "char
                // expected".
                if (sextet3 == -2) {
                    if (nextSextet() != -2)
                        throw new IllegalArgumentException("pad expected");

                    int sample = (sextet1 << 18) | (sextet2 << 12);
                    output.write(0xFF & (sample >>> 16));
                    break;
                }

                int sextet4 = nextSextet();
                if (sextet4 == -2) {
                    int sample = (sextet1 << 18) | (sextet2 << 12) | (sextet3 << 6);
                    output.write(0xFF & (sample >>> 16));
                    output.write(0xFF & (sample >>> 8));
                    break;
                }

                // For example, sextets 1, 2, 3 and 4 give sample 270532, which splits into bytes
                // 4, 32 and 196.
                int sample = (sextet1 << 18) | (sextet2 << 12) | (sextet3 << 6) | sextet4;
                output.write(0xFF & (sample >>> 16));
                output.write(0xFF & (sample >>> 8));
                output.write(0xFF & sample);
            }

            return output.toByteArray();
        }
    }
}
