// Stand-in for the AppsFlyer SDK invite link generator: builds the one-link URL from its inputs
// and answers at once, without a server.
package com.appsflyer.share;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    public interface ResponseListener {
        void onResponse(String url);

        void onResponseError(String error);
    }

    private final String oneLinkId;
    private String channel;
    private String campaign;
    private String brandDomain;
    private String referrerCustomerId;
    private String referrerName;
    private String referrerImageURL;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    LinkGenerator(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkGenerator setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public LinkGenerator setBrandDomain(String domain) {
        this.brandDomain = domain;
        return this;
    }

    public LinkGenerator setReferrerCustomerId(String id) {
        this.referrerCustomerId = id;
        return this;
    }

    public LinkGenerator setReferrerName(String name) {
        this.referrerName = name;
        return this;
    }

    public LinkGenerator setReferrerImageURL(String url) {
        this.referrerImageURL = url;
        return this;
    }

    public LinkGenerator addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void generateLink(Context context, ResponseListener listener) {
        if (TextUtils.isEmpty(oneLinkId)) {
            listener.onResponseError("no one-link template");
            return;
        }
        Map<String, String> query = new LinkedHashMap<>();
        query.put("pid", "af_app_invites");
        query.put("c", campaign);
        query.put("af_channel", channel);
        query.put("af_referrer_customer_id", referrerCustomerId);
        query.put("af_referrer_name", referrerName);
        query.put("af_referrer_image_url", referrerImageURL);
        query.putAll(parameters);

        // This is always the long link; the SDK asks its server for a short one and falls back to
        // the long link only if that fails.
        StringBuilder url = new StringBuilder("https://")
                .append(TextUtils.isEmpty(brandDomain) ? "app.onelink.me" : brandDomain)
                .append('/').append(oneLinkId);
        char separator = '?';
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            url.append(separator).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            separator = '&';
        }
        listener.onResponse(url.toString());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
