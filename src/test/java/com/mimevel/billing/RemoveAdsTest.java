/*
 * Starts MainActivity and checks that the ad banner is visible and the ad-free product cannot be
 * bought. It then puts a purchased ad-free entitlement into the billing repository and checks that
 * the banner is gone and a thank-you snackbar shows. The repository is taken by reflection from
 * BaseBillingRepository's static instance field, which holds an AtomicReference. The entitlement
 * is posted to the same live data BillingManager returns, and notifySku is called before the
 * looper is idled so the change reaches the screen.
 */
package com.mimevel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.settings.AppPreferences;

import calc.app.BillingManager;
import calc.app.MainActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mimevel.calcudoku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Remove ads: billing is unavailable here, so nothing can be bought and ads stay; a purchase the
 * store reports as PURCHASED (made here by test-only code, it cannot pass the signature check)
 * turns ads off and thanks the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class RemoveAdsTest {

    @Test
    public void aPurchasedAdFreeProductRemovesTheBannerAndThanks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before MainActivity is built, so the preference is already stored when the activity
        // starts.
        AppPreferences.getInstance(context).setShowChoosePuzzleStyle(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets the startup work posted to the main thread run before the
        // banner is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View banner = main.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        EntitlementLiveData adFree = BillingManager.getInstance(main).getAdFreeProduct();
        assertFalse(adFree.currentEntitlement().canPurchase());

        // The field is private and static, so get(null) reads it; the AtomicReference inside is
        // then unwrapped to reach the live repository.
        Field field = BaseBillingRepository.class.getDeclaredField("instance");
        field.setAccessible(true);
        BaseBillingRepository repository = (BaseBillingRepository) ((AtomicReference<?>) field.get(null)).get();
        SkuDetails details = new SkuDetails("{\"productId\":\"ad_free\",\"type\":\"inapp\",\"price_currency_code\":\"EUR\"}");
        // The JSON carries purchaseState 0 and a token; the second constructor argument is the
        // purchase signature, left empty here.
        Purchase purchase = new Purchase("{\"productId\":\"ad_free\",\"purchaseState\":0,\"purchaseToken\":\"test\"}", "");
        // Posted on the entitlement object obtained from BillingManager, so anything observing
        // that product receives the purchased state.
        adFree.postEntitlement(new Entitlement(repository, false, "ad_free", BillingClient.SkuType.INAPP, details, purchase, false));
        repository.notifySku("ad_free");
        // Idling runs the updates posted by notifySku and the live data before the banner and
        // snackbar are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, banner.getVisibility());
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        // The expected text is the thanks string formatted with the app name, compared with the
        // snackbar's text view.
        assertEquals(main.getString(R.string.thanks_purchase_remove_ads, main.getString(R.string.app_name)), snackbar.getText().toString());
    }
}
