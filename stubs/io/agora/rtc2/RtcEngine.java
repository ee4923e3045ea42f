// Stand-in for the Agora RTC engine (voice engine and server). It sends and plays no audio: it
// keeps what the calls set and answers them with the events a real engine sends to its handlers,
// carrying the values of the call, on the calling thread. There are no remote users; the remote
// side's audio reaches the registered observer through audioFrameObserver(), which tests use.
package io.agora.rtc2;

import android.text.TextUtils;

import io.agora.rtc2.internal.LastmileProbeConfig;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_REFUSED = -5;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    static final int MIXING_PLAYING = 710, MIXING_PAUSED = 711, MIXING_STOPPED = 713, MIXING_FAILED = 714;
    static final int MIXING_REASON_CAN_NOT_OPEN = 701;

    private static RtcEngine instance;

    private final List<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private final IAudioEffectManager effectManager = new IAudioEffectManager(this);
    private IAudioFrameObserver observer;
    private String channel;
    private int role = Constants.CLIENT_ROLE_AUDIENCE;
    private int latency = Constants.AUDIENCE_LATENCY_LEVEL_ULTRA_LOW_LATENCY;
    private boolean echoTest;
    private int mixingState = MIXING_STOPPED;
    private int mixingPosition;
    private int mixingPlayoutVolume = 100;
    private int mixingPublishVolume = 100;

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config.mContext == null || TextUtils.isEmpty(config.mAppId)) {
            throw new Exception("Failed to initialize the RTC engine: no context or app id");
        }
        instance = new RtcEngine();
        instance.handlers.add(config.mEventHandler);
        return instance;
    }

    /**
     * Only drops the static reference; the SDK's destroy also releases the engine, while here an
     * instance a caller still holds keeps working.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    /** The observer the app registered on the current engine, or null. */
    public static synchronized IAudioFrameObserver audioFrameObserver() {
        return instance == null ? null : instance.observer;
    }

    void fire(Consumer<IRtcEngineEventHandler> event) {
        for (IRtcEngineEventHandler h : handlers) event.accept(h);
    }

    private static int volume(int value, int max) {
        return value < 0 || value > max ? ERR_INVALID_ARGUMENT : 0;
    }

    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        this.observer = observer;
        return 0;
    }

    /**
     * This and the next two calls ignore their arguments; in the SDK they set the sample rate,
     * channels and samples per call of the frames given to the observer.
     */
    public int setRecordingAudioFrameParameters(int sampleRate, int channels, int mode, int samplesPerCall) {
        return 0;
    }

    public int setPlaybackAudioFrameParameters(int sampleRate, int channels, int mode, int samplesPerCall) {
        return 0;
    }

    public int setPlaybackAudioFrameBeforeMixingParameters(int sampleRate, int channels) {
        return 0;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (TextUtils.isEmpty(channelId)) return ERR_INVALID_ARGUMENT;
        if (channel != null) return ERR_JOIN_CHANNEL_REJECTED;
        updateChannelMediaOptions(options);
        channel = channelId;
        int id = uid != 0 ? uid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        fire(h -> h.onJoinChannelSuccess(channelId, id, 0));
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            fire(h -> h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        if (options.audienceLatencyLevel != null) latency = options.audienceLatencyLevel;
        if (options.clientRoleType != null) changeRole(options.clientRoleType);
        return 0;
    }

    public int setChannelProfile(int profile) {
        return channel != null ? ERR_REFUSED : 0;
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        latency = options.audienceLatencyLevel;
        changeRole(role);
        return 0;
    }

    private void changeRole(int newRole) {
        int oldRole = role;
        role = newRole;
        if (channel != null && oldRole != newRole) {
            ClientRoleOptions options = new ClientRoleOptions();
            options.audienceLatencyLevel = latency;
            fire(h -> h.onClientRoleChanged(oldRole, newRole, options));
        }
    }

    public int enableLocalAudio(boolean enabled) {
        fire(h -> h.onLocalAudioStateChanged(enabled ? 1 : 0, 0));
        return 0;
    }

    public int renewToken(String token) {
        return TextUtils.isEmpty(token) ? ERR_INVALID_ARGUMENT : 0;
    }

    public int preloadChannel(String token, String channelId, int uid) {
        return TextUtils.isEmpty(channelId) ? ERR_INVALID_ARGUMENT : 0;
    }

    public int updatePreloadChannelToken(String token) {
        return TextUtils.isEmpty(token) ? ERR_INVALID_ARGUMENT : 0;
    }

    /**
     * Reports once, at once, with one zeroed entry; the SDK repeats the report every interval
     * milliseconds while enabled.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        if (interval > 0) {
            IRtcEngineEventHandler.AudioVolumeInfo local = new IRtcEngineEventHandler.AudioVolumeInfo();
            fire(h -> h.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{local}, 0));
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean mute) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean mute) {
        // remote audio state: stopped (0) or decoding (2), by local mute (3) or unmute (4)
        fire(h -> h.onRemoteAudioStateChanged(uid, mute ? 0 : 2, mute ? 3 : 4, 0));
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean mute) {
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return volume(volume, 400);
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return volume(volume, 100);
    }

    public int adjustRecordingSignalVolume(int volume) {
        return volume(volume, 400);
    }

    public int enableInEarMonitoring(boolean enabled) {
        return 0;
    }

    public int setInEarMonitoringVolume(int volume) {
        return volume(volume, 400);
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setAudioScenario(int scenario) {
        return 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return effectManager;
    }

    public int startEchoTest(EchoTestConfiguration config) {
        if (echoTest || channel != null) return ERR_REFUSED;
        echoTest = true;
        return 0;
    }

    public int stopEchoTest() {
        if (!echoTest) return ERR_REFUSED;
        echoTest = false;
        return 0;
    }

    /**
     * Reports both results at once, with the expected bitrates echoed as available bandwidth; the
     * SDK measures the link and reports after a measuring period.
     */
    public int startLastmileProbeTest(LastmileProbeConfig config) {
        IRtcEngineEventHandler.LastmileProbeResult result = new IRtcEngineEventHandler.LastmileProbeResult();
        result.state = 1;
        result.uplinkReport.availableBandwidth = config.probeUplink ? config.expectedUplinkBitrate : 0;
        result.downlinkReport.availableBandwidth = config.probeDownlink ? config.expectedDownlinkBitrate : 0;
        fire(h -> h.onLastmileQuality(1));
        fire(h -> h.onLastmileProbeResult(result));
        return 0;
    }

    public int stopLastmileProbeTest() {
        return 0;
    }

    private void mixing(int state, int reason) {
        if (mixingState != state) {
            mixingState = state;
            fire(h -> h.onAudioMixingStateChanged(state, reason));
        }
    }

    public int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        if (filePath == null || !new File(filePath).isFile()) {
            mixing(MIXING_FAILED, MIXING_REASON_CAN_NOT_OPEN);
        } else {
            mixingPosition = startPos;
            mixing(MIXING_PLAYING, 0);
        }
        return 0;
    }

    public int pauseAudioMixing() {
        if (mixingState == MIXING_PLAYING) mixing(MIXING_PAUSED, 0);
        return 0;
    }

    public int resumeAudioMixing() {
        if (mixingState == MIXING_PAUSED) mixing(MIXING_PLAYING, 0);
        return 0;
    }

    public int stopAudioMixing() {
        if (mixingState == MIXING_PLAYING || mixingState == MIXING_PAUSED) mixing(MIXING_STOPPED, 0);
        return 0;
    }

    /**
     * Always 0, where the SDK gives the mixing file's length in milliseconds; the mixing position
     * also never advances by itself, and no position or finished events are sent.
     */
    public int getAudioMixingDuration() {
        return 0;
    }

    public int getAudioMixingCurrentPosition() {
        return mixingPosition;
    }

    public int setAudioMixingPosition(int pos) {
        mixingPosition = pos;
        return 0;
    }

    public int adjustAudioMixingPublishVolume(int volume) {
        if (volume(volume, 100) == 0) mixingPublishVolume = volume;
        return volume(volume, 100);
    }

    public int adjustAudioMixingPlayoutVolume(int volume) {
        if (volume(volume, 100) == 0) mixingPlayoutVolume = volume;
        return volume(volume, 100);
    }

    public int getAudioMixingPlayoutVolume() {
        return mixingPlayoutVolume;
    }

    public int getAudioMixingPublishVolume() {
        return mixingPublishVolume;
    }
}
