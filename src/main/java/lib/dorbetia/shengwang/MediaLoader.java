/*
 * Reads audio entries from the device's shared media store into LocalMedia objects, and answers
 * two related questions: which read permissions to request for audio, and whether a stored path or
 * content URI still points at something. searchMusics walks one media-store cursor row by row,
 * filters by duration and the optional is_music flag, and picks a content URI or a raw file path
 * depending on the Android version. isUriFileExists follows the same version split when it checks
 * whether an entry exists. The three methods are static and share no state.
 */
package lib.dorbetia.shengwang;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaLoader {
    private static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.MediaColumns.SIZE,
            "author",
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.TITLE
    };

    /**
     * 查询音频
     */
    public static List<LocalMedia> searchMusics(Context context, int minDuration, int maxDuration) {
        // Returns null, not an empty list, when the context is missing, when the query gives no
        // rows or fails, or when a required column is absent, so callers must check for null. A
        // non-null list can still be empty if every row is filtered out or fails.
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            Uri data = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Passing null as the projection asks for every column, which is why the optional
            // columns below can be probed by name. Rows come back ordered by the title_key column.
            cursor = context.getContentResolver()
                    .query(data, null, null, null,
                            "title_key");
            if (cursor != null && cursor.getCount() > 0) {
                // The five columns read with getColumnIndexOrThrow are required. If any of them is
                // missing, the exception lands in the outer catch and the whole search returns
                // null.
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                // The remaining columns are optional: getColumnIndex gives -1 for an absent
                // column, and each read below then falls back to an empty string or 0.
                int isMusicIndex = cursor.getColumnIndex("is_music");
                int mimeTypeIndex = cursor.getColumnIndex("mime_type");
                int authorIndex = cursor.getColumnIndex("author");
                int artistIndex = cursor.getColumnIndex("artist");
                int displayNameIndex = cursor.getColumnIndex("_display_name");
                int dateAddedIndex = cursor.getColumnIndex("date_added");
                int dateModifiedIndex = cursor.getColumnIndex("date_modified");
                // The cursor starts before the first row, so it must be moved there before the
                // do-while reads from it. The count check above guarantees that a row exists.
                cursor.moveToFirst();
                List<LocalMedia> list = new ArrayList<>();
                do {
                    // A failure inside one row is printed and only that row is dropped; the loop
                    // goes on with the next row.
                    try {
                        long duration = cursor.getLong(durationIndex);
                        // Both bounds are inclusive and are compared against the stored duration
                        // value. With minDuration 1000 and maxDuration 60000, entries of 500 or
                        // 60001 are skipped and one of 60000 is kept. Inside a do-while, continue
                        // jumps to the moveToNext condition, so skipping a row never stalls the
                        // cursor.
                        if (duration < minDuration || duration > maxDuration) {
                            continue;
                        }
                        // 仅当存在 is_music 列时才按其过滤
                        if (isMusicIndex != -1 && cursor.getInt(isMusicIndex) != 1) {
                            continue;
                        }

                        // The row id is needed before the path, because from Android 10 on the
                        // path is the audio collection URI with this id appended. columnPath keeps
                        // the DATA column's value, and both are handed to LocalMedia.
                        long id = cursor.getLong(idIndex);
                        String columnPath = cursor.getString(pathIndex);
                        // 适配Android10
                        String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ContentUris
                                .withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                                .toString() : columnPath;
                        String title = cursor.getString(titleIndex);
                        long columnSize = cursor.getLong(sizeIndex);
                        String displayName = "";
                        String mimeType = mimeTypeIndex != -1 ? cursor.getString(mimeTypeIndex) : "";
                        String author = authorIndex != -1 ? cursor.getString(authorIndex) : "";
                        String artist = artistIndex != -1 ? cursor.getString(artistIndex) : "";
                        if (displayNameIndex != -1) {
                            displayName = cursor.getString(displayNameIndex);
                        }
                        // Missing date columns give 0 rather than a timestamp.
                        long dateAddedTime = dateAddedIndex != -1 ? cursor.getLong(dateAddedIndex) : 0;
                        long dateModified = dateModifiedIndex != -1 ? cursor.getLong(dateModifiedIndex) : 0;

                        LocalMedia localMedia = LocalMedia.parseLocalMedia(
                                id, path, columnPath, displayName, author, artist, duration, mimeType, columnSize,
                                dateAddedTime, dateModified, title);
                        list.add(localMedia);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of the list, because
            // finally runs after return.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached when the cursor is null or empty, or when the query or a required column failed.
        return null;
    }

    /**
     * 需要申请的权限 Android 13 之前是 READ_EXTERNAL_STORAGE
     */
    public static String[] createAudioPermissions(int targetSdkVersion) {
        // Both conditions must hold: the device runs Android 13 or later, and the app targets it.
        // For example, an app targeting API 31 on an Android 13 device still gets the legacy read
        // and write storage pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * 判断uri文件是否存在
     *
     * @param context 上下文
     * @param uri     uri地址
     * @return 是否存在
     */
    public static boolean isUriFileExists(Context context, String uri) {
        ContentResolver cr;
        boolean isUriExists = false;
        if (context == null) {
            return false;
        }
        // A null or empty string counts as absent, and the resolver is never touched.
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Cursor cursor = null;
                try {
                    cr = context.getContentResolver();
                    // The string is parsed as a URI and queried; a cursor with at least one row
                    // means the entry exists.
                    cursor = cr.query(Uri.parse(uri), null, null, null, null);
                    // A null cursor or zero rows does not settle the answer. The same string is
                    // then tried as a file-system path, so a plain path can still be found.
                    if (cursor == null || cursor.getCount() <= 0) {
                        File file = new File(uri);
                        return file.exists();
                    }
                    isUriExists = true;
                } catch (Exception e) {
                    // If the query throws, isUriExists stays false and the file fallback is not
                    // tried.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Before Android 10 the string is taken only as a file path.
                File file = new File(uri);
                isUriExists = file.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUriExists;
    }
}
