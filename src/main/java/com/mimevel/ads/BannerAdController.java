/*
 * Shows an adaptive anchored banner inside a given frame container, and falls back to a house ad
 * view from the config when consent allows only house ads or a banner fails to load. The
 * constructor sizes the container and creates the AdView. start loads and shows it, setAdVisible
 * slides the container in or out, and destroy tears everything down and stops pending handler
 * work. The flag houseAdShown records whether the container is currently shown, and refresh
 * derives the wanted state from isPersonalized, which subclasses may override. A separate view set
 * through setAdView gets extra bottom padding equal to the container height while the container is
 * shown.
 */
package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.mimevel.calcudoku.R;
import com.mimevel.util.DisplayUtils;

import java.util.Objects;

class BannerAdController implements AdDelegate {
    private static final Logger LOG = LoggerFactory.getLogger("BannersAdController");
    /**
     * Tag key under which the padded view stores the bottom padding this class added to it.
     */
    private static final int paddingTagKey = R.id.addedPadding;

    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator(1.2f);
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator(1.2f);

    private final Context context;
    private final AdConfig config;
    private final FrameLayout container;
    private final ConsentStatus2 consent;
    /**
     * Main-thread handler used for the repeating house ad task; destroy clears everything posted
     * to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;

    private AdView adView;
    /**
     * Set by setAdVisible; it starts as true, so start shows the container.
     */
    private boolean personalized = true;
    private View houseAdView;
    private boolean houseAdShown;
    private View paddedView;

    BannerAdController(Activity context, FrameLayout container, AdConfig config, ConsentStatus2 consent) {
        this.context = context;
        this.container = container;
        this.config = config;
        this.consent = consent;

        // Null or DISABLED consent is rejected outright. Only the two enabled consents need a
        // banner unit id and AdMob initialization, so UNDETERMINED and HOUSE_ADS_ONLY pass without
        // one.
        if (consent == null || consent == ConsentStatus2.DISABLED) {
            throw new IllegalArgumentException();
        }

        if (consent.isEnabled()) {
            Objects.requireNonNull(config.getAdUnitId());
            AdMobUtil.initialize(context);
        }

        this.adSize = createAdSize(context);
        configureLayout();
        // Under HOUSE_ADS_ONLY no AdView exists; the null checks elsewhere, and the separate
        // branch in loadAd, keep it from being touched.
        adView = consent == ConsentStatus2.HOUSE_ADS_ONLY ? null : createAdView();
    }

    private int getScreenWidthDp(Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float density = outMetrics.density;
        // Integer division truncates: 1080 px at density 2.625 gives 411 dp.
        return (int) (outMetrics.widthPixels / density);
    }

    private void clearContainer() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    private void loadAd() {
        // Nothing is loaded until consent is decided, though the container can still be shown.
        if (consent == ConsentStatus2.UNDETERMINED) {
            return;
        }

        if (consent == ConsentStatus2.HOUSE_ADS_ONLY) {
            // Posting starts the house ad loop on the main looper instead of running it inline.
            handler.post(this::scheduleHouseAd);
        } else {
            adView.loadAd(AdMobUtil.createAdRequest(consent));
        }
    }

    private void applyBackground(AdView adView) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{R.attr.adLayout});
        int adLayoutDefault = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();

        // Zero means the theme sets no adLayout attribute, so a fixed color is used instead of a
        // drawable.
        if (adLayoutDefault == 0) {
            adView.setBackgroundColor(0x33000000);
        } else {
            adView.setBackground(AppCompatResources.getDrawable(context, adLayoutDefault));
        }
    }

    private void configureLayout() {
        final int adWidth = adSize.getWidthInPixels(context);
        final int adHeight = adSize.getHeightInPixels(context);

        LOG.debug("Ad size: {}x{} px = {}x{} dp ({})", adWidth, adHeight, DisplayUtils.pxToDpRounded(context, adWidth), DisplayUtils.pxToDpRounded(context, adHeight), adSize);

        final int padding = DisplayUtils.dpToPxRounded(context, 2.0f);

        // The container's layout params must be MarginLayoutParams, or this cast throws.
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height is the banner height plus the top padding: a 100 px banner with 4 px of
        // padding gives 104 px. getContainerHeight reads this value back for the animations and
        // for the padding of the padded view.
        lp.height = adHeight + padding + 0;

        container.setPadding(0, padding, 0, 0);
        container.requestLayout();
    }

    private void showHouseAd() {
        LOG.debug("Trying to show house ad");

        // Any previous house ad is detached first, so at most one sits in the container.
        if (houseAdView != null) {
            removeHouseAd();
        }

        // The result is stored even when it is null, so a null return also clears houseAdView.
        houseAdView = config.getHouseAdCreator().apply(container);
        if (houseAdView == null) {
            return;
        }
        // Returning the container itself would make it its own child, so that is refused.
        if (houseAdView == container) {
            throw new IllegalStateException();
        }
        LOG.debug("House ad created");

        // While the container is hidden the view is only kept; showContainerViews adds it once the
        // container is shown.
        if (houseAdShown) {
            container.addView(houseAdView);
        }
    }

    private void scheduleHouseAd() {
        // Recreates the house ad only while the container is shown or when none exists yet, so a
        // hidden container keeps its current one. The method reposts itself every 90 s until
        // destroy removes the pending callbacks.
        if (houseAdShown || houseAdView == null) {
            showHouseAd();
        }

        handler.postDelayed(this::scheduleHouseAd, 90000L);
    }

    private void setContainerVisible(boolean visible) {
        // A running slide is cancelled first so it doesn't keep moving the container.
        cancelContainerAnimation();

        if (visible) {
            showContainerViews();
        } else {
            clearContainer();
        }
        // Resets any offset left by a cancelled slide.
        container.setTranslationY(0);
        houseAdShown = visible;
    }

    private void applyPadding() {
        if (paddedView == null) {
            return;
        }

        final boolean visible = isPersonalized();
        // The tag holds the padding added earlier, so only the difference is applied and repeated
        // calls don't stack: a bottom of 16 grows to 120 with a 104 px container, and goes back to
        // 16 when the container is hidden.
        final int paddingAdded = paddedView.getTag(paddingTagKey) == null ? 0 : (int) paddedView.getTag(paddingTagKey);
        final int paddingNeeded = visible ? getContainerHeight() : 0;

        if (paddingAdded != paddingNeeded) {
            final int left = paddedView.getPaddingLeft();
            final int top = paddedView.getPaddingTop();
            final int right = paddedView.getPaddingRight();
            final int bottom = paddedView.getPaddingBottom();

            paddedView.setPadding(left, top, right, bottom - paddingAdded + paddingNeeded);
            paddedView.setTag(paddingTagKey, paddingNeeded);
        }
    }

    private void showContainerViews() {
        // The AdView goes in at index 0 so that a house ad added after it draws on top. The
        // indexOfChild checks avoid adding a view that is already a child, which would throw.
        if (adView != null && container.indexOfChild(adView) == -1) {
            container.addView(adView, 0);
        }
        if (houseAdView != null && container.indexOfChild(houseAdView) == -1) {
            container.addView(houseAdView);
        }
        container.setVisibility(View.VISIBLE);
    }

    private void setContainerVisibleAnimated(boolean visible) {
        if (houseAdShown == visible) {
            return; // Already in the requested state
        }

        cancelContainerAnimation();
        // Views are attached even when hiding, so the container has content to slide out;
        // animateContainerOut clears it when the slide ends.
        showContainerViews();

        if (visible) {
            animateContainerIn();
        } else {
            animateContainerOut();
        }

        // The flag flips at once, before the animation finishes.
        houseAdShown = visible;
    }

    private void cancelContainerAnimation() {
        container.animate().cancel();
    }

    private void removeHouseAd() {
        if (houseAdView != null) {
            // The field is cleared so that showContainerViews won't re-add the view.
            container.removeView(houseAdView);
            houseAdView = null;
        }
    }

    private AdView createAdView() {
        LOG.debug("Creating AdView");

        AdView adView = new AdView(context);
        adView.setAdUnitId(getAdUnitId());
        adView.setAdSize(adSize);
        applyBackground(adView);

        final int adWidth = adSize.getWidthInPixels(context);
        final int adHeight = adSize.getHeightInPixels(context);
        // Centered at its exact pixel size inside the full-width container.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
        adView.setLayoutParams(lp);
        // adListener is a field initializer, which runs before the constructor body, so it is
        // already set when the constructor calls this method.
        adView.setAdListener(adListener);
        return adView;
    }

    private void destroyAdView() {
        if (adView == null) {
            return;
        }

        // Failures while detaching the listener or destroying the view are ignored; the finally
        // block still drops the reference and empties the container.
        try {
            LOG.debug("Destroying AdView");
            try {
                adView.setAdListener(null);
            } catch (Exception ignore) {
            }
            adView.destroy();
        } catch (Exception ignore) {
        } finally {
            adView = null;
            clearContainer();
        }
    }

    private AdSize createAdSize(Activity activity) {
        final int widthDp = getScreenWidthDp(activity);
        // The width covers the whole screen, so the SDK picks the height for that width and the
        // current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }

    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            LOG.info("Banner ad closed");
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            LOG.info("Failed to receive banner: code={}, message={}, domain={}", adError.getCode(), adError.getMessage(), adError.getDomain());
            // On failure the house ad takes the banner's place, provided the creator returns a
            // view.
            showHouseAd();
        }

        @Override
        public void onAdImpression() {
            LOG.info("Banner ad impression");
        }

        @Override
        public void onAdLoaded() {
            LOG.info("Banner received");
            final ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                LOG.info("Response ID: {}", responseInfo.getResponseId());
                LOG.info("Mediation adapter: {}", responseInfo.getMediationAdapterClassName());
            }
            // A loaded banner displaces any house ad, leaving the AdView alone in the container.
            removeHouseAd();
        }

        @Override
        public void onAdOpened() {
            LOG.info("Banner ad opened");
        }
    };

    private void animateContainerIn() {
        // Starts one container height below its place and slides up to zero offset.
        container.setTranslationY(getContainerHeight());

        final ViewPropertyAnimator animator = container.animate();
        animator.translationY(0);
        animator.setDuration(config.getAnimationDurationMillis());
        animator.setInterpolator(decelerateInterpolator);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setTranslationY(0);
            }
        });
    }

    private void animateContainerOut() {
        container.setTranslationY(0);

        final ViewPropertyAnimator animator = container.animate();
        // Slides down by the container height; the end listener then removes the views and hides
        // the container.
        animator.translationY(getContainerHeight());
        animator.setDuration(config.getAnimationDurationMillis());
        animator.setInterpolator(accelerateInterpolator);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                clearContainer();
            }
        });
    }

    private int getContainerHeight() {
        // Reads the layout height set in configureLayout, not the measured height.
        return container.getLayoutParams().height;
    }

    private String getAdUnitId() {
        if (isTestLabDevice()) {
            // Test ad unit when running in Firebase Test Lab
            return "ca-app-pub-3940256099942544/6300978111";
        }
        return config.getAdUnitId();
    }

    AdConfig getConfig() {
        return config;
    }

    Context getContext() {
        return context;
    }

    ConsentStatus2 getConsent() {
        return consent;
    }

    protected boolean isPersonalized() {
        return personalized;
    }

    boolean isTestLabDevice() {
        // Reads the system setting as text; a missing setting parses as false.
        return Boolean.parseBoolean(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    void refresh(boolean animated) {
        // isPersonalized decides visibility; the interstitial subclass returns false while an
        // interstitial is on screen.
        final boolean visible = isPersonalized();

        if (animated) {
            setContainerVisibleAnimated(visible);
        } else {
            setContainerVisible(visible);
        }
        // Padding follows the same visibility, applied after the container state is settled.
        applyPadding();
    }

    @Override
    public void setAdVisible(boolean visible) {
        this.personalized = visible;
        refresh(true);
    }

    @Override
    public void resume() {
        if (adView != null) {
            LOG.debug("Resuming AdView");
            adView.resume();
        }
    }

    @Override
    public void pause() {
        if (adView != null) {
            LOG.debug("Pausing AdView");
            adView.pause();
        }
    }

    @Override
    public void destroy() {
        destroyAdView();
        // Also stops the repeating house ad task.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setAdView(View adView) {
        this.paddedView = adView;
        // Applied at once, so a view set after start is padded right away.
        applyPadding();
    }

    @Override
    public final void start() {
        loadAd();
        refresh(false);
    }

    Activity getActivity() {
        // The cast holds because the constructor only accepts an Activity.
        return (Activity) context;
    }

    @Override
    public boolean requestInterstitial() {
        // Banners have no interstitials, so these three methods delegate to the no-op defaults,
        // and showInterstitial runs the callback at once.
        return AdControllerDefaults.requestInterstitial(this);
    }

    @Override
    public void showInterstitial(Runnable callback) {
        AdControllerDefaults.showInterstitial(this, callback);
    }

    @Override
    public boolean isInterstitialReady() {
        return AdControllerDefaults.isInterstitialReady(this);
    }
}
