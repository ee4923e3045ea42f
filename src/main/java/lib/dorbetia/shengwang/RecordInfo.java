/*
 * Collects the PCM frames of one user, buffers them as 16-bit samples and encodes them through
 * LameUtil into a single MP3 output file. onPlaybackAudioFrameBeforeMixing locks the format on the
 * first accepted frame, initialises the encoder with it, and appends each later frame to _records.
 * flush encodes whatever is buffered, and saveToMp3 ends the recording. Success or failure goes
 * back to a script function through the _callback handle. After the first error that handle
 * becomes -1, which makes later frames be ignored.
 */
package lib.dorbetia.shengwang;

import com.czt.mp3recorder.util.LameUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.cocos2dx.lib.CommonUtils;

// 用来辅助将pcm转为mp3存文件，输入为onPlaybackAudioFrameBeforeMixing的参数
public class RecordInfo {

    /**
     * Capacity of _records counted in samples (shorts), not bytes. A frame is also rejected when
     * its byte length exceeds this number.
     */
    static final int BUFFER_CACHE_SIZE = 5242880;

    /**
     * Script-side handle for the result callback; -1 means an error was already reported and
     * frames are dropped.
     */
    int _callback;
    int _uid;
    String _channelId;
    FileOutputStream fos;

    /**
     * Format of the first accepted frame. Every later frame must match it exactly, since the
     * encoder was initialised with these values.
     */
    int _type;
    int _samplesPerChannel;
    int _bytesPerSample;
    int _channels;
    int _samplesPerSec;

    /**
     * Interleaved samples waiting to be encoded; _len counts how many at the front are filled.
     */
    short[] _records = new short[BUFFER_CACHE_SIZE];
    int _len = 0;

    public RecordInfo(int uid, String path, int callback) {
        _uid = uid;
        _callback = callback;
        try {
            // If the file cannot be opened, the error is reported at once and fos stays null.
            // Because error also sets _callback to -1, every later frame is ignored.
            this.fos = new FileOutputStream(path);
        } catch (Exception e) {
            this.error(e.toString());
            this.fos = null;
        }
    }

    public void onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer buffer) {
        if (_uid != uid || _callback == -1) {
            return;
        }
        // A null _channelId means no frame has been accepted yet. saveToMp3 checks the same field
        // to decide whether anything was recorded.
        if (_channelId == null) {
            _channelId = channelId;
            _type = type;
            _samplesPerChannel = samplesPerChannel;
            _bytesPerSample = bytesPerSample;
            _channels = channels;
            _samplesPerSec = samplesPerSec;
            LameUtil.init(samplesPerSec, channels, samplesPerSec, 32, 7);
        } else if (!_channelId.equals(channelId) || _type != type || _samplesPerChannel != samplesPerChannel || _bytesPerSample != bytesPerSample || _channels != channels || _samplesPerSec != samplesPerSec) {
            this.error("params mot match");
            return;
        }

        // Expected byte size of the frame. For example, 480 samples per channel, 2 bytes per
        // sample and 2 channels give 1920 bytes, which must equal the buffer's remaining bytes and
        // become 960 shorts below.
        int byteLen = samplesPerChannel * bytesPerSample * channels;
        if (byteLen != buffer.remaining() || byteLen > BUFFER_CACHE_SIZE) {
            this.error("size mot match");
            return;
        }
        int shortLen = byteLen / 2;
        // An odd byte count cannot be split into 16-bit samples, so the frame is rejected.
        if (shortLen * 2 != byteLen) {
            this.error("shortLen mot match");
            return;
        }

        // When the frame would not fit behind the samples already buffered, the buffer is encoded
        // and emptied first, and _len starts again at 0.
        if (_records.length < _len + shortLen) {
            this.flush();
        }

        // Samples are read as little-endian 16-bit values. This changes the byte order setting of
        // the caller's buffer, and getShort advances its position.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < shortLen; ++i) {
            _records[_len + i] = buffer.getShort();
        }

        _len += shortLen;
    }

    void flush() {
        if (_len == 0) {
            return;
        }

        // Output room is 1.25 times the buffered sample count plus 7200 bytes; for 960 buffered
        // samples that is 1200 + 7200 = 8400 bytes.
        byte[] mp3_buffer = new byte[(int) (_len * 1.25 + 7200.0)];
        // The encoder takes each channel on its own, with the count of samples per channel.
        int samples = _len / _channels;
        // With 2 channels, left takes the even indexes and right the odd ones. With 1 channel both
        // arrays get the same sample, since i * 1 + 1 - 1 equals i.
        short[] left = new short[samples], right = new short[samples];
        for (int i = 0; i < samples; ++i) {
            left[i] = _records[i * _channels];
            right[i] = _records[i * _channels + _channels - 1];
        }
        // n is the number of MP3 bytes produced; a value of 0 or less is reported as a failed
        // conversion.
        int n = LameUtil.encode(left, right, samples, mp3_buffer);
        if (n > 0) {
            try {
                this.fos.write(mp3_buffer, 0, n);
            } catch (Exception e) {
                this.error(e.toString());
            }
        } else {
            this.error("convert to mp3 failed");
        }

        // The buffer is emptied even when encoding or writing failed, so those samples are
        // dropped.
        _len = 0;
    }

    void error(String msg) {
        // Reports failure with the message to the script handle, then sets the handle to -1, which
        // stops further callbacks and frame handling.
        CommonUtils.callLocalScriptFunction(_callback, false, msg);
        _callback = -1;
    }

    /**
     * Call once when recording ends. It writes the remaining samples and the encoder's last frames,
     * then closes the encoder and the file. It reports "no recording" when no frame was ever
     * accepted.
     */
    public void saveToMp3() {
        try {
            this.flush();
            // The encoder is initialised only once a frame has been accepted, so its last frames
            // are fetched and it is closed only in that case.
            if (_channelId != null) {
                byte[] mp3_buffer = new byte[7200];
                int n = LameUtil.flush(mp3_buffer);
                if (n > 0) {
                    this.fos.write(mp3_buffer, 0, n);
                }
                LameUtil.close();
            }
            if (this.fos != null) {
                this.fos.close();
            }

            // The result is reported only after the file is closed.
            if (_channelId == null) {
                this.error("no recording");
            } else {
                CommonUtils.callLocalScriptFunction(_callback, true);
            }
        } catch (IOException e) {
            this.error(e.toString());
        }
    }

}
