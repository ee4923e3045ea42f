// Stand-in for the AppsFlyer SDK deep link: the getters read the standard keys of its click event.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent != null ? clickEvent : new JSONObject();
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    public Boolean isDeferred() {
        return clickEvent.isNull("is_deferred") ? null : clickEvent.optBoolean("is_deferred");
    }

    public String getDeepLinkValue() {
        return string("deep_link_value");
    }

    public String getCampaign() {
        return string("campaign");
    }

    public String getCampaignId() {
        return string("campaign_id");
    }

    public String getMediaSource() {
        return string("media_source");
    }

    public String getClickHttpReferrer() {
        return string("click_http_referrer");
    }

    public String getMatchType() {
        return string("match_type");
    }

    public String getAfSub1() {
        return string("af_sub1");
    }

    public String getAfSub2() {
        return string("af_sub2");
    }

    public String getAfSub3() {
        return string("af_sub3");
    }

    public String getAfSub4() {
        return string("af_sub4");
    }

    public String getAfSub5() {
        return string("af_sub5");
    }

    private String string(String key) {
        return clickEvent.isNull(key) ? null : clickEvent.optString(key);
    }

    @Override
    public String toString() {
        return clickEvent.toString();
    }
}
