// Stand-in for a VAP video's config. The stand-in's "video" is this config as JSON text:
// {"width":..,"height":..,"fps":..,"frames":..,"src":[{"tag":..,"type":"img"|"txt","x":..,"y":..,"w":..,"h":..}]}
package com.tencent.qgame.animplayer;

import android.graphics.Rect;

import com.tencent.qgame.animplayer.mix.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnimConfig {
    final int width;
    final int height;
    final int fps;
    final int frames;
    final List<Resource> resources = new ArrayList<>();

    AnimConfig(byte[] data) throws JSONException {
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        width = json.optInt("width");
        height = json.optInt("height");
        fps = json.optInt("fps", 25);
        frames = json.optInt("frames");
        JSONArray src = json.optJSONArray("src");
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject s = src.getJSONObject(i);
            int x = s.optInt("x"), y = s.optInt("y");
            resources.add(new Resource(s.getString("tag"), s.optString("type", "img"), new Rect(x, y, x + s.optInt("w"), y + s.optInt("h"))));
        }
    }

    @Override
    public String toString() {
        return "AnimConfig(width=" + width + ", height=" + height + ", fps=" + fps + ", frames=" + frames + ", resources=" + resources + ")";
    }
}
