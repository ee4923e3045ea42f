// Stand-in for the Agora RTC SDK's engine configuration: what RtcEngine.create reads.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public int mAudioScenario;
    public int mAreaCode;
    public LogConfig mLogConfig;

    public static class LogConfig {
        public int level;
        public int fileSizeInKB;
    }
}
