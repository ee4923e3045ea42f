/*
 * Starts the app the way the launcher does. It checks that the manifest's launcher activity is
 * AppActivity, and that CommonUtils then holds the running activity and application. It also
 * checks that the SDK helpers set up at start are live, including the first log under the
 * AppsFlyerLib tag.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.obdarel.sdk.pri_mini.RiskDetectReq;
import com.obdarel.sdk.pri_mini.TuringRiskService;

import lib.dorbetia.thinking.ThinkingHelper;

import org.cocos2dx.lib.CommonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: the manifest's application and launcher activity come up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appComesUp() {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        // Resolving the MAIN/LAUNCHER intent within the app's own package finds the activity the
        // manifest declares as the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(AppActivity.class.getName(), info.activityInfo.name);

        AppActivity activity = TestStart.activity();
        assertSame(activity, CommonUtils.activity());
        assertSame(app, CommonUtils.getApp());
        assertTrue(ThinkingHelper.getId().length() > 0);
        assertTrue(ThinkingHelper.getInfo().contains("\"getToken\":\"thinking-app\""));
        // The first start log under this tag carries the same id that ThinkingHelper returns, so
        // start passes that id on as the customer user id.
        assertEquals("start devKey=devkey customerUserId=" + ThinkingHelper.getId(), ShadowLog.getLogsForTag("AppsFlyerLib").get(0).msg);
        assertEquals(0, TuringRiskService.reqRiskDetectV3(new RiskDetectReq.Builder().build()).getErrorCode());
        System.out.println("app started: " + app.getClass().getName() + " with " + activity.getClass().getName());
    }
}
