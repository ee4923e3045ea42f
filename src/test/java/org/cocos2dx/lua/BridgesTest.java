/*
 * Checks script bridges on AppActivity and several helper classes: notch and screen info,
 * AppsflyerUtils deep links and conversion callbacks, ThinkingHelper tracking against a local
 * HttpServer, and TuringHelper device tokens. Results come back either as returned strings or as
 * local callback messages read with reply. The AppsFlyer listeners are private fields of the
 * AppsFlyerLib singleton; they are read by reflection and called directly, as the library itself
 * would. Each Thinking call is expected to become one record in a single posted batch, checked in
 * call order.
 */
package org.cocos2dx.lua;

import static lib.dorbetia.thinking.ThinkingHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.*;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.*;

import lib.dorbetia.appsflyer.AppsflyerUtils;
import lib.dorbetia.turing.TuringHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets the activity when it starts.
     */
    AppActivity activity = TestStart.activity();

    /** The JSON a local script callback got. */
    static JSONObject reply(int id) throws Exception {
        // The third argument of the callback is itself a JSON string, so it is parsed a second
        // time.
        String m = TestStart.await("[\"global_on_local_callback\"," + id + ",");
        return new JSONObject(new JSONArray(m.substring(m.indexOf(' ') + 1)).getString(2));
    }

    static Object listener(String name) throws Exception {
        // getDeclaredField plus setAccessible reads the private field from the singleton instance.
        Field f = AppsFlyerLib.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(AppsFlyerLib.getInstance());
    }

    @Test
    public void notch() throws Exception {
        // The activity opts into short-edge cutout mode.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        JSONObject info = new JSONObject(AppActivity.getNotchInfo());
        // No cutout is reported here, so HAS_NOTCH under ANDROIDP is false.
        assertFalse(info.getJSONObject("ANDROIDP").getBoolean("HAS_NOTCH"));
        JSONObject screen = new JSONObject(AppActivity.getScreenInfo());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, screen.getInt("widthPixels"));
    }

    @Test
    public void appsflyer() throws Exception {
        assertFalse(new JSONObject(AppsflyerUtils.getInfo()).getString("userId").isEmpty());
        assertTrue(AppsflyerUtils.trackDeepLink("{\"Channel\":\"tw\",\"a\":\"1\"}"));
        // The Channel value is logged under ShareInviteHelper; malformed JSON returns false.
        assertTrue(ShadowLog.getLogsForTag("ShareInviteHelper").get(0).msg.startsWith("logInvite channel=tw"));
        assertFalse(AppsflyerUtils.trackDeepLink("{bad"));

        assertTrue(AppsflyerUtils.generateDeepLink(4, "tmpl", "{\"channel\":\"c\",\"campaign\":\"p\"}", "{\"x\":\"y\"}"));
        // The URL has the template id in the path and pid af_app_invites, then campaign as c,
        // channel as af_channel, and the custom pairs.
        assertEquals("https://app.onelink.me/tmpl?pid=af_app_invites&c=p&af_channel=c&x=y", reply(4).getString("url"));

        AppsFlyerConversionListener cl = (AppsFlyerConversionListener) listener("conversionListener");
        // Conversion data is both sent to the script and stored until delAppsflyerConversion
        // empties it.
        cl.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        TestStart.await("[\"global_on_appsflyer_conversion\",", "Organic");
        assertEquals("Organic", new JSONObject(AppsflyerUtils.getAppsflyerConversion()).getString("af_status"));
        AppsflyerUtils.delAppsflyerConversion();
        assertEquals("", AppsflyerUtils.getAppsflyerConversion());
        cl.onConversionDataFail("boom");
        TestStart.await("global_on_appsflyer_conversion_fail", "boom");

        DeepLinkListener dl = (DeepLinkListener) listener("deepLinkListener");
        // The deep link is sent and stored, and the numeric sub1 comes back as the string "7".
        dl.onDeepLinking(new DeepLinkResult(new DeepLink(new JSONObject("{\"deep_link_value\":\"room\",\"deep_link_sub1\":7}")), null));
        TestStart.await("[\"global_on_appsflyer_deeplink\",", "room");
        assertEquals("7", new JSONObject(AppsflyerUtils.getAppsflyerDeeplink()).getString("deep_link_sub1"));
        AppsflyerUtils.delAppsflyerDeeplink();
        assertEquals("", AppsflyerUtils.getAppsflyerDeeplink());
        // An error result is reported with the error's name.
        dl.onDeepLinking(new DeepLinkResult(null, DeepLinkResult.Error.TIMEOUT));
        TestStart.await("global_on_appsflyer_deeplink_fail", "TIMEOUT");
    }

    @Test
    public void thinking() throws Exception {
        LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<>();
        // Port 0 picks a free port; the handler records each request body and answers 200 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            // Points the SDK at the local server under app id app2.
            config("{\"THINKING_SDK_APP_ID\":\"app2\",\"THINKING_SDK_SERVER_URL\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "\"}");
            assertEquals("app2", new JSONObject(getInfo()).getString("getToken"));
            login("u1");
            setSuper("{\"s\":1,\"t\":2}");
            unsetSuper("t");
            assertEquals("{\"s\":1}", getSuper());
            track("e1", "");
            clearSuper();
            assertEquals("{}", getSuper());
            logout();
            // Events tracked while tracking is off are not sent; off is missing from the expected
            // list.
            enableTrack(false);
            track("off", "{}");
            enableTrack(true);
            // timeStart followed by track of the same event adds #duration, checked on record 1.
            timeStart("e2");
            track("e2", "[]");
            track("e3", "{\"a\":5}");
            String p = "{\"a\":1}";
            userSet(p);
            userSetOnce(p);
            userAdd(p);
            userAppend(p);
            userUnset("a");
            userDelete();
            flush();
            // Waits up to 10 s for the first post and expects every record in it.
            JSONArray data = new JSONObject(posted.poll(10, TimeUnit.SECONDS)).getJSONArray("data");
            StringBuilder seen = new StringBuilder();
            for (int i = 0; i < data.length(); i++) {
                JSONObject r = data.getJSONObject(i);
                assertEquals(getId(), r.getString("#distinct_id"));
                // Event records give their name and user operations their #type; only e1 was
                // tracked while logged in as u1, so only it has an account id.
                seen.append(r.optString("#event_name", r.getString("#type"))).append(r.optString("#account_id")).append(' ');
            }
            assertEquals("e1u1 e2 e3 user_set user_setOnce user_add user_append user_unset user_del ", seen.toString());
            // e1 carries super property s, since t was unset before it.
            assertEquals(1, data.getJSONObject(0).getJSONObject("properties").getInt("s"));
            assertTrue(data.getJSONObject(1).getJSONObject("properties").has("#duration"));
            // e3's properties are exactly its own, because super properties were cleared.
            assertEquals("{\"a\":5}", data.getJSONObject(2).getString("properties"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void turingDeviceToken() throws Exception {
        TuringHelper.getDeviceToken("{\"cache\":false}", 20);
        JSONObject ok = reply(20);
        assertEquals(0, ok.getInt("status"));
        // Status 0 with a 64-character token; malformed options give status 4.
        assertEquals(64, ok.getString("token").length());
        TuringHelper.getDeviceToken("{bad", 21);
        assertEquals(4, reply(21).getInt("status"));

        // Removing the server URL from the manifest metadata and initialising again makes the next
        // request return status 1.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("TURING_SDK_SERVER_URL");
        TuringHelper.init(activity.getApplication());
        TuringHelper.getDeviceToken("", 22);
        assertEquals(1, reply(22).getInt("status"));
    }
}
