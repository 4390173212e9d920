/*
 * The settings screen, with a main preferences fragment and an ads fragment that is opened by
 * name. onCreate fetches the "ad_free" entitlement before calling super, then observes it and
 * registers for purchase failures. When the entitlement reports, the ads category is hidden, the
 * ads screen is left and a thank-you snackbar appears. BasePrefsFragment gives every leaf
 * preference a change listener; listeners added later are chained after it, so earlier ones still
 * run.
 */
package calc.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import app.settings.AppPreferences;

import ads.consent.AdConsentManager;

import com.mimevel.billing.EntitlementLiveData;
import com.mimevel.calcudoku.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends app.settings.SettingsActivity {
    private static final Logger LOG = LoggerFactory.getLogger("SettingsActivity");

    /**
     * Fragments read this through getBilling, so it must be set before any fragment's onCreate
     * asks for it.
     */
    private EntitlementLiveData entitlement;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve in the English or German locale that
        // LocaleHelper picks.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    public void onBackPressed() {
        // Re-reads the preference so a sound toggle changed on this screen takes effect before the
        // back sound plays.
        FeedbackSounds.setEnabled(AppPreferences.getInstance(this).isSoundEffects());
        FeedbackSounds.playBackNavigation();
        super.onBackPressed();
    }

    @Override
    protected PreferenceFragmentCompat createDefaultFragment() {
        return new MainPrefsFragment();
    }

    @Override
    protected PreferenceFragmentCompat createFragment(String fragment) {
        // Only the ads key maps to a fragment; any other name gets null.
        if (fragment.equals(AppConstants.PREFS_ADS)) {
            return new AdsPrefsFragment();
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate so that fragments created during it already find the
        // entitlement field set.
        var billing = BillingManager.getInstance(this);
        entitlement = billing.getAdFreeProduct();

        super.onCreate(savedInstanceState);

        entitlement.observe(this, this::onAdFreePurchased);
        billing.setPurchaseFailedListener(this, this::onPurchaseFailed);
    }

    private void onAdFreePurchased() {
        LOG.debug("onAdFreePurchased()");

        // Only a MainPrefsFragment gets the ads category removed; any other initial fragment is
        // left as it is.
        BaseSettingsFragment fragment = findInitialFragment();
        if (fragment instanceof MainPrefsFragment) {
            ((MainPrefsFragment) fragment).hideAdsCategory();
        }

        var container = getContainerFragment();
        // Leaves the ads screen if the user is on it; this goes through onBackPressed, so the
        // back-navigation sound plays too.
        if (container instanceof AdsPrefsFragment) {
            onBackPressed();
        }

        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.thanks_purchase_remove_ads, getString(R.string.app_name)),
                Snackbar.LENGTH_LONG)
                .show();
    }

    private void onPurchaseFailed(boolean itemAlreadyOwned) {
        LOG.debug("onPurchaseFailed(itemAlreadyOwned={})", itemAlreadyOwned);
        // itemAlreadyOwned is only logged; both cases show the same message.
        showPurchaseError(R.string.error_purchase_remove_ads);
    }

    private void showPurchaseError(@StringRes int message) {
        showMessage(getText(message));
    }

    /**
     * The dialog has a single close button whose null listener just dismisses it.
     */
    private void showMessage(CharSequence message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_close, null)
                .show();
    }


    public static final class MainPrefsFragment extends BasePrefsFragment {

        public MainPrefsFragment() {
            super(R.string.pref_category_settings, R.xml.settings);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Reads the entitlement once at creation; later changes reach this fragment through
            // the activity's observer, which calls hideAdsCategory.
            boolean adFree = getBilling((SettingsActivity) requireActivity()).currentEntitlement().isEntitled();

            if (adFree) {
                hideAdsCategory();
            }

            // The developer options category is removed every time.
            removePreference("category_developer_options");
        }

        void hideAdsCategory() {
            removePreference("ads");
        }
    }

    public static final class AdsPrefsFragment extends BasePrefsFragment {

        public AdsPrefsFragment() {
            super(R.string.pref_category_ads, R.xml.settings_ads);
        }

        private boolean isAdsConsentAvailable() {
            return AdManagerProvider.getAdManager(requireContext()).getConsent().isAvailable();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            SettingsActivity activity = (SettingsActivity) requireActivity();
            // The activity is captured so that a click can check isFinishing before starting a
            // purchase.
            findPreferenceChecked("item_remove_ads").setOnPreferenceClickListener(p -> onRemoveAdsClicked(activity, p));

            // When consent is not available, the consent item is removed instead of getting a
            // listener.
            if (isAdsConsentAvailable()) {
                var adManager = AdManagerProvider.getAdManager(activity);
                var euConsent = findPreferenceChecked("eu_user_consent");
                euConsent.setOnPreferenceClickListener(p -> onEuConsentClicked(activity, adManager, p));
                // The summary shows the current consent status as a string resource.
                euConsent.setSummary(adManager.getConsent().getStatusStringRes());
            } else {
                removePreference("eu_user_consent");
            }

            TwoStatePreference muteAds = (TwoStatePreference) findPreferenceChecked("mute_ads");
            ListPreference muteAdsPolicy = (ListPreference) findPreferenceChecked("mute_ads_policy");
            // Sets the policy item's enabled state from the stored switch value before any change
            // event, so it is correct on first display.
            updateMuteAdsPolicy(muteAdsPolicy, muteAds.isChecked());

            // This is chained after the persist listener attached in the base onCreate, so both run on
            // every change.
            addChangeListener(muteAds, (p, v) -> onMuteAdsChanged(muteAdsPolicy, p, v));

            // The remove-ads item is removed whenever the current entitlement reports that it
            // cannot be purchased.
            boolean purchasable = getBilling(activity).currentEntitlement().canPurchase();

            if (!purchasable) {
                removePreference("item_remove_ads");
            }
        }

        private static boolean onRemoveAdsClicked(SettingsActivity activity, Preference p) {
            // Returning false reports the click as not handled, and no purchase starts.
            if (activity.isFinishing()) return false;
            getBilling(activity).currentEntitlement().purchase(activity);
            return true;
        }

        private boolean onEuConsentClicked(SettingsActivity activity, AdConsentManager adManager, Preference p) {
            if (activity.isFinishing()) return false;
            // Consent is revoked first. CLEAR_TOP together with SINGLE_TOP reuses a MainActivity
            // instance already in the task and finishes the activities above it, this one
            // included.
            adManager.revokeConsent();

            Intent intent = new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        private boolean onMuteAdsChanged(ListPreference muteAdsPolicy, Preference muteAds, Object newValue) {
            updateMuteAdsPolicy(muteAdsPolicy, newValue);
            return true;
        }

        private void updateMuteAdsPolicy(Preference muteAdsPolicy, Object value) {
            // Only Boolean.TRUE enables the policy item; false, null or a non-Boolean value
            // disables it.
            boolean muteAds = Boolean.TRUE.equals(value);
            muteAdsPolicy.setEnabled(muteAds);
        }
    }

    private static abstract class BasePrefsFragment extends BaseSettingsFragment {

        BasePrefsFragment(int title, int xml) {
            super(title, xml);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Subclasses call super.onCreate before adding their own listeners, so the listener
            // attached here always comes first in any chain.
            super.onCreate(savedInstanceState);

            Preference.OnPreferenceChangeListener persistListener = this::persistPreference;
            attachListenerRecursively(getPreferenceScreen(), persistListener);
        }

        private boolean persistPreference(Preference preference, Object newValue) {
            String key = preference.getKey();
            if (key != null) {
                // Returns true in every case, so this listener never vetoes a change.
                AppPreferences.getInstance(requireContext()).noOp(key);
            }
            return true;
        }

        private void attachListenerRecursively(PreferenceGroup preference, Preference.OnPreferenceChangeListener listener) {
            int count = preference.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference child = preference.getPreference(i);
                // Groups are walked recursively and get no listener themselves; only leaf
                // preferences do.
                if (child instanceof PreferenceGroup) {
                    attachListenerRecursively((PreferenceGroup) child, listener);
                } else {
                    addChangeListener(child, listener);
                }
            }
        }

        void addChangeListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
            // With no listener, the new one is set directly. If a chain already exists, the new
            // one is appended. If a single listener exists, it is wrapped in a new chain, existing
            // listener first.
            var l = preference.getOnPreferenceChangeListener();
            if (l == null) {
                preference.setOnPreferenceChangeListener(listener);
            } else if (l instanceof ChainedChangeListener) {
                ((ChainedChangeListener) l).addListener(listener);
            } else {
                var l2 = new ChainedChangeListener();
                l2.addListener(l);
                l2.addListener(listener);
                preference.setOnPreferenceChangeListener(l2);
            }
        }
    }

    private static final class ChainedChangeListener implements Preference.OnPreferenceChangeListener {
        private final List<Preference.OnPreferenceChangeListener> listeners = new ArrayList<>();

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Runs in registration order, and the first false stops the rest and rejects the
            // change. Example: persist returns true and a later listener returns false, so the
            // change is rejected. An empty chain accepts.
            for (Preference.OnPreferenceChangeListener listener : listeners) {
                boolean ret = listener.onPreferenceChange(preference, newValue);
                if (!ret) {
                    return false;
                }
            }
            return true;
        }

        void addListener(Preference.OnPreferenceChangeListener listener) {
            listeners.add(listener);
        }
    }

    /**
     * Reads the activity's field directly; it is null if called before onCreate sets it.
     */
    private static EntitlementLiveData getBilling(SettingsActivity activity) {
        return activity.entitlement;
    }
}
