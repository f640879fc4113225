package com.pelvevan.vpailib.vpaiinterface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Shared helpers of the player.
 */
public class Utils {
    /** Whether the players draw the logo over the nadir (the app's watermark switch). */
    public static boolean mLogoEnabled = true;

    /**
     * Decodes the file, subsampled by a power of two so that it keeps at most maxNumOfPixels
     * pixels and its shorter side stays at least minSideLength (-1: no side limit). Null when the
     * file can't be decoded.
     */
    public static Bitmap makeBitmap(int minSideLength, int maxNumOfPixels, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static int computeSampleSize(int w, int h, int minSideLength, int maxNumOfPixels) {
        int sample = 1;
        while ((long) (w / sample) * (h / sample) > maxNumOfPixels
                && (minSideLength <= 0 || Math.min(w, h) / (sample * 2) >= minSideLength)) {
            sample *= 2;
        }
        return sample;
    }
}
