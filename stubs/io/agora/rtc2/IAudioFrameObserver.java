// Stand-in for the Agora RTC SDK's raw audio observer: the engine hands it the audio frames.
package io.agora.rtc2;

import io.agora.rtc2.audio.AudioParams;

import java.nio.ByteBuffer;

public interface IAudioFrameObserver {
    boolean onRecordAudioFrame(String channelId, int userId, int type, int samplesPerChannel, int bytesPerSample, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    boolean onPlaybackAudioFrame(String channelId, int userId, int type, int samplesPerChannel, int bytesPerSample, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    boolean onPlaybackAudioFrameBeforeMixing(String channelId, int userId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    boolean onMixedAudioFrame(String channelId, int userId, int type, int samplesPerChannel, int bytesPerSample, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    boolean onPublishAudioFrame(String channelId, int userId, int type, int samplesPerChannel, int bytesPerSample, int samplesPerSec, ByteBuffer buffer, long renderTimeMs, int bufferLength);

    int getObservedAudioFramePosition();

    AudioParams getRecordAudioParams();

    AudioParams getPlaybackAudioParams();

    AudioParams getMixedAudioParams();

    AudioParams getEarMonitoringAudioParams();

    AudioParams getPublishAudioParams();
}
