/*
 * The game's concrete activity. After the base onCreate it sets up each helper, then forwards
 * resume, pause, destroy and activity results to SpecialInterfaces and the pay helper; activity
 * results also go to the avatar and upload helpers. Its static methods are the entries the script
 * calls for pay, recording, HTTP downloads and screen info. They reach the running activity
 * through CommonUtils.activity() or the pay helper's getInstance, so they depend on onCreate
 * having run.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import lib.dorbetia.sharing.ShareUtil;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lib.classes.NotchHelper;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.HttpDownloadTool;
import org.cocos2dx.lib.common.UploadHelper;
import org.cocos2dx.lua.badam.BadamPayHelper;

import lib.dorbetia.google.pay.GooglePayHelper;

import utils.record.AudioRecordUtils;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the base class has fired its onCreate callbacks before any
        // helper here gets the activity.
        super.onCreate(savedInstanceState);
        // SpecialInterfaces gets the activity before its onCreate hook runs.
        SpecialInterfaces.init(this);
        SpecialInterfaces.activityOnCreate();
        ShareUtil.init();
        AvatarHelper.init(this);
        UploadHelper.init(this);
        GooglePayHelper.initialize(this);
        BadamPayHelper.initializeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpecialInterfaces.activityOnResume();
        BadamPayHelper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // SpecialInterfaces pauses before the base class and the pay helper after it; on resume
        // both follow the base class.
        SpecialInterfaces.activityOnPause();
        super.onPause();
        BadamPayHelper.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        // Both helpers are torn down before super.onDestroy.
        SpecialInterfaces.activityOnDestroy();
        BadamPayHelper.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call also fires the AppActivity-onActivityResult callbacks, so a result reaches
        // those listeners and then each helper below in turn.
        super.onActivityResult(requestCode, resultCode, data);
        SpecialInterfaces.activityOnResult(requestCode, resultCode, data);
        AvatarHelper.onActivityResult(requestCode, resultCode, data);
        UploadHelper.onActivityResult(requestCode, resultCode, data);
        BadamPayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // The script's entries to the helpers that need the running game activity.
    public static void startPay(String order, int price, String title, String desc) {
        BadamPayHelper.getInstance().startPay(order, price, title, desc);
    }

    public static void startPayCash(String order, int price, String title) {
        BadamPayHelper.getInstance().startPayCash(order, price, title);
    }

    public static int checkResult(String order) {
        // Passes the order id straight to the pay helper and returns its status code unchanged.
        return BadamPayHelper.getInstance().checkResult(order);
    }

    public static void setLanguage(String language) {
        BadamPayHelper.getInstance().setLanguage(language);
    }

    public static int getVersion() {
        return BadamPayHelper.getInstance().getVersion();
    }

    public static int startRecord(String json) {
        // Each recording call asks AudioRecordUtils for its instance with the current activity.
        return AudioRecordUtils.getInstance(CommonUtils.activity()).startRecord(json);
    }

    public static boolean stopRecord() {
        return AudioRecordUtils.getInstance(CommonUtils.activity()).stopRecord();
    }

    public static boolean isRecording() {
        return AudioRecordUtils.getInstance(CommonUtils.activity()).isRecording();
    }

    public static void hasPermission(String json) {
        AudioRecordUtils.getInstance(CommonUtils.activity()).hasPermission(json);
    }

    public static int getVolume() {
        return AudioRecordUtils.getInstance(CommonUtils.activity()).getVolume();
    }

    public static void resetRecord(boolean removeInstance) {
        AudioRecordUtils.getInstance(CommonUtils.activity()).resetRecord(removeInstance);
    }

    public static boolean httpDownloadData(String requestData) {
        // The cast needs the current activity to be a BadamBaseActivity, which this class is.
        return HttpDownloadTool.httpDownloadData(requestData, (BadamBaseActivity) CommonUtils.activity());
    }

    public static boolean httpDownloadFile(String requestData) {
        return HttpDownloadTool.httpDownloadFile(requestData, (BadamBaseActivity) CommonUtils.activity());
    }

    public static String getNotchInfo() {
        // The notch and screen info come back as strings for the script.
        return NotchHelper.getNotchInfo(CommonUtils.activity());
    }

    public static String getScreenInfo() {
        return NotchHelper.getScreenInfo(CommonUtils.activity());
    }
}
