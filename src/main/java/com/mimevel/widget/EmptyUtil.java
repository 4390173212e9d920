/*
 * A final class with no members, so it carries no behaviour.
 */
package com.mimevel.widget;

public final class EmptyUtil {
}
