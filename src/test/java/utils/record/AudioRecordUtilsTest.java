package utils.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import lib.dorbetia.shengwang.ShengwangTest;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordUtilsTest {
    final AtomicInteger reads = new AtomicInteger();

    /** Starts the app with a new recorder; the microphone hands out `tone` reads of a tone, then nothing. */
    void recorder(int tone) {
        recorder(tone, 1);
    }

    /** The same tone on each of `channels` interleaved channels. */
    void recorder(int tone, int channels) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(2000000); // a real microphone waits for its samples
                if (reads.incrementAndGet() > tone) return 0;
                for (int i = 0; i < size; i++) buf[offset + i] = (short) (6000 * Math.sin(i / channels / 5.0));
                return size;
            }
        });
        AppActivity.resetRecord(true);
        TestStart.activity();
    }

    void waitReads(int n) throws InterruptedException {
        for (int i = 0; i < 500 && reads.get() < n; i++) Thread.sleep(10);
    }

    static JSONObject notified(String... parts) throws Exception {
        return new JSONObject(new JSONArray(TestStart.await(parts).replace("global_java_call_lua ", "")).getString(3));
    }

    @Test
    public void recordToMp3() throws Exception {
        recorder(30);
        String dir = TestStart.activity().getCacheDir().getPath();
        String params = "{\"tag\":\"rec\",\"path\":\"" + dir + "\",\"name\":\"a.mp3\"}";
        assertEquals(0, AppActivity.startRecord(params));
        waitReads(30);
        assertTrue(AppActivity.getVolume() > 0);
        assertEquals(2, AppActivity.startRecord(params));
        assertTrue(AppActivity.stopRecord());
        JSONObject n = notified("[\"rec\",1,\"1001\"");
        assertTrue(n.getBoolean("isSuccess"));
        File mp3 = new File(dir, "a.mp3");
        assertEquals(mp3.getPath(), n.getString("filePath"));
        assertEquals(mp3.length(), n.getLong("fileSize"));
        assertTrue(ShengwangTest.mp3Frames(mp3) > 10);
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "a.mp3.temp.pcm").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals((short) (6000 * Math.sin(3 / 5.0)), pcm.getShort(6)); // the fourth 16-bit sample

        reads.set(0);
        recorder(30, 2); // a stereo microphone: the MP3 is as long as the recording, 1152 samples a channel to a frame
        assertEquals(0, AppActivity.startRecord("{\"tag\":\"stereo\",\"sample_rate\":48000,\"path\":\"" + dir + "\",\"name\":\"s.mp3\",\"channel_config\":12,\"mp3_channel\":2}"));
        waitReads(30);
        assertTrue(AppActivity.stopRecord());
        assertTrue(notified("[\"stereo\",1,\"1001\"").getBoolean("isSuccess"));
        long perChannel = new File(dir, "s.mp3.temp.pcm").length() / 4;
        int frames = ShengwangTest.mp3Frames(new File(dir, "s.mp3"));
        assertTrue(frames + " frames for " + perChannel, frames >= perChannel / 1152 && frames <= perChannel / 1152 + 3);
    }

    @Test
    public void lengthLimitOfStoppedRecording() throws Exception {
        recorder(1000000);
        assertEquals(0, AppActivity.startRecord("{\"tag\":\"short\",\"max_audio_length\":1}"));
        waitReads(5);
        assertTrue(AppActivity.stopRecord());
        notified("[\"short\",1,\"1001\"");
        while (AppActivity.isRecording()) Thread.sleep(5);
        assertEquals(0, AppActivity.startRecord("{\"tag\":\"long\"}"));
        Thread.sleep(1200); // past the first recording's limit
        int n = reads.get();
        waitReads(n + 5);
        assertTrue(reads.get() >= n + 5);
        AppActivity.resetRecord(false);
    }

    @Test
    public void silenceFails() throws Exception {
        recorder(0);
        ShadowAudioRecord.clearSource(); // Robolectric's microphone: silence
        assertEquals(0, AppActivity.startRecord("{\"tag\":\"mute\"}"));
        JSONObject n = notified("[\"mute\",1,\"1001\"");
        assertFalse(n.getBoolean("isSuccess"));
        assertEquals("can record , but no volume", n.getString("msg"));
        assertFalse(new File(n.getString("filePath")).exists());
    }

    @Test
    public void badJsonAndReset() throws Exception {
        recorder(1000000);
        assertEquals(3, AppActivity.startRecord("{bad"));
        assertEquals(0, AppActivity.startRecord("{\"tag\":\"reset\"}"));
        waitReads(5);
        AppActivity.resetRecord(false);
        assertFalse(AppActivity.isRecording());
        assertEquals(0, AppActivity.getVolume());
    }

    @Test
    public void hasPermission() throws Exception {
        recorder(10);
        AppActivity.hasPermission("{\"tag\":\"perm\"}");
        assertTrue(notified("[\"perm\",1,\"1002\"").getBoolean("hasPermission"));
    }
}
