package com.pelvevan.vpailib.vpaiinterface;

/**
 * Told on the render thread when a photo starts and ends loading into the player.
 */
public interface ILoadImageListener {
    void startLoadImage();

    void endLoadImage();
}
