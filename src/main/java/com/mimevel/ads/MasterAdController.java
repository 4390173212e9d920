/*
 * Runs the ads for one activity. It keeps the consent status in a LiveData, along with the active
 * AdConfig and one AdDelegate backend, and setStatus swaps that backend whenever the status or
 * config changes. A lifecycle observer forwards resume, pause and destroy to whichever backend is
 * current. Callers reach interstitials through getAdState and rewarded ads through getRewardedAds,
 * and both read the current fields on every call. A rewarded ad id moves from requested, to
 * loading while the SDK works, to a loaded map that show empties. Visibility and the ad view are
 * remembered here so that each new backend inherits them.
 */
package com.mimevel.ads;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mimevel.calcudoku.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public final class MasterAdController implements AdHost {
    private static final Logger logger = LoggerFactory.getLogger("MasterAdController");

    private final Activity activity;
    /**
     * Set to DISABLED in the constructor, so getValue is non-null afterwards; loadRewardedAds
     * depends on that.
     */
    private final MutableLiveData<ConsentStatus2> statusData = new MutableLiveData<>();

    /**
     * setStatus compares this with equals to skip redundant switches, and the rewarded ad code
     * reads ad unit ids from it.
     */
    private AdConfig config;
    /**
     * Never null: it starts as disabledAdController and returns to it after the activity is
     * destroyed.
     */
    private AdDelegate adController;
    /**
     * adsVisible and adView are stored so that startAdController can hand them to each new
     * backend; adsVisible starts true.
     */
    private boolean adsVisible = true;
    private View adView;

    /**
     * Returns a LiveData which holds the current ad consent status.
     */
    public LiveData<ConsentStatus2> getAdStatus() {
        return statusData;
    }

    /**
     * Initializes the Ads SDK.
     */
    public static void initialize(Context context) {
        AdMobUtil.initialize(context);
    }

    public static void warmUp() {
        InterstitialBannerAdController.startNewSession();
    }

    /**
     * Each call reads the adController field at call time, so a holder of getAdState keeps working
     * across backend swaps.
     */
    private final AdController adState = new AdController() {
        @Override
        public boolean requestInterstitial() {
            return adController.requestInterstitial();
        }

        @Override
        public void showInterstitial(@Nullable Runnable onClosed) {
            adController.showInterstitial(onClosed);
        }

        @Override
        public boolean isInterstitialReady() {
            return adController.isInterstitialReady();
        }
    };

    /**
     * An id in loadingRewardedAds or loadedRewardedAds is skipped by loadRewardedAds, so the same
     * ad is not loaded twice at once.
     */
    private final Set<String> requestedRewardedAds = new HashSet<>();
    private final Set<String> loadingRewardedAds = new HashSet<>();
    private final Map<String, RewardedAd> loadedRewardedAds = new HashMap<>();

    private final RewardedAds rewardedAds = new RewardedAds() {
        @Override
        public boolean isReady(String id) {
            // Ready means only that the config maps the id to a non-empty ad unit id; it says
            // nothing about loading.
            return !TextUtils.isEmpty(config.getAttribute(id));
        }

        @Override
        public boolean isLoaded(String adId) {
            return loadedRewardedAds.containsKey(adId);
        }

        @Override
        @SuppressLint("NewApi")
        public void show(String adId, RewardListener listener) {
            // Removing the ad before showing it means each loaded ad shows at most once. Callers
            // must check isLoaded first, because a missing ad throws NullPointerException here.
            final RewardedAd ad = loadedRewardedAds.remove(adId);
            Objects.requireNonNull(ad);

            // Both the slot the config returns for this id and the given listener receive every
            // event; nonNullListOf drops whichever is null.
            final List<RewardListener> listeners = nonNullListOf(config.getSlot(adId), listener);
            // An AtomicBoolean gives the lambdas a shared mutable flag: the reward callback sets
            // it, and dismissal reports it, so onAdDismissed tells whether a reward came first.
            AtomicBoolean earnedReward = new AtomicBoolean();

            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    logger.info("Rewarded ad was dismissed: {}", adId);
                    listeners.forEach(l -> l.onAdDismissed(adId, earnedReward.get()));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    logger.info("Rewarded ad failed to show: {} ({})", adId, adError);
                    listeners.forEach(l -> l.onAdFailed(adId, adError.getMessage()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    logger.info("Rewarded ad was shown: {}", adId);
                }
            });

            // Reward listeners run before earnedReward is set; the flag matters only for the later
            // dismissal event.
            ad.show(activity, rewardItem -> {
                String type = rewardItem.getType();
                int amount = rewardItem.getAmount();
                logger.info("Reward was earned: {}, type: {}, amount: {}", adId, type, amount);
                listeners.forEach(l -> l.onRewardEarned(adId, type, amount));
                earnedReward.set(true);
            });
        }

        @Override
        public boolean requestLoad(String id) {
            // Unconfigured ids are refused at once. An accepted id is queued, and a load pass runs
            // right away; if ads are not enabled, the id stays queued and the pass that setStatus
            // runs later picks it up.
            if (!isReady(id)) {
                return false;
            }

            requestedRewardedAds.add(id);
            loadRewardedAds();
            return true;
        }

        // Builds a new list from the varargs, keeping order and dropping null entries.
        public List<RewardListener> nonNullListOf(RewardListener... listeners) {
            return Arrays.stream(listeners).filter(Objects::nonNull).collect(Collectors.toList());
        }
    };

    /**
     * Creates a new ad controller instance for the host activity.
     */
    public MasterAdController(@NonNull AppCompatActivity activity) {
        // Starts disabled with the default config without calling setStatus, so no backend is
        // started here. Calling disableAds right after construction is therefore a no-op, and the
        // first setStatus with a different status or config starts a real backend.
        this.activity = activity;
        this.adController = disabledAdController;
        this.config = AdConfig.DEFAULT;
        statusData.setValue(ConsentStatus2.DISABLED);

        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                adController.resume();
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                adController.pause();
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                // Pointing back at the shared no-op backend means later calls through adState or
                // setAdVisible never reach a destroyed backend.
                adController.destroy();
                adController = disabledAdController;
            }
        });
    }

    /**
     * Enables ads without personalization.
     *
     * @param config The configuration to use.
     */
    public void setNonPersonalizedAds(@NonNull AdConfig config) {
        setStatus(ConsentStatus2.ENABLED_NON_PERSONALIZED, Objects.requireNonNull(config));
    }

    /**
     * Enables personalized ads.
     *
     * @param config The configuration to use.
     */
    public void setPersonalizedAds(@NonNull AdConfig config) {
        setStatus(ConsentStatus2.ENABLED_PERSONALIZED, Objects.requireNonNull(config));
    }

    /**
     * Allows only house ads.
     *
     * @param config The configuration to use.
     */
    public void setHouseAdsOnly(@NonNull AdConfig config) {
        setStatus(ConsentStatus2.HOUSE_ADS_ONLY, Objects.requireNonNull(config));
    }

    /**
     * Disables ads.
     */
    public void disableAds() {
        setStatus(ConsentStatus2.DISABLED, AdConfig.DEFAULT);
    }

    /**
     * Sets the user consent as undetermined.
     *
     * @param config The configuration to use.
     */
    public void setConsentUndetermined(@NonNull AdConfig config) {
        setStatus(ConsentStatus2.UNDETERMINED, Objects.requireNonNull(config));
    }

    private void setStatus(@NonNull ConsentStatus2 status, @NonNull AdConfig config) {
        // Returns early only when both status and config match the current ones; a new config with
        // the same status still rebuilds the backend.
        if (statusData.getValue() == Objects.requireNonNull(status) && this.config.equals(Objects.requireNonNull(config))) {
            return;
        }

        logger.debug("setStatus(enabledStatus={})", status);

        // The old backend is hidden and destroyed before the new one is started, so the two are
        // never active together; config and status are updated only after that.
        adController.setAdVisible(false);
        adController.destroy();
        adController = startAdController(status, config);
        this.config = config;
        statusData.setValue(status);

        // Retries queued rewarded loads, which may have been waiting for an enabled status.
        loadRewardedAds();
    }

    private void loadRewardedAds() {
        if (requestedRewardedAds.isEmpty()) {
            return;
        }

        ConsentStatus2 status = statusData.getValue();
        Objects.requireNonNull(status);

        // A disabled status leaves the queue untouched, and createAdRequest would throw for it
        // anyway.
        if (!status.isEnabled()) {
            return;
        }

        // One request, built from the current consent status, is shared by every load in this
        // pass.
        final AdRequest adRequest = AdMobUtil.createAdRequest(status);

        for (String adId : requestedRewardedAds) {
            if (loadingRewardedAds.contains(adId) || loadedRewardedAds.containsKey(adId)) {
                continue;
            }

            String adUnitId = config.getAttribute(adId);
            if (TextUtils.isEmpty(adUnitId)) {
                // The config may have changed since requestLoad checked the id, so an id without
                // an ad unit here is skipped and dropped.
                continue;
            }
            logger.info("Loading rewarded ad: {}", adId);
            // Marked as loading before the asynchronous load starts, so a pass that runs before
            // the callback skips this id.
            loadingRewardedAds.add(adId);

            RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    logger.info("Rewarded ad loaded: {}", adId);
                    loadingRewardedAds.remove(adId);
                    loadedRewardedAds.put(adId, ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    logger.warn("Failed to load rewarded ad {}: {}", adId, adError);
                    // A failed id is dropped rather than re-queued, so it loads again only after
                    // another requestLoad.
                    loadingRewardedAds.remove(adId);
                }
            });
        }
        // The queue is emptied after every pass, whatever each id's outcome.
        requestedRewardedAds.clear();
    }

    private AdDelegate startAdController(@NonNull ConsentStatus2 status, @NonNull AdConfig config) {
        // The container is looked up on every swap, so the activity's layout with R.id.adContainer
        // must already be set; the cast requires a FrameLayout.
        final FrameLayout parentView = (FrameLayout) activity.findViewById(R.id.adContainer);

        final AdDelegate newAdController = createAdController(parentView, status, config);
        // The new backend receives the remembered visibility and view before start, so it begins
        // in the state the host last set.
        newAdController.setAdVisible(adsVisible);
        newAdController.setAdView(adView);
        newAdController.start();
        return newAdController;
    }

    private AdDelegate createAdController(FrameLayout parentView, @NonNull ConsentStatus2 status, @NonNull AdConfig config) {
        // DISABLED reuses the shared no-op backend. Otherwise the interstitial-capable backend is
        // chosen only when the config has an interstitial ad unit id and the status is not
        // HOUSE_ADS_ONLY. Example: UNDETERMINED with an interstitial id gets
        // InterstitialBannerAdController, while HOUSE_ADS_ONLY always gets BannerAdController.
        if (status == ConsentStatus2.DISABLED) {
            return disabledAdController;
        }

        boolean interstitialAllowed = config.getInterstitialAdUnitId() != null && status != ConsentStatus2.HOUSE_ADS_ONLY;
        return interstitialAllowed ? new InterstitialBannerAdController(activity, parentView, config, status) : new BannerAdController(activity, parentView, config, status);
    }

    @Override
    public void setAdVisible(boolean visible) {
        // Repeated values are ignored, so the backend hears only real changes.
        if (adsVisible == visible) {
            return;
        }
        adsVisible = visible;
        adController.setAdVisible(visible);
    }

    @Override
    public void setAdView(View view) {
        // Stored here as well as forwarded, so a backend created later by setStatus receives the
        // same view.
        this.adView = view;
        adController.setAdView(view);
    }

    long getRetryDelay() {
        // Reads the current config on each call, so the delay follows each setStatus.
        return config.getAnimationDurationMillis();
    }

    /**
     * Returns the interstitial controls, which delegate to the current ad controller.
     */
    public AdController getAdState() {
        return adState;
    }

    /**
     * Returns the rewarded ads.
     */
    public RewardedAds getRewardedAds() {
        return rewardedAds;
    }

    /**
     * A single static no-op backend shared by every instance. Visibility, view and lifecycle calls
     * go to AdControllerHooks and AdLifecycleHooks, whose methods are empty; the interstitial
     * calls go to AdControllerDefaults.
     */
    private static final AdDelegate disabledAdController = new AdDelegate() {
        @Override
        public void setAdVisible(boolean visible) {
            AdControllerHooks.setAdVisibility(this, visible);
        }

        @Override
        public void setAdView(View view) {
            AdControllerHooks.attachAdView(this, view);
        }

        @Override
        public void resume() {
            AdLifecycleHooks.resumeAd(this);
        }

        @Override
        public void pause() {
            AdLifecycleHooks.pauseAd(this);
        }

        @Override
        public void destroy() {
            AdLifecycleHooks.destroyAd(this);
        }

        @Override
        public boolean requestInterstitial() {
            return AdControllerDefaults.requestInterstitial(this);
        }

        @Override
        public boolean isInterstitialReady() {
            return AdControllerDefaults.isInterstitialReady(this);
        }

        @Override
        public void showInterstitial(@Nullable Runnable onClosed) {
            AdControllerDefaults.showInterstitial(this, onClosed);
        }

        @Override
        public void start() {
            AdLifecycleHooks.startAd(this);
        }
    };
}
