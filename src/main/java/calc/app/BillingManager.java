/*
 * Keeps one billing object for the process, created lazily and configured for the single in-app
 * product "ad_free". The constructor builds the config first and then the repository from that
 * config and the license public key, so the live data that getAdFreeProduct returns belongs to the
 * same config the repository uses. Callers reach it only through getInstance.
 */
package calc.app;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.mimevel.billing.BillingConfig;
import com.mimevel.billing.BillingRepository;
import com.mimevel.billing.BillingRepositoryFactory;
import com.mimevel.billing.ConnectionCallback;
import com.mimevel.billing.EntitlementLiveData;

import java.security.PublicKey;

/**
 * Process-wide billing object set up with the single "ad_free" product; setPurchaseFailedListener,
 * refreshPurchases and startConnection pass straight to the repository.
 */
public class BillingManager implements BillingRepository {

    /**
     * Set on the first getInstance call and never cleared afterwards.
     */
    private static BillingManager instance;

    private final BillingConfig billingConfig;
    private final BillingRepository billing;

    private BillingManager(Context context) {
        billingConfig = BillingConfig.builder()
                .addInappSkus("ad_free")
                .build();

        billing = createBilling(context, billingConfig);
    }

    /**
     * LicenseKeyLoader throws IllegalStateException if the key resource cannot be turned into an
     * RSA key; that aborts the constructor and leaves instance null.
     */
    private BillingRepository createBilling(Context context, BillingConfig billingConfig) {
        PublicKey publicKey = LicenseKeyLoader.getPublicKey(context);
        BillingRepository billingRepository = BillingRepositoryFactory.create(context, billingConfig, publicKey);

        return billingRepository;
    }

    /**
     * Later calls ignore their context argument and return the object built with the first one.
     */
    public static BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }

        return instance;
    }

    @Override
    public void setPurchaseFailedListener(LifecycleOwner lifecycleOwner, ConnectionCallback callback) {
        billing.setPurchaseFailedListener(lifecycleOwner, callback);
    }

    @Override
    public void refreshPurchases() {
        billing.refreshPurchases();
    }

    @Override
    public void startConnection() {
        billing.startConnection();
    }

    /**
     * The SKU string must match the one registered in the constructor, or the lookup is for a
     * product the config never added.
     */
    public EntitlementLiveData getAdFreeProduct() {
        return billingConfig.getLiveData("ad_free");
    }
}
