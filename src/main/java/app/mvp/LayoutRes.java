/*
 * Holds one layout resource identifier as a compile-time constant.
 */
package app.mvp;

public final class LayoutRes {
    public static final int layout = 2131558439;
}
