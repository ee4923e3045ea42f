/*
 * Tests, under Robolectric, two WeChat pay entry activities and the SDK's preference store. The
 * first test starts each activity with order extras and reads the request captured in the static
 * WXAPIFactory.SENT. It then delivers a pay response, first as a new intent and then as a fresh
 * launch, and checks the result each activity sets. The second test writes values of many types,
 * reads them back and inspects the XML file. The third checks random with equal bounds.
 */
package com.lorrelix.pay.sdk.library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.lorrelix.pay.sdk.library.utils.SaxUtils;
import com.lorrelix.pay.sdk.library.utils.SharedPreferencesUtil;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.util.CommonUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The WeChat entry screens and the SDK's XML preferences. */
@RunWith(RobolectricTestRunner.class)
public class PaySdkPartsTest {

    @Test
    public void wxPayEntryActivitiesSendThePayAndAnswerWeChatsResult() {
        // One loop runs every check on both entry classes; the class name in the first message
        // shows which one failed.
        for (Class<? extends Activity> type : Arrays.asList(com.dorbetia.gamehall.wxapi.WXPayEntryActivity.class,
                com.lorrelix.softkeyboard.wxapi.WXPayEntryActivity.class)) {
            // SENT is static and outlives each activity, so it is cleared before each launch so
            // that no earlier request is read.
            WXAPIFactory.SENT = null;
            Intent start = new Intent().putExtra("appid", "wx1").putExtra("mch_id", "m1").putExtra("prepay_id", "p1")
                    .putExtra("package", "Sign=WXPay").putExtra("nonce_str", "n1").putExtra("timestamp", "1700")
                    .putExtra("sign", "s1");
            // setup() takes the activity through create, start and resume, so the request has been
            // sent once this returns.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, start).setup();
            PayReq req = (PayReq) WXAPIFactory.SENT;
            // The joined order shows each extra landed in its field: appid, mch_id, prepay_id,
            // package, nonce_str, timestamp and sign map to appId, partnerId, prepayId,
            // packageValue, nonceStr, timeStamp and sign.
            assertEquals("wx1 m1 p1 Sign=WXPay n1 1700 s1", String.join(" ", req.appId, req.partnerId,
                    req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));

            // A pay-type response with code -2 and a message arrives at the running screen the way
            // a callback from WeChat would.
            screen.newIntent(new Intent().putExtra(WXAPIFactory.RESP_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
                    .putExtra(WXAPIFactory.RESP_CODE, -2).putExtra(WXAPIFactory.RESP_MSG, "canceled"));
            ShadowActivity shadow = shadowOf(screen.get());
            // A cancel still gives RESULT_OK; the WeChat code goes in error_code and the message
            // in result_msg.
            assertEquals(type.getName(), Activity.RESULT_OK, shadow.getResultCode());
            assertEquals(-2, shadow.getResultIntent().getIntExtra("error_code", 0));
            assertEquals("canceled", shadow.getResultIntent().getStringExtra("result_msg"));
            assertTrue(screen.get().isFinishing());

            WXAPIFactory.SENT = null;
            // This launch carries a response instead of order extras.
            Activity relaunched = Robolectric.buildActivity(type, new Intent().putExtra(WXAPIFactory.RESP_TYPE,
                    ConstantsAPI.COMMAND_PAY_BY_WX).putExtra(WXAPIFactory.RESP_CODE, 0)).setup().get();
            // SENT stays null, so an incoming response sends no new request.
            assertEquals(null, WXAPIFactory.SENT);
            // The default of -1 makes the check fail if error_code is absent, since 0 is expected.
            assertEquals(0, shadowOf(relaunched).getResultIntent().getIntExtra("error_code", -1));
        }
    }

    @Test
    public void sharedPreferencesKeepEachTypeInTheirXmlFile() throws Exception {
        // Binds the util to the application before the static put and get calls.
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
        AppSdkConfig config = new AppSdkConfig();
        // sdkType is the field checked after the object's round trip.
        config.sdkType = 57;
        // The XML-special characters check that the string is escaped on write and restored on
        // read.
        SharedPreferencesUtil.putData("s", "a<b & \"c\"");
        SharedPreferencesUtil.putData("i", 5);
        SharedPreferencesUtil.putData("b", true);
        SharedPreferencesUtil.putData("f", 1.5f);
        SharedPreferencesUtil.putData("l", 7L);
        SharedPreferencesUtil.putData("d", 2.5);
        SharedPreferencesUtil.putData("o", config);
        SharedPreferencesUtil.putListData("list", Arrays.asList(1, 2, 3));

        assertEquals("a<b & \"c\"", SharedPreferencesUtil.getData("s", ""));
        // Each default has the same type as the value stored under its key.
        assertEquals(5, SharedPreferencesUtil.getData("i", 0));
        assertEquals(true, SharedPreferencesUtil.getData("b", false));
        assertEquals(1.5f, SharedPreferencesUtil.getData("f", 0f));
        assertEquals(7L, SharedPreferencesUtil.getData("l", 0L));
        assertEquals(2.5, SharedPreferencesUtil.getData("d", 0.0));
        // The object comes back both through getData with an instance default and through
        // getObject with a class.
        assertEquals(57, ((AppSdkConfig) SharedPreferencesUtil.getData("o", new AppSdkConfig())).sdkType);
        assertEquals(57, SharedPreferencesUtil.getObject("o", AppSdkConfig.class).sdkType);
        assertEquals(Arrays.asList(1, 2, 3), SharedPreferencesUtil.getListData("list", Integer.class));
        AppSdkConfig missing = new AppSdkConfig();
        // assertSame checks that a missing key returns the very default instance given.
        assertSame(missing, SharedPreferencesUtil.getData("none", missing));

        // delete is told the stored type, here INT for the value put as 5.
        SharedPreferencesUtil.delete("i", SaxUtils.SaxType.INT);
        // Getting the default 9 back shows the entry is gone.
        assertEquals(9, SharedPreferencesUtil.getData("i", 9));
        // Reads the file on external storage directly to check what was actually written to disk.
        String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "Badam/User/Xml/profile_v3.xml").toPath()), UTF_8);
        // Passing xml as the message prints the file when the check fails.
        assertTrue(xml, xml.contains("<long name=\"l\"") && xml.contains("name=\"list\""));
        // The deleted int leaves no element in the file.
        assertFalse(xml, xml.contains("name=\"i\""));
    }

    @Test
    public void randomReachesItsBounds() {
        // With equal bounds the only possible result is that bound, checked for zero and for a
        // negative value.
        assertEquals(0, CommonUtil.random(0, 0));
        assertEquals(-2, CommonUtil.random(-2, -2));
    }
}
