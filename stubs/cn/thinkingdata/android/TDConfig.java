// Stand-in for the ThinkingData Android SDK: the setup of one project (app id, server URL, time
// zone, mode), kept once per app id for the running application.
package cn.thinkingdata.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class TDConfig {

    public enum ModeEnum {
        DEBUG,
        NORMAL
    }

    private static final Map<String, TDConfig> configs = new HashMap<>();

    private final Context context;
    private final String appId;
    private volatile String serverUrl;
    private volatile TimeZone timeZone;
    private volatile ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * Returns the config of this app id, made on first use. A config made for another
     * application (an earlier run in the same process) is replaced. A different server URL for
     * the same app id replaces the stored one.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id = appId == null ? "" : appId.trim();
        String url = serverUrl == null ? "" : serverUrl.trim();
        synchronized (configs) {
            TDConfig config = configs.get(id);
            if (config == null || config.context != appContext) {
                config = new TDConfig(appContext, id, url);
                configs.put(id, config);
            } else if (!url.isEmpty()) {
                config.serverUrl = url;
            }
            return config;
        }
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode == null ? ModeEnum.NORMAL : mode;
    }

    TimeZone getDefaultTimeZone() {
        TimeZone zone = timeZone;
        return zone != null ? zone : TimeZone.getDefault();
    }

    ModeEnum getMode() {
        return mode;
    }

    Context getContext() {
        return context;
    }

    String getAppId() {
        return appId;
    }

    String getServerUrl() {
        return serverUrl;
    }
}
