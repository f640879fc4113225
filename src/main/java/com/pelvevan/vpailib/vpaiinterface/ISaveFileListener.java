package com.pelvevan.vpailib.vpaiinterface;

/**
 * Told on the render thread when the filtered photo starts and ends being saved.
 */
public interface ISaveFileListener {
    void startSave();

    /** The saved picture's size. */
    void endSave(int width, int height);
}
