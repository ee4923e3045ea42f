/*
 * Calls the static entry points of SpecialInterfaces the way the script does, each time against a
 * newly set-up AppActivity. Login and share calls start an activity for a result. The test answers
 * that activity through the shadow, then reads the result getters, which hold "", "success",
 * "cancel" or "error". A VIEW link in the launch intent, or in a later new intent, fills the
 * external login info from its arg0 parameter. The permission helpers request only the permissions
 * that are still missing and report whether all of them are granted.
 */
package org.cocos2dx.lua;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The script's calls into SpecialInterfaces; Facebook logins and shares end through the activity result. */
@RunWith(RobolectricTestRunner.class)
public class SpecialInterfacesTest {
    private static final String URL = "https://example.com/room";
    private AppActivity activity;

    @Before
    public void start() {
        activity = TestStart.activity();
    }

    private Intent answer(int resultCode, Intent data) {
        // Takes the next started-for-result record once, so the intent handed back is the same one
        // that is returned to the caller.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private static Intent token(String token, String userId) {
        // These two extras are read as a successful login; getFacebookLoginInfo later returns them
        // as userId and token.
        return new Intent().putExtra("access_token", token).putExtra("user_id", userId);
    }

    @Test
    public void extLoginInfoFromLaunchData() {
        // Before any link arrives, the info is the empty string.
        assertEquals("", SpecialInterfaces.getExtLoginInfo());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("saubaloot://open?arg0=room42"));
        // The manifest routes the custom-scheme VIEW intent to AppActivity, so a real launch
        // through the link lands in the game.
        assertEquals(AppActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, link).setup();
        // The arg0 query parameter of the launch link becomes the login info.
        assertEquals("room42", SpecialInterfaces.getExtLoginInfo());
        // a link while the game runs reaches the running activity, paused and resumed around it
        game.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("saubaloot://open?arg0=room43"))).resume();
        assertEquals("room43", SpecialInterfaces.getExtLoginInfo());
    }

    @Test
    public void channelName() {
        assertEquals("local", SpecialInterfaces.getChannelName());
    }

    @Test
    public void accountsAndPaymentNames() {
        assertEquals("badam", SpecialInterfaces.getAccountsName());
        assertEquals("google", SpecialInterfaces.getPaymentName());
    }

    @Test
    public void methodStaticAndPublic() {
        assertTrue(SpecialInterfaces.isMethodStaticAndPublic("startFacebookLogin"));
        // Only names of public static methods count; the other two names give false.
        assertFalse(SpecialInterfaces.isMethodStaticAndPublic("TAG"));
        assertFalse(SpecialInterfaces.isMethodStaticAndPublic("activity"));
    }

    @Test
    public void facebookLogin() {
        assertTrue(SpecialInterfaces.startFacebookLogin());
        // A cancelled login sets the result to "cancel" and leaves the info empty.
        Intent login = answer(RESULT_CANCELED, null);
        // The started login intent carries the app id as an extra.
        assertEquals("facebook-app", login.getStringExtra("app_id"));
        assertEquals("cancel", SpecialInterfaces.getFacebookLoginResult());
        assertEquals("", SpecialInterfaces.getFacebookLoginInfo());

        assertTrue(SpecialInterfaces.startFacebookLogin());
        // A new login clears the last result to "" until it is answered.
        assertEquals("", SpecialInterfaces.getFacebookLoginResult());
        answer(RESULT_OK, token("t1", "u1"));
        assertEquals("success", SpecialInterfaces.getFacebookLoginResult());
        // The info JSON lists userId before token.
        assertEquals("{\"userId\":\"u1\",\"token\":\"t1\"}", SpecialInterfaces.getFacebookLoginInfo());
    }

    @Test
    public void facebookLogout() {
        SpecialInterfaces.startFacebookLogin();
        answer(RESULT_OK, token("t2", "u2"));
        // Logout clears both the result and the info, even though a login had succeeded.
        assertTrue(SpecialInterfaces.startFacebookLogout());
        assertEquals("", SpecialInterfaces.getFacebookLoginResult());
        assertEquals("", SpecialInterfaces.getFacebookLoginInfo());
    }

    private void shared(String mode, String... parts) {
        // Each share must start with its result cleared, before the answer is given.
        assertEquals("", SpecialInterfaces.getFacebookShareResult());
        // A RESULT_OK answer that carries a post_id counts as a successful share.
        Intent share = answer(RESULT_OK, new Intent().putExtra("post_id", "p"));
        assertEquals(mode, share.getStringExtra("mode"));
        // Each part is checked as a substring of the printed uris list, so a path or link only
        // needs to appear in it.
        for (String part : parts) assertTrue(share.getParcelableArrayListExtra("uris").toString().contains(part));
        assertEquals("success", SpecialInterfaces.getFacebookShareResult());
    }

    @Test
    public void facebookShares() throws Exception {
        File image = new File(activity.getCacheDir(), "a.jpg"), video = new File(activity.getCacheDir(), "v.mp4");
        assertTrue(image.createNewFile() && video.createNewFile());
        String img = image.getPath(), vid = video.getPath();
        // Each share call picks its own mode: a link share uses FEED, an image share uses NATIVE,
        // the dialog uses WEB, and the facebookShare calls use AUTOMATIC.
        assertTrue(SpecialInterfaces.shareUrlToFacebook(URL));
        shared("FEED", URL);
        assertTrue(SpecialInterfaces.shareImageToFacebook(img));
        shared("NATIVE", img);
        assertTrue(SpecialInterfaces.shareImageToFacebookDialog(img));
        shared("WEB", img);
        assertTrue(SpecialInterfaces.facebookShareLink(URL));
        shared("AUTOMATIC", URL);
        assertTrue(SpecialInterfaces.facebookSharePhoto(img));
        shared("AUTOMATIC", img);
        assertTrue(SpecialInterfaces.facebookShareVideo(vid));
        shared("AUTOMATIC", vid);
        // A JSON array of paths shares all of its files in one intent, so both paths appear in its
        // uris.
        assertTrue(SpecialInterfaces.facebookShareMedia(new JSONArray().put(img).put(vid).toString()));
        shared("AUTOMATIC", img, vid);
    }

    @Test
    public void facebookErrorsCancelsAndBadInput() {
        SpecialInterfaces.startFacebookLogin();
        // An error extra makes the login "error", even though the result code is RESULT_OK.
        answer(RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals("error", SpecialInterfaces.getFacebookLoginResult());
        SpecialInterfaces.facebookShareLink(URL);
        answer(RESULT_CANCELED, null);
        assertEquals("cancel", SpecialInterfaces.getFacebookShareResult());
        SpecialInterfaces.facebookShareLink(URL);
        // RESULT_OK with no data means there is no post_id, so the share ends in "error".
        answer(RESULT_OK, null);
        assertEquals("error", SpecialInterfaces.getFacebookShareResult());
        // a missing file or a media info that is no JSON array starts nothing
        assertFalse(SpecialInterfaces.facebookSharePhoto("/no/such.jpg"));
        assertFalse(SpecialInterfaces.facebookShareMedia("{"));
        // A null record proves that neither bad call started an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // a result for another request code is not the share's
        SpecialInterfaces.activityOnResult(7, RESULT_OK, new Intent().putExtra("post_id", "p"));
        // The share result stays "error", since the earlier answer left it that way.
        assertEquals("error", SpecialInterfaces.getFacebookShareResult());
    }

    @Test
    public void permissions() {
        assertFalse(SpecialInterfaces.isPermissionGranted(CAMERA));
        // While CAMERA is missing, the call returns false and requests it.
        assertFalse(SpecialInterfaces.demandPermissionGranted(CAMERA));
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(SpecialInterfaces.isPermissionGranted(CAMERA));
        // Once granted, the same call returns true.
        assertTrue(SpecialInterfaces.demandPermissionGranted(CAMERA));
        String both = new JSONArray().put(CAMERA).put(RECORD_AUDIO).toString();
        // Only RECORD_AUDIO is requested, because CAMERA is already granted.
        assertFalse(SpecialInterfaces.demandMutilPermissionGranted(both));
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(SpecialInterfaces.demandMutilPermissionGranted(both));
        // Text that is not a JSON array gives false.
        assertFalse(SpecialInterfaces.demandMutilPermissionGranted("not json"));
    }

    @Test
    public void appsflyersTrackEvent() {
        // The JSON values are turned into a map and logged with the event name as "{price=3}".
        assertTrue(SpecialInterfaces.appsflyersTrackEvent("af_purchase", "{\"price\":3}"));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.equals("logEvent af_purchase {price=3}")));
        // Malformed value JSON makes the call return false.
        assertFalse(SpecialInterfaces.appsflyersTrackEvent("af_purchase", "{bad"));
    }
}
