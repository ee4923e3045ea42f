/*
 * Keeps one billing client for the current activity and routes its events to GooglePayHelper's
 * static callbacks. A purchase runs launchBillingFlow, then a SKU query, then the billing flow,
 * and ends in onPurchasesUpdated, which reports paid purchases that are not yet acknowledged; the
 * game then settles each through the consume or acknowledge methods, which first look the owned
 * purchase up. pendingOrder ties a launched flow to its update, and billingResults keeps the last
 * response code per product id for checkBillingResult. querySkus and findOwned answer
 * SERVICE_DISCONNECTED at once when the client is not ready; queryOwnedPurchases just returns.
 */
package lib.dorbetia.google.pay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the Play Billing client for GooglePayHelper. The boolean it takes is "in-app" (the
 * negation of isSubscribe). The game's order id travels as the flow's obfuscated account id.
 */
public class GooglePayManager implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = "GooglePayManager";
    /**
     * Created on first getInstance and kept for the process.
     */
    private static GooglePayManager instance = null;

    public interface SkusCallback {
        void onResult(int code, String msg, Map<String, SkuDetails> skuMap);
    }

    public interface SkuCallback {
        void onResult(int code, String msg, SkuDetails skuDetails);
    }

    public interface TokenCallback {
        void onResult(int code, String msg, String token);
    }

    private interface PurchaseCallback {
        void onFound(Purchase purchase);
    }

    /**
     * The activity given to initialize; the client is built on it and flows are launched from it.
     */
    private Activity activity;
    private BillingClient billingClient;
    /**
     * The order whose flow is open: set only after its SKU is found and the launch is attempted,
     * cleared by the update, a failed launch or destroy.
     */
    private GooglePayOrder pendingOrder;
    /**
     * Last code per product id: OK after a successful update, otherwise the failure code; destroy
     * does not clear it.
     */
    private final Map<String, Integer> billingResults = new HashMap<>();
    private boolean debug = false;

    public static GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }

    public void initialize(Activity activity) {
        // destroy ends the old connection and nulls the client, so startConnection builds a new
        // client on the new activity; any pending order is forgotten too.
        destroy();
        this.activity = activity;
        startConnection();
    }

    public boolean isConnected() {
        return billingClient != null && billingClient.isReady();
    }

    public void startConnection() {
        // An existing client is reused, so calling this again reconnects the same client instead
        // of building another.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        log("setup finished: " + result.getResponseCode());
        GooglePayHelper.onSetupFinished(result.getResponseCode(), result.getDebugMessage());
    }

    @Override
    public void onBillingServiceDisconnected() {
        log("service disconnected");
        GooglePayHelper.onServiceDisconnected();
    }

    public void launchBillingFlow(GooglePayOrder order) {
        // isSubscribe picks the SKU type: a subscription order queries SUBS, any other order
        // queries INAPP.
        querySkus(!order.isSubscribe, Collections.singletonList(order.productId), (code, msg, skuMap) -> {
            SkuDetails skuDetails = skuMap.get(order.productId);
            if (skuDetails == null) {
                // A query that succeeded without returning the product becomes ITEM_UNAVAILABLE;
                // otherwise the query's own code is kept, e.g. SERVICE_DISCONNECTED when not
                // connected.
                billingFailed(order, code == BillingResponseCode.OK ? BillingResponseCode.ITEM_UNAVAILABLE : code, msg);
                return;
            }
            // Set before the launch so onPurchasesUpdated can tie its result to this order; a
            // launch that does not return OK clears it again and reports the failure.
            pendingOrder = order;
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(order.orderId)
                    .build();
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            if (result.getResponseCode() != BillingResponseCode.OK) {
                pendingOrder = null;
                billingFailed(order, result.getResponseCode(), result.getDebugMessage());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        log("purchases updated: " + result.getResponseCode());
        // Taken and cleared at once, so a launched order gets at most one update; an update with
        // no open flow sees null.
        GooglePayOrder order = pendingOrder;
        pendingOrder = null;
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            if (order != null) billingResults.put(order.productId, BillingResponseCode.OK);
            // With no pending order the purchases are reported as in-app, because skuType then
            // receives true.
            for (Purchase purchase : purchases) report(purchase, skuType(order == null || !order.isSubscribe));
        } else if (order != null) {
            billingFailed(order, result.getResponseCode(), result.getDebugMessage());
        }
    }

    private void billingFailed(GooglePayOrder order, int code, String msg) {
        log("billing failed: " + order.productId + " " + code + " " + msg);
        // Recorded before GooglePayHelper is told, so checkBillingResult already returns this code
        // while that call runs.
        billingResults.put(order.productId, code);
        GooglePayHelper.onBillingFailed(order, msg);
    }

    // Purchases paid but not yet acknowledged (nor consumed) go to the script for delivery.
    private void report(Purchase purchase, String skuType) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            GooglePayHelper.onReceivePurchase(orderIdOf(purchase), skuType, purchase);
        }
    }

    private static String orderIdOf(Purchase purchase) {
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        // For flows started here this gives the game's order id; without account identifiers it
        // falls back to the store's order id.
        return ids == null ? purchase.getOrderId() : ids.getObfuscatedAccountId();
    }

    public boolean isFeatureSupported(String feature) {
        // false when not connected, without asking the client.
        return isConnected() && billingClient.isFeatureSupported(feature).getResponseCode() == BillingResponseCode.OK;
    }

    public int checkBillingResult(String productId) {
        Integer code = billingResults.get(productId);
        // A product with no recorded result reads as ERROR, e.g. one not yet bought in this
        // process.
        return code == null ? BillingResponseCode.ERROR : code;
    }

    public void queryOwnedPurchases(boolean isInApp) {
        // When not connected nothing is queried and nothing is reported.
        if (!isConnected()) return;
        billingClient.queryPurchasesAsync(skuType(isInApp), (result, purchases) -> {
            log("owned " + skuType(isInApp) + ": " + result.getResponseCode() + " " + purchases.size());
            for (Purchase purchase : purchases) report(purchase, skuType(isInApp));
        });
    }

    private static String skuType(boolean isInApp) {
        return isInApp ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
    }

    public void readSkusDetails(boolean isInApp, String commaSkus, SkusCallback callback) {
        // The list is split on commas as given: "a,b" asks for a and b, spaces stay part of the
        // ids, and an empty string asks for one empty id.
        querySkus(isInApp, Arrays.asList(commaSkus.split(",")), callback);
    }

    public void readSkuDetails(boolean isInApp, String productId, SkuCallback callback) {
        querySkus(isInApp, Collections.singletonList(productId), (code, msg, skuMap) -> {
            SkuDetails skuDetails = skuMap.get(productId);
            // The callback hears only of a found product; a missing one is only logged.
            if (skuDetails != null) {
                callback.onResult(code, msg, skuDetails);
            } else {
                Log.w(TAG, "no details of " + productId + ": " + code + " " + msg);
            }
        });
    }

    private void querySkus(boolean isInApp, List<String> skus, SkusCallback callback) {
        // Filled inside the async answer and keyed by sku, so callers look products up by id; a
        // null list leaves it empty.
        Map<String, SkuDetails> skuMap = new HashMap<>();
        if (!isConnected()) {
            // The callback runs at once on the caller's thread with an empty map.
            callback.onResult(BillingResponseCode.SERVICE_DISCONNECTED, "billing service not connected", skuMap);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType(isInApp)).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            log("sku details: " + result.getResponseCode());
            if (list != null) {
                for (SkuDetails skuDetails : list) skuMap.put(skuDetails.getSku(), skuDetails);
            }
            // The code is passed even when the list was null, so callers check the map for each
            // product.
            callback.onResult(result.getResponseCode(), result.getDebugMessage(), skuMap);
        });
    }

    public void consumePurchaseByOrderId(String orderId, TokenCallback callback) {
        // All four settle methods start with the INAPP search, and findOwned moves on to SUBS, so
        // either kind can be found.
        findOwned(BillingClient.SkuType.INAPP, orderId, null, callback, purchase -> consume(purchase, callback));
    }

    public void consumePurchaseByToken(String purchaseToken, TokenCallback callback) {
        findOwned(BillingClient.SkuType.INAPP, null, purchaseToken, callback, purchase -> consume(purchase, callback));
    }

    public void acknowledgePurchaseByOrderId(String orderId, TokenCallback callback) {
        // Acknowledging keeps the product owned, while consuming lets an in-app product be bought
        // again.
        findOwned(BillingClient.SkuType.INAPP, orderId, null, callback, purchase -> acknowledge(purchase, callback));
    }

    public void acknowledgePurchaseByToken(String purchaseToken, TokenCallback callback) {
        findOwned(BillingClient.SkuType.INAPP, null, purchaseToken, callback, purchase -> acknowledge(purchase, callback));
    }

    private void consume(Purchase purchase, TokenCallback callback) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (result, token) -> {
            log("consumed " + token + ": " + result.getResponseCode());
            // The callback gets the token the client hands back with the result.
            callback.onResult(result.getResponseCode(), result.getDebugMessage(), token);
        });
    }

    private void acknowledge(Purchase purchase, TokenCallback callback) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> {
            log("acknowledged " + purchase.getPurchaseToken() + ": " + result.getResponseCode());
            // The acknowledge answer carries no token, so the purchase's own token is passed.
            callback.onResult(result.getResponseCode(), result.getDebugMessage(), purchase.getPurchaseToken());
        });
    }

    // Looks the purchase up, by the game's or the store's order id or by token, among the owned
    // in-app purchases and then the subscriptions.
    private void findOwned(String skuType, String orderId, String token, TokenCallback failed, PurchaseCallback found) {
        if (!isConnected()) {
            // failed receives the token given, which is null in a search by order id.
            failed.onResult(BillingResponseCode.SERVICE_DISCONNECTED, "billing service not connected", token);
            return;
        }
        billingClient.queryPurchasesAsync(skuType, (result, purchases) -> {
            for (Purchase purchase : purchases) {
                // A given token takes precedence; orderId is compared only when token is null,
                // against both the id from orderIdOf and the store's order id.
                if (token != null ? token.equals(purchase.getPurchaseToken())
                        : orderId.equals(orderIdOf(purchase)) || orderId.equals(purchase.getOrderId())) {
                    found.onFound(purchase);
                    return;
                }
            }
            // Only the INAPP pass recurses, so at most two queries run before ITEM_NOT_OWNED is
            // reported.
            if (BillingClient.SkuType.INAPP.equals(skuType)) {
                findOwned(BillingClient.SkuType.SUBS, orderId, token, failed, found);
            } else {
                failed.onResult(BillingResponseCode.ITEM_NOT_OWNED, "purchase not owned", token);
            }
        });
    }

    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        // billingResults and the debug flag outlive destroy.
        pendingOrder = null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private void log(String msg) {
        // Messages are written only while debug is on.
        if (debug) Log.d(TAG, msg);
    }
}
