/*
 * Runs briefly at launch, then hands off. It applies the locale, installs a startup condition,
 * starts the app launcher, warms up and possibly initializes ads, and starts MainActivity. It
 * finishes itself in the same onCreate, so it never stays on screen.
 */
package calc.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mimevel.ads.MasterAdController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import startup.StartupChecker;

public class LaunchActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger("LaunchActivity");

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here means resources this activity loads already use the
        // locale chosen by LocaleHelper.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.trace("######## Startup marker");

        StartupChecker checker = StartupChecker.create(this);
        // The condition supplied here is isStartupReady, which returns true on every call.
        checker.setCondition(LaunchActivity::isStartupReady);

        new AppLauncher(this).start();
        MasterAdController.warmUp();
        // Runs before launchMainActivity, so any ad initialization is started before the main
        // screen is created.
        initializeAds();

        launchMainActivity();
    }

    private void initializeAds() {
        // The billing connection is started on every launch, whether or not ads end up being
        // initialized.
        BillingManager managed = BillingManager.getInstance(this);
        managed.startConnection();
        // Ads are initialized only when both checks pass: no ad-free entitlement, and the current
        // consent allows ads.
        if (managed.getAdFreeProduct().currentEntitlement().isNotEntitled() &&
            AdManagerProvider.getAdManager(this).getLiveData().getConsent().allowsAds()) {
            // Initialize ads early when the app is not ad-free and the consent allows ads.
            LOG.info("Initializing AdController");
            MasterAdController.initialize(this);
        }
    }

    private void launchMainActivity() {
        LOG.info("Launching main activity");

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Fade out this activity and remove it from the activity stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Called right after startActivity, so Back from MainActivity does not return to this
        // screen.
        finish();
    }

    private static boolean isStartupReady() {
        return true;
    }
}
