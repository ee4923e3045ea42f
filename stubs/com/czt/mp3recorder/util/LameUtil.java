// Replacement for the native LAME wrapper, which is not served: one encoder for the process, handed
// on to jump3r (a pure-Java LAME), so the frames written are real MP3.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels;

    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        channels = inChannel;
        Map<String, Object> mp3 = new HashMap<>();
        mp3.put(LameEncoder.P_BITRATE, outBitrate);
        mp3.put(LameEncoder.P_QUALITY, quality);
        mp3.put(LameEncoder.P_CHMODE, inChannel == 1 ? "mono" : "jointstereo");
        encoder = new LameEncoder(new AudioFormat(inSamplerate, 16, inChannel, true, false),
                new AudioFormat(LameEncoder.MPEG1L3, outSamplerate, -1, inChannel, -1, -1, false, mp3));
    }

    /** Encodes samples per channel from the left and right buffers; returns the MP3 bytes written. */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, j = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                short s = c == 0 ? bufferLeft[i] : bufferRight[i];
                pcm[j++] = (byte) s;
                pcm[j++] = (byte) (s >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    public static synchronized int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        encoder.close();
    }
}
