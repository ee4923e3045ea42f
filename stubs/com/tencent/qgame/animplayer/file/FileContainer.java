// Stand-in for the VAP player's file source; like the player's, it refuses a file it cannot read.
package com.tencent.qgame.animplayer.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class FileContainer implements IFileContainer {
    private final File file;

    public FileContainer(File file) throws FileNotFoundException {
        if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(file.getPath());
        this.file = file;
    }

    @Override
    public byte[] read() throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
