/*
 * Sends the player's info, debug and error logs alike to VapUtils.onLog as the tag, a space and
 * the message, so the level is not kept.
 */
package lib.dorbetia.vap;

import com.tencent.qgame.animplayer.util.IALog;

/**
 * The player's log, written through VapUtils.onLog.
 */
public class VapLogger implements IALog {
    @Override
    public void i(String tag, String msg) {
        VapUtils.onLog(tag + " " + msg);
    }

    @Override
    public void d(String tag, String msg) {
        VapUtils.onLog(tag + " " + msg);
    }

    @Override
    public void e(String tag, String msg) {
        VapUtils.onLog(tag + " " + msg);
    }
}
