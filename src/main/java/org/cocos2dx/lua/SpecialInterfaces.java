/*
 * Static bridge that exposes platform features to the game engine as public static methods. It
 * keeps the AppActivity set by init and passes it to the login, sharing, permission and AppsFlyer
 * event helpers. The activity lifecycle hooks forward to the same helpers, and activityOnResume
 * captures an extra login argument from the activity's intent that getExtLoginInfo later returns.
 * init must run before any method that uses sActivity. isMethodStaticAndPublic reports by name
 * which of these methods exist.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import lib.dorbetia.appsflyer.AppsFlyerHelper;
import lib.dorbetia.facebook.FacebookLoginHelper;
import lib.dorbetia.facebook.FacebookShareHelper;
import lib.dorbetia.facebook.FacebookTools;
import lib.dorbetia.sharing.ShareUtil;

import org.cocos2dx.lib.classes.PermissionHelper;
import org.cocos2dx.lib.common.CommonInterfaces;

public class SpecialInterfaces {
    public static final String TAG = "SpecialInterfaces";
    /**
     * Set only by init; every helper call below that passes sActivity depends on it.
     */
    static AppActivity sActivity;
    static String sPackageName;
    /**
     * Starts empty; activityOnResume overwrites it whenever the intent carries a URI, and it
     * becomes null when that URI has no arg0 query parameter.
     */
    static String extLoginInfo="";

    public static void init(AppActivity activity) {
        sActivity = activity;
        sPackageName = sActivity.getApplicationInfo().packageName;
    }

    public static void activityOnPause() {
    }

    public static void activityOnCreate() {
        //注册启动回调
        AppsFlyerHelper.getInstance().activityOnCreate(sActivity);
    }


    public static String getExtLoginInfo(){
        return extLoginInfo;
    }

    /**
     * app的resume回调方法中，
     */
    public static void activityOnResume(){
        // The URI is read again on every resume, so extLoginInfo follows whatever intent the
        // activity holds at that moment.
        Uri uri = sActivity.getIntent().getData();//获取URI
        if(uri!=null) {
            extLoginInfo = uri.getQueryParameter("arg0");
        }
    }

    /**
     * Releases the login and share helpers that were tied to the activity being destroyed.
     */
    public static void activityOnDestroy() {
        FacebookLoginHelper.getInstance().destroyLoginHelper();
        FacebookShareHelper.getInstance(sActivity).destroyShareHelper();
    }

    public static boolean activityOnResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to both the callback manager and ShareUtil, whatever the request code,
        // and the method always returns true.
        FacebookTools.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        ShareUtil.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    public static void setUidInJava(int uid) {
    }

    public static void removeUidInJava(int uid) {
    }

    public static String getChannelName() {
        // "UNKNOWN" is passed as the default for the UMENG_CHANNEL meta-data key.
        return CommonInterfaces.getMetaData("UMENG_CHANNEL", "UNKNOWN");
    }

    public static void reportError(String msg) {
    }

    /**
     * Fixed names for the account and payment providers; they do not vary with the channel.
     */
    public static String getAccountsName() {
        return "badam";
    }

    public static String getPaymentName() {
        return "google";
    }

    /**
     * Scans only the methods declared in this class, so inherited ones never match; any overload
     * with the name counts, and a name that matches nothing, including null, gives false.
     */
    public static boolean isMethodStaticAndPublic(String methodName) {
        boolean haveMethod = false;
        Method[] methods = SpecialInterfaces.class.getDeclaredMethods();
        for (Method method : methods) {
            if (Modifier.isStatic(method.getModifiers())
                    && Modifier.isPublic(method.getModifiers())
                    && method.getName().equals(methodName)) {
                haveMethod = true;
            }
        }

        return haveMethod;
    }

    public static void setLang(String language) {

    }

    /////////////// platform ///////
    public static String getFacebookLoginResult() {
        return FacebookLoginHelper.getInstance().getLoginResult();
    }

    public static String getFacebookLoginInfo() {
        return FacebookLoginHelper.getInstance().getLoginInfo();
    }

    public static boolean startFacebookLogin() {
        // Requests only the public_profile permission, using the stored activity.
        return FacebookLoginHelper.getInstance().startLoginProcess(sActivity,true,Arrays.asList("public_profile"));
    }

    public static boolean startFacebookLogout() {
        return FacebookLoginHelper.getInstance().startLogoutProcess();
    }


    public static String getFacebookShareResult() {
        // The share helper is fetched with the stored activity on each call, so these methods all
        // work through the same activity set by init.
        return FacebookShareHelper.getInstance(sActivity).getShareResult();
    }

    public static boolean shareUrlToFacebook(String contentUrl) {
        return FacebookShareHelper.getInstance(sActivity).shareUrlToFacebook(contentUrl);
    }

    public static boolean shareImageToFacebook(String imageFileInfo) {
        return FacebookShareHelper.getInstance(sActivity).shareImageToFacebook(imageFileInfo);
    }

    public static boolean shareImageToFacebookDialog(String imageFileInfo) {
        return FacebookShareHelper.getInstance(sActivity).shareImageToFacebookDialog(imageFileInfo);
    }

    /**
     * Permission checks and requests run against the stored activity; the multi-permission variant
     * takes all permissions in one string argument.
     */
    public static boolean isPermissionGranted(String permission) {
        return PermissionHelper.isPermissionGranted(sActivity, permission);
    }

    public static boolean demandPermissionGranted(String permission) {
        return PermissionHelper.demandPermissionGranted(sActivity, permission);
    }

    public static boolean demandMutilPermissionGranted(String permissionsinfo) {
        return PermissionHelper.demandMutilPermissionGranted(sActivity, permissionsinfo);
    }

    public static boolean appsflyersTrackEvent(String key, String eventValuesInfo) {
        // The application context, not the activity, is passed to the event tracker.
        return AppsFlyerHelper.getInstance().trackEvent(sActivity.getApplicationContext(), key, eventValuesInfo);
    }

    public static boolean facebookShareLink(String contentUrl) {
        return FacebookShareHelper.getInstance(sActivity).shareLink(contentUrl);
    }

    public static boolean facebookSharePhoto(String imageFileInfo) {
        return FacebookShareHelper.getInstance(sActivity).sharePhoto(imageFileInfo);
    }

    public static boolean facebookShareVideo(String videoFileInfo) {
        return FacebookShareHelper.getInstance(sActivity).shareVideo(videoFileInfo);
    }

    public static boolean facebookShareMedia(String mediaFileInfo) {
        return FacebookShareHelper.getInstance(sActivity).shareMedia(mediaFileInfo);
    }

    public static void onPanelBegin(String panelName) {

    }

    public static void onPanelEnd(String panelName) {

    }

    public static void onGameEvent(String jEventData) {
    }
}
