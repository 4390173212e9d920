package app.ads2;

import androidx.annotation.RecentlyNonNull;

import h3.v_2;

import java.util.List;

/**
 * Read-only ad model. Getters are annotated non-null, so implementations are expected not to
 * return null.
 */
@Deprecated
public abstract class NativeAd {

    @RecentlyNonNull
    public abstract String getAdvertiser();

    @RecentlyNonNull
    public abstract MoveBatch getIcon();

    @RecentlyNonNull
    public abstract List<MoveBatch> getImages();

    @RecentlyNonNull
    public abstract String getBody();

    @RecentlyNonNull
    public abstract String getCallToAction();

    @RecentlyNonNull
    public abstract String getHeadline();

    @RecentlyNonNull
    public abstract String getPrice();

    @RecentlyNonNull
    public abstract Double getStarRating();

    @RecentlyNonNull
    public abstract String getStore();

    @Deprecated
    @RecentlyNonNull
    public abstract v_2 getVideoController();

    @RecentlyNonNull
    public abstract Object getExtras();

    /**
     * Called once for each ad that finishes loading.
     */
    @Deprecated
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(@RecentlyNonNull NativeAd nativeAd);
    }
}
