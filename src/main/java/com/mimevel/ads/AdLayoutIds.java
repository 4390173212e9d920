/*
 * Holds a single fixed integer layout constant for the ads package.
 */
package com.mimevel.ads;

public final class AdLayoutIds {
    public static final int adLayout = 2130968623;
}
