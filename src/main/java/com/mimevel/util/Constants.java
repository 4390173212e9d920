/*
 * A final class with no members beyond its implicit constructor.
 */
package com.mimevel.util;

public final class Constants {}
