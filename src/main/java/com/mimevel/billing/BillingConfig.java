/*
 * Immutable set of in-app and subscription SKUs, each with its own EntitlementLiveData, built
 * through BillingConfigBuilder and later linked to the repository.
 */
package com.mimevel.billing;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingConfig {

    private final Set<String> inappSkus;
    private final Set<String> subSkus;
    private final Map<String, EntitlementLiveData> liveDataBySku;

    @SuppressLint("NewApi")
    private BillingConfig(BillingConfigBuilder builder) {
        // The copies fix the config after build; Set.copyOf and Map.copyOf reject null elements,
        // keys and values.
        inappSkus = Set.copyOf(builder.inappSkus);
        subSkus = Set.copyOf(builder.subSkus);
        liveDataBySku = Map.copyOf(builder.liveDataBySku);
    }

    public static BillingConfigBuilder builder() {
        return new BillingConfigBuilder();
    }

    Set<String> getInappSkus() {
        return inappSkus;
    }

    public EntitlementLiveData getLiveData(String sku) {
        // Returns null for a SKU that was never added.
        return liveDataBySku.get(sku);
    }

    Set<String> getSubSkus() {
        return subSkus;
    }

    /**
     * Called from the repository constructor, so each live data's observe call goes to that
     * repository.
     */
    void setRepository(BillingRepository2 repo) {
        for (var liveData : liveDataBySku.values()) {
            liveData.setRepository(repo);
        }
    }

    public static final class BillingConfigBuilder {
        private final Set<String> inappSkus = new HashSet<>();
        private final Set<String> subSkus = new HashSet<>();

        private final Map<String, EntitlementLiveData> liveDataBySku = new HashMap<>();

        private BillingConfigBuilder() {
        }

        private void addSku(String sku, Set<String> set) {
            // A SKU may be added only once; repeating it throws IllegalArgumentException.
            EntitlementLiveData oldLiveData = liveDataBySku.put(sku, new EntitlementLiveData(sku));
            if (oldLiveData != null) {
                throw new IllegalArgumentException();
            }
            set.add(sku);
        }

        public BillingConfig build() {
            return new BillingConfig(this);
        }

        /**
         * Adds the SKUs to the in-app set and returns the builder for chaining.
         */
        public BillingConfigBuilder addInappSkus(String... skus) {
            for (var sku : skus) {
                addSku(sku, inappSkus);
            }
            return this;
        }
    }

}
