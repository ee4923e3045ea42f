// Stand-in for the Agora RTC SDK's channel media options. A field left null is not given, so an
// update changes only the fields set.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Integer audienceLatencyLevel;
    public Boolean publishCustomAudioTrack;
    public Boolean publishScreenCaptureAudio;
    public Boolean publishCameraTrack;
    public Boolean publishScreenCaptureVideo;
    public Boolean publishCustomVideoTrack;
    public Boolean publishEncodedVideoTrack;
    public Boolean publishMediaPlayerAudioTrack;
    public Boolean publishMediaPlayerVideoTrack;
    public Boolean publishRhythmPlayerTrack;
    public Boolean isAudioFilterable;
    public Boolean autoSubscribeVideo;
    public Boolean isInteractiveAudience;
    public Integer publishCustomAudioTrackId;
    public Integer defaultVideoStreamType;
    public Integer customVideoTrackId;
    public Integer publishMediaPlayerId;
    public Boolean publishMicrophoneTrack;
    public Boolean enableAudioRecordingOrPlayout;
    public Boolean autoSubscribeAudio;
}
