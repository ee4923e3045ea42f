// Stand-in for the Play Billing client (billing service). It talks to no store: it connects at
// once, knows every product asked for, and a purchase flow ends without a purchase (user
// canceled). Only test code may call setPaid(true), after which a flow ends in an owned purchase;
// loseConnection() lets a test drop the service as the store app would.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int FEATURE_NOT_SUPPORTED = -2;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return latest = new BillingClient(listener);
        }
    }

    private static boolean paid;
    private static BillingClient latest;

    private final PurchasesUpdatedListener purchasesListener;
    private final List<Purchase> owned = new ArrayList<>();
    private final List<String> ownedTypes = new ArrayList<>();
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test switch: whether a purchase flow ends paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test switch: the service of the client built last goes away. */
    public static void loseConnection() {
        latest.ready = false;
        latest.stateListener.onBillingServiceDisconnected();
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private BillingResult notReady() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "billing service not connected");
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return notReady();
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature not supported");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(notReady(), null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return notReady();
        if (!paid) {
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "purchase canceled"), null);
            return result(BillingResponseCode.OK, "");
        }
        Purchase purchase;
        try {
            purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId).toString(), "unsigned");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(purchase);
        ownedTypes.add(params.skuDetails.getType());
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>();
        for (int i = 0; ready && i < owned.size(); i++) {
            if (ownedTypes.get(i).equals(skuType)) list.add(owned.get(i));
        }
        listener.onQueryPurchasesResponse(ready ? result(BillingResponseCode.OK, "") : notReady(), list);
    }

    private int indexOf(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) return i;
        }
        return -1;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int i = indexOf(params.purchaseToken);
        if (!ready || i < 0) {
            listener.onConsumeResponse(ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned") : notReady(), params.purchaseToken);
            return;
        }
        owned.remove(i);
        ownedTypes.remove(i);
        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int i = indexOf(params.purchaseToken);
        if (!ready || i < 0) {
            listener.onAcknowledgePurchaseResponse(ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned") : notReady());
            return;
        }
        owned.set(i, owned.get(i).acknowledged());
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }
}
