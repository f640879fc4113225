package com.privaria.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Passes file events between the screens of the app (local broadcasts). sendEvent tells of an
 * operation (1: a local file was saved; 0: a cloud file was deleted, with its name); sendResult
 * tells of its outcome with the file's name (0: the file was deleted). A manager set up with
 * register() hears both; one set up with init() hears only events, so a viewer that answers an
 * event with sendResult does not hear itself.
 * The callback gets the value first, then the name when there is one.
 */
public class ActivityEventManager {

    private static final String ACTION_EVENT = "com.privaria.event.ACTIVITY_EVENT";
    private static final String ACTION_RESULT = "com.privaria.event.ACTIVITY_RESULT";
    private static final String EXTRA_VALUE = "value";
    private static final String EXTRA_NAME = "name";

    public interface Callback {
        void run(Object... objects);
    }

    private Callback mCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCallback == null) {
                return;
            }
            int value = intent.getIntExtra(EXTRA_VALUE, -1);
            String name = intent.getStringExtra(EXTRA_NAME);
            if (name != null) {
                mCallback.run(value, name);
            } else {
                mCallback.run(value);
            }
        }
    };

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_EVENT);
        filter.addAction(ACTION_RESULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
    }

    public void init(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver,
                new IntentFilter(ACTION_EVENT));
    }

    public void release(Context context) {
        unregister(context);
    }

    public static void sendEvent(Context context, int value) {
        sendEvent(context, value, null);
    }

    public static void sendEvent(Context context, int value, String name) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_EVENT).putExtra(EXTRA_VALUE, value).putExtra(EXTRA_NAME, name));
    }

    public static void sendResult(Context context, int value, String name) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_RESULT).putExtra(EXTRA_VALUE, value).putExtra(EXTRA_NAME, name));
    }
}
