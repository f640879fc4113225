/*
 * Holds one process-wide MediaActionSound. init loads the three system camera sounds once, and
 * each public play method triggers one of them.
 */
package com.privaria.util;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * The camera sounds: shutter, record start and record stop (the system's camera sounds).
 */
public class SoundPoolUtil {
    private static MediaActionSound sSound;

    /**
     * Later calls are ignored, and the context is not used.
     */
    public static void init(Context context) {
        if (sSound == null) {
            sSound = new MediaActionSound();
            sSound.load(MediaActionSound.SHUTTER_CLICK);
            sSound.load(MediaActionSound.START_VIDEO_RECORDING);
            sSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }

    /**
     * Until init has run, every play call does nothing.
     */
    private static void play(int sound) {
        if (sSound != null) {
            sSound.play(sound);
        }
    }

    public static void playSound4Takepicture() {
        play(MediaActionSound.SHUTTER_CLICK);
    }

    public static void playSound4Record() {
        play(MediaActionSound.START_VIDEO_RECORDING);
    }

    public static void playSound4StopRecord() {
        play(MediaActionSound.STOP_VIDEO_RECORDING);
    }
}
