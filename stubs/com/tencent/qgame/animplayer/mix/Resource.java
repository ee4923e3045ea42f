// Stand-in for a VAP video's mixed-in resource: an image ("img") or text ("txt") shown in a frame.
package com.tencent.qgame.animplayer.mix;

import android.graphics.Rect;

public class Resource {
    private final String tag;
    private final String type;
    private final Rect frame;

    public Resource(String tag, String type, Rect frame) {
        this.tag = tag;
        this.type = type;
        this.frame = frame;
    }

    public String getTag() {
        return tag;
    }

    public boolean isText() {
        return "txt".equals(type);
    }

    public boolean contains(int x, int y) {
        return frame.contains(x, y);
    }

    @Override
    public String toString() {
        return tag + ":" + type;
    }
}
