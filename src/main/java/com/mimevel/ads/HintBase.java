/*
 * Declares an empty final class with no members or behavior.
 */
package com.mimevel.ads;

public final class HintBase {
}
