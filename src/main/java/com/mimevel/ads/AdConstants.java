/*
 * Declares an empty final class with no fields or methods.
 */
package com.mimevel.ads;

public final class AdConstants {}
