/*
 * A lock-free queue is shared between the recording side, which copies each read into it through
 * addTask, and this thread, which drains it through LameUtil into the output file. The thread must
 * be started before getHandler, since the Handler is built on its looper. The stop message closes
 * the file and the encoder, tells the listener and quits the thread, so one instance serves one
 * recording.
 */
package utils.record;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Encodes the recorded PCM to MP3 on its own thread. Each position notification of the recorder
 * encodes what has been queued; the stop message encodes the rest, flushes the encoder and closes
 * the file.
 */
public class EncoderThreat extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private final ConcurrentLinkedQueue<short[]> tasks = new ConcurrentLinkedQueue<>();
    private final FileOutputStream os;
    private final byte[] mp3Buffer;
    private final int channels;
    private Handler handler;

    public interface EndOfEncodeListener {
        void endOfEncode();
    }

    public EncoderThreat(File file, int bufferSize, int channels) throws IOException {
        super("EncoderThreat");
        this.channels = channels;
        os = new FileOutputStream(file);
        // Example: bufferSize 4096 gives 7200 + 4096 × 2 × 1.25 = 17440 bytes.
        mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            // getLooper waits for a started thread's looper; before start it returns null and
            // building the Handler fails.
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public void addTask(short[] rawData, int readSize) {
        // Keeps only the samples read, so later changes to the caller's array don't touch queued
        // data.
        tasks.add(Arrays.copyOf(rawData, readSize));
    }

    public void sendStopMessage(final EndOfEncodeListener listener) {
        getHandler().post(() -> {
            try {
                // Queued samples are encoded before the flush, so everything added before this
                // runs reaches the file.
                encodeTasks();
                int n = LameUtil.flush(mp3Buffer);
                if (n > 0) {
                    os.write(mp3Buffer, 0, n);
                }
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The encoder is closed and the listener told even if writing failed.
            LameUtil.close();
            listener.endOfEncode();
            quit();
        });
    }

    private void encodeTasks() throws IOException {
        short[] task;
        while ((task = tasks.poll()) != null) {
            // The encoder takes each channel on its own, with the count of samples per channel.
            int samples = task.length / channels;
            short[] left = new short[samples], right = new short[samples];
            for (int i = 0; i < samples; i++) {
                // With channels 1, both indexes pick the same sample, so left equals right. With
                // channels 2 and 6 values, samples is 3, left takes task[0,2,4] and right takes
                // task[1,3,5].
                left[i] = task[i * channels];
                right[i] = task[i * channels + channels - 1];
            }
            int n = LameUtil.encode(left, right, samples, mp3Buffer);
            if (n > 0) {
                os.write(mp3Buffer, 0, n);
            }
        }
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        try {
            // Drains whatever addTask has queued so far; later samples wait for the next
            // notification or the stop.
            encodeTasks();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
