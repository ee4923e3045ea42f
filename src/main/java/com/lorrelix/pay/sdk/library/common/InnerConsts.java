/*
 * Keeps the process-wide language and area as mutable statics seeded from BadamContant. From the
 * language it derives the text direction and a short language tag, and it also supplies a channel
 * name that is never empty.
 */
package com.lorrelix.pay.sdk.library.common;

import android.content.Context;
import android.text.TextUtils;

import com.lorrelix.pay.sdk.library.channel.ChannelProvider;

public class InnerConsts {
     public static int LANG = BadamContant.EXTRA_LANGUAGE;
     public static int AREA = BadamContant.EXTRA_AREA;

    /**
     * True for the four codes 3 to 6; codes 1 and 2, and any unknown value, give false.
     */
    public static boolean isRtl(){
        if (LANG == BadamContant.LANG_TYPE_WY
                || LANG ==BadamContant.LANG_TYPE_HE
                || LANG == BadamContant.LANG_TYPE_IR
                || LANG ==BadamContant.LANG_TYPE_AR) {
            return true;
        }
        return false;
    }

    /**
     * Unknown codes fall back to "zh", the same tag as code 1.
     */
    public static String getLang(){
        switch (InnerConsts.LANG) {
            case BadamContant.LANG_TYPE_ZH:
                return "zh";
            case BadamContant.LANG_TYPE_EN:
                return "en";
            case BadamContant.LANG_TYPE_WY:
                return "uy";
            case BadamContant.LANG_TYPE_HE:
                return "kk";
            case BadamContant.LANG_TYPE_IR:
                return "fa";
            case BadamContant.LANG_TYPE_AR:
                return "ar";
            default:
                return "zh";
        }
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so either result from ChannelProvider is
     * replaced by the fixed name.
     */
    public static String getChannel(Context context){
        String channel = ChannelProvider.getChannel(context);
        if (TextUtils.isEmpty(channel)) {
            channel = "Sample.Inc";
        }
        return channel;
    }

    /**
     * No range check: any int is stored, and isRtl and getLang then treat an unknown value as
     * left-to-right "zh".
     */
    public static void setLang(int lang){
        LANG = lang;
    }
}
