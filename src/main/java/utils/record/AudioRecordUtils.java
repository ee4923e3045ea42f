/*
 * Records microphone audio on a worker thread, writes each buffer as little-endian PCM to a temp
 * file and passes it to an EncoderThreat that writes an MP3 temp file through LameUtil.
 * startRecordWork builds a RecordTask from JSON and then creates the recorder, the encoder and the
 * reader thread in that order. Recording ends when the recorder is stopped by stopRecord, the
 * length timer or the size limit; the encoder then finishes and notifyRecord renames or deletes
 * the files and resets all state. Results go as JSON to a main-looper Handler that forwards them
 * with CommonInterfaces.sendMessageToLua.
 */
package utils.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czt.mp3recorder.util.LameUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordUtils {
    public static int MAX_AUDIO_READ_COUNT_TO_TEST = 10;                //如果连续读取音频数据多次 而没有读取到 则表明没有录音权限

    private static String AUDIO_RECORD_TAG = "AUDIO_RECORD_TAG";        //录音的tag

    /**
     * Return codes of startRecordWork; the hardware code's value is also used as an exception
     * message so the catch block can recognise it.
     */
    private static int RECORD_START_SUCCESS = 0;                        //录音开始状态 成功
    private static int RECORD_START_ERROR_UNKNOWN = 1;                  //未知类型错误
    private static int RECORD_START_ERROR_RUNNING = 2;                  //已经正在录音中
    private static int RECORD_START_ERROR_INVALID = 3;                  //录音参数非法
    private static int RECORD_START_ERROR_HARDWARE = 4;                 //录音设备硬件故障
    private static int RECORD_START_ERROR_PERMINSSION = 5;              //没有录音权限


    /**
     * Used both as Message.what and as notifyType in the JSON, so the receiver can tell a finished
     * recording from a permission answer.
     */
    private static int NOTIFY_MESSAGE_RECORD = 1001;
    private static int NOTIFY_MESSAGE_PERMISSION = 1002;

    /**
     * Position-notification period in frames; getRecord rounds the read buffer up to a whole
     * multiple of it.
     */
    private static final int FRAME_COUNT = 160; //每次处理的帧数


    private Context context;

    private AudioRecord audioRecord = null;
    private RecordTask currentTask = null;
    private Handler resultHandler = null;
    private static AudioRecordUtils audioUtils = null;

    DataOutputStream pcmTempOutputStream = null;
    /**
     * Replaced in getRecord by an array of the task's bufferMinSize; the reader thread refills the
     * same array on every read and hands it to the encoder.
     */
    private short[] recorderBuffer = new short[1024];
    private EncoderThreat encoderThreat = null;

    /**
     * Lazily creates one shared instance; the first context passed is kept and later ones are
     * ignored until resetRecord(true) drops the instance.
     */
    public static AudioRecordUtils getInstance(Context context) {
        if (audioUtils == null) {
            audioUtils = new AudioRecordUtils(context);
        }
        return audioUtils;
    }

    private AudioRecordUtils(Context context) {
        this.context = context;
        resultHandler = new ResultHandler();
    }

    class NotifyMessage {
        public NotifyMessage(String tag, int type, String message) {
            this.tag = tag;
            this.type = type;
            this.message = message;
        }

        String tag;
        int type;
        String message;
    }

    private class ResultHandler extends Handler {
        /**
         * Bound to the main looper, so results posted from the reader, timer or encoder threads
         * are handled on the main thread.
         */
        public ResultHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NotifyMessage message = (NotifyMessage) msg.obj;
            // Forwards the tag, the message code as a string (for example "1001") and the JSON
            // payload; the 1 is passed unchanged.
            CommonInterfaces.sendMessageToLua(message.tag, 1, String.valueOf(msg.what), message.message);
        }
    }

    /**
     * On success the MP3 temp file is renamed to the target file while the PCM temp file stays; on
     * failure all three files are deleted. A NOTIFY_MESSAGE_RECORD JSON is then posted and all
     * recorder state is reset; with no current task it only resets.
     */
    private synchronized void notifyRecord(boolean isSuccess, String msg) {
        if (currentTask == null) {
            resetRecord(false);
            return;
        }
        if (!isSuccess) {
            currentTask.getMp3TempFile().delete();
            currentTask.getPcmTempFile().delete();
            currentTask.getTargetFile().delete();
        } else {
            currentTask.getMp3TempFile().renameTo(currentTask.getTargetFile());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notifyType", NOTIFY_MESSAGE_RECORD);
            jsonObject.put("isSuccess", isSuccess);
            jsonObject.put("filePath", currentTask.getTargetFile().getAbsolutePath());
            jsonObject.put("fileSize", currentTask.getTargetFile().length());
            // Milliseconds since startTime, which include the time the encoder took to finish.
            jsonObject.put("recordTime", System.currentTimeMillis() - currentTask.startTime);
            jsonObject.put("taskTag", currentTask.taskTag);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = new Message();
        message.obj =  new NotifyMessage(currentTask.taskTag, NOTIFY_MESSAGE_RECORD, jsonObject.toString());
        message.what = NOTIFY_MESSAGE_RECORD;
        resultHandler.sendMessage(message);
        resetRecord(false);
    }

    public synchronized int startRecordWork(String jsonString) {
        try {
            // isRecording also stays true while an encoder exists, so a new start is refused until
            // notifyRecord has reset the previous task.
            if (currentTask != null && isRecording()) {
                return RECORD_START_ERROR_RUNNING;
            }

            // A recorder left from a stopped but not yet reset task is released before a new one
            // is built.
            if (audioRecord != null) {
                audioRecord.release();
            }

            JSONObject params;
            try {
                params = new JSONObject(jsonString);
            } catch (Exception e) {
                return RECORD_START_ERROR_INVALID;
            }
            // Order matters: getRecord reads currentTask and sizes recorderBuffer, and getEncoder
            // needs both the recorder and that buffer's length.
            currentTask = getTask(params);
            audioRecord = getRecord(currentTask);
            encoderThreat = getEncoder();
            audioRecord.startRecording();
            // Opened after startRecording; writeOutput also reads this stream's size for the
            // file-size limit.
            if (currentTask.savePcm) {
                pcmTempOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(currentTask.getPcmTempFile())));
            }

            new Thread() {
                public void run() {
                    try {
                        // If startRecording did not put the recorder into the recording state, the
                        // thread fails at once and notifyRecord reports the failure.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            throw new RuntimeException("audio record start failed");
                        }

                        int readCount = 0;
                        boolean isInvalidAudio = false;

                        while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            readCount += 1;

                            //从录音设备读取音频数据
                            int bufferReadResult = audioRecord.read(recorderBuffer, 0, currentTask.bufferMinSize);
                            if (bufferReadResult > 0) {
                                int volume = calculateRealVolume(bufferReadResult, recorderBuffer);
                                // Any read with a positive RMS volume sets isInvalidAudio and
                                // stores the volume that getVolume returns.
                                if (volume > 0) {
                                    isInvalidAudio = true;
                                    currentTask.currentVolume = volume;
                                }
                                writeOutput(bufferReadResult, recorderBuffer);
                            }
                            // With the default limit of 10, if none of the first 11 reads produced
                            // a positive volume the recording fails with this message.
                            if (readCount > MAX_AUDIO_READ_COUNT_TO_TEST && !isInvalidAudio) {
                                throw new RuntimeException("can record , but no volume");
                            }
                        }

                        //录音结束
                        if (currentTask.savePcm && pcmTempOutputStream != null) {
                            pcmTempOutputStream.close();
                        }

                        // Success is reported only from the encoder's end-of-encode callback, so
                        // the MP3 temp file is complete before notifyRecord renames it.
                        encoderThreat.sendStopMessage(new EncoderThreat.EndOfEncodeListener() {
                            @Override
                            public void endOfEncode() {
                                notifyRecord(true, "success");
                            }
                        });
                    } catch (Throwable throwable) {
                        // Any failure in the thread, including the no-volume check, deletes the
                        // task's files through notifyRecord(false, ...) with the exception
                        // message.
                        throwable.printStackTrace();
                        notifyRecord(false, throwable.getMessage());
                    }
                }
            }.start();

            //开启录音限制
            if (currentTask.maxAudioLength > 0) {
                // Daemon timer. maxAudioLength is in seconds, e.g. 60 gives a stop after 60000 ms.
                // It stops only this recording's recorder, never a later one.
                final AudioRecord record = audioRecord;
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            record.stop();
                        }
                    }
                }, currentTask.maxAudioLength * 1000);
            }

            // Set only after the thread and timer have started, so recordTime leaves out setup.
            currentTask.startTime = System.currentTimeMillis();
            return RECORD_START_SUCCESS;
        } catch (Exception e) {
            // getRecord throws RuntimeException("4") when the recorder fails to initialise;
            // matching that message maps it back to RECORD_START_ERROR_HARDWARE, and every other
            // exception gives RECORD_START_ERROR_UNKNOWN.
            if (String.valueOf(RECORD_START_ERROR_HARDWARE).equalsIgnoreCase(e.getMessage())) {
                return RECORD_START_ERROR_HARDWARE;
            }
            e.printStackTrace();
            return RECORD_START_ERROR_UNKNOWN;
        }
    }

    public int startRecord(String jsonString) {
        return startRecordWork(jsonString);
    }


    /**
     * Stopping the recorder ends the reader loop, which then finishes encoding and reports through
     * notifyRecord.
     */
    public boolean stopRecord() {
        if (isRecording()) {
            audioRecord.stop();
            return true;
        } else {
            return false;
        }
    }

    public boolean isRecording() {
        return (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) || encoderThreat!=null;
    }

    /**
     * Malformed or null JSON is treated as an empty object, so the default tag is used; the answer
     * arrives later as a NOTIFY_MESSAGE_PERMISSION message carrying hasPermission.
     */
    public void hasPermission(String jsonString) {
        JSONObject params;
        try {
            params = new JSONObject(jsonString);
        } catch (Exception e) {
            params = new JSONObject();
        }

        final String tag = params.optString("tag", "default_audio_record_permission_tag");
        AudioPermissionUtils.getinstance().isHasAudioRecordingPermission(new AudioPermissionUtils.AuidioPermissionListener() {
            @Override
            public void endOfCheck(boolean isGranted) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("notifyType", NOTIFY_MESSAGE_PERMISSION);
                    jsonObject.put("hasPermission", isGranted);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.obj = new NotifyMessage(tag, NOTIFY_MESSAGE_PERMISSION, jsonObject.toString());
                message.what = NOTIFY_MESSAGE_PERMISSION;
                resultHandler.sendMessage(message);
            }
        });
    }

    /**
     * Last positive RMS volume of the current task, or 0 when no task exists.
     */
    public int getVolume() {
        return currentTask != null ? currentTask.currentVolume : 0;
    }

    /**
     * Errors while stopping or closing are printed and the rest still runs; removeInstance also
     * drops the shared instance so the next getInstance builds a new one.
     */
    public void resetRecord(boolean removeInstance) {
        try {
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }

            if (audioRecord != null) {
                audioRecord.release();
            }
            if (pcmTempOutputStream != null) {
                pcmTempOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encoderThreat != null) {
            encoderThreat.quit();
        }
        audioRecord = null;
        currentTask = null;
        encoderThreat = null;
        if (removeInstance) {
            audioUtils = null;
        }
    }

    /**
     * An absent key, an empty value or a read error returns defaultStr, with a null default turned
     * into an empty string.
     */
    private String getParam(JSONObject params, String key, String defaultStr) {
        try {
            if (params.has(key)) {
                String value = params.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
        }
        return defaultStr == null ? "" : defaultStr;
    }

    /**
     * An absent key or a value that cannot be read as an int returns defaultInt.
     */
    private int getParam(JSONObject params, String key, int defaultInt) {
        try {
            if (params.has(key)) {
                return params.getInt(key);
            }
        } catch (Exception e) {
        }
        return defaultInt;
    }

    /**
     * 构造当前录音所需的录音任务和录音参数信息
     */
    private RecordTask getTask(JSONObject params) throws Exception {
        RecordTask recordTask = new RecordTask();
        recordTask.taskTag = getParam(params, "tag", recordTask.taskTag);
        recordTask.fileName = getParam(params, "name", recordTask.fileName);
        recordTask.directoryName = getParam(params, "path", recordTask.directoryName);
        recordTask.audioSource = getParam(params, "source", recordTask.audioSource);
        recordTask.sampleRate = getParam(params, "sample_rate", recordTask.sampleRate);
        recordTask.channelConfig = getParam(params, "channel_config", recordTask.channelConfig);
        // Only 2 selects 16-bit PCM; any other value, such as 1 or 3, selects 8-bit.
        int pcmFormat = getParam(params, "pcm_format", 2);
        recordTask.pcmFormat = pcmFormat == 2 ? PCMFormat.PCM_16BIT : PCMFormat.PCM_8BIT;
        recordTask.mp3Channel = getParam(params, "mp3_channel", recordTask.mp3Channel);
        recordTask.mp3Rate = getParam(params, "mp3_rate", recordTask.mp3Rate);
        recordTask.mp3Quality = getParam(params, "mp3_quality", recordTask.mp3Quality);
        recordTask.maxFileSize = getParam(params, "max_file_size", recordTask.maxFileSize);
        recordTask.maxAudioLength = getParam(params, "max_audio_length", recordTask.maxAudioLength);

        File directory = new File(recordTask.directoryName);
        // By precedence this reads (not a directory and mkdirs fails) or not writable; either case
        // falls back to the app's internal files directory.
        if (!directory.isDirectory() && !directory.mkdirs() || !directory.canWrite()) {
            recordTask.directoryName = context.getFilesDir().getAbsolutePath();
        }

        // Files left from an earlier recording with the same name are removed so the new run
        // starts empty.
        recordTask.getPcmTempFile().delete();
        recordTask.getMp3TempFile().delete();
        recordTask.getTargetFile().delete();
        return recordTask;
    }

    private AudioRecord getRecord(RecordTask task) throws Exception {
        // getMinBufferSize reports bad parameters as ERROR_BAD_VALUE or ERROR; both end the start
        // with the unknown-error code.
        currentTask.bufferMinSize = AudioRecord.getMinBufferSize(task.sampleRate, task.channelConfig, task.pcmFormat.getAudioFormat());
        if (currentTask.bufferMinSize == AudioRecord.ERROR_BAD_VALUE || currentTask.bufferMinSize == AudioRecord.ERROR) {
            throw new RuntimeException("Unable to getMinBufferSize");
        }

        AudioRecord audioRecord = new AudioRecord(task.audioSource, task.sampleRate, task.channelConfig, task.pcmFormat.getAudioFormat(), currentTask.bufferMinSize);
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.release();
            throw new RuntimeException(String.valueOf(RECORD_START_ERROR_HARDWARE));
        }

        //init buffer
        int bytesPerFrame = currentTask.pcmFormat.getBytesPerFrame();
        int frameCount = currentTask.bufferMinSize / bytesPerFrame;
        if (frameCount % FRAME_COUNT != 0) {
            frameCount += (FRAME_COUNT - frameCount % FRAME_COUNT);
            currentTask.bufferMinSize = frameCount * bytesPerFrame;
        }
        // The short array gets bufferMinSize elements, the same count the reader thread asks read
        // for.
        recorderBuffer = new short[currentTask.bufferMinSize];
        return audioRecord;
    }

    private EncoderThreat getEncoder() throws Exception {
        // sampleRate is passed in both rate positions, alongside the task's MP3 channel, bit rate
        // and quality.
        LameUtil.init(currentTask.sampleRate, currentTask.mp3Channel, currentTask.sampleRate, currentTask.mp3Rate, currentTask.mp3Quality);
        EncoderThreat encoderThread = new EncoderThreat(currentTask.getMp3TempFile(), recorderBuffer.length, audioRecord.getChannelCount());
        // The encoder thread is started before getHandler is used for the listener registration,
        // and notifications are requested every FRAME_COUNT frames.
        encoderThread.start();
        audioRecord.setRecordPositionUpdateListener(encoderThread, encoderThread.getHandler());
        audioRecord.setPositionNotificationPeriod(FRAME_COUNT);
        return  encoderThread;
    }

    private void writeOutput(int bufferReadResult, short[] buffer) throws Exception {
        if(currentTask.savePcm) {
            for (int i = 0; i < bufferReadResult; i++) {
                // Each sample is stored as two little-endian bytes, so size() grows by two per
                // sample.
                pcmTempOutputStream.writeShort(Short.reverseBytes(buffer[i]));
            }
        }

        if(encoderThreat !=null) {
            encoderThreat.addTask(buffer, bufferReadResult);
        }

        // maxFileSize is compared with bytes written to the PCM stream, so with 16-bit samples
        // 88200 stops after 44100 samples, one second of mono at 44100 Hz; reaching it stops the
        // recorder and ends the reader loop.
        if (currentTask.maxFileSize > 0 && pcmTempOutputStream.size() >= currentTask.maxFileSize) {
            stopRecord();
        }
    }

    /**
     * Root-mean-square of the first len samples: for 3 and -4 the squares sum to 25, 25 / 2 =
     * 12.5, and the result is (int) 3.53 = 3. Squares are computed as int, which holds 32768
     * squared; a len of 0 or less returns -1.
     */
    public static int calculateRealVolume(int len, short[] buffer) {
        double sum = 0;
        for (int i = 0; i < len; i++) {
            sum += buffer[i] * buffer[i];
        }
        if (len > 0) {
            return (int) Math.sqrt(sum / len);
        }
        return -1;
    }

    /**
     * Recording settings whose defaults getTask overrides from JSON; the three files share
     * directoryName and fileName, the temp names adding ".temp.pcm" or ".temp.mp3".
     */
    class RecordTask {
        public int audioSource = MediaRecorder.AudioSource.MIC;
        public int sampleRate = 44100;
        public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        public PCMFormat pcmFormat = PCMFormat.PCM_16BIT;
        /**
         * Replaced in getRecord by the rounded minimum buffer size, which is also the number of
         * samples asked for per read.
         */
        public int bufferMinSize = 1024;
        /**
         * A value of 0 or less disables the size check and the length timer.
         */
        public int maxFileSize = -1;
        public int maxAudioLength = -1;
        public int currentVolume = 0;

        public int mp3Channel = 1;
        public int mp3Rate = 32;
        public int mp3Quality = 7;

        public String taskTag = "default_audio_record_task_tag";
        public String fileName = "audio_record_file.mp3";
        public String directoryName = context.getExternalFilesDir(null).getAbsolutePath();
        /**
         * getTask leaves this true, so each task it builds writes the PCM temp file.
         */
        public boolean savePcm = true;

        long startTime = 0;

        public File getTargetFile() {
            return new File(directoryName + File.separator + fileName);
        }

        public File getPcmTempFile() {
            return new File(directoryName + File.separator + fileName + ".temp" + ".pcm");
        }

        public File getMp3TempFile() {
            return new File(directoryName + File.separator + fileName + ".temp" + ".mp3");
        }
    }
}
