// Replacement for uCrop's crop screen (not served): crops the source image centred to the asked
// aspect ratio, scales it down to the max result size and writes it to the output Uri, with no UI.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    public static final int SCALE = 1;

    private static final int DEFAULT_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Uri output = crop(intent);
            // Only the output Uri is returned, whereas uCrop's result also carries the crop's
            // aspect ratio, the image width and height, and the x and y offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Throwable e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    private Uri crop(Intent intent) throws IOException {
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (input == null || output == null) {
            throw new IllegalArgumentException("Both input and output Uri must be specified");
        }
        // The bitmap is not turned by its EXIF orientation, unlike uCrop, which applies it when
        // loading, so a photo stored rotated stays rotated here.
        Bitmap source = decode(input, intent.getIntExtra(UCrop.Options.EXTRA_MAX_BITMAP_SIZE, 0));

        int width = source.getWidth();
        int height = source.getHeight();
        float aspectX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float aspectY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        int cropW = width;
        int cropH = height;
        if (aspectX > 0 && aspectY > 0) {
            float ratio = aspectX / aspectY;
            if ((float) width / height > ratio) {
                cropW = Math.max(1, Math.min(width, Math.round(height * ratio)));
            } else {
                cropH = Math.max(1, Math.min(height, Math.round(width / ratio)));
            }
        }

        Matrix matrix = new Matrix();
        int maxW = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxH = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxW > 0 && maxH > 0 && (cropW > maxW || cropH > maxH)) {
            float scale = Math.min((float) maxW / cropW, (float) maxH / cropH);
            matrix.setScale(scale, scale);
        }
        Bitmap result = Bitmap.createBitmap(source, (width - cropW) / 2, (height - cropH) / 2,
                cropW, cropH, matrix, true);

        String formatName = intent.getStringExtra(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName == null
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        int quality = intent.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, DEFAULT_QUALITY);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null) {
                throw new FileNotFoundException("Cannot open output " + output);
            }
            if (!result.compress(format, quality, out)) {
                throw new IOException("Cannot write image to " + output);
            }
        }
        return output;
    }

    // Decodes with a power-of-two sample size so neither side exceeds maxBitmapSize (0 = no limit).
    private Bitmap decode(Uri input, int maxBitmapSize) throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(resolver, input)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // A size of 0 or below means no limit here, whereas uCrop then works out a limit for the
        // device.
        if (maxBitmapSize > 0) {
            while (options.outWidth / sample > maxBitmapSize || options.outHeight / sample > maxBitmapSize) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(resolver, input)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new IOException("Cannot decode image " + input);
        }
        return bitmap;
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open input " + uri);
        }
        return in;
    }
}
