// Stand-in for the Agora RTC SDK's audio-effect manager. It plays nothing: the volumes are kept,
// and an effect played once is finished at once, so its end is reported to the handlers.
package io.agora.rtc2;

public class IAudioEffectManager {
    private final RtcEngine engine;
    private double effectsVolume = 100;

    IAudioEffectManager(RtcEngine engine) {
        this.engine = engine;
    }

    public double getEffectsVolume() {
        return effectsVolume;
    }

    public int setEffectsVolume(double volume) {
        if (volume < 0 || volume > 100) return RtcEngine.ERR_INVALID_ARGUMENT;
        effectsVolume = volume;
        return 0;
    }

    public int setVolumeOfEffect(int soundId, double volume) {
        return volume < 0 || volume > 100 ? RtcEngine.ERR_INVALID_ARGUMENT : 0;
    }

    public int preloadEffect(int soundId, String filePath, int startPos) {
        return 0;
    }

    public int unloadEffect(int soundId) {
        return 0;
    }

    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish, int startPos) {
        if (loopCount == 0) engine.fire(h -> h.onAudioEffectFinished(soundId));
        return 0;
    }

    public int stopEffect(int soundId) {
        return 0;
    }

    public int stopAllEffects() {
        return 0;
    }

    public int pauseEffect(int soundId) {
        return 0;
    }

    public int pauseAllEffects() {
        return 0;
    }

    public int resumeEffect(int soundId) {
        return 0;
    }

    public int resumeAllEffects() {
        return 0;
    }
}
