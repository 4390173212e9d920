/*
 * Holds one set of native ad loading options, built with NativeAdOptionsBuilder. Each builder
 * setter records a value and returns the builder for chaining. build() passes the builder to the
 * package-private constructor, which copies every value through the builder's static accessors
 * into final fields. The resulting object exposes them only through getters, so it cannot change
 * after it is built.
 */
package app.ads2;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.ads.VideoOptions;

@Deprecated
public final class NativeAdOptions {
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final boolean returnUrlsForImages;
    private final boolean startMuted;
    private final int imageOrientation;
    private final int mediaAspectRatio;
    private final VideoOptions videoOptions;

    // The second parameter is not used.
    NativeAdOptions(NativeAdOptionsBuilder builder, Object marker) {
        // Values are copied here once, so changing the builder after build() leaves this object
        // untouched. The same builder can then produce further, different objects.
        this.returnUrlsForImages = NativeAdOptionsBuilder.getReturnUrlsForImages(builder);
        this.imageOrientation = NativeAdOptionsBuilder.getImageOrientation(builder);
        this.mediaAspectRatio = NativeAdOptionsBuilder.getMediaAspectRatio(builder);
        this.requestMultipleImages = NativeAdOptionsBuilder.getRequestMultipleImages(builder);
        this.adChoicesPlacement = NativeAdOptionsBuilder.getAdChoicesPlacement(builder);
        this.videoOptions = NativeAdOptionsBuilder.getVideoOptions(builder);
        this.startMuted = NativeAdOptionsBuilder.getStartMuted(builder);
    }

    public int getAdChoicesPlacement() {
        return this.adChoicesPlacement;
    }

    @Deprecated
    public int getImageOrientation() {
        return this.imageOrientation;
    }

    public int getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    /**
     * Null unless setVideoOptions was called on the builder before build().
     */
    @RecentlyNullable
    public VideoOptions getVideoOptions() {
        return this.videoOptions;
    }

    public boolean getRequestMultipleImages() {
        return this.requestMultipleImages;
    }

    public boolean getReturnUrlsForImages() {
        return this.returnUrlsForImages;
    }

    public final boolean getStartMuted() {
        return this.startMuted;
    }

    public static final class NativeAdOptionsBuilder {
        private boolean returnUrlsForImages = false;
        /**
         * These defaults are what build() passes on for any setter never called: image orientation
         * -1, media aspect ratio 0, ad choices placement 1, no video options, and all three flags
         * false.
         */
        private int imageOrientation = -1;
        private int mediaAspectRatio = 0;
        private boolean requestMultipleImages = false;
        private int adChoicesPlacement = 1;
        private VideoOptions videoOptions;
        private boolean startMuted = false;

        /**
         * Static accessors let the NativeAdOptions constructor read each builder field by passing
         * the builder in. They are package-level, so only code in app.ads2 can call them.
         */
        static int getAdChoicesPlacement(NativeAdOptionsBuilder builder) {
            return builder.adChoicesPlacement;
        }

        static int getImageOrientation(NativeAdOptionsBuilder builder) {
            return builder.imageOrientation;
        }

        static int getMediaAspectRatio(NativeAdOptionsBuilder builder) {
            return builder.mediaAspectRatio;
        }

        static VideoOptions getVideoOptions(NativeAdOptionsBuilder builder) {
            return builder.videoOptions;
        }

        static boolean getRequestMultipleImages(NativeAdOptionsBuilder builder) {
            return builder.requestMultipleImages;
        }

        static boolean getReturnUrlsForImages(NativeAdOptionsBuilder builder) {
            return builder.returnUrlsForImages;
        }

        static boolean getStartMuted(NativeAdOptionsBuilder builder) {
            return builder.startMuted;
        }

        @RecentlyNonNull
        public NativeAdOptions build() {
            return new NativeAdOptions(this, null);
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        @Deprecated
        @RecentlyNonNull
        public NativeAdOptionsBuilder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setReturnUrlsForImages(boolean returnUrlsForImages) {
            this.returnUrlsForImages = returnUrlsForImages;
            return this;
        }

        @RecentlyNonNull
        public NativeAdOptionsBuilder setVideoOptions(@RecentlyNonNull VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
