// Stand-in for the VAP player's source of a video: here it only hands over its bytes.
package com.tencent.qgame.animplayer.file;

import java.io.IOException;

public interface IFileContainer {
    byte[] read() throws IOException;
}
