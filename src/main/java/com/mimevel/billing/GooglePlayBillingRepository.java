/*
 * Connects to Google Play Billing, queries product details and purchases for the configured in-app
 * and subscription SKUs, checks purchase signatures, acknowledges new purchases and hands the
 * results to a cache from which entitlements are built. Construction refreshes live data and
 * starts the connection. A successful setup queries SKU details for both types, and each
 * successful details result triggers a purchase query, which acknowledges and stores purchases
 * before refreshing live data. Disconnects and SERVICE_DISCONNECTED errors schedule a reconnect on
 * a main-looper handler after 300 ms. Two flags and two in-flight sets suppress duplicate
 * connections, detail queries and acknowledgements, and a new connection attempt resets them.
 */
package com.mimevel.billing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;


import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class GooglePlayBillingRepository extends BaseBillingRepository {

  private static final Logger logger = LoggerFactory.getLogger("GooglePlayBillingRepository");

  private final SignatureVerifier verifier;
  private final BillingCache cache;
  private final BillingClient billingClient;

  /**
   * Forwards setup results and disconnects.
   */
  private final BillingClientStateListener connectionListener = new BillingClientStateListener() {
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
      GooglePlayBillingRepository.this.onSetupFinished(billingResult);
    }

    @Override
    public void onBillingServiceDisconnected() {
      GooglePlayBillingRepository.this.onServiceDisconnected();
    }
  };

  /**
   * Used only for delayed reconnects. scheduleReconnect removes everything queued on it first, so
   * at most one reconnect is pending at a time.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * SKU types whose async details query has started. A type is removed only after an OK result,
   * and the set is cleared on each new connection attempt.
   */
  private final Set<String> skuDetailsQueriesInFlight = new HashSet<>();
  /**
   * First SKU of each purchase whose acknowledgement is outstanding. An entry is removed when the
   * acknowledgement callback arrives, whatever its result, and the set is cleared on each new
   * connection attempt.
   */
  private final Set<String> acknowledgementsInFlight = new HashSet<>();
  private final Set<String> pendingSkus = new HashSet<>();
  /**
   * True from startConnection until setup finishes or the service disconnects. While it is set,
   * purchase and detail updates return without doing anything.
   */
  private boolean connecting;
  /**
   * Set only when setup reports BILLING_UNAVAILABLE, and cleared on disconnect or a new attempt.
   * Every entitlement created afterwards receives its current value.
   */
  private boolean billingUnavailable;

  GooglePlayBillingRepository(Context context, BillingConfig config, PublicKey publicKey) {
    super(logger, config);

    this.cache = BillingCache.create(context);
    this.verifier = new SignatureVerifier(publicKey);
    // Purchase-flow results arrive in onPurchasesUpdated2. Pending purchases are allowed here, but
    // handleNewPurchases skips them until they reach PURCHASED.
    this.billingClient = BillingClient.newBuilder(context)
        .setListener((billingResult, purchases) -> onPurchasesUpdated2(billingResult, purchases))
        .enablePendingPurchases().build();

    // Runs before any connection exists, while billingUnavailable is still false and the client is
    // not ready.
    refreshLiveData(true);
    connectToBillingService2();
  }

  /**
   * Receives results of launchBillingFlow. On OK, new purchases are checked and reported.
   * Otherwise the error is logged and observers are notified. Purchases are re-queried in both
   * cases so the cache, acknowledgements and live data catch up.
   */
  private void onPurchasesUpdated2(BillingResult billingResult, List<Purchase> purchases) {
    logger.debug("onPurchasesUpdated(billingResult={}, purchases={})", billingResult, purchases);

    if (isResultOk(billingResult)) {
      handleNewPurchases(purchases);
    } else {
      logError(billingResult, "onPurchasesUpdated");
      handlePurchaseFailure(billingResult.getResponseCode());
    }
    updatePurchases2(false);
  }

  private void onSetupFinished(BillingResult billingResult) {
    logger.debug("onBillingSetupFinished(responseCode={})", billingResult.getResponseCode());
    // Clearing connecting first lets updateSkuDetails2 below proceed instead of returning early.
    connecting = false;

    // Any other response, OK included, clears the flag.
    billingUnavailable = billingResult.getResponseCode() == BillingResponseCode.BILLING_UNAVAILABLE;

    if (isResultOk(billingResult)) {
      logger.info("Billing service available");
      updateSkuDetails2(false);
    } else {
      logError(billingResult, "onBillingSetupFinished");
      refreshLiveData(true);
    }
  }

  private void onServiceDisconnected() {
    logger.debug("onBillingServiceDisconnected()");
    // Both flags must be cleared so the delayed connectToBillingService2 is not blocked by
    // connecting.
    connecting = false;
    billingUnavailable = false;
    scheduleReconnect();
  }

  /**
   * The external flag only changes the log tag: EXT for refreshPurchases, INT for internal calls.
   * During a connection this does nothing, because a successful setup leads to details and then
   * purchases being queried. If the client is not ready, a reconnect is scheduled instead.
   */
  private void updatePurchases2(boolean external) {
    logger.debug("updatePurchases({})", external ? "EXT" : "INT");

    if (connecting) {
      logger.info("Already connecting; nothing to do");
      return;
    }

    if (!billingClient.isReady()) {
      logger.info("Billing service is not ready");
      scheduleReconnect();
      return;
    }

    queryPurchases2(BillingClient.SkuType.INAPP);
    queryPurchases2(BillingClient.SkuType.SUBS);
  }

  /**
   * Uses the same guards as updatePurchases2. Once the client is ready, it starts detail queries
   * for both SKU types, and their OK results later trigger purchase queries.
   */
  private void updateSkuDetails2(boolean external) {
    logger.debug("updateSkuDetails({})", external ? "EXT" : "INT");

    if (connecting) {
      logger.info("Already connecting; nothing to do");
      return;
    }

    if (!billingClient.isReady()) {
      logger.info("Billing service is not ready");
      scheduleReconnect();
      return;
    }

    querySkuDetails(BillingClient.SkuType.INAPP);
    querySkuDetails(BillingClient.SkuType.SUBS);
  }

  /**
   * Uses the synchronous queryPurchases call and skips types with no configured SKUs. Every
   * PURCHASED purchase not yet acknowledged is acknowledged before any signature check. Only
   * purchases passing isValidPurchase are passed to the cache, after which live data is refreshed.
   * On error the result is only logged and the cache is not called.
   */
  private void queryPurchases2(@BillingClient.SkuType String skuType) {
    if (getSkus(skuType).isEmpty()) {
      return;
    }

    logger.debug("queryPurchases(skuType={})", skuType);

    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
    BillingResult billingResult = purchasesResult.getBillingResult();
    if (isResultOk(billingResult)) {
      List<Purchase> purchases = getPurchasesFromResult(purchasesResult);
      logger.info("Number of purchases: {}", purchases.size());
      for (Purchase purchase : purchases) {
        logger.debug("{}", purchase);
        logger.debug("Purchase state: {}", describePurchaseState(purchase.getPurchaseState()));
        if (isPurchased(purchase)) {
          acknowledgePurchase2(purchase);
        }
      }
      cache.getPurchases(skuType, verifiedPurchases(purchases));
      refreshLiveData(false);
    } else {
      logError(billingResult, "queryPurchases");
    }
  }

  private void querySkuDetails(@BillingClient.SkuType String skuType) {
    Set<String> skus = getSkus(skuType);
    if (skus.isEmpty()) {
      return;
    }

    logger.debug("querySkuDetailsAsync(skuType={})", skuType);

    // Set.add returns false when the type is already present. A second query for the same type is
    // therefore dropped until the first succeeds or a reconnect clears the set.
    if (!skuDetailsQueriesInFlight.add(skuType)) {
      logger.info("SKU details query for '{}' already in progress", skuType);
      return;
    }

    SkuDetailsParams query = SkuDetailsParams.newBuilder()
        .setType(skuType)
        .setSkusList(new ArrayList<>(skus))
        .build();

    billingClient.querySkuDetailsAsync(query,
        (billingResult, skuDetails) -> handleSkuDetailsResult(skuType, billingResult, skuDetails));
  }

  /**
   * Selects purchases that still need acknowledging: PURCHASED and not yet acknowledged. PENDING
   * ones are left until they change state.
   */
  private boolean isPurchased(Purchase purchase) {
    return purchase.getPurchaseState() == PurchaseState.PURCHASED && !purchase.isAcknowledged();
  }

  /**
   * USER_CANCELED notifies nothing. Any other error notifies observers, passing true only for
   * ITEM_ALREADY_OWNED.
   */
  private void handlePurchaseFailure(int billingResponse) {
    if (billingResponse == BillingResponseCode.USER_CANCELED) {
      // Nothing to do.
      return;
    }
    notifyObservers(billingResponse == BillingResponseCode.ITEM_ALREADY_OWNED);
  }

  /**
   * Null and empty lists are ignored. Only PURCHASED entries with a valid signature reach
   * notifySku.
   */
  private void handleNewPurchases(List<Purchase> purchases) {
    if (purchases == null || purchases.isEmpty()) {
      return;
    }

    for (Purchase purchase : purchases) {
      logger.info("Newly purchased: {}", purchase);
      if (purchase.getPurchaseState() != PurchaseState.PURCHASED) {
        logger.info("Ignoring new purchase state: {}", describePurchaseState(purchase.getPurchaseState()));
        continue;
      }
      if (!isValidPurchase(purchase)) {
        continue;
      }
      // Only the first SKU of the purchase is reported.
      notifySku(purchase.getSkus().get(0));
    }
  }

  /**
   * Filters with isValidPurchase into a HashSet, so an empty input gives an empty set.
   */
  private Set<Purchase> verifiedPurchases(List<Purchase> purchases) {
    Set<Purchase> validPurchases = new HashSet<>();
    for (Purchase purchase : purchases) {
      if (isValidPurchase(purchase)) {
        validPurchases.add(purchase);
      }
    }
    return validPurchases;
  }

  /**
   * A purchase whose first SKU starts with android.test. and whose signature is empty passes
   * without a key check. All others go through SignatureVerifier, which returns false for missing
   * or mismatched signatures and throws IllegalStateException on key or algorithm errors.
   */
  private boolean isValidPurchase(Purchase purchase) {
    // Handle test purchases.
    if (purchase.getSkus().get(0).startsWith("android.test.") && purchase.getSignature().isEmpty()) {
      logger.info("Test purchase verified: {}", purchase.getSkus().get(0));
      return true;
    }

    // Verify the standard way.
    boolean valid = verifier.verify(purchase);
    if (valid) {
      logger.info("Purchase signature is okay");
    } else {
      logger.warn("Invalid signature! Data={}, Signature={}", purchase.getOriginalJson(), purchase.getSignature());
    }
    return valid;
  }

  private void acknowledgePurchase2(Purchase purchase) {
    logger.debug("acknowledgePurchase(purchase={})", purchase);

    String sku = purchase.getSkus().get(0);
    // The in-flight set is keyed by first SKU. If two purchases share that SKU while one
    // acknowledgement is outstanding, only one is sent in this pass. The other is still
    // unacknowledged, so the next purchase query picks it up again.
    if (!acknowledgementsInFlight.add(sku)) {
      logger.info("Acknowledgement of '{}' already in progress", sku);
      return;
    }

    AcknowledgePurchaseParams purchaseData = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken())
        .build();

    // The callback releases the SKU from the in-flight set whether or not acknowledgement
    // succeeded.
    billingClient.acknowledgePurchase(purchaseData, (billingResult) -> handleAcknowledgement(sku, billingResult));
  }

  /**
   * Connects only if no attempt is running and the client is not ready. Per-connection tracking is
   * reset so entries left from an earlier connection do not block new queries or acknowledgements.
   * connecting stays true until the listener reports setup or a disconnect.
   */
  private void connectToBillingService2() {
    logger.debug("connectToBillingService()");
    if (!connecting && !billingClient.isReady()) {
      skuDetailsQueriesInFlight.clear();
      acknowledgementsInFlight.clear();
      pendingSkus.clear();
      connecting = true;
      billingUnavailable = false;
      billingClient.startConnection(connectionListener);
    }
  }

  private void scheduleReconnect() {
    logger.debug("reconnectToBillingService()");
    // Clearing queued messages collapses repeated calls into one attempt, 300 ms after the latest
    // call. That attempt does nothing if a connection is in progress or the client is already
    // ready.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(this::connectToBillingService2, 300);
  }

  /**
   * Turns a null list into an empty one so callers can iterate without checks.
   */
  private List<Purchase> getPurchasesFromResult(Purchase.PurchasesResult purchasesResult) {
    List<Purchase> purchases = purchasesResult.getPurchasesList();
    if (purchases == null) {
      logger.warn("Purchases list is null");
      purchases = Collections.emptyList();
    }
    return purchases;
  }

  /**
   * Callback for querySkuDetailsAsync. On OK, a null list is treated as empty, the details are
   * stored, purchases are re-queried, and only then is the type released from
   * skuDetailsQueriesInFlight. On error the result is logged and the type stays in the set.
   */
  private void handleSkuDetailsResult(String skuType, BillingResult billingResult,
                                      List<SkuDetails> skuDetails) {
    if (isResultOk(billingResult)) {
      if (skuDetails == null) {
        logger.warn("SKU details list is null");
        skuDetails = Collections.emptyList();
      }
      logger.info("Number of SKU details: {}", skuDetails.size());
      for (SkuDetails details : skuDetails) {
        logger.debug("{}", details);
      }
      cache.putSkuDetails(new HashSet<>(skuDetails));
      updatePurchases2(false);
      skuDetailsQueriesInFlight.remove(skuType);
    } else {
      logError(billingResult, "querySkuDetailsAsync");
    }
  }

  private void handleAcknowledgement(String sku, BillingResult billingResult) {
    logger.info("Acknowledgement result received");
    if (isResultOk(billingResult)) {
      logger.info("Purchase '{}' acknowledged", sku);
    } else {
      logError(billingResult, "acknowledgePurchase");
    }
    acknowledgementsInFlight.remove(sku);
  }

  /**
   * Any type other than INAPP maps to the subscription SKUs.
   */
  private Set<String> getSkus(@BillingClient.SkuType String skuType) {
    return BillingClient.SkuType.INAPP.equals(skuType)
        ? config.getInappSkus() : config.getSubSkus();
  }

  /**
   * SERVICE_DISCONNECTED schedules a reconnect as well as logging a warning. Every other code is
   * logged at error level with its readable name and the debug message.
   */
  private void logError(BillingResult billingResult, String method) {
    int responseCode = billingResult.getResponseCode();
    if (responseCode == BillingResponseCode.SERVICE_DISCONNECTED) {
      logger.warn("Service disconnected in {}", method);
      scheduleReconnect();
    } else {
      logger.error("Error {} in {}: {}", describeResponseCode(responseCode), method, billingResult.getDebugMessage());
    }
  }

  private static boolean isResultOk(BillingResult billingResult) {
    return billingResult.getResponseCode() == BillingResponseCode.OK;
  }

  /**
   * Launches the purchase flow with the entitlement's SKU details. The returned result is not
   * checked, and the outcome arrives later through onPurchasesUpdated2.
   */
  @Override
  public void purchase2(Entitlement entitlement, Activity activity) {
    logger.debug("purchase(entitlement={}, activity={})", entitlement, activity);
    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
        .setSkuDetails(entitlement.getSkuDetails())
        .build();
    billingClient.launchBillingFlow(activity, flowParams);
  }

  /**
   * Public entry point. It only re-queries purchases, or schedules a reconnect if the client is
   * not ready.
   */
  @Override
  public void refreshPurchases() {
    updatePurchases2(true);
  }

  /**
   * Does not call startConnection on the client directly. It queries SKU details, which re-query
   * purchases on success, and it falls back to a scheduled reconnect when the client is not ready.
   */
  @Override
  public void startConnection() {
    updateSkuDetails2(true);
  }

  /**
   * Log label for a purchase state. Values outside the three known states show their number, e.g.
   * 5 gives UNKNOWN(5).
   */
  private static String describePurchaseState(@PurchaseState int state) {
    switch (state) {
      case PurchaseState.UNSPECIFIED_STATE:
        return "UNSPECIFIED_STATE";
      case PurchaseState.PURCHASED:
        return "PURCHASED";
      case PurchaseState.PENDING:
        return "PENDING";
      default:
        return "UNKNOWN(" + state + ")";
    }
  }

  /**
   * Log label for a response code, with the same UNKNOWN(n) fallback.
   */
  private String describeResponseCode(int responseCode) {
    switch (responseCode) {
      case BillingResponseCode.SERVICE_TIMEOUT:
        return "SERVICE_TIMEOUT";
      case BillingResponseCode.FEATURE_NOT_SUPPORTED:
        return "FEATURE_NOT_SUPPORTED";
      case BillingResponseCode.SERVICE_DISCONNECTED:
        return "SERVICE_DISCONNECTED";
      case BillingResponseCode.OK:
        return "OK";
      case BillingResponseCode.USER_CANCELED:
        return "USER_CANCELED";
      case BillingResponseCode.SERVICE_UNAVAILABLE:
        return "SERVICE_UNAVAILABLE";
      case BillingResponseCode.BILLING_UNAVAILABLE:
        return "BILLING_UNAVAILABLE";
      case BillingResponseCode.ITEM_UNAVAILABLE:
        return "ITEM_UNAVAILABLE";
      case BillingResponseCode.DEVELOPER_ERROR:
        return "DEVELOPER_ERROR";
      case BillingResponseCode.ERROR:
        return "ERROR";
      case BillingResponseCode.ITEM_ALREADY_OWNED:
        return "ITEM_ALREADY_OWNED";
      case BillingResponseCode.ITEM_NOT_OWNED:
        return "ITEM_NOT_OWNED";
      default:
        return "UNKNOWN(" + responseCode + ")";
    }
  }

  /**
   * Builds an entitlement from cached data. The purchase is looked up only when cached SKU details
   * exist for the SKU, so a SKU without details never carries a purchase. billingUnavailable
   * reflects the latest setup result.
   */
  @Override
  EntitlementState createEntitlement(boolean enabled, String sku, String skuType) {
    SkuDetails skuDetails = cache.getSkuDetails(sku);
    Purchase purchase = skuDetails == null ? null : cache.getPurchase(skuType, sku);
    return new Entitlement(this,
        enabled, sku, skuType, skuDetails, purchase, billingUnavailable);
  }
}
