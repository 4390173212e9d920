/*
 * Produces the RC4 keystream one byte at a time: the constructor runs key scheduling over a
 * 256-byte permutation, and each nextByte call advances the indices i and j and swaps two state
 * entries.
 */
package com.mimevel.util;

class Rc4Keystream {
    private final byte[] state = new byte[256];
    private int i;
    private int j;

    public Rc4Keystream(byte[] key) {
        i = 0;
        j = 0;

        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }

        // Key scheduling
        int j = 0;
        // The loop locals shadow the fields, which stay 0 for nextByte; the 0xFF mask wraps the
        // signed byte sums modulo 256, and an empty key throws ArithmeticException from the
        // modulo.
        for (int i = 0; i < 256; i++) {
            j = (j + state[i] + key[i % key.length]) & 0xFF;
            swap(i, j);
        }
    }

    private void swap(int i1, int i2) {
        byte tmp = state[i1];
        state[i1] = state[i2];
        state[i2] = tmp;
    }

    public byte nextByte() {
        i = (i + 1) & 0xFF;
        j = (j + state[i]) & 0xFF;
        swap(i, j);

        return state[(state[i] + state[j]) & 0xFF];
    }
}
