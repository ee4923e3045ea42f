// Stand-in for the Agora RTC SDK's event handler: the events the engine sends, and the stats and
// info they carry.
package io.agora.rtc2;

/**
 * Here this is an interface, so each handler must implement every callback; in the Agora SDK it is
 * an abstract class whose callbacks do nothing unless overridden.
 */
public interface IRtcEngineEventHandler {
    /**
     * RtcStats carries no fields here, unlike the SDK's, which reports the call's statistics.
     */
    class RtcStats {
    }

    class LocalAudioStats {
    }

    class RemoteAudioStats {
        public int uid;
        public int quality;
        public int networkTransportDelay;
        public int audioLossRate;
    }

    class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
        public double voicePitch;
    }

    class LastmileProbeResult {
        public static class LastmileProbeOneWayResult {
            public int packetLossRate;
            public int availableBandwidth;
        }

        public short state;
        public int rtt;
        public LastmileProbeOneWayResult uplinkReport = new LastmileProbeOneWayResult();
        public LastmileProbeOneWayResult downlinkReport = new LastmileProbeOneWayResult();
    }

    void onError(int err);

    void onLocalUserRegistered(int uid, String userAccount);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onRejoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel(RtcStats stats);

    void onClientRoleChanged(int oldRole, int newRole, ClientRoleOptions newRoleOptions);

    void onClientRoleChangeFailed(int reason, int currentRole);

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onConnectionStateChanged(int state, int reason);

    void onConnectionLost();

    void onRequestToken();

    void onTokenPrivilegeWillExpire(String token);

    void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume);

    void onActiveSpeaker(int uid);

    void onUserMuteAudio(int uid, boolean muted);

    void onLastmileQuality(int quality);

    void onLastmileProbeResult(LastmileProbeResult result);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onLocalAudioStateChanged(int state, int error);

    void onLocalAudioStats(LocalAudioStats stats);

    void onRemoteAudioStats(RemoteAudioStats stats);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onRtcStats(RtcStats stats);

    void onAudioMixingStateChanged(int state, int reasonCode);

    void onAudioMixingPositionChanged(long position);

    void onAudioMixingFinished();

    void onAudioEffectFinished(int soundId);
}
