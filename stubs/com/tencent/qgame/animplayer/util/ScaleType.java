// Stand-in for the VAP player's scale types. The stand-in draws nothing, so they change nothing.
package com.tencent.qgame.animplayer.util;

public enum ScaleType {
    FIT_XY, FIT_CENTER, CENTER_CROP
}
