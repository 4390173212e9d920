/*
 * Hosts the app's screens and connects billing, ad consent and free-hint state to a
 * MasterAdController. onCreate picks the theme, builds the controller, a scope holding shared
 * services, and the screen manager, then observes entitlement, consent, ad status and hint count.
 * Changes to entitlement or consent go through updateAds, which chooses one ad mode by a fixed
 * priority. Rewarded ads add hints through adListener, and running out of hints triggers a
 * rewarded-ad load. Opening settings stores a snapshot of the settings, and returning with
 * different values recreates the activity.
 */
package calc.app;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.mvp.ContainerState;
import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.navigation.Direction;
import app.scope.ContextScope;
import app.scope.Scope;
import app.settings.AppPreferences;

import ads.consent.AdConsent;
import ads.consent.AdConsentDialogFragment;
import ads.consent.AdConsentLiveData;
import ads.consent.AdConsentManager;
import ads.consent.AdConsentNecessity;
import ads.consent.AdConsentStatus;

import calc.presenter.MainNavigationScreen;
import calc.presenter.PuzzleStyleScreen;
import calc.presenter.ShowHintPresenter;
import calc.widget.StyleVariant;

import com.mimevel.ads.AdConfig;
import com.mimevel.ads.AdEligibility;
import com.mimevel.ads.AdHost;
import com.mimevel.ads.AdScreens;
import com.mimevel.ads.ConsentStatus2;
import com.mimevel.ads.MasterAdController;
import com.mimevel.ads.RewardListener;
import com.mimevel.billing.EntitlementLiveData;
import com.mimevel.billing.EntitlementState;
import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.ScreenActivity;
import com.mimevel.mvp.screen.ScreenManager;
import com.mimevel.util.DisplayUtils;
import com.mimevel.util.MenuIconTinter;
import com.mimevel.util.SystemUtil;
import com.google.android.material.snackbar.Snackbar;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends ScreenActivity {
	private static final Logger LOG = LoggerFactory.getLogger("MainActivity");
	/**
	 * Created in onCreate; adListener and the observers call into it, so they rely on onCreate
	 * having run first.
	 */
	private FreeHintsLiveData hintManager;
	/**
	 * Passed to the ad config under the "HINT" key in buildAdConfig, and only when the consent
	 * config has a non-null status.
	 */
	private final RewardListener adListener = new RewardListener() {
		@Override
		public void onRewardEarned(String placementId, String rewardType, int rewardAmount) {
			LOG.debug("onAwarded(id={}, type={}, amount={})",
					placementId, rewardType, rewardAmount);
			// A zero or negative reward amount is logged but adds no hints.
			if (0 < rewardAmount)
				hintManager.awardHints(rewardAmount);
		}
	};
	/**
	 * True while today is strictly before ReleaseDates.adFreePromoEnd; it switches updateAds to
	 * house ads only and adds the promo view creator.
	 */
	private boolean showPromo;
	/**
	 * -1 means the pending-purchase snackbar has not been shown yet; otherwise it holds the time
	 * it was last shown, which limits that snackbar to one per 60 seconds.
	 */
	private long lastPendingToastTime = -1L;
	/**
	 * Registered in the constructor, because the AndroidX result API requires registration before
	 * the activity is started.
	 */
	private final ActivityResultLauncher<Intent> settingsLauncher;
	private AdConsentLiveData adConsent;
	private EntitlementLiveData adFreeStatus;
	private ScreenManager screenManager;
	private FrameLayout screenView;
	private AppPreferences prefs;
	/**
	 * Kept across recreation through the saved instance state under the
	 * "ma:taxResponsibilityUpdated" key.
	 */
	private boolean taxResponsibilityUpdated = false;
	/**
	 * Set by openSettings; it stays null until settings have been opened once.
	 */
	private Map<String, ?> previousSettings;
	private MasterAdController adController;

	public MainActivity() {
		this.settingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			onSettingsResult(result);
		});
	}

	/**
	 * force=true makes the overlay's attributes replace the same attributes from the theme chosen
	 * in onCreate.
	 */
	private void applyStyle(int styleId) {
		Resources.Theme theme = getTheme();
		theme.applyStyle(styleId, true);
	}

	private AdConfig buildAdConfig(ConsentConfig consent) {
		boolean sounds = prefs.isSoundEffects();
		// Ads are muted when sound effects are off, when the mute-ads preference is set, or when
		// Do Not Disturb is active.
		boolean mutedOptions = !sounds || prefs.isMuteAds() || SystemUtil.isDoNotDisturbActive(this);
		// Example: sounds on and Do Not Disturb active gives mutedOptions true; muteStream is then
		// true only if the policy is MUTE_STREAM_MUSIC.
		boolean muteStream = mutedOptions && prefs.getMuteAdsPolicy() == AppOption.MUTE_STREAM_MUSIC;
		int animDuration = getResources().getInteger(R.integer.fade_banner_anim_duration);

		AdConfig.Builder builder = AdConfig.newBuilderWithInterstitial(consent.getOption(), consent.getLabel())
				.setMuteOptions(mutedOptions, muteStream)
				.setAnimationDurationMillis(animDuration);

		String status = consent.getStatus();
		// Without a status there is no "HINT" attribute, so rewarded hints cannot be earned under
		// that config.
		if (null != status) {
			builder.putAttribute("HINT", status, adListener);
		}

		// The promo view is offered as the house ad only while the promotion runs.
		if (showPromo) {
			builder.setHouseAdCreator(layout -> {
				return createPromoView(layout);
			});
		}

		return builder.build();
	}

	private List<Location> createScreens() {
		// The first-run style picker opens over the main menu until it is closed once.
		if (prefs.isShowChoosePuzzleStyle()) {
			return List.of(new MainNavigationScreen(), new PuzzleStyleScreen());
		}
		return Collections.singletonList(new MainNavigationScreen());
	}

	private boolean useSmallToolbar() {
		// The screen size is in dp, and aspectRatio is height divided by width.
		PointF size = DisplayUtils.getScreenSizeDp(this, new PointF());
		float x = size.x;
		float y = size.y;
		float aspectRatio = y / x;
		// Landscape or square screens (ratio below 1) keep the normal toolbar.
		if (((double) aspectRatio) < 1.0) {
			return false;
		} else {
			LOG.debug("Display size = {}dp x {}dp, aspect = {}", x, y, aspectRatio);
			// Small toolbar only for portrait screens at most 384dp wide with a ratio below
			// 1.666667. Example: 384x600dp gives 1.5625, so the small toolbar is used; 360x640dp
			// gives about 1.778, so it is not.
			boolean isShortNarrow = (x <= 384.0f && aspectRatio < 1.666667f);
			if (isShortNarrow) {
				LOG.debug("Display narrow, not tall, using small toolbar");
				return true;
			} else {
				return false;
			}
		}
	}

	private void shareApp(String releaseDate, View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();

		String appName = getString(R.string.app_name);
		// The share text combines the app name, the already formatted promo end date and the store
		// link built from the package name.
		String message = getString(R.string.ad_free_promo_message, appName, releaseDate, appUrl);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		// A null title leaves the chooser's title to the system.
		Intent chooserIntent = Intent.createChooser(intent, null);
		startActivity(chooserIntent);
	}

	private View createPromoView(FrameLayout layout) {
		// Inflate the layout.
		LayoutInflater layoutInflater = LayoutInflater.from(layout.getContext());
		// Inflating with attachToRoot false returns a detached view; the ad controller's creator
		// callback places it.
		View adView = layoutInflater.inflate(R.layout.ad_free_promo, layout, false);

		// The same MEDIUM localized date string is shown in the view and passed to shareApp, so
		// the two always match.
		String releaseDate = ReleaseDates.adFreePromoEnd.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
		TextView messageView = adView.findViewById(R.id.message);
		messageView.setText(getString(R.string.ad_free_promo_until, releaseDate));

		View button = adView.findViewById(R.id.button_share);
		button.setOnClickListener(v -> shareApp(releaseDate, v));

		return adView;
	}

	private void onSettingsResult(ActivityResult result) {
		onReturnedFromSettings(result.getResultCode());
	}

	private void onAdStateChanged(ConsentStatus2 state) {
		// Hints are limited only while a "HINT" rewarded ad is ready and the ad state is enabled;
		// if either fails, hints become unlimited.
		boolean unlimitedHints = !adController.getRewardedAds().isReady("HINT") || !state.isEnabled();
		hintManager.setUnlimited(unlimitedHints);
	}

	/**
	 * Reruns updateAds with the current entitlement and consent, so buildAdConfig reads the Do Not
	 * Disturb state again.
	 */
	private void refreshAds() {
		EntitlementState adFree = adFreeStatus.currentEntitlement();
		AdConsent consent = adConsent.getConsent();
		updateAds(adFree, consent);
	}

	private void onConsentUpdated(AdConsent adConsent) {
		LOG.debug("onAdConsentUpdated(adConsent={})", adConsent);
		updateAds(adFreeStatus.currentEntitlement(), adConsent);
	}

	/**
	 * Shows a thank-you snackbar anchored to screenView; it does not change ads itself.
	 */
	private void onAdFreePurchased2() {
		LOG.debug("onAdFreePurchased()");
		String appName = getString(R.string.app_name);
		String message = getString(R.string.thanks_purchase_remove_ads, appName);
		Snackbar.make(screenView, message, Snackbar.LENGTH_LONG).show();
	}

	private void onAdFreeUpdated2(EntitlementState adFree) {
		LOG.debug("onAdFreeUpdated(adFree={})", adFree);
		AdConsent consent = adConsent.getConsent();
		updateAds(adFree, consent);
		// Once the promotion has ended and there is no entitlement, the consent manager is asked
		// to refresh whether consent is needed.
		if (!showPromo && adFree.isNotEntitled()) {
			AdManagerProvider.getAdManager(this).updateNecessity();
		}
	}

	private void onFreeHintsChanged(int hints) {
		LOG.trace("Free hints available: {}", hints);
		// Reaching zero free hints starts loading a rewarded ad.
		if (hints == 0) {
			LOG.info("Loading rewarded ad.");
			adController.getRewardedAds().requestLoad("HINT");
		}
	}

	private void onPurchaseFailed2(boolean itemAlreadyOwned) {
		LOG.debug("onPurchaseFailed(itemAlreadyOwned={})", itemAlreadyOwned);
		// Every failure, including itemAlreadyOwned, shows the same error message.
		showErrorDialog(R.string.error_purchase_remove_ads);
	}

	private void onReturnedFromSettings(int resultCode) {
		LOG.debug("onReturnedFromSettings(resultCode={})", resultCode);

		// If the settings have changed, recreate this activity.
		if (!prefs.getAllSettings().equals(previousSettings)) {
			recreateActivity();
		}
	}

	private void startPeriodicTask() {
		// A fresh main-thread handler, so the removal in onStop clears only this task's posts.
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				FeedbackSounds.playSilence();
				// Reposting itself makes the task repeat every 3000 ms until onStop removes it.
				handler.postDelayed(this, 3000L);
			}
		};

		getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onStart(LifecycleOwner owner) {
				// Posted on each onStart, so the loop restarts after the activity comes back into
				// view.
				handler.post(runnable);
			}

			@Override
			public void onStop(LifecycleOwner owner) {
				// A null token removes every callback and message on this handler, which stops the
				// loop.
				handler.removeCallbacksAndMessages(null);
			}
		});
	}

	private void showErrorDialog(int messageId) {
		showDialog(getText(messageId));
	}

	private void showDialog(CharSequence message) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.button_close, null)
				.show();
	}

	private void updateAds(EntitlementState adFree, AdConsent adConsent) {
		LOG.debug("updateAds(adFree={}, adConsent={})", adFree, adConsent);

		// Runs before any early return, so the options menu is refreshed for every entitlement or
		// consent change.
		invalidateOptionsMenu();

		// While the consent dialog is open, ads stay undetermined and no branch below runs.
		if (AdConsentDialogFragment.isConsentDialogShowing(this)) {
			LOG.info("Consent dialog is showing; ads status undetermined");
			adController.setConsentUndetermined(buildAdConfig(ConsentConfig.emptyConfig()));
			return;
		}

		if (adFree.isPending()) {
			long now = System.currentTimeMillis();
			// Example: after a snackbar at time t, a pending update at t+30000 shows nothing, but
			// one at t+61000 shows it again and resets the time.
			if (lastPendingToastTime == -1L || now - lastPendingToastTime > 60000L) {
				lastPendingToastTime = now;
				Snackbar.make(screenView, R.string.purchase_remove_ads_pending, Snackbar.LENGTH_SHORT).show();
			}
		}

		// The priority is fixed: an entitlement beats the promotion, the promotion beats consent
		// status, and consent status beats necessity. Each path ends in exactly one adController
		// mode.
		if (adFree.isEntitled()) {
			LOG.info("Purchased; disabling ads");
			adController.disableAds();
		} else if (showPromo) {
			adController.setHouseAdsOnly(buildAdConfig(ConsentConfig.emptyConfig()));
		} else if (adConsent.getStatus() == AdConsentStatus.PERSONALIZED) {
			LOG.info("Consented to personalized ads");
			adController.setPersonalizedAds(buildAdConfig(ConsentConfig.thirdConfig()));
		} else if (adConsent.getStatus() == AdConsentStatus.NON_PERSONALIZED) {
			LOG.info("Consented to non-personalized ads");
			adController.setNonPersonalizedAds(buildAdConfig(ConsentConfig.altConfig()));
		} else if (adConsent.getNecessity() == AdConsentNecessity.UNKNOWN) {
			LOG.info("Ad consent necessity is unknown; ads status undetermined");
			// Ads stay undetermined, and the check below may trigger another update through the
			// consent observer.
			adController.setConsentUndetermined(buildAdConfig(ConsentConfig.emptyConfig()));

			// Check again whether consent is required.
			AdConsentManager adConsentManager = AdManagerProvider.getAdManager(this);
			adConsentManager.updateNecessity();
		} else if (adConsent.getNecessity() == AdConsentNecessity.NOT_REQUIRED) {
			LOG.info("Ad consent is not required; enabling personalized ads");
			// With no consent needed, personalized ads use the default config rather than the
			// third config used for explicit consent.
			adController.setPersonalizedAds(buildAdConfig(ConsentConfig.defaultConfig()));
		} else {
			LOG.info("Consent is required; status is unknown or rejected; ads status undetermined");
			adController.setConsentUndetermined(buildAdConfig(ConsentConfig.emptyConfig()));
			// A pending purchase may make ads unnecessary, so the consent dialog is held back
			// until it settles.
			if (adFree.isPending()) {
				LOG.info("Purchase is pending; not asking for consent");
			} else {
				LOG.info("Bringing up consent dialog");
				// showIfNeeded takes a supplier of AdDelegate, so the delegate is created only if
				// the dialog is actually built.
				AdConsentDialogFragment.showIfNeeded(this, () -> new AdDelegate());
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applyLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.prefs = AppPreferences.getInstance(this);
		// The theme must be set before super.onCreate so that views and windows created from it
		// use the chosen puzzle style.
		if (this.prefs.getPuzzleViewStyle() == StyleVariant.STYLE_1) {
			this.setTheme(R.style.LightTheme_Style1);
		} else {
			this.setTheme(R.style.LightTheme_Style2);
		}
		super.onCreate(savedInstanceState);
		// The toolbar overlay is applied after the base theme but before setContentView, so the
		// inflated layout picks it up.
		if (this.useSmallToolbar()) {
			this.applyStyle(R.style.LightTheme_SmallToolbarOverlay);
		}
		this.setContentView(R.layout.main_activity);
		this.screenView = (FrameLayout) this.findViewById(R.id.screenView);
		// Clearing the window background leaves drawing of the background to the screens.
		this.getWindow().setBackgroundDrawable(null);

		LocalDate promoEnd = ReleaseDates.adFreePromoEnd;
		// A null end date disables the promotion. The comparison is strict, so on the end date
		// itself showPromo is false.
		this.showPromo = promoEnd != null && LocalDate.now().compareTo(promoEnd) < 0;

		this.adController = new MasterAdController(this);

		BillingManager billingManager = BillingManager.getInstance(this);
		this.adFreeStatus = billingManager.getAdFreeProduct();
		// This observe overload takes a no-argument callback that shows the purchase snackbar;
		// entitlement state changes are handled by the second observer below.
		this.adFreeStatus.observe(this, () -> {
			this.onAdFreePurchased2();
		});
		billingManager.setPurchaseFailedListener(this, (itemAlreadyOwned) -> {
			this.onPurchaseFailed2(itemAlreadyOwned);
		});
		AdConsentManager adConsentManager = AdManagerProvider.getAdManager(this);
		this.adConsent = adConsentManager.getLiveData();
		this.hintManager = new FreeHintsLiveData(this);
		// Called on every onCreate, including recreation after a settings change.
		this.hintManager.awardPeriodicHint();

		this.adController.getAdStatus().observe(this, status -> {
			this.onAdStateChanged(status);
		});

		// Screens get their dependencies from this scope; the entitlement data is bound under the
		// name "adFree", the others by type.
		ContextScope screenScope = new ContextScope(this);
		screenScope.bind(this.prefs);
		screenScope.bind(MasterAdController.class, this.adController);
		screenScope.bind(this.adController.getAdState());
		screenScope.bind(this.adController.getRewardedAds());
		screenScope.bind("adFree", this.adFreeStatus);
		screenScope.bind(this.hintManager);
		screenScope.bind(adConsentManager);
		this.screenManager = (new MainScreenManager(this, screenView, screenScope))
				.withAdController(this.adController);
		// After recreation the saved state is non-null, so no initial screens are set here.
		if (savedInstanceState == null) {
			this.screenManager.setScreens(this.createScreens());
		}

		this.registerScreenManager(this.screenManager);
		// The entitlement, consent and hint observers are attached after the screen manager is
		// registered, so updateAds can already reach screenView and adController.
		this.adFreeStatus.observe(this, adFree -> {
			this.onAdFreeUpdated2(adFree);
		});
		this.adConsent.observe(this, consent -> {
			this.onConsentUpdated(consent);
		});
		this.hintManager.observe(this, hints -> {
			this.onFreeHintsChanged(hints);
		});

		// Update ads when the interruption filter changes.
		SystemUtil.runOnInterruptionFilterChange(this, () -> {
			this.refreshAds();
		});

		FeedbackSounds.init(this);
		// Feedback sounds follow the sound-effects preference, the same one that buildAdConfig
		// reads for muting.
		FeedbackSounds.setEnabled(this.prefs.isSoundEffects());
		this.startPeriodicTask();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Uses the same key that onSaveInstanceState writes.
		this.taxResponsibilityUpdated = inState.getBoolean("ma:taxResponsibilityUpdated");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Purchases are refreshed on every resume, so entitlement changes made elsewhere reach
		// adFreeStatus.
		BillingManager.getInstance(this).refreshPurchases();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("ma:taxResponsibilityUpdated", this.taxResponsibilityUpdated);
	}

	void openSettings() {
		// Snapshot compared in onReturnedFromSettings to decide whether to recreate.
		this.previousSettings = this.prefs.getAllSettings();
		Intent intent = new Intent(this, SettingsActivity.class);
		this.settingsLauncher.launch(intent);
	}

	public void recreateActivity() {
		LOG.debug("Recreating activity");
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting delays recreate until the current main-thread callback, such as the result
		// dispatch, has returned.
		handler.post(this::recreate);
	}

	/**
	 * Screen manager that moves the banner onto each new screen, forces icons to show in overflow
	 * menus, and chooses transition animators by screen kind.
	 */
	private static final class MainScreenManager extends ScreenManager {
		private final MenuIconTinter layoutHelper;
		private AdHost adBannerController;

		MainScreenManager(MainActivity activity, FrameLayout rootView, Scope screenDirector) {
			super(activity, rootView, screenDirector);
			this.layoutHelper = new MenuIconTinter();
			this.setBaseLayout(R.layout.screen_opaque);
		}

		private boolean shouldShowAds(MvpPresenter presenter) {
			// Do not show ads on short screens.
			float screenHeight = DisplayUtils.getScreenHeightDp(activity);
			// Example: a 480dp-high screen shows no ads on any screen, whatever the presenter is.
			if (screenHeight < 500.0f) {
				return false;
			}

			if (presenter instanceof AdEligibility) {
				// Presenters implementing AdEligibility can turn off the banner for their own
				// screen.
				return !((AdEligibility) presenter).suppressesAds();
			}

			return true;
		}

		@SuppressLint("RestrictedApi")
		private void forceMenuIcons(Menu menu) {
			// Only MenuBuilder has setOptionalIconsVisible; other Menu types are left as they are.
			if (menu instanceof MenuBuilder) {
				((MenuBuilder) menu).setOptionalIconsVisible(true);
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Icons are forced on before super inflates the items, so overflow entries show their
			// icons.
			this.forceMenuIcons(menu);
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			// Tinting uses the action bar's themed context, so icon colors match the toolbar
			// rather than the activity theme.
			this.layoutHelper.tintMenu(menu, activity.getSupportActionBar().getThemedContext());
		}

		@Override
		protected void onScreenChanged(Location newLocation, Direction direction, MvpPresenter newPresenter, View newRoot) {
			super.onScreenChanged(newLocation, direction, newPresenter, newRoot);
			// Without withAdController no banner is moved; MainActivity always calls it when it
			// builds this manager.
			if (this.adBannerController != null) {
				this.adBannerController.setAdView(newRoot.findViewById(R.id.screenContent));
				// The banner is re-hosted in the new root's screenContent view and shown or hidden
				// based on shouldShowAds.
				this.adBannerController.setAdVisible(this.shouldShowAds(newPresenter));
			}
		}

		public ScreenManager withAdController(AdHost adBannerController) {
			this.adBannerController = adBannerController;
			// Returns this so the call can be chained onto the constructor.
			return this;
		}

		@Override
		protected View createView(Location location) {
			View root = super.createView(location);
			// BOUNDS gives each screen root a rectangular outline, so elevation shadows follow the
			// view's bounds.
			root.setOutlineProvider(ViewOutlineProvider.BOUNDS);
			return root;
		}

		@Override
		protected ContainerState createState() {
			return new Navigator();
		}

		@Override
		protected Animator createEnterAnimator(Location prevLocation, Location newLocation, Direction dir) {
			// Checked in order: an ad screen entering fades in; a hint screen entering uses the
			// hint animation; leaving a hint or ad screen gets no enter animation; otherwise
			// forward or backward by direction.
			return AdScreens.isAdScreen(newLocation) ? this.loadAnimator(R.animator.screen_fade_in)
					: (newLocation instanceof ShowHintPresenter ? this.loadAnimator(R.animator.screen_hint_in)
					: (prevLocation instanceof ShowHintPresenter ? null
					: (AdScreens.isAdScreen(prevLocation) ? null
					: this.loadAnimator(this.isForward(dir) ? R.animator.screen_forward_enter
					: R.animator.screen_backward_enter))));
		}

		@Override
		protected Animator createExitAnimator(Location prevLocation, Location newLocation, Direction dir) {
			// Mirrors the enter rules: when an ad or hint screen enters, the old screen has no
			// exit animation; leaving a hint screen plays hint-out; leaving an ad screen gets
			// none; otherwise forward or backward exit.
			return AdScreens.isAdScreen(newLocation) ? null
					: (newLocation instanceof ShowHintPresenter ? null
					: (prevLocation instanceof ShowHintPresenter ? this.loadAnimator(R.animator.screen_hint_out)
					: (AdScreens.isAdScreen(prevLocation) ? null
					: this.loadAnimator(this.isForward(dir) ? R.animator.screen_forward_exit
					: R.animator.screen_backward_exit))));
		}
	}
}
