// Stand-in for the VAP player's resource source: the app serves each resource's image or text.
package com.tencent.qgame.animplayer.inter;

import android.graphics.Bitmap;

import com.tencent.qgame.animplayer.mix.Resource;

import java.util.List;

public interface IFetchResource {
    Bitmap fetchImage(Resource resource);

    String fetchText(Resource resource);

    void releaseResource(List<Resource> resources);
}
