/*
 * An abstract holder for a native ad's assets. Text, images, rating, views, video state and flags
 * sit in private fields, and most of them are filled by final setters and returned as stored by
 * final getters. Media view, aspect ratio and click handling have no setter, so a subclass reports
 * them by overriding their non-final getters. Subclasses must implement trackViews; untrackView,
 * release and prepareView default to doing nothing, and getDuration and getCurrentTime return 0.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.RecentlyNonNull;

import app.ads2.NativeAd;

import com.google.android.gms.ads.VideoController;

import java.util.List;
import java.util.Map;

public abstract class NativeAdMapper {

    /**
     * This Bundle is created with the object and never replaced, so callers add extras by changing
     * the Bundle that getExtras returns.
     */
    private Bundle extras = new Bundle();
  private String headline;
  private List<NativeAd.Image> images;
  private String body;
  private NativeAd.Image icon;
  private String callToAction;
  private String advertiser;
  private String store;
  private String price;
  /**
   * A boxed Double, so it holds null, not 0.0, until setStarRating is called.
   */
  private Double starRating;
  private View mediaView;
  private View adChoicesView;
  /**
   * There is no setter, so this stays 0 unless a subclass overrides getMediaContentAspectRatio.
   */
  private float mediaContentAspectRatio;
  /**
   * There is no setter, so getOverrideClickHandling returns false unless a subclass overrides it.
   */
  private boolean overrideClickHandling;
  private boolean hasVideoContent;
  private boolean overrideImpressionRecording;
  /**
   * An arbitrary object that is stored and returned without being inspected.
   */
  private Object mediatedObject;
  private VideoController videoController;

  @RecentlyNonNull
  public final String getAdvertiser() {
    return advertiser;
  }

  @RecentlyNonNull
  public final String getBody() {
    return body;
  }

  @RecentlyNonNull
  public final String getCallToAction() {
    return callToAction;
  }

  @RecentlyNonNull
  public final String getHeadline() {
    return headline;
  }

  @RecentlyNonNull
  public final NativeAd.Image getIcon() {
    return icon;
  }

  @RecentlyNonNull
  public final List<NativeAd.Image> getImages() {
    // Returns the same list passed to setImages, not a copy, so a change made on either side is
    // seen by both.
    return images;
  }

  public boolean getOverrideClickHandling() {
    return overrideClickHandling;
  }

  @RecentlyNonNull
  public final String getPrice() {
    return price;
  }

  @RecentlyNonNull
  public final Double getStarRating() {
    return starRating;
  }

  @RecentlyNonNull
  public final String getStore() {
    return store;
  }

  @RecentlyNonNull
  public final View getAdChoicesView() {
    return adChoicesView;
  }

  @RecentlyNonNull
  public View getMediaView() {
    // This getter is non-final and the field has no setter, so it returns null unless a subclass
    // overrides it.
    return mediaView;
  }

  public float getMediaContentAspectRatio() {
    return mediaContentAspectRatio;
  }

  public final boolean hasVideoContent() {
    // This is only the flag set by setHasVideoContent; it is not derived from videoController or
    // mediaView.
    return hasVideoContent;
  }

  public final boolean getOverrideImpressionRecording() {
    return overrideImpressionRecording;
  }

  @RecentlyNonNull
  public final VideoController getVideoController() {
    return videoController;
  }

  public final void setVideoController(@RecentlyNonNull VideoController videoController) {
    this.videoController = videoController;
  }

  @RecentlyNonNull
  public final Object getMediatedObject() {
    return mediatedObject;
  }

  public final void setMediatedObject(@RecentlyNonNull Object mediatedObject) {
    this.mediatedObject = mediatedObject;
  }

  @RecentlyNonNull
  public final Bundle getExtras() {
    // Returns the live Bundle, not a copy.
    return extras;
  }

  public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
    this.overrideImpressionRecording = overrideImpressionRecording;
  }

  public final void setPrice(@RecentlyNonNull final String price) {
    this.price = price;
  }

  public final void setStarRating(@RecentlyNonNull final Double starRating) {
    this.starRating = starRating;
  }

  public final void setStore(@RecentlyNonNull final String store) {
    this.store = store;
  }

  /**
   * Tracks the given view and its clickable and non-clickable asset views; subclasses register
   * them as needed.
   */
  public abstract void trackViews(
      @RecentlyNonNull View view,
      @RecentlyNonNull Map<String, View> clickableAssetViews,
      @RecentlyNonNull Map<String, View> nonClickableAssetViews);

  /**
   * Does nothing by default; a subclass that registers views in trackViews overrides this to undo
   * it.
   */
  public void untrackView(@RecentlyNonNull View view) {
  }

  /**
   * Does nothing by default.
   */
  public void release() {
  }

  /**
   * Does nothing by default.
   */
  public void prepareView(@RecentlyNonNull View view) {
  }

  public final void setAdvertiser(@RecentlyNonNull String advertiser) {
    this.advertiser = advertiser;
  }

  public final void setBody(@RecentlyNonNull String body) {
    this.body = body;
  }

  public final void setCallToAction(@RecentlyNonNull String callToAction) {
    this.callToAction = callToAction;
  }

  public final void setHeadline(@RecentlyNonNull String headline) {
    this.headline = headline;
  }

  public final void setIcon(@RecentlyNonNull NativeAd.Image icon) {
    this.icon = icon;
  }

  public final void setImages(@RecentlyNonNull List<NativeAd.Image> images) {
    this.images = images;
  }

  public final void setHasVideoContent(boolean hasVideoContent) {
    this.hasVideoContent = hasVideoContent;
  }

  /**
   * Reports 0 unless a subclass overrides it, and the same holds for getCurrentTime.
   */
  public float getDuration() {
    return 0;
  }

  public float getCurrentTime() {
    return 0;
  }
}
