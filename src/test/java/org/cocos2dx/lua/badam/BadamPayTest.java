/*
 * Runs the pay SDK end to end against PayServer on port 8097. Once the SDK has initialised with
 * the server, startPay and startPayCash post an order and open WebPayActivity for a result. The
 * test builds that page from the started intent and drives its WebView through the JS bridge, a
 * back press or a load error. It then hands the page's result back to AppActivity and reads
 * AppActivity.checkResult. checkResult gives -1000 while no result is held, and each result can be
 * read only once.
 */
package org.cocos2dx.lua.badam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorrelix.pay.sdk.library.BadamSdk;
import com.lorrelix.pay.sdk.library.R;
import com.lorrelix.pay.sdk.library.SandBridgeActivity;
import com.lorrelix.pay.sdk.library.WebPayActivity;
import com.lorrelix.pay.sdk.library.common.InnerConsts;
import com.lorrelix.pay.sdk.publish.core.PayCore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import payserver.PayServer;

/** The pay SDK behind BadamPayHelper, against the pay-server stand-in on 127.0.0.1:8097. */
@RunWith(RobolectricTestRunner.class)
public class BadamPayTest {
    private PayServer server;

    /**
     * The server is stopped after each test so that the next test can bind the same port; it is
     * null when a test never started it or already stopped it.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper each round so that posted work runs; on
     * timeout it fails with "timed out".
     */
    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the app, waits for the SDK's init with the server and returns the activity. */
    private AppActivity startWithServer() throws Exception {
        server = new PayServer(8097);
        AppActivity app = TestStart.activity();
        // The init log carries the same 150 that getVersion reports.
        until(() -> ShadowLog.getLogsForTag("BADAM_PAY_TAG").stream().anyMatch(l -> l.msg.equals("init success:150")));
        return app;
    }

    /** Runs start, answers on the pay page it opens, hands the page's result back; returns checkResult. */
    private int pay(AppActivity app, String order, Runnable start, Consumer<WebPayActivity> answer) {
        start.run();
        // Peeks without taking, so that the record can be taken once it exists.
        until(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(WebPayActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("AndroidFunction", started.intent.getStringExtra(WebPayActivity.EXTRA_JS_BIND));
        String url = started.intent.getStringExtra(WebPayActivity.EXTRA_PAY_URL);
        // The page URL names the order with an id starting with T on the local server.
        assertTrue(url, url.startsWith("http://127.0.0.1:8097/pay/page?order=T"));
        WebPayActivity page = Robolectric.buildActivity(WebPayActivity.class, started.intent).setup().get();
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        // No result is held while the page is still open.
        assertEquals(-1000, AppActivity.checkResult(order));
        answer.accept(page);
        assertTrue(page.isFinishing());
        shadowOf(app).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Reading the result consumes it, so a second read gives -1000.
        return AppActivity.checkResult(order);
    }

    private static WebView web(WebPayActivity page) {
        // The WebView is the first child of the page's container view.
        return (WebView) ((ViewGroup) page.findViewById(R.id.webView_container)).getChildAt(0);
    }

    @Test
    public void startPayAndStartPayCash() throws Exception {
        AppActivity app = startWithServer();
        // A payResult of 0 sent through the JS bridge gives checkResult 0.
        assertEquals(0, pay(app, "gold-1", () -> AppActivity.startPay("gold-1", 600, "Gold", "100 gold"), page -> {
            WebView view = web(page);
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
            String next = shadowOf(view).getLastLoadedUrl() + "&step=2";
            // A URL built from the page's own address stays in the WebView and becomes the last
            // loaded URL.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/other");
            assertEquals(next, shadowOf(view).getLastLoadedUrl());
            // The other URL is not loaded in the page; it is handed to a separate VIEW activity
            // instead.
            assertEquals("https://example.com/other", shadowOf(page).getNextStartedActivityForResult().intent.getDataString());
            try {
                Object js = shadowOf(view).getJavascriptInterface("AndroidFunction");
                // The method is looked up on the bound object's runtime class, and setAccessible
                // lets the call through whatever that class's access is.
                Method result = js.getClass().getMethod("payResult", int.class, String.class);
                result.setAccessible(true);
                result.invoke(js, 0, "paid");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
        // The order body the server received carries the price given to startPay (600), along with
        // pay_type and the sdks list.
        assertTrue(server.lastOrder, server.lastOrder.contains("\"pay_type\":17")
                && server.lastOrder.contains("\"sdks\":[3,19,57]") && server.lastOrder.contains("\"amount\":600"));
        assertEquals(-1000, AppActivity.checkResult("gold-1"));

        // Pressing back on the page gives -2, and the cash order is sent with force_cash set to
        // true.
        assertEquals(-2, pay(app, "cash-1", () -> AppActivity.startPayCash("cash-1", 300, "Cash"), WebPayActivity::onBackPressed));
        assertTrue(server.lastOrder, server.lastOrder.contains("\"force_cash\":true"));
        assertEquals(-1000, AppActivity.checkResult("cash-1"));
    }

    @Test
    public void pageAndServerFailuresEndInErrors() throws Exception {
        AppActivity app = startWithServer();
        // A load error on the page gives -1.
        assertEquals(-1, pay(app, "gold-2", () -> AppActivity.startPay("gold-2", 600, "Gold", ""), page ->
                shadowOf(web(page)).getWebViewClient().onReceivedError(web(page), -2, "net::ERR_FAILED", "")));

        server.stop();
        server = null;
        AppActivity.startPay("gold-3", 600, "Gold", "");
        int[] result = {-1000};
        // With the server gone, no page opens; the result arrives as -1 on its own, so the test
        // polls until the value leaves -1000.
        until(() -> (result[0] = AppActivity.checkResult("gold-3")) != -1000);
        assertEquals(-1, result[0]);
        assertEquals(-1000, AppActivity.checkResult("gold-3"));
    }

    @Test
    public void languageAndVersion() {
        TestStart.activity();
        AppActivity.setLanguage("AR");
        assertEquals("ar", InnerConsts.getLang());
        AppActivity.setLanguage("fr");
        // An unsupported language leaves the previous one in place, while "AR" matches without
        // regard to case.
        assertEquals("ar", InnerConsts.getLang());
        AppActivity.setLanguage("cn");
        // "cn" maps to "zh".
        assertEquals("zh", InnerConsts.getLang());
        assertEquals(150, AppActivity.getVersion());
        assertEquals("_150", BadamSdk.getInstance().getSdkVersionName());
    }

    @Test
    public void sandBridgeHandsItsIntentToTheSdk() {
        TestStart.activity();
        List<Object> got = new ArrayList<>();
        // Collects the request code, the result code and the data Uri that the SDK receives.
        PayCore.setActivityResultCallback((code, result, data) -> got.addAll(Arrays.asList(code, result, data.getData())));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sandpay://result?status=ok"));
        // Building the bridge with a VIEW intent delivers that intent to PayCore with request code
        // 20 and RESULT_OK, and then finishes the bridge.
        SandBridgeActivity bridge = Robolectric.buildActivity(SandBridgeActivity.class, intent).setup().get();
        // The callback is cleared before the asserts, so a failing assert cannot leave it set.
        PayCore.setActivityResultCallback(null);
        assertEquals(Arrays.asList(20, Activity.RESULT_OK, intent.getData()), got);
        assertTrue(bridge.isFinishing());
    }
}
