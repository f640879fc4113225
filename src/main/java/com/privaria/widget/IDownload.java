package com.privaria.widget;

import com.privaria.gallery.FileInfo;

/**
 * Something that fetches a camera file to the phone.
 */
public interface IDownload {
    void startDownload(FileInfo fileInfo);
}
