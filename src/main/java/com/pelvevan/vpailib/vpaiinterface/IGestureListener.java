package com.pelvevan.vpailib.vpaiinterface;

import android.view.MotionEvent;

/**
 * Gestures on the 360 view that the page handles itself.
 */
public interface IGestureListener {
    /** A confirmed single tap. */
    void onClick(MotionEvent e);

    /** A double tap switched the projection (0 sphere, 1 little planet, 2 wide angle); main thread. */
    void onProjectModeChange(int mode);
}
