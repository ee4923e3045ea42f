/*
 * Exercises UploadHelper and AvatarHelper through the activity's start-for-result flow under
 * Robolectric. A helper starts a picker, camera or crop intent. The test pops that intent from the
 * shadow activity, does the other app's work itself (writing the output file or running
 * UCropActivity) and sends a result back with receiveResult. Uploads go to a MockWebServer and are
 * polled with NetTest.until. The multipart body is read back to check form fields and the JPEG
 * bytes. In these tests an upload status is 0 while pending, 1 on success and -1 on failure, while
 * AvatarHelper's status is -1 while a crop is pending, 0 when done and 1 on failure.
 */
package org.cocos2dx.lib.common;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.cocos2dx.lua.TestStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lib.common.NetTest.lua;
import static org.cocos2dx.lib.common.NetTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** UploadHelper and AvatarHelper through the activity's results, uploading to 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /**
     * As a rule the server starts before each test and shuts down after it; its port varies, so
     * url is built per test.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    AppActivity a;
    String url;

    @Before
    public void start() {
        url = "http://127.0.0.1:" + server.getPort() + "/up";
        a = TestStart.activity();
    }

    /** Noise: hard to compress. */
    static File image(File f, int w, int h, Bitmap.CompressFormat format) throws Exception {
        int[] px = new int[w * h];
        // Seeding with the width gives the same noise on every run for a given size; noise keeps
        // JPEGs near their largest, so size limits must really shrink the image.
        Random r = new Random(w);
        // OR-ing in 0xff000000 sets the alpha byte, so every pixel is opaque.
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt() | 0xff000000;
        // Output paths such as solve/a.jpg name subdirectories that may not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return f;
    }

    File jpeg(String name, int w, int h) throws Exception {
        return image(new File(a.getFilesDir(), name), w, h, Bitmap.CompressFormat.JPEG);
    }

    static File output(Intent intent) {
        // Reads the file named by a started camera or crop intent's EXTRA_OUTPUT; getPath gives a
        // filesystem path only for file: URIs.
        return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    static int width(File f) {
        return BitmapFactory.decodeFile(f.getPath()).getWidth();
    }

    Intent next() {
        // Pops the next intent started for result, in start order, so each helper call must be
        // matched by exactly one call here.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    void answer(Intent started, int code, Intent data) {
        // receiveResult calls the activity's onActivityResult with the request code of that
        // started intent, which is how the helpers get their answers.
        shadowOf(a).receiveResult(started, code, data);
    }

    void pick(File f) {
        answer(next(), RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    void shoot(File photo) throws Exception {
        Intent camera = next();
        // A camera writes the photo to the EXTRA_OUTPUT URI and returns no data intent, so the
        // photo is copied there through the content resolver and the answer carries null.
        try (OutputStream out = a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(photo.toPath(), out);
        }
        answer(camera, RESULT_OK, null);
    }

    /** Runs the uCrop replacement on the started intent and hands its result back. */
    int ucrop() {
        Intent crop = next();
        // create() runs UCropActivity's onCreate on the crop intent; whatever result code and
        // intent it set, whether OK or UCrop.RESULT_ERROR, is forwarded to the activity.
        UCropActivity u = Robolectric.buildActivity(UCropActivity.class, crop).create().get();
        answer(crop, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        return shadowOf(u).getResultCode();
    }

    /** The JPEG part of the next upload, up to the closing boundary. */
    byte[] uploaded() throws Exception {
        // takeRequest returns requests in arrival order, so each call here consumes the next
        // upload.
        byte[] b = server.takeRequest().getBody().readByteArray();
        // i moves forward to the JPEG start marker FF D8; j moves back from the end to a CRLF
        // followed by '-', where the closing boundary line begins; starting j at length-3 keeps
        // j+2 in range.
        int i = 0, j = b.length - 3;
        while (b[i] != (byte) 0xFF || b[i + 1] != (byte) 0xD8) i++;
        while (b[j] != '\r' || b[j + 1] != '\n' || b[j + 2] != '-') j--;
        // The end index is exclusive, so the CRLF before the boundary is left out.
        return Arrays.copyOfRange(b, i, j);
    }

    static int width(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    @Test
    public void upload() throws Exception {
        Uri img = Uri.fromFile(jpeg("up.jpg", 100, 80));
        int key = UploadHelper.upload(img, "image/jpeg", url, "sess");
        // MockWebServer holds the request until a response is enqueued, so at this point the
        // status is 0 and the result is empty.
        assertEquals(0, UploadHelper.getUploadStatus(key));
        assertEquals("", UploadHelper.getUploadResult(key));
        server.enqueue(new MockResponse().setBody("stored"));
        until(() -> UploadHelper.getUploadStatus(key) == 1);
        assertEquals("stored", UploadHelper.getUploadResult(key));
        String form = server.takeRequest().getBody().readUtf8();
        // The form carries the session in field s with its exact length, and the image in field
        // img under its original file name.
        assertTrue(form.contains("name=\"s\"\r\nContent-Length: 4\r\n\r\nsess") && form.contains("name=\"img\"; filename=\"up.jpg\""));

        // A 201 is not counted as success: the status becomes -1 and the result is the status
        // message.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 201 Created"));
        int created = UploadHelper.upload(img, "image/jpeg", url, "sess");
        until(() -> UploadHelper.getUploadStatus(created) == -1);
        assertEquals("Created", UploadHelper.getUploadResult(created));
    }

    @Test
    public void uploadFilesToServer() throws Exception {
        File doc = new File(a.getFilesDir(), "b.txt");
        Files.write(doc.toPath(), "notes".getBytes());
        // Relaxed JSON with single quotes and bare keys; pic has no type and gets the image/jpeg
        // default from the third argument, while doc gives text/plain.
        String files = "[{name:'pic',path:'" + jpeg("a.jpg", 20, 20) + "'},{name:'doc',path:'" + doc + "',type:'text/plain'}]";
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        UploadHelper.uploadFilesToServer("files", files, "image/jpeg", url, 60, "sess");
        // Index 3 of [tag, status, msg, data] is the server's body.
        assertEquals("{\"ok\":1}", lua("\"files\"", "SUCCESS").getString(3));
        String form = server.takeRequest().getBody().readUtf8();
        assertTrue(form.contains("name=\"pic\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg"));
        assertTrue(form.contains("name=\"doc\"; filename=\"b.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nnotes"));

        // An empty list is reported as a failure with that message.
        UploadHelper.uploadFilesToServer("none", "[]", "image/jpeg", url, 5, "sess");
        lua("\"none\"", "FAILURE:there are no files");
        // A 500 answer is reported with "not 200".
        server.enqueue(new MockResponse().setResponseCode(500));
        UploadHelper.uploadFilesToServer("err", files, "image/jpeg", url, 5, "sess");
        lua("\"err\"", "not 200");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so JPEG sizes are real
    public void chooseAndUploadImage() throws Exception {
        File photo = jpeg("photo.jpg", 300, 300);
        // With a limit of 0 the 300 px photo uploads at full width.
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "s", 0);
        pick(photo);
        server.enqueue(new MockResponse());
        until(() -> UploadHelper.getUploadStatus(key) == 1);
        assertEquals(300, width(uploaded()));

        // A 20000-byte limit on noise forces a smaller image: the upload is narrower than 300 px
        // and fits the limit.
        int limited = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_BY_CAMERA, url, "s", 20000);
        shoot(photo);
        server.enqueue(new MockResponse());
        until(() -> UploadHelper.getUploadStatus(limited) == 1);
        byte[] jpeg = uploaded();
        assertTrue(width(jpeg) < 300 && jpeg.length <= 20000);

        int cancelled = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, url, "s", 0);
        // A cancelled picker sets status -1 and result "not ok".
        answer(next(), RESULT_CANCELED, null);
        assertEquals(-1, UploadHelper.getUploadStatus(cancelled));
        assertEquals("not ok", UploadHelper.getUploadResult(cancelled));
        // Source 3 returns -1 instead of a key.
        assertEquals(-1, UploadHelper.chooseAndUploadImage(3, url, "s", 0));
    }

    @Test
    public void imageToolsThroughActivityResults() throws Exception {
        File src = jpeg("src.jpg", 200, 100);
        // After the pick the helper reports success and starts a crop intent whose output the test
        // then fills.
        UploadHelper.getAndSolveImage("solve", 80, 80, 90, "solve/a.jpg");
        pick(src);
        lua("\"solve\"", "success");
        // no system crop app here: the test writes the output it asks for
        Intent crop = next();
        File solved = image(output(crop), 80, 80, Bitmap.CompressFormat.PNG);
        answer(crop, RESULT_OK, null);
        // The crop output was written as PNG, but the file now starts with the JPEG marker byte,
        // so the helper re-encoded it.
        assertEquals((byte) 0xFF, Files.readAllBytes(solved.toPath())[0]);

        UploadHelper.getAndScaleImage("scale", 50, 50, 90, "scale/b.jpg");
        pick(src);
        lua("\"scale\"", "success");
        // 200x100 scaled toward 50x50 comes out 100 wide: the factor 0.5 brings the shorter side
        // to 50 and keeps the aspect ratio.
        assertEquals(100, width(new File(a.getFilesDir(), "scale/b.jpg")));

        File small = new File(a.getFilesDir(), "compress/c.jpg");
        UploadHelper.getAndCompressImage("compress", 2, 5, small.getPath());
        pick(src);
        lua("\"compress\"", "success");
        // Only a width under the 200 px source is checked.
        assertTrue(width(small) < 200);

        File scaled = new File(a.getFilesDir(), "path/d.jpg");
        // Unlike getAndScaleImage, the same 200x100 source and 50x50 box give width 50 here, so
        // the image fits inside the box; it returns 1 on success and -1 for a missing source.
        assertEquals(1, UploadHelper.scaleImageFromPath(src.getPath(), 50, 50, scaled.getPath()));
        assertEquals(50, width(scaled));
        assertEquals(-1, UploadHelper.scaleImageFromPath(src.getPath() + ".none", 50, 50, scaled.getPath()));
        assertTrue(UploadHelper.isMethodStaticAndPublic("chooseAndUploadImage"));
        // The reflection check is false for doUploadImage.
        assertFalse(UploadHelper.isMethodStaticAndPublic("doUploadImage"));
    }

    @Test
    public void avatarHelper() throws Exception {
        File face = jpeg("face.jpg", 480, 320);
        File avatar = new File(AvatarHelper.getAvatarPath());
        // Four rounds: i 0 is pick with system crop, 1 camera with system crop, 2 pick with uCrop,
        // 3 camera with uCrop; an empty setUCrop string selects the system crop and "{}" selects
        // uCrop.
        for (int i = 0; i < 4; i++) {
            // pick and camera, through the system crop, then through uCrop
            AvatarHelper.setUCrop(i < 2 ? "" : "{}");
            // Deleting first makes the 240 px width come from this round's crop.
            avatar.delete();
            if (i % 2 == 0) {
                AvatarHelper.getImageFromStorage();
                pick(face);
            } else {
                AvatarHelper.getImageByCamera();
                shoot(face);
            }
            // -1 while the crop is still pending.
            assertEquals(-1, AvatarHelper.getStatus());
            if (i < 2) {
                Intent crop = next();
                // The system crop is played by writing a 240x240 JPEG to the path the crop intent
                // asks for.
                image(output(crop), 240, 240, Bitmap.CompressFormat.JPEG);
                answer(crop, RESULT_OK, null);
            } else {
                assertEquals(RESULT_OK, ucrop());
            }
            assertEquals(0, AvatarHelper.getStatus());
            assertEquals(240, width(avatar));
        }

        AvatarHelper.uploadImage(url, "avatar");
        // Status 0 until the server gets a response to send.
        assertEquals(0, AvatarHelper.getUploadStatus());
        server.enqueue(new MockResponse().setBody("saved"));
        until(() -> AvatarHelper.getUploadStatus() == 1);
        assertEquals("saved", AvatarHelper.getUploadResult());
    }

    @Test
    public void avatarCancelAndCropError() throws Exception {
        AvatarHelper.getImageByCamera();
        answer(next(), RESULT_CANCELED, null);
        // A cancelled camera sets status 1.
        assertEquals(1, AvatarHelper.getStatus());

        AvatarHelper.setUCrop("{}");
        AvatarHelper.getImageFromStorage();
        pick(new File(a.getFilesDir(), "gone.jpg"));
        // A file that does not exist makes UCropActivity return RESULT_ERROR, so the status is 1
        // and the error is shown to the script naming UCrop and the file.
        assertEquals(UCrop.RESULT_ERROR, ucrop());
        assertEquals(1, AvatarHelper.getStatus());
        await("PLATFORM_SHOW_EXCEPTION_TAG", "UCrop", "gone.jpg");

        // no camera or crop app: the start fails, and so does the status
        AvatarHelper.setUCrop("");
        AvatarHelper.getImageFromStorage();
        Intent picker = next();
        // With checkActivities on, startActivity throws ActivityNotFoundException for intents
        // nothing resolves, so the crop start after this pick fails, and so does the camera start
        // below.
        shadowOf(a.getApplication()).checkActivities(true);
        answer(picker, RESULT_OK, new Intent().setData(Uri.parse("file:///face.jpg")));
        assertEquals(1, AvatarHelper.getStatus());
        AvatarHelper.getImageByCamera();
        assertEquals(1, AvatarHelper.getStatus());
    }
}
