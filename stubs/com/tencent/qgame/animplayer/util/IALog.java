// Stand-in for the VAP player's log interface: where ALog writes once an app sets one.
package com.tencent.qgame.animplayer.util;

public interface IALog {
    void i(String tag, String msg);

    void d(String tag, String msg);

    void e(String tag, String msg);
}
