/*
 * Declares the read-only shape of a native ad: text assets, an icon, an image list, a star rating,
 * a video controller and extras. Every getter is annotated non-null. A listener interface receives
 * each loaded ad.
 */
package app.ads2;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.VideoController;

import java.util.List;

@Deprecated
public abstract class NativeAd {

    @RecentlyNonNull
    public abstract String getAdvertiser();

    @RecentlyNonNull
    public abstract Image getIcon();

    @RecentlyNonNull
    public abstract List<Image> getImages();

    @RecentlyNonNull
    public abstract String getBody();

    @RecentlyNonNull
    public abstract String getCallToAction();

    @RecentlyNonNull
    public abstract String getHeadline();

    @RecentlyNonNull
    public abstract String getPrice();

    /**
     * The rating is a boxed Double, not a primitive, so callers unboxing it rely on the non-null
     * annotation.
     */
    @RecentlyNonNull
    public abstract Double getStarRating();

    @RecentlyNonNull
    public abstract String getStore();

    @Deprecated
    @RecentlyNonNull
    public abstract VideoController getVideoController();

    /**
     * Extras are typed only as Object, so callers must cast to use them.
     */
    @RecentlyNonNull
    public abstract Object getExtras();

    /**
     * An image asset of a native ad.
     */
    public abstract static class Image {
    }

    @Deprecated
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@RecentlyNonNull NativeAd nativeAd);
    }
}
