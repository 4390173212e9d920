/*
 * Persists billing purchases and SKU details in a named SharedPreferences file and reads them back
 * by SKU. Each cache name maps to one PreferencesStore held in a static map, so caches built with
 * the same name share one store. Within a store, in-app purchases, subscription purchases and SKU
 * details live under the key prefixes inapps, subs and details. Each is stored as a count plus
 * 1-based indexed entries such as inapps.2.json. Writing purchases replaces the whole prefix,
 * while writing SKU details merges the new entries into those already stored. The outer methods
 * are synchronized on the BillingCache instance.
 */
package com.mimevel.billing;

import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class BillingCache {

    /**
     * Shared by all BillingCache instances; a later cache with an existing name reuses the first
     * store, and the Context it passes is then ignored.
     */
    private static final Map<String, PreferencesStore> storesByName = new HashMap<>();

    private final PreferencesStore store;

    /**
     * Resolves the store from the builder's application context and name; the default name is
     * BillingCache.
     */
    private BillingCache(Builder builder) {
        Context context = builder.appContext;
        String name = builder.cacheName;
        store = storeFor(context, name);
    }

    static BillingCache create(Context context) {
        return builder(context).build();
    }

    private static PreferencesStore storeFor(Context context, String name) {
        return storesByName.computeIfAbsent(name, n -> newStore(context, n));
    }

    private static PreferencesStore newStore(Context context, String name) {
        return new PreferencesStore(context, name);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Returns null when nothing is stored for the type or no entry matches; a null SKU or a type
     * other than SUBS or INAPP throws IllegalArgumentException.
     */
    synchronized Purchase getPurchase(@BillingClient.SkuType String type, String sku) {
        return store.getPurchase(type, sku);
    }

    synchronized SkuDetails getSkuDetails(String sku) {
        return store.getSkuDetails(sku);
    }

    /**
     * Writes the given set as the full stored list for the type and hands the same set back; a
     * null set throws IllegalArgumentException.
     */
    synchronized Set<Purchase> getPurchases(@BillingClient.SkuType String type, Set<Purchase> purchases) {
        store.putPurchases(type, purchases);
        return purchases;
    }

    /**
     * Merges by SKU with what is already stored, as SkuDetailsStore.putSkuDetails does.
     */
    synchronized void putSkuDetails(Set<SkuDetails> details) {
        store.putSkuDetails(details);
    }

    public static final class Builder {

        final Context appContext;
        String cacheName = "BillingCache";

        private Builder(Context appContext) {
            // Keeps the application context rather than the caller's context.
            this.appContext = appContext.getApplicationContext();
        }

        public BillingCache build() {
            return new BillingCache(this);
        }
    }

    private static final class PreferencesStore {

        private final SharedPreferences preferences;
        private final PurchaseStore inappStore = new PurchaseStore("inapps");
        private final PurchaseStore subsStore = new PurchaseStore("subs");
        private final SkuDetailsStore skuStore = new SkuDetailsStore();

        PreferencesStore(Context context, String name) {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * Static accessor used by the inner store classes through PreferencesStore.this.
         */
        static SharedPreferences getPreferences(PreferencesStore store) {
            return store.preferences;
        }

        /**
         * Maps SUBS and INAPP to their stores; null or any other string throws
         * IllegalArgumentException.
         */
        private PurchaseStore storeForType(@BillingClient.SkuType String type) {
            if (type == null) {
                throw new IllegalArgumentException();
            }
            if (type.equals(SUBS)) {
                return subsStore;
            }
            if (type.equals(INAPP)) {
                return inappStore;
            }
            throw new IllegalArgumentException();
        }

        Purchase getPurchase(@BillingClient.SkuType String type, String sku) {
            if (sku == null) {
                throw new IllegalArgumentException();
            }
            return storeForType(type).findPurchase(sku);
        }

        SkuDetails getSkuDetails(String sku) {
            return skuStore.findSkuDetails(sku);
        }

        void putPurchases(@BillingClient.SkuType String type, Set<Purchase> purchases) {
            if (purchases == null) {
                throw new IllegalArgumentException();
            }
            storeForType(type).writePurchases(purchases);
        }

        void putSkuDetails(Set<SkuDetails> skuDetails) {
            skuStore.putSkuDetails(skuDetails);
        }

        private abstract class PrefixedStore {

            private final String prefix;

            PrefixedStore(String prefix) {
                this.prefix = prefix;
            }

            /**
             * Queues removal of every key that starts with the prefix plus a dot; nothing changes
             * until the caller applies the editor. The dot keeps the prefix subs from matching a
             * key such as subsX.count.
             */
            void clearPrefixed(SharedPreferences.Editor editor) {
                String prefix = this.prefix + ".";

                // Iterate over a copy of the stored keys
                Set<String> allKeys = new HashSet<>(getPreferences(PreferencesStore.this).getAll().keySet());

                for (String key : allKeys) {
                    if (key.startsWith(prefix)) {
                        editor.remove(key);
                    }
                }
            }

            String key(String key) {
                return prefix + "." + key;
            }

            /**
             * Builds entry keys such as inapps.3.json, with the index placed before the field
             * name.
             */
            String indexedKey(String key, int index) {
                return prefix + "." + index + "." + key;
            }
        }

        private final class PurchaseStore extends PrefixedStore {
            PurchaseStore(String prefix) {
                super(prefix);
            }

            Purchase findPurchase(String sku) {
                // A missing count means this prefix was never written, and that is reported as
                // null rather than as an empty result.
                int size = getPreferences(PreferencesStore.this).getInt(key("count"), -1);
                if (size == -1) {
                    return null;
                }
                // Indexes run from 1 to count inclusive, matching writePurchases. For a count of
                // 2, entries 1 and 2 are read, and the first whose getSkus().get(0) equals the
                // argument wins, so a purchase is found only by its first SKU.
                for (int i = 1; i <= size; i++) {
                    Purchase purchase = PurchaseFactory.createPurchase(
                            getPreferences(PreferencesStore.this).getString(indexedKey("json", i), ""),
                            getPreferences(PreferencesStore.this).getString(indexedKey("signature", i), ""));
                    if (sku.equals(purchase.getSkus().get(0))) {
                        return purchase;
                    }
                }
                return null;
            }

            /**
             * Replaces the stored list. Clearing the prefix first drops leftovers from a longer
             * earlier list: writing 1 purchase after 3 leaves no inapps.2 or inapps.3 keys.
             */
            void writePurchases(Set<Purchase> purchases) {
                SharedPreferences.Editor editor = getPreferences(PreferencesStore.this).edit();

                clearPrefixed(editor);

                // The count and timestamp are put after the clear, in the same editor, so apply
                // writes them together with the entries.
                editor.putInt(key("count"), purchases.size());
                // The timestamp is written but not read anywhere in this class.
                editor.putLong(key("timestamp"), System.currentTimeMillis());

                // The set's iteration order decides the indexes, so positions can change between
                // writes; lookups go by SKU, not by index.
                int i = 1;
                for (Purchase purchase : purchases) {
                    editor.putString(indexedKey("json", i), purchase.getOriginalJson());
                    editor.putString(indexedKey("signature", i), purchase.getSignature());
                    i++;
                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        }

        private final class SkuDetailsStore extends PrefixedStore {
            SkuDetailsStore() {
                super("details");
            }

            /**
             * A null SKU throws; a missing count returns null; otherwise the first stored entry
             * with that SKU is returned.
             */
            SkuDetails findSkuDetails(String sku) {
                if (sku == null) {
                    throw new IllegalArgumentException();
                }
                int size = getPreferences(PreferencesStore.this).getInt(key("count"), -1);
                if (size == -1) {
                    return null;
                }
                for (int i = 1; i <= size; i++) {
                    SkuDetails details = SkuDetailsFactory.createSkuDetails(getPreferences(PreferencesStore.this).getString(indexedKey("json", i), ""));
                    if (sku.equals(details.getSku())) {
                        return details;
                    }
                }
                return null;
            }

            /**
             * Loads the stored details keyed by SKU in index order. A missing count of -1 skips
             * the loop and gives an empty map. A later duplicate SKU replaces the earlier value
             * but keeps its position.
             */
            private Map<String, SkuDetails> readAllSkuDetails() {
                Map<String, SkuDetails> allDetails = new LinkedHashMap<>();
                int size = getPreferences(PreferencesStore.this).getInt(key("count"), -1);
                for (int i = 1; i <= size; i++) {
                    SkuDetails details = SkuDetailsFactory.createSkuDetails(getPreferences(PreferencesStore.this).getString(indexedKey("json", i), ""));
                    allDetails.put(details.getSku(), details);
                }
                return allDetails;
            }

            /**
             * Overwrites the count and indexes 1 to size without clearing the prefix;
             * putSkuDetails passes it the stored entries plus the new ones.
             */
            private void writeSkuDetails(Collection<SkuDetails> details) {
                long now = System.currentTimeMillis();

                SharedPreferences.Editor editor = getPreferences(PreferencesStore.this).edit();

                editor.putInt(key("count"), details.size());

                int i = 1;
                for (SkuDetails skuDetails : details) {
                    editor.putString(indexedKey("json", i), skuDetails.getOriginalJson());
                    editor.putLong(indexedKey("timestamp", i), now);
                    i++;
                }

                editor.apply();
            }

            /**
             * Reads, merges and writes back: stored details come first, and each new one replaces
             * the entry with its SKU in place or is appended. For example, stored A,B plus new
             * B',C gives A,B',C with a count of 3.
             */
            void putSkuDetails(Set<SkuDetails> skuDetails) {
                if (skuDetails == null) {
                    throw new IllegalArgumentException();
                }
                Map<String, SkuDetails> allDetails = readAllSkuDetails();

                for (SkuDetails details : skuDetails) {
                    allDetails.put(details.getSku(), details);
                }

                writeSkuDetails(allDetails.values());
            }
        }
    }
}
