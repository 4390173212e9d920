/*
 * Tests the billing, ad-consent and settings services on Robolectric, without a real billing or
 * consent backend. resetSingletons clears the static instances of the app's singletons by
 * reflection: preferences, database, consent and billing, plus the billing repository reference
 * and the entries of ShowHintPresenter's static hint cache. Consent tests get the AdConsentManager
 * from AdManagerProvider, request an update of consent necessity and read the result once the main
 * looper has run. The dialog test shows the consent dialog in a set-up activity and presses its
 * buttons directly.
 */
package calc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ads.consent.AdConsentDialogFragment;
import ads.consent.AdConsentManager;
import ads.consent.AdConsentNecessity;
import ads.consent.AdConsentStatus;

import app.belrara.GameDatabase;
import app.settings.AppPreferences;

import calc.presenter.hint.ShowHintPresenter;

import com.google.ads.consent.ConsentInformation;
import com.mimevel.billing.EntitlementState;
import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The app's singletons keep the first test's context (its preferences, database, billing
     * client); each test starts without them.
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        // Each listed class keeps its singleton in a static field named instance; setting it to
        // null means the next getInstance builds a new one with the current context.
        for (Class<?> c : new Class<?>[] {AdConsentManager.class, ConsentInformation.class,
                AppPreferences.class, GameDatabase.class, BillingManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The billing repository keeps its instance inside a static AtomicReference, so the
        // reference's content is cleared rather than the field itself.
        Field repository = Class.forName("com.mimevel.billing.BaseBillingRepository").getDeclaredField("instance");
        repository.setAccessible(true);
        ((AtomicReference<?>) repository.get(null)).set(null);
        // hints are cached statically by board: one an earlier test computed would open without an ad
        Field hints = ShowHintPresenter.class.getDeclaredField("CACHE");
        hints.setAccessible(true);
        // The cache object's own entries field is a Map; emptying it clears every cached hint.
        Field entries = hints.getType().getDeclaredField("entries");
        entries.setAccessible(true);
        ((Map<?, ?>) entries.get(hints.get(null))).clear();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void billingUnavailableLeavesAdsOnAndHidesBuying() {
        BillingManager billing = BillingManager.getInstance(context);
        // Without a billing service the connection cannot succeed; idling lets the failed attempt
        // finish before the entitlement is read.
        billing.startConnection();
        shadowOf(Looper.getMainLooper()).idle();

        // With billing unavailable, the ad-free product is not entitled, not pending and cannot be
        // bought, so ads stay on and buying stays hidden.
        EntitlementState adFree = billing.getAdFreeProduct().currentEntitlement();
        assertTrue(adFree.isNotEntitled());
        assertFalse(adFree.isEntitled());
        assertFalse(adFree.canPurchase());
        assertFalse(adFree.isPending());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void germanLocaleRequiresConsent() {
        // A German locale is expected to require consent; the en-rUS test below expects the
        // opposite.
        assertEquals(AdConsentNecessity.REQUIRED, updatedNecessity());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void localeOutsideTheEeaNeedsNoConsent() {
        assertEquals(AdConsentNecessity.NOT_REQUIRED, updatedNecessity());
    }

    @Test
    public void consentDialogStoresTheChoiceAndOffersNoPurchaseWithoutBilling() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Shows the consent dialog when consent is needed, given a way to build the ad delegate.
        AdConsentDialogFragment.showIfNeeded(activity, AdDelegate::new);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdConsentDialogFragment.isConsentDialogShowing(activity));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.consent_message);
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.app_name)));
        // Without billing, both the purchase option and the negative button are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.consent_purchase_option).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.consent_personalized)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AdConsentDialogFragment.isConsentDialogShowing(activity));
        assertEquals(AdConsentStatus.NON_PERSONALIZED, AdManagerProvider.getAdManager(activity).getConsent().getStatus());
    }

    private AdConsentNecessity updatedNecessity() {
        AdConsentManager manager = AdManagerProvider.getAdManager(context);
        // Necessity starts as UNKNOWN until updateNecessity runs; the result is read only after
        // the looper has processed the update.
        assertEquals(AdConsentNecessity.UNKNOWN, manager.getConsent().getNecessity());
        manager.updateNecessity();
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getConsent().getNecessity();
    }
}
