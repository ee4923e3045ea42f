/*
 * Drives VapUtils' static play calls under Robolectric and checks what a script would see: the
 * player view placed beside the GL surface, its layout taken from the config JSON, and the events
 * and callbacks posted as script messages. Each test plays the VIDEO JSON and waits for the named
 * player events with TestStart.await. It advances the main looper's virtual clock to reach
 * completion, so 20 frames at 10 fps end after 2000 ms of idling. The before-method clears the
 * static container, so the stopPlay test can check that nothing recreates it.
 */
package lib.dorbetia.vap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.cocos2dx.lua.TestStart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The alpha-video player as the script plays it; the stand-in's "video" is its config JSON. */
@RunWith(RobolectricTestRunner.class)
public class VapUtilsTest {
    // 20 frames at 10 fps: completion 2 s after the start
    private static final String VIDEO = "{\"width\":200,\"height\":100,\"fps\":10,\"frames\":20,\"src\":["
            + "{\"tag\":\"avatar\",\"type\":\"img\",\"x\":0,\"y\":0,\"w\":50,\"h\":50},"
            + "{\"tag\":\"name\",\"type\":\"txt\",\"x\":60,\"y\":0,\"w\":100,\"h\":30}]}";

    /**
     * TemporaryFolder gives each test a fresh directory for the video and PNG files and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The GL surface's parent, where played views are looked up by the id a play call returns; a
     * child count of 1 means only the GL surface is there and a failed call added nothing.
     */
    private FrameLayout parent;

    @Before
    public void start() {
        // frameLayout is static, so without this reset a container made by an earlier test would
        // carry over and stopPlay(1) could not be checked against null.
        VapUtils.frameLayout = null;
        parent = (FrameLayout) TestStart.activity().getGLSurfaceView().getParent();
    }

    /**
     * Builds the escaped fragment as it sits inside the quoted message text; for id 3 and
     * onVideoStart the awaited text is \"id\":3,\"event\":\"onVideoStart\".
     */
    private static String event(int id, String event) {
        return TestStart.await("global_android_on_vap_event", "\\\"id\\\":" + id + ",\\\"event\\\":\\\"" + event + "\\\"");
    }

    /**
     * Runs every main-looper task due within ms of virtual time, so playback reaches its end
     * without real waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playPath() throws Exception {
        File video = tmp.newFile("a.vap");
        Files.write(video.toPath(), VIDEO.getBytes());
        // A real 4x3 PNG, so the fetcher decodes an actual bitmap and the log can show its size.
        File png = tmp.newFile("avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // View size and margins, view properties by setter name, an fps override, logging, and the
        // two callback ids that later messages carry.
        String config = "{\"width\":300,\"height\":200,\"left\":20,\"top\":10,\"setAlpha\":0.5,\"setRotation\":90,"
                + "\"setFps\":20,\"useLog\":true,\"finishCallbackId\":7,\"clickCallbackId\":8}";
        // Maps each src tag in VIDEO to its content: a file path for the img source, literal text
        // for the txt source.
        int id = VapUtils.playPath(video.getPath(), false, config, "{\"avatar\":\"" + png.getPath() + "\",\"name\":\"Sam\"}");

        View view = parent.findViewById(id);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // All four layout values go into one string, so a failure shows them together.
        assertEquals("300x200 +20+10", lp.width + "x" + lp.height + " +" + lp.leftMargin + "+" + lp.topMargin);
        assertEquals(0.5f, view.getAlpha(), 0);
        assertEquals(90f, view.getRotation(), 0);
        // The ready event carries the AnimConfig parsed from the video JSON, so it shows 200x100
        // rather than the 300x200 view size.
        assertTrue(event(id, "onVideoReady").contains("AnimConfig(width=200, height=100"));
        event(id, "onVideoStart");
        // the player asked the fetcher for each resource, as its log (useLog) tells
        String log = ShadowLog.getLogsForTag("BADAM_VAP_PLAYER").toString();
        // The log is the assertion message, so a failure prints what was actually logged.
        assertTrue(log, log.contains("fetched avatar:img 4x3") && log.contains("fetched name:txt Sam"));

        // A down/up pair at (10,10) is expected to hit the avatar source, whose rectangle starts
        // at the origin, so callback 8 receives that tag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        TestStart.await("[\"global_on_local_callback\",8,\"avatar\"]");

        // 20 frames at the overridden 20 fps last 1 s, so 1000 ms reaches the end and callback 7
        // receives the view id.
        idleFor(1000); // setFps 20 halves the 2 s
        TestStart.await("[\"global_on_local_callback\",7,\"" + id + "\"]");
        event(id, "onVideoDestroy");
        assertNull(parent.findViewById(id));
    }

    @Test
    public void playData() {
        int id = VapUtils.playData(VIDEO.getBytes(), true, "{}", "{}");
        View view = parent.findViewById(id);
        event(id, "onVideoStart");
        // performClick returns true only when a click listener is set, so this also proves the
        // player attached one.
        assertTrue(view.performClick());
        event(id, "onShortClick");
        view.performLongClick();
        event(id, "onLongClick");
    }

    @Test
    public void playBase64() {
        // Text that is not Base64 returns -1 before any view is made.
        assertEquals(-1, VapUtils.playBase64("%%% not base64", false, "{}", "{}"));
        assertEquals(1, parent.getChildCount());

        // Only height is given, so just that layout value is checked.
        int id = VapUtils.playBase64(Base64.encodeToString(VIDEO.getBytes(), Base64.DEFAULT), false, "{\"height\":50}", "{}");
        assertEquals(50, parent.findViewById(id).getLayoutParams().height);
        event(id, "onVideoReady");
        event(id, "onVideoStart");
    }

    @Test
    public void isPlaying() {
        int id = VapUtils.playData(VIDEO.getBytes(), false, "{}", "{}");
        event(id, "onVideoStart");
        assertTrue(VapUtils.isPlaying(id));
        // An id no player was created for counts as not playing.
        assertFalse(VapUtils.isPlaying(id + 100));
        // 2000 ms covers the 20 frames at 10 fps, so playback has ended.
        idleFor(2000);
        assertFalse(VapUtils.isPlaying(id));
    }

    @Test
    public void stopPlay() {
        // Stopping an id before anything was played must not create the shared container.
        VapUtils.stopPlay(1);
        assertNull(VapUtils.frameLayout);

        int id = VapUtils.playData(VIDEO.getBytes(), false, "{}", "{}");
        event(id, "onVideoStart");
        View view = parent.findViewById(id);
        // The first stop ends playback and sends onVideoDestroy, but the view stays attached to
        // the parent.
        VapUtils.stopPlay(id);
        assertFalse(VapUtils.isPlaying(id));
        event(id, "onVideoDestroy");
        assertSame(parent, view.getParent());
        // Calling stop again for the same id is what detaches the view.
        VapUtils.stopPlay(id);
        assertNull(view.getParent());
    }

    @Test
    public void badInputsAreReportedAndLeaveNoView() {
        // A missing file returns -1, is reported under the player's log tag, and adds no view.
        assertEquals(-1, VapUtils.playPath(new File(tmp.getRoot(), "missing.vap").getPath(), false, "{}", "{}"));
        TestStart.await("on_native_error", "BADAM_VAP_PLAYER", "FileNotFoundException");
        assertEquals(1, parent.getChildCount());

        // a bad key is reported; the keys after it are not applied, the view still plays
        int id = VapUtils.playData(VIDEO.getBytes(), false, "{\"setScaleType\":\"SIDEWAYS\",\"setAlpha\":0.5}", "{}");
        TestStart.await("on_native_error", "ScaleType");
        assertEquals(1f, parent.findViewById(id).getAlpha(), 0);
        event(id, "onVideoStart");

        // data that is no video: the player's failure reaches the script
        int bad = VapUtils.playData(new byte[] {1, 2}, false, "{}", "{}");
        // Two bytes are no video config, yet playData still returns an id, and the failure reaches
        // the script as onVideoFailed for it.
        event(bad, "onVideoFailed");
    }
}
