/*
 * Declares four fixed integer constants that other code reads directly; nothing here computes or
 * changes them.
 */
package resources;

/**
 * Resource ids used by the application.
 */
public final class ResourceIds {
    public static final int firstResourceId = 2131951621;
    public static final int secondResourceId = 2131952209;
    public static final int thirdResourceId = 2131952221;
    public static final int fourthResourceId = 2131952222;
}
