/*
 * Holds the shared constants the library reads: Intent result keys, Google login request and
 * result codes, preference file and key names, the starting language and area, and the numeric
 * language and area codes.
 */
package com.lorrelix.pay.sdk.library.common;

public class BadamContant {
    public static final String GOOGLE_LOGIN_INTENT_RESULT_KEY = "google_login_result";
    public static final String LOGOUT_SDK_INTENT_RESULT_KEY = "logout_sdk_result";
    public static final int GOOGLE_LOGIN_REQUEST_CODE = 200;
    public static final int GOOGLE_LOGIN_RESULT_CODE = 201;
    public static final boolean DEBUG =true;
    public static final String USER_PREF = "Badam_pref";
    public static final String PREF_USER_KEY = "pref_user_key";
    public static final String USER_LIST_KEY = "pref_user_list_key";
    /**
     * Base name of the XML store; SharedPreferencesUtil opens Badam/User/Xml/profile_v3.xml under
     * external storage with it.
     */
    public static final String USER_LIST_PREF = "profile_v3";
    public static final String EXTRA_CHANNEL = "SampleChannel";
    public static final String EXTRA_APP_ID = "YOUR_APP_ID";
    /**
     * Seeds InnerConsts.AREA and InnerConsts.LANG; language 1 equals LANG_TYPE_ZH, so getLang
     * starts out returning "zh".
     */
    public static final int EXTRA_AREA = 1;
    public static final int EXTRA_LANGUAGE = 1;
    public static final String APISECRET = "YOUR_API_SECRET";


    public static final int RESULT_OK = 0;
    public static final String RESULT_OK_STRING = "Successful!";

    /**
     * Codes 3 to 6 count as right-to-left in InnerConsts.isRtl, and getLang maps every code here
     * to a short language tag.
     */
    public static final int LANG_TYPE_ZH = 1;
    public static final int LANG_TYPE_EN = 2;
    public static final int LANG_TYPE_WY = 3;
    public static final int LANG_TYPE_HE = 4;
    public static final int LANG_TYPE_IR = 5;
    public static final int LANG_TYPE_AR = 6;

    public static final int AREA_TYPE_ZH = 1;
    public static final int AREA_TYPE_HE = 2;
    public static final int AREA_TYPE_IR = 3;

}
