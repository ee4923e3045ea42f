/*
 * Exposes the Agora RTC voice engine to the game's script layer as static calls. initShengwang
 * builds one engine whose events a shared handler forwards to the script function id stored by
 * registerShengwangCallback, passing an event name followed by the event's values. Most other
 * public methods hand their arguments to that engine or its audio effect manager and return its
 * int code, so they need a successful initShengwang first. destroyShengwang detaches the handler
 * and leaves the channel, then destroys the engine on a background thread while a locked flag
 * makes initShengwang refuse. Channel options arrive as JSON strings mapped onto
 * ChannelMediaOptions, and a pre-mix playback frame observer feeds the optional recording that
 * startRecord and stopRecordAndSaveToMp3 manage under the class lock.
 */
package lib.dorbetia.shengwang;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.EchoTestConfiguration;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.audio.AudioParams;
import io.agora.rtc2.internal.LastmileProbeConfig;

import java.nio.ByteBuffer;
import java.util.List;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 声网
 */
public class Shengwang extends BadamBaseBridge {
    /**
     * The one engine that the wrappers below dereference. It is null until initShengwang creates
     * it, and null again from the moment destroyShengwang starts, so wrapper calls are only valid
     * in between.
     */
    private static RtcEngine mRtcEngine;
    /**
     * Script function id that forwarded events are addressed to. It starts at -1 and
     * destroyShengwang resets it to -1, so a script must register again after each destroy to keep
     * receiving events.
     */
    private static int mRtcCallback = -1;

    /**
     * Delegates to the base bridge check with this class fixed as the target, so the script side
     * can ask by name whether a method here is callable as a public static.
     */
    public static boolean isMethodStaticAndPublic(final String methodName) {
        return isMethodStaticAndPublic(Shengwang.class, methodName);
    }

    /**
     * One handler instance is given to every engine this class creates. Each forwarding override
     * reads mRtcCallback at event time, so a later registerShengwangCallback redirects events
     * without recreating the engine.
     */
    final private static IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        /**
         * 出现错误时回调此函数
         * @param err 错误码
         */
        @Override
        public void onError(final int err) {
            // The raw SDK error code is passed through unchanged; interpreting it is left to the
            // script.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onError", err);
        }

        /**
         * 本地用户使用账号注册后回调该函数
         * @param uid   用户 ID
         * @param userAccount 用户账号
         */
        @Override
        public void onLocalUserRegistered(int uid, String userAccount) {
            // The numeric uid comes before the account string in the script call.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onLocalUserRegistered", uid, userAccount);
        }

        /**
         * 本地用户成功加入频道时，会回调此方法。
         * @param channel   频道名
         * @param uid       用户 ID。
         * @param elapsed   从 joinChannel 开始到发生此事件过去的时间（毫秒）。
         */
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // The script receives channel, uid and elapsed in that order.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onJoinChannelSuccess", channel, uid, elapsed);
        }

        /**
         * 重新加入频道成功时回调此函数，只把用户 ID 和耗时传给脚本。
         * @param channel   频道名
         * @param uid       用户 ID
         * @param elapsed   耗时（毫秒）
         */
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onRejoinChannelSuccess", uid, elapsed);
        }





        /**
         * 该回调函数指示用户离开频道。
         *
         * @param stats 通话相关的统计数据
         */
        @Override
        public void onLeaveChannel(RtcStats stats) {
            // The RtcStats argument is dropped; only the event name reaches the script.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onLeaveChannel");
        }

        /**
         * 当用户切换角色后会触发该回调
         * @param oldRole 切换前的用户角色
         * @param newRole 切换后的用户角色
         * @param options 角色属性
         */
        @Override
        public void onClientRoleChanged(int oldRole, int newRole, ClientRoleOptions options) {
            // Only audienceLatencyLevel is taken from the options, placed after the old and new
            // role codes. This event and onClientRoleChangeFailed report the outcome of
            // setClientRole.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onClientRoleChanged", oldRole, newRole, options.audienceLatencyLevel);
        }

        /**
         * 切换用户角色失败后，会触发此回调
         *
         * @param reason 失败原因
         * @param currentRole 当前的用户角色
         */
        @Override
        public void onClientRoleChangeFailed(int reason, int currentRole) {
            // reason comes before currentRole in the script call.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onClientRoleChangeFailed", reason, currentRole);
        }

        /**
         * 其他用户加入当前频道的回调。
         * @param uid     新加入频道的用户 ID
         * @param elapsed 从本地用户调用 joinChannel 到发生此事件所经过的时间（毫秒）
         */
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onUserJoined", uid, elapsed);
        }

        /**
         * 当用户离开频道或掉线时，SDK 会回调此方法。
         * @param uid     离线用户的 ID
         * @param reason  用户离开频道的原因
         */
        @Override
        public void onUserOffline(final int uid, final int reason){
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onUserOffline", uid, reason);
        }





        /**
         * 当您的 App 连接状态改变时触发此回调
         * @param state 目前的网络连接状态
         * @param reason 网络状态变更的原因
         */
        @Override
        public void onConnectionStateChanged(final int state, final int reason){
            // State and reason are forwarded as the SDK's integer codes, so the script must
            // compare them against the same values the SDK's Constants define.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onConnectionStateChanged", state, reason);
        }

        /**
         * 当连接丢失时触发的回调
         */
        @Override
        public void onConnectionLost(){
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onConnectionLost");
        }

        /**
         * 当 Token 过期后触发的回调，此时需要重新申请 Token
         */
        @Override
        public void onRequestToken(){
            // No token is carried; the script has to obtain a new one and pass it to renewToken.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onRequestToken");
        }

        /**
         * Token 即将过期时触发此回调，提醒更新 Token
         *
         * @param token 即将过期的 Token
         */
        @Override
        public void onTokenPrivilegeWillExpire(String token){
            // The expiring token is passed along so the script can fetch a replacement and call
            // renewToken before the token actually runs out.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onTokenPrivilegeWillExpire", token);
        }



        /**
         * 回调 ：提示谁在说话及其音量。需通过 enableAudioVolumeIndication 启用。
         * @param speakers 包含每个说话者的用户ID和音量信息的数组
         * @param totalVolume   混音后的总音量
         */
        @Override
        public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, final int totalVolume){
            // Each speaker becomes a JSON object with uid, volume, vad and voicePitch, and the
            // whole array is passed as one argument, followed by totalVolume. With two speakers
            // the script gets an array of two objects and the mixed volume; an empty speakers
            // array still produces a call with an empty JSON array.
            CommonUtils.tryLogic(() -> {
                JSONArray speakersObj = new JSONArray();
                for(AudioVolumeInfo volumeInfo: speakers) {
                    JSONObject speaker = new JSONObject();
                    speaker.put("uid", volumeInfo.uid);
                    speaker.put("volume", volumeInfo.volume);
                    speaker.put("vad", volumeInfo.vad);
                    speaker.put("voicePitch", volumeInfo.voicePitch);
                    speakersObj.put(speaker);
                }
                CommonUtils.callLocalScriptFunction(mRtcCallback, "onAudioVolumeIndication", speakersObj, totalVolume);
            });
        }

        /**
         * 	音量最大的用户回调：报告频道内瞬时音量最高的用户的 ID
         * @param uid ID 用户的ID
         */
        @Override
        public void onActiveSpeaker(int uid){
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onActiveSpeaker", uid);
        }





        /**
         * 远端用户停止 / 继续发送音频流时，SDK 会触发该回调。
         * @param uid 用户 ID
         * @param muted 音频流状态：
         * - true: 该用户的音频流被暂停
         * - false: 该用户的音频流开启
         */
        @Override
        public void onUserMuteAudio(final int uid, final boolean muted){
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onUserMuteAudio", uid, muted);
        }



        /**
         * 报告上下行网络 lastmile 质量。
         *
         * @param quality 网络质量评分
         */
        @Override
        public void onLastmileQuality(final int quality){
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onLastmileQuality", quality);
        }

        /**
         * 上下行网络质量测试结果回调。该回调在 startLastmileProbeTest 后触发，
         * 报告上下行网络的往返时延、丢包率和带宽。
         */
        @Override
        public void onLastmileProbeResult(LastmileProbeResult result) {
            // The nested result is flattened into six positional arguments: state, rtt, downlink
            // loss rate, downlink bandwidth, uplink loss rate, uplink bandwidth. A script reading
            // this event depends on that order, so reordering here breaks it.
            CommonUtils.callLocalScriptFunction(
                    mRtcCallback,
                    "onLastmileProbeResult",
                    result.state,
                    result.rtt,
                    result.downlinkReport.packetLossRate,
                    result.downlinkReport.availableBandwidth,
                    result.uplinkReport.packetLossRate,
                    result.uplinkReport.availableBandwidth
            );
        }

        /**
         * 网络质量回调，报告各用户的网络质量。
         * @param uid       用户 ID。
         * @param txQuality 该用户的上行网络质量
         * @param rxQuality 该用户的下行网络质量
         */
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality){
            // Called per user; uid comes before the uplink and then the downlink quality code.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onNetworkQuality", uid, txQuality, rxQuality);
        }

        // Reports local capture state changes, state code first and error code second.
        @Override
        public void onLocalAudioStateChanged(int state, int error) {
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onLocalAudioStateChanged", state, error);
        }

        /**
         * 本地音频流的统计数据，不做处理
         */
        @Override
        public void onLocalAudioStats(LocalAudioStats stats) {
        }

        /**
         * 远端音频流统计回调
         */
        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            // Of the remote stats only uid, quality, network transport delay and audio loss rate
            // are forwarded, in that order; adding a field here means the script handler must
            // accept one more argument.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onRemoteAudioStats", stats.uid, stats.quality, stats.networkTransportDelay, stats.audioLossRate);
        }

        /**
         * 远端音频状态变化回调
         */
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            // Forwarded as uid, state, reason, elapsed.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onRemoteAudioStateChanged", uid, state, reason, elapsed);
        }



        /**
         * 通话统计信息回调，不做处理
         */
        @Override
        public void onRtcStats(RtcStats stats) {
        }

        // Reports the music started by startAudioMixing as a state code and an error code.
        @Override
        public void onAudioMixingStateChanged(int state, int errorCode) {
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onAudioMixingStateChanged", state, errorCode);
        }

        @Override
        public void onAudioMixingPositionChanged(long positionMs) {
            // The position is a long in milliseconds, passed through as is.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onAudioMixingPositionChanged", positionMs);
        }

        @Override
        public void onAudioMixingFinished() {
            // Sent with no arguments when the music started by startAudioMixing finishes playing.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onAudioMixingFinished");
        }

        @Override
        public void onAudioEffectFinished(int soundId) {
            // soundId is the id given to playEffect, which lets the script tell which effect
            // ended.
            CommonUtils.callLocalScriptFunction(mRtcCallback, "onAudioEffectFinished", soundId);
        }
    };

    /**
     * Sets INFO level logging with a 2048 KB file cap, about 2 MB, on the given config; it has to
     * run before RtcEngine.create receives that config.
     */
    static void enableDebugLog(RtcEngineConfig config) {
        final RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
        logConfig.level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_INFO);
        logConfig.fileSizeInKB = 2048;
        config.mLogConfig = logConfig;
    }

    /**
     * Monitor for _bDestroying only; it is never held while the engine itself is used.
     */
    static Object _destroyLock = new Object();
    /**
     * True from the moment destroyShengwang hands destruction to its background thread until
     * RtcEngine.destroy returns there; initShengwang refuses to run while it is set.
     */
    static boolean _bDestroying = false;



    /**
     * Returns true when mRtcEngine ends up non-null. Traced: with no engine and no pending destroy
     * it builds one and returns true; called again while that engine exists it starts
     * destroyShengwang and returns false; called right after, it returns false because the destroy
     * flag is still set; once the background destroy finishes, the next call builds a fresh
     * engine. audioScenario and areaCode go unchanged into the engine config.
     */
    public static boolean initShengwang(int audioScenario, int areaCode) {
        synchronized (_destroyLock){
            if(_bDestroying){
                return false;
            }
        }
        // An existing engine is not reused. It is torn down and the caller gets false, so a script
        // must call again after destruction completes to get a working engine.
        if(mRtcEngine != null){
            destroyShengwang();
            return false;
        }
        // Config fields are filled before RtcEngine.create because create consumes the config; the
        // frame observer and the frame parameters come afterwards because they are calls on the
        // created engine.
        CommonUtils.tryLogic(()->{
            // 初始化 Agora RtcEngineConfig
            RtcEngineConfig mRtcEngineConfig = new RtcEngineConfig();
            // 获取上下文
            mRtcEngineConfig.mContext = CommonUtils.activity().getBaseContext();
            // App ID
            mRtcEngineConfig.mAppId = CommonUtils.getMetaData("SHENGWANG_APP_ID", "");
            // 事件回调
            mRtcEngineConfig.mEventHandler = mRtcEventHandler;
            // 音频场景
            mRtcEngineConfig.mAudioScenario = audioScenario;
            // 服务区域配置
            mRtcEngineConfig.mAreaCode = areaCode;
            // 开启打印声网日志
            enableDebugLog(mRtcEngineConfig);
            // 依据配置来创建 RtcEngine
            mRtcEngine = RtcEngine.create(mRtcEngineConfig);
            // 注册音频帧观察者，录音时接收混音前的播放音频
            mRtcEngine.registerAudioFrameObserver(new IAudioFrameObserver() {
                // Of the observer's callbacks only onPlaybackAudioFrameBeforeMixing does any work;
                // this and the others return fixed values and never touch the frame data.
                @Override
                public boolean onRecordAudioFrame(String channelId, int userId, int audioFrameType, int samples, int byteLength, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                    return false;
                }

                @Override
                public boolean onPlaybackAudioFrame(String channelId, int userId, int audioFrameType, int samples, int byteLength, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                    return false;
                }

                // Called by the engine per remote user before mixing, with userId naming whose
                // audio the frame holds, and the frame is handed with its format to the active
                // recording.
                @Override
                public boolean onPlaybackAudioFrameBeforeMixing(String channelId, int userId, int audioFrameType, int samples, int byteLength, int channels, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                    //语聊房背景歌自定义录音
                    synchronized (Shengwang.class) {
                        // Locking on Shengwang.class shares the monitor of the static synchronized
                        // startRecord and stopRecordAndSaveToMp3, so __recordInfo cannot be
                        // replaced or saved in the middle of a frame.
                        if (__recordInfo != null){
                            __recordInfo.onPlaybackAudioFrameBeforeMixing(channelId, userId, audioFrameType, samples, byteLength, channels, sampleRate, data);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onMixedAudioFrame(String channelId, int userId, int audioFrameType, int samples, int byteLength, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                  return false;
                }

                @Override
                public boolean onEarMonitoringAudioFrame(int audioFrameType, int samples, int byteLength, int channels, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                    return false;
                }

                @Override
                public boolean onPublishAudioFrame(String channelId, int userId, int audioFrameType, int samples, int byteLength, int sampleRate, ByteBuffer data, long renderTimeMs, int bufferLength) {
                    return false;
                }

                @Override
                public int getObservedAudioFramePosition() {
                    return 0;
                }

                @Override
                public AudioParams getRecordAudioParams() {
                    return null;
                }

                @Override
                public AudioParams getPlaybackAudioParams() {
                    return null;
                }

                @Override
                public AudioParams getMixedAudioParams() {
                    return null;
                }

                @Override
                public AudioParams getEarMonitoringAudioParams() {
                    return null;
                }

                @Override
                public AudioParams getPublishAudioParams() {
                    return null;
                }

            });
            // Frame formats are fixed right after registration: capture and playback frames at
            // 44100 Hz mono with 1024 samples per callback, about 23.2 ms of audio each (1024 /
            // 44100), and pre-mix playback frames at 44100 Hz mono, which is the format RecordInfo
            // receives.
            mRtcEngine.setRecordingAudioFrameParameters(44100, 1, 0, 1024);
            mRtcEngine.setPlaybackAudioFrameParameters(44100, 1, 2, 1024);
            mRtcEngine.setPlaybackAudioFrameBeforeMixingParameters(44100, 1);
        });

        // This only reflects whether create assigned an engine; it does not confirm that the
        // observer or frame parameters were applied.
        return mRtcEngine != null;
    }

    /**
     * Returns false when there is no engine to destroy.
     */
    public static boolean destroyShengwang() {
        if (mRtcEngine != null) {
            // The handler is detached before leaving so that events raised during leave and
            // teardown are not forwarded, and the field and callback id are cleared at once so
            // that nothing keeps using them while destruction runs.
            mRtcEngine.removeHandler(mRtcEventHandler);
            mRtcEngine.leaveChannel();
            mRtcEngine = null;
            mRtcCallback = -1;
            // The flag goes up before the thread starts, so an initShengwang arriving in between
            // cannot create a second engine while the static RtcEngine.destroy is still running.
            synchronized (_destroyLock){
                _bDestroying = true;
            }
            // 在后台线程中销毁引擎，销毁期间不允许重新初始化
            new Thread(()->{
                // The static destroy acts on the engine the SDK holds, not on the reference
                // already cleared above.
                RtcEngine.destroy();
                synchronized (_destroyLock){
                    // Clearing the flag under the same lock lets the next initShengwang see it and
                    // proceed.
                    _bDestroying = false;
                }
            }).start();

            return true;
        }
        return false;
    }


    /**
     * Any int is stored as is; events go to it until destroyShengwang resets it to -1.
     */
    public static void registerShengwangCallback(int _mRtcCallback) {
        mRtcCallback = _mRtcCallback;
    }


    /**
     * Sets up an audio-only echo test in the given channel, with video switched off explicitly and
     * recordTime used as intervalInSeconds.
     */
    public static int startEchoTest(String token, String channel, int recordTime) {
        EchoTestConfiguration config = new EchoTestConfiguration();
        config.enableAudio = true;
        config.enableVideo = false;
        config.token = token; //可以填写动态密钥
        config.channelId = channel;
        config.intervalInSeconds = recordTime;
        return mRtcEngine.startEchoTest(config);
    }

    public static int stopEchoTest() {
        return mRtcEngine.stopEchoTest();
    }


    /**
     * Builds the probe config as an empty anonymous subclass of LastmileProbeConfig and copies the
     * four arguments into it; results come back through onLastmileQuality and
     * onLastmileProbeResult.
     */
    public static int startLastmileProbeTest(boolean probeUplink, boolean probeDownlink, int expectedUplinkBitrate, int expectedDownlinkBitrate) {
        LastmileProbeConfig config = new LastmileProbeConfig() {};
        config.probeUplink = probeUplink;
        config.probeDownlink = probeDownlink;
        config.expectedUplinkBitrate = expectedUplinkBitrate;
        config.expectedDownlinkBitrate = expectedDownlinkBitrate;
        return mRtcEngine.startLastmileProbeTest(config);
    }

    public static int stopLastmileProbeTest() {
        return mRtcEngine.stopLastmileProbeTest();
    }


    /**
     * 预加载频道
     * @return 0: 方法调用成功
     *  <0: 方法调用失败
     */

    public static int preloadChannel(String token, String channel, int uid) {
        // updatePreloadChannelToken later replaces the token passed here.
        return mRtcEngine.preloadChannel(token, channel, uid);
    }


    /**
     * 加入频道
     * @param channelMediaOptionsJSONStr 输入JSON的序列化字符串{
     *                             1、(必填)channelProfileBroadcasting   true => 直播，false=>通信
     *                             2、(必填)bBroadcaster   true => 主播，false=>观众
     *                             3、(必填)bUltraLowLatency  true => 超低延时，false=>低延时
     *                             4、(非必填)publishCustomAudioTrack
     *                             5、(非必填)publishScreenCaptureAudio
     *                             6、(非必填)publishCameraTrack
     *                             7、(非必填)publishScreenCaptureVideo
     *                             8、(非必填)publishCustomVideoTrack
     *                             9、(非必填)publishEncodedVideoTrack
     *                             10、(非必填)publishMediaPlayerAudioTrack
     *                             11、(非必填)publishMediaPlayerVideoTrack
     *                             12、(非必填)publishRhythmPlayerTrack
     *                             13、(非必填)isAudioFilterable
     *                             14、(非必填)autoSubscribeVideo
     *                             15、(非必填)isInteractiveAudience
     *                             16、(非必填)publishCustomAudioTrackId
     *                             17、(非必填)defaultVideoStreamType
     *                             18、(非必填)customVideoTrackId
     *                             19、(非必填)publishMediaPlayerId
     *                             20、(非必填)publishMicrophoneTrack
     *                             21、(非必填)enableAudioRecordingOrPlayout
     *                             22、(非必填)autoSubscribeAudio
     *                             }
     * @return
     */

    public static int joinChannel(String token, String channel, int uid, String channelMediaOptionsJSONStr) {

        //创建一个 ChannelMediaOptions 对象
        ChannelMediaOptions options = new ChannelMediaOptions();

        // The three required keys use getBoolean, which throws JSONException when a key is absent
        // or cannot be read as a boolean, so the assignments after a failing one are not made. The
        // optional keys use optBoolean and optInt and fall back to false, to 0, or to 1 for
        // defaultVideoStreamType. Example:
        // {"channelProfileBroadcasting":true,"bBroadcaster":true,"bUltraLowLatency":false,"publishMicrophoneTrack":true}
        // gives live broadcasting, broadcaster role, low latency, microphone published, and every
        // other flag false, autoSubscribeAudio included.
        CommonUtils.tryLogic(()->{
            JSONObject channelMediaOptionsJSON = new JSONObject(channelMediaOptionsJSONStr);
            options.channelProfile = channelMediaOptionsJSON.getBoolean("channelProfileBroadcasting") ? Constants.CHANNEL_PROFILE_LIVE_BROADCASTING : Constants.CHANNEL_PROFILE_COMMUNICATION;
            options.clientRoleType = channelMediaOptionsJSON.getBoolean("bBroadcaster") ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
            options.audienceLatencyLevel = channelMediaOptionsJSON.getBoolean("bUltraLowLatency") ? Constants.AUDIENCE_LATENCY_LEVEL_ULTRA_LOW_LATENCY: Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
            options.publishCustomAudioTrack = channelMediaOptionsJSON.optBoolean("publishCustomAudioTrack", false);
            options.publishScreenCaptureAudio = channelMediaOptionsJSON.optBoolean("publishScreenCaptureAudio", false);
            options.publishCameraTrack = channelMediaOptionsJSON.optBoolean("publishCameraTrack", false);
            options.publishScreenCaptureVideo = channelMediaOptionsJSON.optBoolean("publishScreenCaptureVideo", false);
            options.publishCustomVideoTrack = channelMediaOptionsJSON.optBoolean("publishCustomVideoTrack", false);
            options.publishEncodedVideoTrack = channelMediaOptionsJSON.optBoolean("publishEncodedVideoTrack", false);
            options.publishMediaPlayerAudioTrack = channelMediaOptionsJSON.optBoolean("publishMediaPlayerAudioTrack", false);
            options.publishMediaPlayerVideoTrack = channelMediaOptionsJSON.optBoolean("publishMediaPlayerVideoTrack", false);
            options.publishRhythmPlayerTrack = channelMediaOptionsJSON.optBoolean("publishRhythmPlayerTrack", false);
            options.isAudioFilterable = channelMediaOptionsJSON.optBoolean("isAudioFilterable", false);
            options.autoSubscribeVideo = channelMediaOptionsJSON.optBoolean("autoSubscribeVideo", false);
            options.isInteractiveAudience = channelMediaOptionsJSON.optBoolean("isInteractiveAudience", false);
            options.publishCustomAudioTrackId = channelMediaOptionsJSON.optInt("publishCustomAudioTrackId", 0);
            options.defaultVideoStreamType = channelMediaOptionsJSON.optInt("defaultVideoStreamType", 1);
            options.customVideoTrackId = channelMediaOptionsJSON.optInt("customVideoTrackId", 0);
            options.publishMediaPlayerId = channelMediaOptionsJSON.optInt("publishMediaPlayerId", 0);
            options.publishMicrophoneTrack = channelMediaOptionsJSON.optBoolean("publishMicrophoneTrack", false);
            options.enableAudioRecordingOrPlayout = channelMediaOptionsJSON.optBoolean("enableAudioRecordingOrPlayout", false);
            options.autoSubscribeAudio = channelMediaOptionsJSON.optBoolean("autoSubscribeAudio", false);
        });

        // The result is the SDK's immediate return code; the join itself is reported later through
        // onJoinChannelSuccess or onError.
        return mRtcEngine.joinChannel(token, channel, uid, options);
    }

    /**
     * Leaves the channel but keeps the engine and the registered callback, unlike
     * destroyShengwang.
     */
    public static int leaveChannel() {
        return mRtcEngine.leaveChannel();
    }

    /**
     * Partial update: each key is applied only when present, so {"publishMicrophoneTrack":false}
     * changes just that option and leaves the rest as a new ChannelMediaOptions has them. Unlike
     * joinChannel, none of the keys is required here.
     */
    public static int updateChannelMediaOptionsNew(String presetChannelMediaOptionsJSONStr) {
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        CommonUtils.tryLogic(()->{
            JSONObject channelMediaOptionsJSON = new JSONObject(presetChannelMediaOptionsJSONStr);
            // getBoolean can still throw when the key is present but its value is not a boolean,
            // which ends the block before any later keys are read.
            if(channelMediaOptionsJSON.has("channelProfileBroadcasting")) {
                channelMediaOptions.channelProfile = channelMediaOptionsJSON.getBoolean("channelProfileBroadcasting") ? Constants.CHANNEL_PROFILE_LIVE_BROADCASTING : Constants.CHANNEL_PROFILE_COMMUNICATION;
            }
            if(channelMediaOptionsJSON.has("bBroadcaster")) {
                channelMediaOptions.clientRoleType = channelMediaOptionsJSON.getBoolean("bBroadcaster") ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
            }
            if(channelMediaOptionsJSON.has("bUltraLowLatency")) {
                channelMediaOptions.audienceLatencyLevel = channelMediaOptionsJSON.getBoolean("bUltraLowLatency") ? Constants.AUDIENCE_LATENCY_LEVEL_ULTRA_LOW_LATENCY: Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
            }
            if(channelMediaOptionsJSON.has("publishCustomAudioTrack")) {
                // Inside a has() guard the false fallback only matters when the stored value
                // cannot be read as a boolean.
                channelMediaOptions.publishCustomAudioTrack = channelMediaOptionsJSON.optBoolean("publishCustomAudioTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishScreenCaptureAudio")){
                channelMediaOptions.publishScreenCaptureAudio = channelMediaOptionsJSON.optBoolean("publishScreenCaptureAudio", false);
            }
            if(channelMediaOptionsJSON.has("publishCameraTrack")) {
                channelMediaOptions.publishCameraTrack = channelMediaOptionsJSON.optBoolean("publishCameraTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishScreenCaptureVideo")) {
                channelMediaOptions.publishScreenCaptureVideo = channelMediaOptionsJSON.optBoolean("publishScreenCaptureVideo", false);
            }
            if(channelMediaOptionsJSON.has("publishCustomVideoTrack")) {
                channelMediaOptions.publishCustomVideoTrack = channelMediaOptionsJSON.optBoolean("publishCustomVideoTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishEncodedVideoTrack")) {
                channelMediaOptions.publishEncodedVideoTrack = channelMediaOptionsJSON.optBoolean("publishEncodedVideoTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishMediaPlayerAudioTrack")) {
                channelMediaOptions.publishMediaPlayerAudioTrack = channelMediaOptionsJSON.optBoolean("publishMediaPlayerAudioTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishMediaPlayerVideoTrack")) {
                channelMediaOptions.publishMediaPlayerVideoTrack = channelMediaOptionsJSON.optBoolean("publishMediaPlayerVideoTrack", false);
            }
            if(channelMediaOptionsJSON.has("publishRhythmPlayerTrack")) {
                channelMediaOptions.publishRhythmPlayerTrack = channelMediaOptionsJSON.optBoolean("publishRhythmPlayerTrack", false);
            }
            if(channelMediaOptionsJSON.has("isAudioFilterable")){
                channelMediaOptions.isAudioFilterable = channelMediaOptionsJSON.optBoolean("isAudioFilterable", false);
            }
            if(channelMediaOptionsJSON.has("autoSubscribeVideo")){
                channelMediaOptions.autoSubscribeVideo = channelMediaOptionsJSON.optBoolean("autoSubscribeVideo", false);
            }
            if(channelMediaOptionsJSON.has("isInteractiveAudience")){
                channelMediaOptions.isInteractiveAudience = channelMediaOptionsJSON.optBoolean("isInteractiveAudience", false);
            }
            if(channelMediaOptionsJSON.has("publishCustomAudioTrackId")){
                channelMediaOptions.publishCustomAudioTrackId = channelMediaOptionsJSON.optInt("publishCustomAudioTrackId", 0);
            }
            if(channelMediaOptionsJSON.has("defaultVideoStreamType")){
                // Keeps the same fallback of 1 that joinChannel uses.
                channelMediaOptions.defaultVideoStreamType = channelMediaOptionsJSON.optInt("defaultVideoStreamType", 1);
            }
            if(channelMediaOptionsJSON.has("customVideoTrackId")){
                channelMediaOptions.customVideoTrackId = channelMediaOptionsJSON.optInt("customVideoTrackId", 0);
            }
            if(channelMediaOptionsJSON.has("publishMediaPlayerId")){
                channelMediaOptions.publishMediaPlayerId = channelMediaOptionsJSON.optInt("publishMediaPlayerId", 0);
            }
            if(channelMediaOptionsJSON.has("publishMicrophoneTrack")){
                channelMediaOptions.publishMicrophoneTrack = channelMediaOptionsJSON.optBoolean("publishMicrophoneTrack", false);
            }
            if(channelMediaOptionsJSON.has("enableAudioRecordingOrPlayout")){
                channelMediaOptions.enableAudioRecordingOrPlayout = channelMediaOptionsJSON.optBoolean("enableAudioRecordingOrPlayout", false);
            }
            if(channelMediaOptionsJSON.has("autoSubscribeAudio")){
                channelMediaOptions.autoSubscribeAudio = channelMediaOptionsJSON.optBoolean("autoSubscribeAudio", false);
            }
        });
        return mRtcEngine.updateChannelMediaOptions(channelMediaOptions);
    }

    /**
     * Switches local capture on or off; the resulting state changes arrive through
     * onLocalAudioStateChanged.
     */
    public static int enableLocalAudio(boolean enabled) {
        return mRtcEngine.enableLocalAudio(enabled);
    }

    /**
     * Used in response to onRequestToken or onTokenPrivilegeWillExpire, with a token obtained by
     * the script.
     */
    public static int renewToken(String newToken) {
        return mRtcEngine.renewToken(newToken);
    }

    public static int updatePreloadChannelToken(String newToken) {
        return mRtcEngine.updatePreloadChannelToken(newToken);
    }


    /**
     * Takes a raw SDK channel profile code, whereas joinChannel derives the profile from a
     * boolean.
     */
    public static int setChannelProfile(int profile) {
        return mRtcEngine.setChannelProfile(profile);
    }


    /**
     *
     * @param bBroadcaster 角色
     * @param bUltraLowLatency 超低延迟
     * @return int
     */
    public static int setClientRole(boolean bBroadcaster, boolean bUltraLowLatency) {
        // Example: setClientRole(false, true) requests the audience role with ultra-low latency;
        // setClientRole(true, false) requests the broadcaster role, and a low latency level is
        // sent along with it too. The outcome arrives through onClientRoleChanged or
        // onClientRoleChangeFailed.
        ClientRoleOptions clientRoleOptions = new ClientRoleOptions();
        clientRoleOptions.audienceLatencyLevel = bUltraLowLatency ? Constants.AUDIENCE_LATENCY_LEVEL_ULTRA_LOW_LATENCY: Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
        return mRtcEngine.setClientRole(bBroadcaster ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE, clientRoleOptions);
    }


    /**
     * 音量提示
     * @param interval   指定音量提示的时间间隔：
     *                   <= 0: 禁用音量提示功能
     *                   > 0: 提示间隔，单位为毫秒
     * @param smooth 平滑系数
     * @param reportVad boolean
     */
    public static int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        // Reports arrive as onAudioVolumeIndication once per interval; interval 200 gives about
        // five reports a second.
        return mRtcEngine.enableAudioVolumeIndication(interval, smooth, reportVad);
    }

    /**
     * Stops or resumes publishing the local stream without touching capture, whereas
     * enableLocalAudio switches capture itself.
     */
    public static int muteLocalAudioStream(boolean mute) {
        return mRtcEngine.muteLocalAudioStream(mute);
    }

    /**
     * Applies to one remote uid on this device; muteAllRemoteAudioStreams covers every remote user
     * at once.
     */
    public static int muteRemoteAudioStream(int uid, boolean mute) {
        return mRtcEngine.muteRemoteAudioStream(uid, mute);
    }

    public static int muteAllRemoteAudioStreams(boolean mute) {
        return mRtcEngine.muteAllRemoteAudioStreams(mute);
    }

    public static int adjustPlaybackSignalVolume(int volume) {
        return mRtcEngine.adjustPlaybackSignalVolume(volume);
    }

    /**
     * 调节本地播放指定远端用户的音量
     * @param uid  需要调节音量的远端音频流的用户 ID
     * @param volume  音量值。
     * @return
     */
    public static int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return mRtcEngine.adjustUserPlaybackSignalVolume(uid, volume);
    }

    public static int enableInEarMonitoring(boolean enabled) { return mRtcEngine.enableInEarMonitoring(enabled);}

    public static int setInEarMonitoringVolume(int volume) { return mRtcEngine.setInEarMonitoringVolume(volume);}


    public static int adjustRecordingSignalVolume(int volume) {
        return mRtcEngine.adjustRecordingSignalVolume(volume);
    }

    /**
     * profile and scenario are raw SDK codes; setAudioScenario changes only the scenario, while
     * initShengwang's audioScenario argument sets the initial one.
     */
    public static int setAudioProfile(int profile, int scenario) {
        return mRtcEngine.setAudioProfile(profile, scenario);
    }

    public static int setAudioScenario(int scenario) {
        return mRtcEngine.setAudioScenario(scenario);
    }

    /**
     * The effect manager returns a double, which is narrowed to float here.
     */
    public static float getEffectsVolume() {
        return  (float) mRtcEngine.getAudioEffectManager().getEffectsVolume();
    }

    public static int setEffectsVolume(float volume) {
        return mRtcEngine.getAudioEffectManager().setEffectsVolume(volume);
    }

    /**
     * 设置指定音效的音量
     * @param soundId
     * @param volume
     */
    public static int setVolumeOfEffect(int soundId, float volume) {
        return mRtcEngine.getAudioEffectManager().setVolumeOfEffect(soundId, volume);
    }

    /**
     * Loading by soundId lets a later playEffect with the same soundId start from the already
     * loaded file.
     */
    public static int preloadEffect(int soundId, String filePath, int startPos) {
        return mRtcEngine.getAudioEffectManager().preloadEffect(soundId, filePath, startPos);
    }

    public static int unloadEffect(int soundId) {
        return mRtcEngine.getAudioEffectManager().unloadEffect(soundId);
    }

    /**
     * soundId ties this playback to stopEffect, pauseEffect, resumeEffect, setVolumeOfEffect and
     * the onAudioEffectFinished event; publish decides whether the effect is sent to the channel
     * or only heard locally.
     */
    public static int playEffect(int soundId, String filePath, int loopCount, float pitch, float pan, float gain, boolean publish, int startPos) {
      return mRtcEngine.getAudioEffectManager().playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish, startPos);
    }

    public static int stopEffect(int soundId) {
        return mRtcEngine.getAudioEffectManager().stopEffect(soundId);
    }

    /**
     * The three all-effects calls act on every soundId at once rather than on one.
     */
    public static int stopAllEffects() {
        return mRtcEngine.getAudioEffectManager().stopAllEffects();
    }

    public static int pauseEffect(int soundId) {
        return mRtcEngine.getAudioEffectManager().pauseEffect(soundId);
    }

    public static int pauseAllEffects() {
        return mRtcEngine.getAudioEffectManager().pauseAllEffects();
    }

    public static int resumeEffect(int soundId) {
        return mRtcEngine.getAudioEffectManager().resumeEffect(soundId);
    }

    public static int resumeAllEffects() {
        return mRtcEngine.getAudioEffectManager().resumeAllEffects();
    }

    /**
     * 开始混音
     * @param filePath 音乐文件路径
     * @param loopback 是否只在本地播放
     * @param cycle 播放次数
     * @param startPos 开始播放位置
     * @return 返回值
     */
    public static int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        // Progress and the end of this playback come back through onAudioMixingStateChanged,
        // onAudioMixingPositionChanged and onAudioMixingFinished.
        return mRtcEngine.startAudioMixing(filePath, loopback, cycle, startPos);
    }

    public static int pauseAudioMixing() {
        return mRtcEngine.pauseAudioMixing();
    }

    public static int resumeAudioMixing() {
        return mRtcEngine.resumeAudioMixing();
    }

    public static int stopAudioMixing() {
        return mRtcEngine.stopAudioMixing();
    }

    /**
     * Duration and current position are in milliseconds, as is the pos given to
     * setAudioMixingPosition.
     */
    public static int getAudioMixingDuration() {
        return mRtcEngine.getAudioMixingDuration();
    }

    public static int getAudioMixingCurrentPosition() {
        return mRtcEngine.getAudioMixingCurrentPosition();
    }

    public static int setAudioMixingPosition(int pos) {
        return mRtcEngine.setAudioMixingPosition(pos);
    }

    /**
     * Publish volume is what remote users hear of the mixed music; playout volume, set below, is
     * what this device plays.
     */
    public static int adjustAudioMixingPublishVolume(int volume){
        return mRtcEngine.adjustAudioMixingPublishVolume(volume);
    }

    public static int adjustAudioMixingPlayoutVolume(int volume) {
        return mRtcEngine.adjustAudioMixingPlayoutVolume(volume);
    }

    /**
     * This overload takes no argument and sets nothing: it reads the current publish volume,
     * pairing with getAudioMixingPlayoutVolume.
     */
    public static int adjustAudioMixingPublishVolume() {
        return mRtcEngine.getAudioMixingPublishVolume();
    }

    public static int getAudioMixingPlayoutVolume() { return mRtcEngine.getAudioMixingPlayoutVolume();}

    /**
     * Read by the audio observer on every pre-mix playback frame, under the class lock that
     * startRecord and stopRecordAndSaveToMp3 hold. It is set by startRecord and cleared by
     * stopRecordAndSaveToMp3.
     */
    static RecordInfo __recordInfo;
    /**
     * Returns false and keeps no recording when the new RecordInfo has no fos. Calling it again
     * saves any active recording first, as stopRecordAndSaveToMp3 does.
     */
    public static synchronized boolean startRecord(int uid, String filePath, int callback) {
        stopRecordAndSaveToMp3();
        // The class lock is held from creation through the fos check, so the audio observer never
        // sees an instance that is about to be discarded.
        __recordInfo = new RecordInfo(uid, filePath, callback);
        if(__recordInfo.fos == null){
            __recordInfo = null;
            return false;
        }

        return true;
    }

    /**
     * saveToMp3 runs while the class lock is held, so the observer's next pre-mix frame waits
     * until saving finishes and no frame reaches the RecordInfo after it is cleared. With no
     * active recording this does nothing.
     */
    public static synchronized void stopRecordAndSaveToMp3(){
        if (__recordInfo != null){
            __recordInfo.saveToMp3();
            __recordInfo = null;
        }
    }

    /**
     * The music search runs on another thread and its result is delivered through the script
     * callback instead of being returned. A null list from MediaLoader yields an empty JSON array,
     * so the callback still runs with [].
     */
    public static void getExternalStorageAudioInfo(int minDuration, int maxDuration, final int scriptCallback) {
        CommonUtils.executeInAnotherThread(()->{
            List<LocalMedia> localMediaList = MediaLoader.searchMusics(CommonUtils.activity(), minDuration, maxDuration);
            JSONArray jsonLocalMediaList = new JSONArray();
            if(localMediaList != null){
                for(LocalMedia localMedia: localMediaList){
                    JSONObject jsonLocalMedia = new JSONObject();
                    // Each entry carries twelve keys, from Title through Id, in the order written
                    // here.
                    CommonUtils.tryLogic(()->{
                        jsonLocalMedia.put("Title", localMedia.getTitle());
                        jsonLocalMedia.put("Author", localMedia.getAuthor());
                        jsonLocalMedia.put("Artist", localMedia.getArtist());
                        jsonLocalMedia.put("Duration", localMedia.getDuration());
                        jsonLocalMedia.put("Path", localMedia.getPath());
                        jsonLocalMedia.put("RealPath", localMedia.getRealPath());
                        jsonLocalMedia.put("FileName", localMedia.getFileName());
                        jsonLocalMedia.put("Size", localMedia.getSize());
                        jsonLocalMedia.put("DateAddedTime", localMedia.getDateAddedTime());
                        jsonLocalMedia.put("DateModifiedTime", localMedia.getDateModifiedTime());
                        jsonLocalMedia.put("MimeType", localMedia.getMimeType());
                        jsonLocalMedia.put("Id", localMedia.getId());
                    });
                    jsonLocalMediaList.put(jsonLocalMedia);
                }
            }
            // Unlike the engine events, no event name precedes the argument; the array is the only
            // value passed.
            CommonUtils.callLocalScriptFunction(scriptCallback, jsonLocalMediaList);
        });
    }

    /**
     * Runs synchronously on the calling thread, unlike the media search above, with the current
     * activity as context.
     */
    public static boolean isUriFileExists(String uriStr){
       return MediaLoader.isUriFileExists(CommonUtils.activity(), uriStr);
    }


}
