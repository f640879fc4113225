package com.privaria.common.util;

/**
 * The app's queue thread: runs queued requests one after another (the media library's WorkThread).
 */
public class WorkThread extends com.pelvevan.vpailib.vpaiinterface.WorkThread {
    public WorkThread(String name) {
        super(name);
    }
}
