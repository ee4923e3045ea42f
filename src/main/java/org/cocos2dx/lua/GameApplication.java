/*
 * Sets up the application process: MultiDex is installed in attachBaseContext, then onCreate
 * initialises the common utilities, analytics, attribution, a security helper and the payment
 * helper in a fixed order. Keys, the payment channel and its secret come from the manifest's
 * application meta-data through getMetaDataString, with an empty string when a key is absent. The
 * channel is also kept in a static field for other code.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import lib.dorbetia.appsflyer.AppsFlyerHelper;
import lib.dorbetia.thinking.ThinkingHelper;
import lib.dorbetia.turing.TuringHelper;

import org.cocos2dx.lua.badam.BadamPayHelper;

import org.cocos2dx.lib.CommonUtils;

public class GameApplication extends Application{
	public static final String TAG = "GameApplication";
	/**
	 * Set from the BADAM_PAY_CHANNEL meta-data in onCreate; it stays null until onCreate runs and
	 * is empty when the key is missing.
	 */
	public static String channel;

	@Override
	public void onCreate() {
		super.onCreate();
		CommonUtils.init(this);
		ThinkingHelper.init(this);
		// The analytics id is read only after ThinkingHelper.init, and it is passed as the
		// customer id before AppsFlyerHelper.applicationOnCreate runs.
		String userId = ThinkingHelper.getId(); // 获取 ThinkingAnalytic  id
		AppsFlyerHelper.getInstance().SetCusromerId(null, userId);
		String appsFlyerDevelopKey=getMetaDataString("APPS_FLYER_DEV_KEY","");
		AppsFlyerHelper.getInstance().applicationOnCreate(this, appsFlyerDevelopKey);

		adaptToAndroidVersions();
		//初始化图灵安全系统
		TuringHelper.init(this);
		channel = getMetaDataString("BADAM_PAY_CHANNEL", "");
		BadamPayHelper.initializeApplication(this, channel, getMetaDataString("BADAM_PAY_SECRET", ""));
	}

	private void adaptToAndroidVersions(){
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	/**
	 * Returns defaultValue when the package lookup fails or the key holds no string value;
	 * otherwise it returns the stored string.
	 */
	private String getMetaDataString(String attribute, String defaultValue) {
		String ret = defaultValue;
		String pkgName = this.getPackageName();
		ApplicationInfo appInfo;
		try {
			appInfo = this.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return defaultValue;
		}
		String value = appInfo.metaData.getString(attribute);
		if (value != null) {
			ret = value;
		}
		return ret;
	}

	/**
	 * get config integer value.
	 */
	private int getMetaDataInt(String attribute, int defaultValue) {
		int ret = defaultValue;
		String pkgName = this.getPackageName();
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			int value = appInfo.metaData.getInt(attribute);
			// Bundle.getInt gives 0 both for a missing key and for a stored 0, so 0 always falls
			// back to defaultValue; any exception also leaves defaultValue.
			if (value != 0) {
				ret = value;
			}
		} catch (Exception e) {
			//read config failed.
		}
		return ret;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files can be loaded by the time the
		// SDK setup in onCreate starts.
		MultiDex.install(this);
	}
}
