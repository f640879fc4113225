package com.privaria.gallery;

import java.io.File;

/**
 * A music file found by the scanner (MusicScanerActivity lists them, MusicItemAdaper shows them).
 */
public class AudioFile extends File {

    public AudioFile(String path) {
        super(path);
    }
}
