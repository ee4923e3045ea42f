/*
 * Drives the Shengwang bridge on top of RtcEngine and reads its replies as script messages. engine
 * starts the activity, waits until a new engine can be made, and registers the callback id that
 * later callbacks carry; cb waits for a local callback by its leading arguments. The recording
 * tests push PCM from frame straight into the engine's audio frame observer, then check the
 * written file with mp3Frames, which steps through MPEG layer III headers. Media serves an
 * in-memory MediaStore audio table so duration-bounded audio queries can be tested.
 */
package lib.dorbetia.shengwang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import io.agora.rtc2.RtcEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.TestStart;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShengwangTest {
    /**
     * Options with all three keys; joinWithKeyMissing shows what happens when bUltraLowLatency is
     * absent.
     */
    static final String ALL = "{\"channelProfileBroadcasting\":true,\"bBroadcaster\":true,\"bUltraLowLatency\":true}";

    /** A fresh engine (an old one is destroyed first) with its events going to callback id. */
    static Activity engine(int id) throws Exception {
        Activity a = TestStart.activity();
        long end = System.currentTimeMillis() + 5000;
        // initShengwang returns false while a previous engine's destroy is still running
        // (initAndDestroy holds it off by locking RtcEngine.class), so the call is retried every 5
        // ms for up to 5 seconds.
        while (!Shengwang.initShengwang(0, 0)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        Shengwang.registerShengwangCallback(id);
        return a;
    }

    /** Waits for the local callback whose arguments start with these. */
    static String cb(Object... args) {
        List<Object> l = new ArrayList<>(Arrays.asList(args));
        l.add(0, "global_on_local_callback");
        String s = new JSONArray(l).toString();
        // The closing bracket is cut so the text matches as a prefix: cb(12, "onLeaveChannel")
        // looks for ["global_on_local_callback",12,"onLeaveChannel" and so also matches messages
        // with further arguments.
        return TestStart.await(s.substring(0, s.length() - 1));
    }

    @Test
    public void initAndDestroy() throws Exception {
        engine(-1);
        synchronized (RtcEngine.class) { // holds the background destroy
            assertFalse(Shengwang.initShengwang(0, 0));
            assertFalse(Shengwang.initShengwang(0, 0));
        }
        // Once the lock is released, the retry loop in engine gets a new engine.
        engine(11);
        assertTrue(Shengwang.destroyShengwang());
        // Only the first destroy finds an engine to destroy.
        assertFalse(Shengwang.destroyShengwang());
    }

    @Test
    public void joinAndLeave() throws Exception {
        engine(12);
        assertEquals(0, Shengwang.joinChannel("tk", "room", 42, ALL));
        cb(12, "onJoinChannelSuccess", "room", 42);
        assertEquals(0, Shengwang.leaveChannel());
        cb(12, "onLeaveChannel");
    }

    @Test
    public void joinWithKeyMissing() throws Exception {
        engine(13);
        assertEquals(0, Shengwang.joinChannel("tk", "room", 7, "{\"channelProfileBroadcasting\":true,\"bBroadcaster\":true}"));
        // The missing key is reported as a native error naming it, yet the join still returns 0
        // and succeeds.
        TestStart.await("on_native_error", "java exception", "bUltraLowLatency");
        cb(13, "onJoinChannelSuccess", "room", 7);
    }

    @Test
    public void updateOptionsOnlyGivenKeys() throws Exception {
        engine(14);
        Shengwang.joinChannel("tk", "room", 8, ALL);
        // Only the keys present are applied, and each change of role is followed by its own
        // onClientRoleChanged report.
        assertEquals(0, Shengwang.updateChannelMediaOptionsNew("{\"bBroadcaster\":false}"));
        cb(14, "onClientRoleChanged", 1, 2, 2);
        Shengwang.updateChannelMediaOptionsNew("{\"bBroadcaster\":true,\"bUltraLowLatency\":false}");
        cb(14, "onClientRoleChanged", 2, 1, 1);
    }

    @Test
    public void roleAndProfile() throws Exception {
        engine(15);
        assertEquals(0, Shengwang.setChannelProfile(1));
        Shengwang.joinChannel("tk", "room", 9, "{\"channelProfileBroadcasting\":true,\"bBroadcaster\":false,\"bUltraLowLatency\":false}");
        assertEquals(0, Shengwang.setClientRole(true, true));
        cb(15, "onClientRoleChanged", 2, 1, 2);
        // After joining, a profile change gives -5, while the same kind of call before the join
        // returned 0.
        assertEquals(-5, Shengwang.setChannelProfile(0));
    }

    @Test
    public void localAudioVolumeMuteInEar() throws Exception {
        engine(16);
        assertEquals(0, Shengwang.enableLocalAudio(false));
        cb(16, "onLocalAudioStateChanged", 0, 0);
        assertEquals(0, Shengwang.muteRemoteAudioStream(5, true));
        cb(16, "onRemoteAudioStateChanged", 5, 0, 3);
        // The results are summed to check many setters in one assert; the sum is 0 when every call
        // returns 0.
        assertEquals(0, Shengwang.muteLocalAudioStream(true) + Shengwang.muteAllRemoteAudioStreams(true)
                + Shengwang.adjustPlaybackSignalVolume(400) + Shengwang.adjustUserPlaybackSignalVolume(5, 100)
                + Shengwang.adjustRecordingSignalVolume(0) + Shengwang.enableInEarMonitoring(true)
                + Shengwang.setInEarMonitoringVolume(200) + Shengwang.setAudioProfile(0, 1) + Shengwang.setAudioScenario(1));
        // The per-user volume takes 100 but not 101, while the overall playback volume above took
        // 400.
        assertEquals(-2, Shengwang.adjustUserPlaybackSignalVolume(5, 101));
    }

    @Test
    public void effects() throws Exception {
        engine(17);
        assertEquals(0, Shengwang.setEffectsVolume(40));
        assertEquals(40f, Shengwang.getEffectsVolume(), 0);
        assertEquals(0, Shengwang.preloadEffect(3, "a.mp3", 0) + Shengwang.setVolumeOfEffect(3, 50));
        assertEquals(0, Shengwang.playEffect(3, "a.mp3", 0, 1, 0, 100, false, 0));
        // Playing effect 3 ends with a finished callback naming that effect id.
        cb(17, "onAudioEffectFinished", 3);
        assertEquals(0, Shengwang.pauseEffect(3) + Shengwang.resumeEffect(3) + Shengwang.pauseAllEffects()
                + Shengwang.resumeAllEffects() + Shengwang.stopEffect(3) + Shengwang.stopAllEffects() + Shengwang.unloadEffect(3));
    }

    @Test
    public void audioMixing() throws Exception {
        engine(18);
        File song = File.createTempFile("song", ".mp3");
        // A missing file first, then a real empty temp file started 1500 ms in; the position reads
        // back what start and setAudioMixingPosition set.
        Shengwang.startAudioMixing("/missing.mp3", false, 1, 0);
        Shengwang.startAudioMixing(song.getPath(), false, 1, 1500);
        assertEquals(1500, Shengwang.getAudioMixingCurrentPosition());
        Shengwang.setAudioMixingPosition(3000);
        assertEquals(3000, Shengwang.getAudioMixingCurrentPosition());
        Shengwang.pauseAudioMixing();
        Shengwang.resumeAudioMixing();
        Shengwang.stopAudioMixing();
        // Waiting for 713, the last state in the list below, makes sure all states are in the
        // script before they are collected.
        cb(18, "onAudioMixingStateChanged", 713);
        List<String> states = new ArrayList<>();
        // The regex drops everything through Changed", leaving the state arguments and the closing
        // bracket, for example 714,701].
        for (String m : TestStart.script()) if (m.contains("18,\"onAudioMixingStateChanged\"")) states.add(m.replaceAll(".*Changed\",", ""));
        assertEquals(Arrays.asList("714,701]", "710,0]", "711,0]", "710,0]", "713,0]"), states);
        Shengwang.adjustAudioMixingPublishVolume(30);
        Shengwang.adjustAudioMixingPlayoutVolume(60);
        // The no-argument form reads back the publish volume; the duration of the empty temp file
        // is 0.
        assertEquals(30, Shengwang.adjustAudioMixingPublishVolume());
        assertEquals(60, Shengwang.getAudioMixingPlayoutVolume());
        assertEquals(0, Shengwang.getAudioMixingDuration());
    }

    @Test
    public void echoAndLastmileProbe() throws Exception {
        engine(19);
        assertEquals(0, Shengwang.startEchoTest("tk", "echo", 10));
        // A second start while the echo test runs, or a stop when none runs, gives -5.
        assertEquals(-5, Shengwang.startEchoTest("tk", "echo", 10));
        assertEquals(0, Shengwang.stopEchoTest());
        assertEquals(-5, Shengwang.stopEchoTest());
        assertEquals(0, Shengwang.startLastmileProbeTest(true, false, 500000, 900000));
        cb(19, "onLastmileQuality", 1);
        // The probe result ends with the 500000 passed to startLastmileProbeTest.
        cb(19, "onLastmileProbeResult", 1, 0, 0, 0, 0, 500000);
        assertEquals(0, Shengwang.stopLastmileProbeTest());
    }

    @Test
    public void preloadAndTokens() throws Exception {
        engine(20);
        assertEquals(0, Shengwang.preloadChannel("tk", "room", 5));
        // An empty channel name, like an empty token below, gives -2.
        assertEquals(-2, Shengwang.preloadChannel("tk", "", 5));
        assertEquals(0, Shengwang.renewToken("tk2") + Shengwang.updatePreloadChannelToken("tk3"));
        assertEquals(-2, Shengwang.renewToken(""));
    }

    @Test
    public void volumeIndication() throws Exception {
        engine(21);
        assertEquals(0, Shengwang.enableAudioVolumeIndication(200, 3, true));
        // The speaker list is JSON; its first entry is uid 0 with volume and vad 0.
        assertTrue(cb(21, "onAudioVolumeIndication").contains("[{\"uid\":0,\"volume\":0,\"vad\":0"));
    }

    static ByteBuffer frame(int samples, int channels) {
        // 16-bit little-endian PCM with channels interleaved, samples × channels shorts in all:
        // frame(1024, 1) is 2048 bytes and frame(1152, 2) is 4608.
        ByteBuffer b = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples * channels; i++) b.putShort((short) (8000 * Math.sin(i / 7.0)));
        // flip sets the position back to 0, so whoever reads the buffer starts at the first
        // sample.
        b.flip();
        return b;
    }

    /** Walks the file by MPEG audio layer III frame headers to its end (the last frame may be cut); returns the count. */
    public static int mp3Frames(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        // Bitrates in kbps by the 4-bit bitrate index: the second row for MPEG-1, the first for
        // MPEG-2 and 2.5.
        int[][] kbps = {{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
        int pos = 0, n = 0;
        while (pos + 4 <= b.length) {
            // ByteBuffer reads big-endian, matching the header's bit order.
            int h = ByteBuffer.wrap(b, pos, 4).getInt();
            assertEquals("sync at " + pos, 0x7FF, h >>> 21); // 0xFFE..
            assertEquals("layer III", 1, (h >> 17) & 3);
            int version = (h >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            // Sample rate by its 2-bit index, halved for MPEG-2 and quartered otherwise; for
            // example, 44100 becomes 22050 for MPEG-2.
            int rate = new int[]{44100, 48000, 32000}[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            // Frame bytes = coefficient × kbps / rate + padding bit: MPEG-1 at index 9 (128 kbps)
            // and 44100 Hz gives 144000 × 128 / 44100 = 417, or 418 with padding.
            int len = (version == 3 ? 144000 : 72000) * kbps[version == 3 ? 1 : 0][(h >> 12) & 15] / rate + ((h >> 9) & 1);
            // A length of 4 or less would not move past the header; bitrate index 0 gives 0 and
            // fails here.
            assertTrue(len > 4);
            pos += len;
            n++;
        }
        // The loop stops once fewer than 4 bytes remain, so this rejects 1 to 3 stray bytes after
        // the last frame while allowing a last frame cut short.
        assertTrue(pos >= b.length);
        return n;
    }

    @Test
    public void recordToMp3() throws Exception {
        File mp3 = new File(engine(22).getFilesDir(), "voice.mp3");
        assertTrue(Shengwang.startRecord(77, mp3.getPath(), 23)); // uid, path, callback
        for (int i = 0; i < 20; i++) {
            // Twenty frames each for uid 77 (mono, 1024 samples) and uid 78 (stereo, 512); the
            // save still reports true with uid 78's frames interleaved.
            RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 77, 0, 1024, 2, 1, 44100, frame(1024, 1), 0, 2048);
            RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 78, 0, 512, 2, 2, 44100, frame(512, 2), 0, 2048);
        }
        Shengwang.stopRecordAndSaveToMp3();
        cb(23, true);
        // 20 × 1024 = 20480 mono samples are enough for more than 17 frames of 1152.
        assertTrue(mp3Frames(mp3) > 10);
        File stereo = new File(mp3.getParent(), "stereo.mp3");
        assertTrue(Shengwang.startRecord(77, stereo.getPath(), 31));
        for (int i = 0; i < 20; i++) {
            // 20 × 1152 samples per channel, one MP3 frame's worth each.
            RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 77, 0, 1152, 2, 2, 44100, frame(1152, 2), 0, 4608);
        }
        Shengwang.stopRecordAndSaveToMp3();
        cb(31, true);
        int frames = mp3Frames(stereo); // 1152 samples a channel to an MP3 frame, and the encoder's delay
        assertTrue(frames + " frames", frames >= 20 && frames <= 22);
    }

    @Test
    public void recordErrors() throws Exception {
        File dir = engine(24).getFilesDir();
        assertFalse(Shengwang.startRecord(77, dir + "/no/such/dir/a.mp3", 25));
        // A RecordInfo saved straight into a missing directory reports false through its callback
        // id 32.
        new RecordInfo(77, dir + "/no/such/dir/b.mp3", 32).saveToMp3();
        cb(32, false);
        assertTrue(Shengwang.startRecord(77, dir + "/a.mp3", 26));
        Shengwang.stopRecordAndSaveToMp3();
        // Stopping with no frames received fails with the message no recording.
        cb(26, false, "no recording");
        assertTrue(Shengwang.startRecord(77, dir + "/b.mp3", 27));
        // Three frames for one uid, differing in channel count and sample rate; saving them fails
        // with the message exactly as the code spells it.
        RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 77, 0, 1024, 2, 1, 44100, frame(1024, 1), 0, 2048);
        RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 77, 0, 512, 2, 2, 44100, frame(512, 2), 0, 2048);
        RtcEngine.audioFrameObserver().onPlaybackAudioFrameBeforeMixing("room", 77, 0, 480, 2, 1, 48000, frame(480, 1), 0, 960);
        Shengwang.stopRecordAndSaveToMp3();
        cb(27, false, "params mot match");
        // Exactly one callback for id 27, so the failure is reported only once.
        long errors = TestStart.script().stream().filter(m -> m.contains("[\"global_on_local_callback\",27,")).count();
        assertEquals(1, errors);
    }

    /** MediaStore's audio table, as a provider the test fills through the ContentResolver. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes an in-memory database that lasts as long as the
            // provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE a(_id INTEGER PRIMARY KEY, _data, duration INTEGER, title, title_key, _size INTEGER, mime_type, artist, _display_name, date_added INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            boolean one = u.getPathSegments().size() > 3;
            return db.query("a", p, one ? "_id=?" : s, one ? new String[]{u.getLastPathSegment()} : a, null, null, o);
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            // Returns the collection URI with the new row id appended, so the third insert yields
            // .../media/3.
            return ContentUris.withAppendedId(u, db.insert("a", null, v));
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void externalStorageAudio() throws Exception {
        Activity a = TestStart.activity();
        File file = new File(a.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), new byte[]{1});
        // Registers Media under the authority media, so
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI resolves to it.
        Robolectric.setupContentProvider(Media.class, "media");
        // Four rows, with durations 1000 to 4000 and titles t1000 to t4000, all pointing to the
        // same one-byte file.
        for (int d = 1000; d <= 4000; d += 1000) {
            ContentValues v = new ContentValues();
            v.put("_data", file.getPath());
            v.put("duration", d);
            v.put("title", "t" + d);
            v.put("title_key", "t" + d);
            v.put("_size", 1);
            v.put("_display_name", "song.mp3");
            a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        Shengwang.getExternalStorageAudioInfo(2000, 3000, 28); // duration bounds
        // Both bounds are inclusive: rows 2 and 3 (2000 and 3000) come back. The callback's third
        // argument is the list as a JSON string.
        JSONArray list = new JSONArray(new JSONArray(cb(28).replace("global_java_call_lua ", "")).getString(2));
        assertEquals(2, list.length());
        assertEquals("t2000", list.getJSONObject(0).getString("Title"));
        assertEquals(3000, list.getJSONObject(1).getInt("Duration"));
        assertEquals("content://media/external/audio/media/3", list.getJSONObject(1).getString("Path"));
        assertEquals(file.getPath(), list.getJSONObject(1).getString("RealPath"));
        Shengwang.getExternalStorageAudioInfo(5000, 6000, 29);
        // With no duration in range, the callback gets an empty array.
        cb(29, new JSONArray());
        assertTrue(Shengwang.isUriFileExists(file.getPath()));
        assertFalse(Shengwang.isUriFileExists(file.getPath() + ".x"));
        assertFalse(Shengwang.isUriFileExists(""));
        // For 33, only READ_MEDIA_AUDIO is requested; for 30, two permissions are.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, MediaLoader.createAudioPermissions(33));
        assertEquals(2, MediaLoader.createAudioPermissions(30).length);
    }
}
