/*
 * Keeps one instance, created lazily under the class lock. Each check runs on a new thread, so the
 * listener is called on that thread, not on the caller's.
 */
package utils.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Checks the microphone by recording briefly on another thread: the permission counts as granted
 * when the recorder starts and hands back samples.
 */
public class AudioPermissionUtils {
    private static AudioPermissionUtils instance;

    public interface AuidioPermissionListener {
        void endOfCheck(boolean isGranted);
    }

    public static synchronized AudioPermissionUtils getinstance() {
        if (instance == null) {
            instance = new AudioPermissionUtils();
        }
        return instance;
    }

    public void isHasAudioRecordingPermission(final AuidioPermissionListener listener) {
        new Thread(() -> {
            boolean granted = false;
            AudioRecord record = null;
            try {
                // 44100 Hz, mono, 16-bit. A negative error code from getMinBufferSize makes the
                // constructor throw, which counts as not granted.
                int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // A positive sample count means the microphone delivered data; 0 or a negative
                    // error code counts as denied.
                    granted = record.read(new short[size], 0, size) > 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (record != null) {
                    // Released in every case, so the microphone is free again once the check ends.
                    record.release();
                }
            }
            // Called exactly once per check, after the release, with false on any failure.
            listener.endOfCheck(granted);
        }).start();
    }
}
