/*
 * A FrameLayout that only stores the media content and image scale type handed to it. Nothing in
 * this class reads them back, lays them out or draws them.
 */
package app.ads2;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.MediaContent;

@Deprecated
public class MediaView extends FrameLayout {

    private MediaContent mediaContent;
    private ImageView.ScaleType imageScaleType;

    public MediaView(@RecentlyNonNull Context context) {
        super(context);
    }

    public void setImageScaleType(@RecentlyNonNull ImageView.ScaleType scale) {
        this.imageScaleType = scale;
    }

    public void setMediaContent(@RecentlyNonNull MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }
}
