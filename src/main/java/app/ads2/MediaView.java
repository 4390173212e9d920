package app.ads2;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RecentlyNonNull;

import h3.n_2;

/**
 * Stores the media content and image scale type passed to its setters. Both start null.
 */
@Deprecated
public class MediaView extends FrameLayout {

    private n_2 mediaContent;
    private ImageView.ScaleType imageScaleType;

    public MediaView(@RecentlyNonNull Context context) {
        super(context);
    }

    public void setImageScaleType(@RecentlyNonNull ImageView.ScaleType scale) {
        this.imageScaleType = scale;
    }

    public void setMediaContent(@RecentlyNonNull n_2 mediaContent) {
        this.mediaContent = mediaContent;
    }
}
