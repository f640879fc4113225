package com.pelvevan.vpailib.vpaiinterface;

/**
 * Told the outcome of a YouTube upload: the new video's id, or null when it failed.
 */
public interface YouTubeApiCallback {
    void onGotUploadVideoId(String uploadVideoId);
}
