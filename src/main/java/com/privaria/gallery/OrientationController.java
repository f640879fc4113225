/*
 * Keeps a viewer's screen orientation in step with the phone's tilt. onCreate builds the sensor
 * listener, and onResume/onPause switch it on and off, so onCreate has to run first. VR mode turns
 * the listener off, fixes landscape, and leaves it there until exitVR turns the listener back on.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Turns a viewer screen between portrait and landscape as the phone turns; in VR the screen holds
 * landscape until exitVR.
 */
public class OrientationController {
    private Activity activity;
    private OrientationEventListener listener;
    private boolean inVR;
    /**
     * The last orientation asked of the activity, so that a steady tilt does not call
     * setRequestedOrientation again on every sensor reading.
     */
    private int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public void onCreate(Activity act) {
        activity = act;
        listener = new OrientationEventListener(act) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN || inVR) {
                    return;
                }
                int want;
                // Readings fall into 90-degree bands centred on 0, 90, 180 and 270. For example,
                // 100 gives reverse landscape and 300 gives landscape.
                if (degrees >= 315 || degrees < 45) {
                    want = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (degrees < 135) {
                    want = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (degrees < 225) {
                    // Around 180 degrees the current orientation is kept as it is.
                    return;
                } else {
                    want = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                if (want != requested) {
                    requested = want;
                    activity.setRequestedOrientation(want);
                }
            }
        };
    }

    public void onResume() {
        if (listener != null && listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    public void onPause() {
        if (listener != null) {
            listener.disable();
        }
    }

    public void onDestroy() {
        onPause();
        listener = null;
        activity = null;
    }

    public void enterVR() {
        inVR = true;
        onPause();
        // After onDestroy the activity is null, so only the VR flag is set.
        if (activity != null) {
            requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            activity.setRequestedOrientation(requested);
        }
    }

    public void exitVR() {
        inVR = false;
        // requested still holds SENSOR_LANDSCAPE here, so the next usable reading always sets a
        // fresh orientation.
        onResume();
    }
}
