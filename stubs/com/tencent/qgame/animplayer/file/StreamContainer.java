// Stand-in for the VAP player's in-memory source.
package com.tencent.qgame.animplayer.file;

public class StreamContainer implements IFileContainer {
    private final byte[] data;

    public StreamContainer(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] read() {
        return data;
    }
}
