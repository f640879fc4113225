package com.privaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvevan.vpai.R;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;

/**
 * Live stream to an RTMP address of the user's choice: the address and an optional stream key
 * are entered, the camera page starts the stream (the camera's own startLiveStream over WiFi, the
 * phone's streamer over USB), and on success the broadcast's details go back to the camera page
 * as the result of its request, with publish type 2.
 */
public class CreateLiveRTMPActivity extends Activity {
    private static final String TAG = "Vpai_CreateLiveRTMP";
    public static final int LIVE_PLATFORM_RTMP = 2;
    private static final int LIVE_WIDTH = 1920;
    private static final int LIVE_HEIGHT = 960;

    // Set by the camera page before it starts this activity.
    public static VPaiDevice sVPaiDevice;
    public static CameraControlView sCameraControlView;

    private EditText mUrlEdit;
    private EditText mKeyEdit;
    private Button mStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_live_rtmp);
        mUrlEdit = (EditText) findViewById(R.id.rtmp_url);
        mKeyEdit = (EditText) findViewById(R.id.rtmp_stream_key);
        mStartButton = (Button) findViewById(R.id.btn_rtmp_start);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLive();
            }
        });
    }

    private void startLive() {
        String url = mUrlEdit.getText().toString().trim();
        String key = mKeyEdit.getText().toString().trim();
        if (!url.startsWith("rtmp://") && !url.startsWith("rtmps://")) {
            Toast.makeText(this, R.string.rtmp_err_address, Toast.LENGTH_SHORT).show();
            return;
        }
        if (sCameraControlView == null || sVPaiDevice == null || !sVPaiDevice.isMediaConnect()) {
            Toast.makeText(this, R.string.error_not_connect_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        final String streamUrl = TextUtils.isEmpty(key) ? url : (url.endsWith("/") ? url : url + "/") + key;
        final String title = getString(R.string.livestream_platform_rtmp);
        final long startTime = System.currentTimeMillis();
        mStartButton.setEnabled(false);
        // The page takes its live look on the camera's status event only while a screen's callback
        // is set; this one replaces an earlier screen's. RTMP has no broadcast to start.
        sCameraControlView.setOnLiveStreamStatusCallback(new CameraControlView.OnLiveStreamStatusCallback() {
            @Override
            public void onLiveStreamStatusChanged(int status) {
                Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
            }
        });
        int ret = sCameraControlView.startLiveStream(streamUrl, title, LIVE_WIDTH, LIVE_HEIGHT, title, startTime,
                new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                        Log.d(TAG, "startLiveStream: " + result);
                        final DeviceMessage.DeviceMessageResult resp = DeviceMessage.parse(result);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resp == null || resp.ret != 0) {
                                    mStartButton.setEnabled(true);
                                    Toast.makeText(CreateLiveRTMPActivity.this, getString(R.string.livestream_failed,
                                            "" + (resp == null ? 404 : resp.ret)), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.putExtra("broadcast_publish_type", LIVE_PLATFORM_RTMP);
                                intent.putExtra("broadcast_id", streamUrl);
                                intent.putExtra("broadcast_title", title);
                                intent.putExtra("broadcast_publish_time", startTime);
                                intent.putExtra("broadcast_watch_url", streamUrl);
                                intent.putExtra("broadcast_living", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                });
        if (ret != 0) {
            mStartButton.setEnabled(true);
            Toast.makeText(this, R.string.error_not_connect_camera, Toast.LENGTH_SHORT).show();
        }
    }
}
