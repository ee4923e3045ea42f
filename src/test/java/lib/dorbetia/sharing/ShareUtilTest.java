/*
 * Checks ShareUtil's share flow against the activity's package manager. install registers a
 * platform's activity with an ACTION_SEND image/jpeg filter so the share intent resolves to it,
 * and sent takes the next activity started for a result. share returns true for any known platform
 * id whether or not the app is present, and starts nothing when it is missing. Each platform's
 * result is held until getShareResult reads it, and onActivityResult assigns a result to the
 * platform whose request code matches.
 */
package lib.dorbetia.sharing;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Sharing to Twitter (id 0), WhatsApp (1) and Snapchat (2); results are 1 success, -1 failure, 0 none. */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    /**
     * Indexed by platform id: the package name, then the activity the share intent must target.
     */
    private static final String[][] APPS = {
            {"com.twitter.android", "com.twitter.composer.ComposerActivity"},
            {"com.whatsapp", "com.whatsapp.ContactPicker"},
            {"com.snapchat.android", "com.snapchat.android.LandingPageActivity"}};
    private static final String PHOTO = "/sdcard/p.jpg";
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestStart.activity();
    }

    private void install(int id) throws Exception {
        ComponentName app = new ComponentName(APPS[id][0], APPS[id][1]);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(app);
        // The filter matches the share intent: ACTION_SEND, the default category and the
        // image/jpeg type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        pm.addIntentFilterForActivity(app, filter);
    }

    private ShadowActivity.IntentForResult sent() {
        // Returns null when nothing was started, which shareToMissingApps relies on.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void shareToInstalledApps() throws Exception {
        for (int id = 0; id < 3; id++) {
            install(id);
            assertTrue(ShareUtil.share(id, "hi", PHOTO));
            Intent intent = sent().intent;
            assertEquals(new ComponentName(APPS[id][0], APPS[id][1]), intent.getComponent());
            assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Snapchat counts the start as success; the others wait for their result
        assertEquals(1, ShareUtil.getShareResult(2));
        assertEquals(0, ShareUtil.getShareResult(1));
    }

    @Test
    public void shareToMissingApps() {
        for (int id = 0; id < 3; id++) {
            assertTrue(ShareUtil.share(id, "hi", PHOTO));
            assertEquals(0, ShareUtil.getShareResult(id));
        }
        assertNull(sent());
    }

    @Test
    public void shareResultReadOnce() throws Exception {
        install(0);
        ShareUtil.share(0, "hi", PHOTO);
        shadowOf(activity).receiveResult(sent().intent, RESULT_OK, null);
        assertEquals(1, ShareUtil.getShareResult(0));
        // Reading the result clears it, so the second read gives 0.
        assertEquals(0, ShareUtil.getShareResult(0));
    }

    @Test
    public void isAppInstalled() throws Exception {
        install(1);
        assertTrue(ShareUtil.isAppInstalled(1));
        assertFalse(ShareUtil.isAppInstalled(0));
    }

    @Test
    public void activityResultRoutedByRequestCode() throws Exception {
        install(0);
        install(1);
        ShareUtil.share(0, "hi", PHOTO);
        int twitter = sent().requestCode;
        ShareUtil.share(1, "hi", PHOTO);
        int whatsApp = sent().requestCode;
        // RESULT_CANCELED on WhatsApp's request code becomes -1.
        ShareUtil.onActivityResult(whatsApp, RESULT_CANCELED, null);
        // A code matching neither share changes nothing: Twitter's result stays 0 until its own
        // code arrives.
        ShareUtil.onActivityResult(whatsApp + twitter, RESULT_OK, null);
        assertEquals(-1, ShareUtil.getShareResult(1));
        assertEquals(0, ShareUtil.getShareResult(0));
        ShareUtil.onActivityResult(twitter, RESULT_OK, null);
        assertEquals(1, ShareUtil.getShareResult(0));
    }

    @Test
    public void idOutsidePlatforms() {
        // Ids outside 0..2 are refused by share and isAppInstalled and read back as no result.
        assertFalse(ShareUtil.share(3, "hi", PHOTO));
        assertFalse(ShareUtil.share(-1, "hi", PHOTO));
        assertEquals(0, ShareUtil.getShareResult(3));
        assertFalse(ShareUtil.isAppInstalled(3));
    }
}
