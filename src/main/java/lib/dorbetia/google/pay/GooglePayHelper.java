/*
 * Exposes Google Play billing to the Lua side as a set of static methods, each forwarding to the
 * GooglePayManager singleton. Results flow back asynchronously: manager callbacks become
 * BadamLuaMessage calls named per event, such as sku lists, consume, acknowledge, setup and
 * failure. A finished purchase is instead reported through CommonInterfaces.sendMessageToLua,
 * together with the signed-in Google account. Once setup finishes, owned purchases are queried for
 * both flag values so pending purchases come back without a separate request.
 */
package lib.dorbetia.google.pay;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.BadamJsonObject;
import org.cocos2dx.lib.classes.BadamLuaMessage;
import org.cocos2dx.lib.common.CommonInterfaces;

/**
 * 新版 Google Pay
 */
public class GooglePayHelper extends BadamBaseBridge {

    /*
    ====================================  JAVA  ====================================
     */
    //  单例
    private static GooglePayHelper googlePayHelper = null;

    //  检查是否可以反射
    public static boolean isMethodStaticAndPublic(String methodName) {
        // Checks against this class, so a method name from Lua can be confirmed public and static
        // before it is invoked by reflection.
        return BadamBaseBridge.isMethodStaticAndPublic(GooglePayHelper.class, methodName);
    }


    /**
     * Created lazily on the first call and reused afterwards; the static bridge methods do not
     * need this instance.
     */
    public static GooglePayHelper getInstance() {
        if (googlePayHelper == null) {
            googlePayHelper = new GooglePayHelper();
        }

        return googlePayHelper;
    }

    public static void initialize(Activity activity) {
        GooglePayManager.getInstance().initialize(activity);
    }

    public static boolean isConnectionReady() {
        return GooglePayManager.getInstance().isConnected();
    }

    public static void tryConnectService() {
        GooglePayManager.getInstance().startConnection();
    }

    public static void startPurchaseProcess(String productId, String developerInfo, int chargeType, String orderId) {
        // The order records only the non-subscription flag, the orderId and the productId;
        // developerInfo and chargeType are not carried into it.
        GooglePayManager.getInstance().launchBillingFlow(new GooglePayOrder(false, orderId, productId));
    }

    public static void startSubscribeProcess(String productId, String developerInfo, int chargeType, String orderId, String oldSubscribeId) {
        // Same as a purchase except the order is flagged as a subscription; oldSubscribeId is not
        // passed on.
        GooglePayManager.getInstance().launchBillingFlow(new GooglePayOrder(true, orderId, productId));
    }

    public static boolean isFeatureSupported(String feature) {
        return GooglePayManager.getInstance().isFeatureSupported(feature);
    }

    public static boolean isSubscribeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    public static int checkOBuyResult(String productId) {
        return GooglePayManager.getInstance().checkBillingResult(productId);
    }

    public static boolean requestInventoryRefresh() {
        // Both flag values are queried, and true is returned at once because results arrive later
        // through the manager's callbacks, not through this return value.
        GooglePayManager.getInstance().queryOwnedPurchases(true);
        GooglePayManager.getInstance().queryOwnedPurchases(false);
        return true;
    }

    public static String getSkuDetails(boolean isSubscribe, String commaSkus) {
        // Returns a constant empty JSON object whatever the arguments; details are delivered
        // through getProductsInfo and readSkuDetails instead.
        return "{}";
    }

    public static boolean handleBuyResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    public static void getProductsInfo(boolean isSubscribe, String commaSkus) {
        // The manager takes the opposite of isSubscribe. The callback maps each returned productId
        // to its original JSON, so "a,b" with both found yields keys "a" and "b" under "list".
        GooglePayManager.getInstance().readSkusDetails(!isSubscribe, commaSkus, (code, msg, skuMap) -> {
            BadamJsonObject jsonList = new BadamJsonObject();
            for (String productId : skuMap.keySet()) {
                SkuDetails skuDetail = skuMap.get(productId);
                jsonList.put(productId, skuDetail.getOriginalJson());
            }

            new BadamLuaMessage()
                    .func("google_pay_receive_skus")
                    .put("code", code)
                    .put("msg", msg)
                    .put("list", jsonList.value())
                    .print()
                    .send();
        });
    }
    /*
    ====================================  LUA  ====================================
     */

    public static void readSkuDetails(boolean isSubscribe, String productId) {
        // Uses the same Lua function name as getProductsInfo but puts a single "detail" entry
        // instead of "list", so the Lua handler must tell them apart by key.
        GooglePayManager.getInstance().readSkuDetails(!isSubscribe, productId, (code, msg, skuDetail) -> {
            new BadamLuaMessage()
                    .func("google_pay_receive_skus")
                    .put("code", code)
                    .put("msg", msg)
                    .put("detail", skuDetail.getOriginalJson())
                    .print()
                    .send();
        });
    }

    public static void luaConsumePurchaseSafely(String orderId) {
        // Looks up the purchase by orderId and reports the purchase token under the same consume
        // event used by the by-token version.
        GooglePayManager.getInstance().consumePurchaseByOrderId(orderId, (code, msg, purchaseToken) -> {
            new BadamLuaMessage()
                    .func("google_pay_receive_consume")
                    .put("code", code)
                    .put("msg", msg)
                    .put("token", purchaseToken)
                    .print()
                    .send();
        });
    }

    public static void luaConsumePurchaseByToken(String purchaseToken) {
        GooglePayManager.getInstance().consumePurchaseByToken(purchaseToken, (code, msg, token) -> {
            new BadamLuaMessage()
                    .func("google_pay_receive_consume")
                    .put("code", code)
                    .put("msg", msg)
                    .put("token", token)
                    .print()
                    .send();
        });
    }

    public static void luaAcknowledgePurchaseSafely(String orderId) {
        // Acknowledge results go to google_pay_receive_knowledge for both the order-id and the
        // token variants.
        GooglePayManager.getInstance().acknowledgePurchaseByOrderId(orderId, (code, msg, token) -> {
            new BadamLuaMessage()
                    .func("google_pay_receive_knowledge")
                    .put("code", code)
                    .put("msg", msg)
                    .put("token", token)
                    .print()
                    .send();
        });
    }

    public static void luaAcknowledgePurchaseByToken(String purchaseToken) {
        GooglePayManager.getInstance().acknowledgePurchaseByToken(purchaseToken, (code, msg, token) -> {
            new BadamLuaMessage()
                    .func("google_pay_receive_knowledge")
                    .put("code", code)
                    .put("msg", msg)
                    .put("token", token)
                    .print()
                    .send();
        });
    }


    public static void destroy() {
        GooglePayManager.getInstance().destroy();
    }

    /*
    ====================================  调试  ====================================
     */
    public static void setDebug(boolean debug) {
        GooglePayManager.getInstance().setDebug(debug);
    }

    /*
    ====================================  回调  ====================================
     */
    // 连接断开
    protected static void onServiceDisconnected() {
        new BadamLuaMessage()
                .func("google_pay_service_disconnected")
                .print()
                .send();
    }

    // 连接完成
    protected static void onSetupFinished(int resultCode, String message) {
        // The setup result is reported first, then owned purchases of both kinds are requested
        // whatever resultCode is.
        new BadamLuaMessage()
                .func("google_pay_setup_finished")
                .put("code", resultCode)
                .put("msg", message)
                .print()
                .send();

        GooglePayManager.getInstance().queryOwnedPurchases(true);
        GooglePayManager.getInstance().queryOwnedPurchases(false);
    }

    // 起 Flow 失败
    protected static void onBillingFailed(GooglePayOrder googlePayOrder, String message) {
        // Sends the order's type, product and order id so Lua can match the failure to the flow it
        // started.
        new BadamLuaMessage()
                .func("google_pay_billing_failed")
                .put("isSubscribe", googlePayOrder.isSubscribe)
                .put("productId", googlePayOrder.productId)
                .put("orderId", googlePayOrder.orderId)
                .print()
                .send();
    }

    // 支付结束，收到 purchase
    protected static void onReceivePurchase(String orderId, String productId, Purchase purchase) {
        // Reads the last Google account signed in on the current activity; with none, the id and
        // email fields become empty strings.
        GoogleSignInAccount googleId = GoogleSignIn.getLastSignedInAccount(CommonInterfaces.getActivity());
        String google_id = googleId != null ? googleId.getId() : "";
        String google_email = googleId != null ? googleId.getEmail() : "";

        BadamJsonObject jsonData = new BadamJsonObject();
        jsonData.put("google_id", google_id);
        jsonData.put("google_email", google_email);
        // The original purchase JSON and its signature are passed unchanged as "data" and "sign".
        jsonData.put("data", purchase.getOriginalJson());
        jsonData.put("sign", purchase.getSignature());
        jsonData.put("type", productId);
        jsonData.put("isSubscribe", BillingClient.SkuType.SUBS.equalsIgnoreCase(productId));
        jsonData.put("orderId", orderId);
        jsonData.put("versionCode", "v4");

        // Reported as GOOGLE_IAB_PURCHASE_SUCCESS with status 1, the orderId and the JSON payload
        // serialized to a string.
        CommonInterfaces.sendMessageToLua("GOOGLE_IAB_PURCHASE_SUCCESS", 1, orderId, jsonData.string());
    }
}
