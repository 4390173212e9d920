/*
 * Wraps the Google Mobile Ads SDK AdSize in a deprecated class of fixed size constants; width,
 * height, equality, hashing and text all come from the wrapped SDK object.
 */
package app.ads;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public final class AdSize {
    @RecentlyNonNull
    public static final AdSize FLUID = new AdSize(-1, -2, "mb");

    @RecentlyNonNull public static final AdSize BANNER = new AdSize(320, 50, "mb");

    @RecentlyNonNull public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "as");

    @RecentlyNonNull public static final AdSize FULL_BANNER = new AdSize(468, 60, "as");

    @RecentlyNonNull public static final AdSize LEADERBOARD = new AdSize(728, 90, "as");

    @RecentlyNonNull public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "as");

    private final com.google.android.gms.ads.AdSize size;

    private AdSize(int width, int height, String type) {
        this(new com.google.android.gms.ads.AdSize(width, height));
    }

    /**
     * Each getter reads straight from the wrapped SDK size and keeps no value of its own.
     */
    public int getWidth() {
        return size.getWidth();
    }

    public int getHeight() {
        return size.getHeight();
    }

    /**
     * Equality and hash code both delegate to the wrapped SDK AdSize, which keeps them consistent with
     * each other.
     */
    @Override
    public boolean equals(@RecentlyNonNull Object other) {
        // The instanceof test also makes a null argument return false rather than throw.
        if (!(other instanceof AdSize)) {
            return false;
        }

        AdSize that = (AdSize) other;
        return size.equals(that.size);
    }

    @Override
    public int hashCode() {
        return size.hashCode();
    }

    @RecentlyNonNull
    @Override
    public String toString() {
        return size.toString();
    }

    /**
     * Keeps the given SDK size by reference, so two wrappers around equal SDK sizes are equal and
     * hash alike.
     */
    public AdSize(@RecentlyNonNull com.google.android.gms.ads.AdSize adSize) {
        this.size = adSize;
    }
}
