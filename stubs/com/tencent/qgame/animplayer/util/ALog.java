// Stand-in for the VAP player's log: writes nothing until a log is set; debug lines only in debug.
package com.tencent.qgame.animplayer.util;

public final class ALog {
    public static final ALog INSTANCE = new ALog();

    private boolean debug;
    private IALog log;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLog(IALog log) {
        this.log = log;
    }

    public void i(String tag, String msg) {
        if (log != null) log.i(tag, msg);
    }

    public void d(String tag, String msg) {
        if (log != null && debug) log.d(tag, msg);
    }

    public void e(String tag, String msg) {
        if (log != null) log.e(tag, msg);
    }
}
