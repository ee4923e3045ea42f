/*
 * Exercises GooglePayHelper through the BillingClient the tests control: setPaid decides whether a
 * purchase flow succeeds, and loseConnection drops the service. Results are read as script
 * messages. TestStart.await waits for one containing all given parts and returns it, count tallies
 * matches, and args and bought unpack the JSON array after the message name. Each test starts the
 * activity first. The After hook puts billing back to unpaid and debug logging off, so the next
 * test starts from the same state.
 */
package lib.dorbetia.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.cocos2dx.lua.TestStart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Google Pay bridge, from the app's start, as the script calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    @Before
    public void start() {
        TestStart.activity();
    }

    @After
    public void unpaid() {
        BillingClient.setPaid(false);
        GooglePayHelper.setDebug(false);
    }

    private static JSONArray args(String msg) throws Exception {
        // A message reads as a name, a space, then a JSON array; for example, name [1,2] parses as
        // [1,2]. With no space, indexOf gives -1 and the whole string is parsed.
        return new JSONArray(msg.substring(msg.indexOf(' ') + 1));
    }

    /** A part as it appears inside a message's JSON string. */
    private static String esc(String part) {
        // "code":0 becomes \"code\":0, the form a field of an embedded JSON object takes inside
        // the message text.
        return part.replace("\"", "\\\"");
    }

    private static long count(String part) {
        // Counts every recorded message containing part over the whole test so far, so repeated
        // reports of one order add up.
        return TestStart.script().stream().filter(m -> m.contains(part)).count();
    }

    /** Reported purchase data (the data field) of the game order. */
    private static JSONObject bought(String orderId) throws Exception {
        // The game order id follows the 1 in the message. Argument 3 is a JSON string whose data
        // field is itself a JSON string, hence the two parses.
        String msg = TestStart.await("GOOGLE_IAB_PURCHASE_SUCCESS\",1,\"" + orderId + "\"");
        return new JSONObject(new JSONObject(args(msg).getString(3)).getString("data"));
    }

    @Test
    public void connection() throws Exception {
        // Setup must report code 0 before the connection counts as ready.
        TestStart.await("google_pay_setup_finished", esc("\"code\":0"));
        assertTrue(GooglePayHelper.isConnectionReady());
        BillingClient.setPaid(true);
        GooglePayHelper.startPurchaseProcess("gem", "", 0, "o1");
        bought("o1");

        BillingClient.loseConnection();
        TestStart.await("google_pay_service_disconnected");
        assertFalse(GooglePayHelper.isConnectionReady());
        // Reconnection is complete when tryConnectService returns: readiness is asserted straight
        // after, with no wait.
        GooglePayHelper.tryConnectService();
        assertTrue(GooglePayHelper.isConnectionReady());
        // the new setup queries the owned purchases: the undelivered one comes again
        assertEquals(2, count("google_pay_setup_finished"));
        assertEquals(2, count("GOOGLE_IAB_PURCHASE_SUCCESS\",1,\"o1\""));
    }

    @Test
    public void purchaseAndSubscribe() throws Exception {
        GooglePayHelper.startPurchaseProcess("gem", "dev", 1, "o1");
        // Unpaid, the flow ends in billing_failed, carrying the product, order and subscribe flag,
        // and the product's last result is USER_CANCELED.
        TestStart.await("google_pay_billing_failed", esc("\"productId\":\"gem\""), esc("\"orderId\":\"o1\""), esc("\"isSubscribe\":false"));
        assertEquals(BillingResponseCode.USER_CANCELED, GooglePayHelper.checkOBuyResult("gem"));
        assertEquals(0, count("GOOGLE_IAB_PURCHASE_SUCCESS"));

        BillingClient.setPaid(true);
        GooglePayHelper.startSubscribeProcess("vip", "dev", 1, "o2", "");
        String msg = TestStart.await("GOOGLE_IAB_PURCHASE_SUCCESS\",1,\"o2\"");
        // The reply has the order fields at the top level and the store's purchase JSON under
        // data; sign is unsigned and both Google account fields are empty strings.
        JSONObject data = new JSONObject(args(msg).getString(3));
        assertEquals("vip", new JSONObject(data.getString("data")).getString("productId"));
        assertEquals("unsigned", data.getString("sign"));
        assertEquals("subs", data.getString("type"));
        assertTrue(data.getBoolean("isSubscribe"));
        assertEquals("o2", data.getString("orderId"));
        assertEquals("v4", data.getString("versionCode"));
        assertEquals("", data.getString("google_id"));
        assertEquals("", data.getString("google_email"));
        assertEquals(BillingResponseCode.OK, GooglePayHelper.checkOBuyResult("vip"));
    }

    @Test
    public void featureSupport() {
        assertTrue(GooglePayHelper.isSubscribeSupported());
        assertFalse(GooglePayHelper.isFeatureSupported("priceChangeConfirmation"));
    }

    @Test
    public void inventoryRefresh() throws Exception {
        BillingClient.setPaid(true);
        GooglePayHelper.startSubscribeProcess("vip", "", 0, "o1", "");
        bought("o1");
        // The refresh reports owned purchases again, so the unconsumed subscription o1 appears a
        // second time, making 2.
        assertTrue(GooglePayHelper.requestInventoryRefresh());
        assertEquals(2, count("GOOGLE_IAB_PURCHASE_SUCCESS\",1,\"o1\""));
    }

    @Test
    public void productsInfo() throws Exception {
        GooglePayHelper.getProductsInfo(true, "vip1,vip2");
        // With the first argument true, the reply is a list keyed by product id, each value a JSON
        // string of details of type subs; with false, as in readSkuDetails below, the type is
        // inapp.
        JSONObject list = new JSONObject(args(TestStart.await("google_pay_receive_skus", esc("\"list\""))).getString(1)).getJSONObject("list");
        assertEquals(2, list.length());
        assertEquals("subs", new JSONObject(list.getString("vip2")).getString("type"));

        GooglePayHelper.readSkuDetails(false, "gem");
        JSONObject msg = new JSONObject(args(TestStart.await("google_pay_receive_skus", esc("\"detail\""))).getString(1));
        assertEquals(0, msg.getInt("code"));
        JSONObject detail = new JSONObject(msg.getString("detail"));
        assertEquals("gem", detail.getString("productId"));
        assertEquals("inapp", detail.getString("type"));
    }

    @Test
    public void consumeAndAcknowledge() throws Exception {
        BillingClient.setPaid(true);
        GooglePayHelper.startPurchaseProcess("gem", "", 0, "o1");
        GooglePayHelper.startPurchaseProcess("coin", "", 0, "o2");
        GooglePayHelper.startSubscribeProcess("vip", "", 0, "o3", "");
        GooglePayHelper.startPurchaseProcess("gold", "", 0, "o4");
        // All four purchases start before any is awaited; bought picks each report out by order
        // id, so their order of arrival does not matter.
        String t1 = bought("o1").getString("purchaseToken"), t2 = bought("o2").getString("purchaseToken");
        String t3 = bought("o3").getString("purchaseToken"), t4 = bought("o4").getString("purchaseToken");

        // Each route (by game order id or by token, consume or acknowledge) must answer code 0 and
        // carry the token of the purchase it acted on.
        GooglePayHelper.luaConsumePurchaseSafely("o1");
        TestStart.await("google_pay_receive_consume", esc("\"code\":0"), t1);
        GooglePayHelper.luaConsumePurchaseByToken(t2);
        TestStart.await("google_pay_receive_consume", esc("\"code\":0"), t2);
        GooglePayHelper.luaAcknowledgePurchaseSafely("o3");
        TestStart.await("google_pay_receive_knowledge", esc("\"code\":0"), t3);
        GooglePayHelper.luaAcknowledgePurchaseByToken(t4);
        TestStart.await("google_pay_receive_knowledge", esc("\"code\":0"), t4);

        // A second consume of o1 finds nothing owned, and an unknown token likewise gives
        // ITEM_NOT_OWNED, echoed back with that token.
        GooglePayHelper.luaConsumePurchaseSafely("o1");
        TestStart.await("google_pay_receive_consume", esc("\"code\":" + BillingResponseCode.ITEM_NOT_OWNED));
        GooglePayHelper.luaAcknowledgePurchaseByToken("t-none");
        TestStart.await("google_pay_receive_knowledge", esc("\"code\":" + BillingResponseCode.ITEM_NOT_OWNED), "t-none");
    }

    @Test
    public void deliveredPurchasesAreNotReportedAgain() throws Exception {
        BillingClient.setPaid(true);
        GooglePayHelper.startPurchaseProcess("gem", "", 0, "o1");
        GooglePayHelper.startPurchaseProcess("coin", "", 0, "o2");
        // the store's own order id finds the purchase too
        GooglePayHelper.luaConsumePurchaseSafely(bought("o1").getString("orderId"));
        TestStart.await("google_pay_receive_consume", esc("\"code\":0"));
        GooglePayHelper.luaAcknowledgePurchaseSafely("o2");
        TestStart.await("google_pay_receive_knowledge", esc("\"code\":0"));
        GooglePayHelper.requestInventoryRefresh();
        // Only the two first reports remain: the refresh reports neither the consumed o1 nor the
        // acknowledged o2 again.
        assertEquals(2, count("GOOGLE_IAB_PURCHASE_SUCCESS"));
    }

    @Test
    public void destroyDebugAndFixedAnswers() {
        // Details for a product never read come back as the empty object, and handleBuyResult
        // answers false for these arguments.
        assertEquals("{}", GooglePayHelper.getSkuDetails(true, "gem"));
        assertFalse(GooglePayHelper.handleBuyResult(1, 0, null));

        GooglePayHelper.setDebug(true);
        GooglePayHelper.requestInventoryRefresh();
        // With debug on, the refresh logs under GooglePayManager; with it off, the count must stay
        // the same.
        int logged = ShadowLog.getLogsForTag("GooglePayManager").size();
        assertTrue(logged > 0);
        GooglePayHelper.setDebug(false);
        GooglePayHelper.requestInventoryRefresh();
        assertEquals(logged, ShadowLog.getLogsForTag("GooglePayManager").size());

        GooglePayHelper.destroy();
        // After destroy, the helper is neither ready nor subscription-capable, and a purchase
        // fails with SERVICE_DISCONNECTED recorded for the product.
        assertFalse(GooglePayHelper.isConnectionReady());
        assertFalse(GooglePayHelper.isSubscribeSupported());
        GooglePayHelper.startPurchaseProcess("gem", "", 0, "o9");
        TestStart.await("google_pay_billing_failed", esc("\"orderId\":\"o9\""));
        assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, GooglePayHelper.checkOBuyResult("gem"));
    }
}
