/*
 * Answers the animation player's requests for mixed-in resources by looking up each resource's tag
 * in one JSON object, parsed once at construction. The factory method chosen fixes how image
 * values are read: as a file path or as Base64 bytes. Each bitmap that decodes is kept under its
 * tag until releaseResource recycles it. Texts are returned as stored.
 */
package lib.dorbetia.vap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tencent.qgame.animplayer.inter.IFetchResource;
import com.tencent.qgame.animplayer.mix.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the player each resource by its tag from the resource JSON the script passes: an image
 * from a file path (fromPathMap) or from Base64 image data (fromDataMap); a text is the value itself.
 */
public class VapFetcher implements IFetchResource {
    private final JSONObject resources;
    private final boolean fromPath;
    /**
     * Keyed by tag so that releaseResource can find the bitmap it has to recycle.
     */
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    private VapFetcher(String luaResource, boolean fromPath) throws JSONException {
        // Null or empty input gives an empty object, so every lookup misses and fetches return
        // null. Malformed JSON throws JSONException out of the factory methods.
        this.resources = luaResource == null || luaResource.length() == 0 ? new JSONObject() : new JSONObject(luaResource);
        this.fromPath = fromPath;
    }

    public static VapFetcher fromPathMap(String luaResource) throws JSONException {
        return new VapFetcher(luaResource, true);
    }

    public static VapFetcher fromDataMap(String luaResource) throws JSONException {
        return new VapFetcher(luaResource, false);
    }

    @Override
    public Bitmap fetchImage(Resource resource) {
        String value = resources.optString(resource.getTag(), null);
        // A tag that is absent from the JSON gives no image.
        if (value == null) return null;
        try {
            Bitmap bitmap;
            if (fromPath) {
                bitmap = BitmapFactory.decodeFile(value);
            } else {
                // Base64 that can't be decoded throws IllegalArgumentException, which the catch
                // below turns into a null image.
                byte[] data = Base64.decode(value, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // A null from the decoder, such as for an unreadable file, is returned as is and not
            // stored.
            if (bitmap != null) bitmaps.put(resource.getTag(), bitmap);
            return bitmap;
        } catch (Exception e) {
            VapUtils.onThrow(e);
            return null;
        }
    }

    @Override
    public String fetchText(Resource resource) {
        return resources.optString(resource.getTag(), null);
    }

    @Override
    public void releaseResource(List<Resource> list) {
        for (Resource resource : list) {
            // Removing before recycling means each stored bitmap is recycled at most once, and
            // tags that never decoded are skipped.
            Bitmap bitmap = bitmaps.remove(resource.getTag());
            if (bitmap != null) bitmap.recycle();
        }
    }
}
