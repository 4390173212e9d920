package com.mimevel.util;

/**
 * Turns an encoded string of the app into an opaque token: the hex of its bytes. The plain text
 * is never recovered, so the token only identifies the string (the ad stand-ins take such tokens
 * as unit ids).
 */
public final class TokenDecoder {

    public static String decodeToken(byte[] bytes) {
        StringBuilder token = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return token.toString();
    }
}
