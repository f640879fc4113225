/*
 * Connects the app's VPaiDevice interface to a device reached through the shared VtpProxy
 * instance. Requests for snapshots, streaming start and stop, encoding changes, suspend and
 * resume, and kernel upgrades go out through the proxy. Each request stores its callback in a
 * field, and the callback is answered when onCommandReplyListen dispatches the matching reply by
 * command number. Most results are JSON strings from buildJsonResponse, posted to the main thread
 * through mUiHandler. Video arrives through onVtpStreamListen, where packets that begin with
 * parameter sets are split before being forwarded to the MediaPortListener. A connection needs
 * open() first and then connectDevice(). Device info is filled from the system info, u-boot
 * environment and encoding replies, and registered listeners are told after each change.
 */
package com.privaria.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telsavik.VtpProxy;
import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VPaiVTPDevice extends VPaiDevice implements VtpProxy.VtpListener {
    private static final String TAG = "VPaiVTPDevice";
    /**
     * Every log call in this class is gated on this flag, so logging stays off unless it is set to
     * true.
     */
    private boolean Debug = false;
    /**
     * Pending-request callbacks. Each is stored when its request is sent and answered when the
     * matching reply arrives. Most are cleared after a final answer. A second request sent before
     * the reply replaces the earlier callback, so only the latest caller is answered.
     */
    private DeviceMessage.DeviceMessageCallback mTakePictureCB = null;
    private DeviceMessage.DeviceMessageCallback mUpgradeCB = null;
    private DeviceMessage.DeviceMessageCallback mStopCB = null;
    private DeviceMessage.DeviceMessageCallback mStartCB = null;
    private DeviceMessage.DeviceMessageCallback mSuspendCB = null;
    private DeviceMessage.DeviceMessageCallback mResumeCB = null;
    private DeviceMessage.DeviceMessageCallback mSetResolutionCB = null;
    /**
     * Snapshot size requested by takePicture. encodeBitmap rescales the saved JPEG to this size
     * unless it matches one of the two sizes it passes through.
     */
    private int mPicW,mPicH;

    /**
     * NAL types are compared against the low four bits of the header byte that follows a 00 00 00
     * 01 start code.
     */
    private final int SLICE_TYPE = 1;
    private final int IDR_TYPE = 5;
    private final int SEI_TYPE = 6;
    private final int SPS_TYPE = 7;
    /**
     * Set by connectDevice. openVTP marks the device open only when this is non-null, and
     * onVtpStreamListen drops all data while it is null.
     */
    private MediaPortListener mMediaPortListener;

    /**
     * isOpened becomes true in openVTP and false in close(). isStreamOpened becomes true in
     * open(). connectDevice only connects when isStreamOpened is true and isOpened is false.
     */
    private boolean isOpened = false;
    private boolean isStreamOpened = false;
    private VtpProxy mVtpProxy;

    @Override
    public void open() {
        // Only records that the stream side may be opened. The connection itself happens in
        // connectDevice.
        super.open();
        isStreamOpened = true;
    }

    @Override
    public void close() {
        super.close();
        if (Debug)
            Log.i(TAG, "close: isOpened:"+isOpened);
        // The disconnect steps run only when the device was connected. A later close() does
        // nothing here beyond super.close().
        if (isOpened) {
            isOpened = false;
            isStreamOpened = false;
            initVTPDevice(false);
            if (null != mMediaPortListener) {
                mMediaPortListener.onMediaPortDisconnected();
                if (Debug) {
                    Log.i(TAG, "mMediaPortListener = " + mMediaPortListener + " onMediaPortConnectted");
                }
            }
            // Listeners receive null device info to signal the disconnect. Counting down from the
            // last index keeps the indexes valid if a callback removes its own entry.
            for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                callback.onDeviceConnectionChanged(this, null);
                if (Debug) {
                    Log.i(TAG, "notify listener = " + callback + " device: " + null);
                }
            }
            // The disconnect toast appears on every close of a connected device.
            VPaiApplication.showToast(R.string.error_disconnect);
        }
    }

    @Override
    public boolean isOpen() {
        return isOpened;
    }

    @Override
    public boolean needConnect() {
        // Stays true until openVTP has set isOpened, which needs a media listener.
        return !isOpened;
    }

    @Override
    public void connectDevice(VPaiDeviceConnectionListener connectionListener, MediaPortListener mediaPortListener, boolean showProgressDialog) {
        if (null != connectionListener) {
            registerConnCallback(connectionListener);
        }
        if (null != mediaPortListener){
            mMediaPortListener = mediaPortListener;
        }
        if (Debug)
            Log.d(TAG, "connect mConnectionListener = " + connectionListener + " mMediaPortListener = " + mMediaPortListener);
        // These base-class status fields are set on every call, whether or not the connection
        // below happens.
        ctrlStatus = 2;
        mediaStatus = 2;
        // Example: connectDevice called before open() only registers the listeners. isStreamOpened
        // is still false, so nothing is opened and no listener is notified. The same applies once
        // the device is already open.
        if (!isOpened && isStreamOpened) {
            openVTP();
            // Default info is created once, so the listeners below receive a non-null object
            // before any device reply arrives.
            if (null == mDeviceInfo) iniDeviceInfo();
            synchronized (mConnCallbacks) {
                for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                    final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                    // Listeners are told about the connection even when openVTP left isOpened
                    // false because no media listener had been supplied.
                    callback.onDeviceConnectionChanged(this, mDeviceInfo);
                }
            }
        }
    }

    private void openVTP() {
        if (Debug)
            Log.d(TAG, "openVTP");
        if (null != mMediaPortListener) {
            isOpened = true;
            mMediaPortListener.onMediaPortConnectted();
            if (Debug)
                Log.d(TAG, "mMediaPortListener = " + mMediaPortListener + " onMediaPortConnectted");
        }
    }

    @Override
    public boolean isCtrlConnect() {
        // Always reports true; the control path is not tracked separately.
        synchronized (this) {
            return true;
        }
    }

    @Override
    public boolean isMediaConnect() {
        synchronized (this) {
            return isOpened;
        }
    }

    public VPaiVTPDevice() {
        isOpened = false;
        // This object registers as the proxy's listener, so replies, stream data and upgrade
        // progress arrive through the three listen methods below.
        mVtpProxy = VtpProxy.getInstance();
        mVtpProxy.setListener(this);
    }

    /**
     * Sends three queries and returns at once. Their replies are handled later under the system
     * info, video encoding info and u-boot environment cases of onCommandReplyListen, and each
     * reply fills part of mDeviceInfo.
     */
    @Override
    public void getDeviceInfo(DeviceMessage.DeviceMessageCallback callback) {
        if (null != mVtpProxy) {
            if (Debug)
                Log.d(TAG, "getDeviceInfo");
            mVtpProxy.requestSysInfo();
            mVtpProxy.requestVideoEncoding();
            mVtpProxy.requestUbootRead();
        }
    }

    /**
     * Chooses the flash address opposite the one named by systemflag. A flag of "1" writes to
     * system2addr, and "2" writes to system1addr. Example: flag "1" with system2addr "0x200000"
     * strips "0x", and parseInt("200000", 16) gives 2097152.
     */
    @Override
    public void upgradeVtpDevice(final String filePath, DeviceMessage.DeviceMessageCallback callback) {
        if (null != mVtpProxy) {
            mUpgradeCB = callback;
            int updateAddr = -1;
            String jsonResponse;
            File file = new File(filePath);
            // All three values come from parseUbootEnv replies. Until each has arrived, the
            // upgrade fails at once with ret -110.
            if (TextUtils.isEmpty(mDeviceInfo.system2addr) || TextUtils.isEmpty(mDeviceInfo.systemflag) || TextUtils.isEmpty(mDeviceInfo.system1addr)) {
                updateErrorResponse();
                return;
            }
            if (mDeviceInfo.systemflag.equals("1")) {
                if (mDeviceInfo.system2addr.contains("0x"))
                    updateAddr = Integer.parseInt(mDeviceInfo.system2addr.replace("0x", ""), 16);
                else
                    updateAddr = Integer.parseInt(mDeviceInfo.system2addr, 16);
            } else if (mDeviceInfo.systemflag.equals("2")) {
                if (mDeviceInfo.system1addr.contains("0x"))
                    updateAddr = Integer.parseInt(mDeviceInfo.system1addr.replace("0x", ""), 16);
                else
                    updateAddr = Integer.parseInt(mDeviceInfo.system1addr, 16);
            } else {
                updateErrorResponse();
                return;
            }

            // An address that parses to -1 is also reported as a failure.
            if (updateAddr != -1) {
                if (Debug)
                    Log.d(TAG, "upgradeDevice:filePath:" + filePath + "...updateAddr:" + Integer.toHexString(updateAddr));

                // This first answer reports ret 0 with flag 1 to show the upgrade was accepted.
                // mUpgradeCB is not cleared here, so the progress and completion messages reach
                // the same callback.
                jsonResponse = buildJsonResponse("update", null, 0, 0);
                try {
                    final JSONObject resp = new JSONObject(jsonResponse);
                    resp.put("flag", 1);
                    mUiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mUpgradeCB != null) {
                                mUpgradeCB.onMessageResult(resp.toString());
                            }
                        }
                    });
                } catch (JSONException e) {
                    if (Debug)
                        Log.e(TAG, "Json Failed: " + e);
                }
                // Progress and completion are then reported through onUpdateProgressListen.
                mVtpProxy.scheduleKernelUpdate(file, updateAddr);
            } else {
                updateErrorResponse();
            }

        }

    }

    @Override
    public void setVtpResolution(int w, int h, DeviceMessage.DeviceMessageCallback callback) {
        if (Debug) Log.d(TAG, "setVtpResolution w = " + w + " h = " + h + " fps = 15");
        // The frame rate is fixed at 15. The callback is answered in parseVideoEncInfo once the
        // set reply (command 54) triggers a fresh encoding query and that query's reply (command
        // 48) arrives.
        mVtpProxy.setVideoEncoding(w, h, 15);
        mSetResolutionCB = callback;
    }

    @Override
    public void takePicture(int width, int height, DeviceMessage.DeviceMessageCallback callback) {
        if (null != mVtpProxy) {
            // The size is kept for encodeBitmap. The snapshot reply (command 34) carries the JPEG
            // bytes to saveJpg.
            mPicW = width;
            mPicH = height;
            mVtpProxy.requestSnapshot();
            mTakePictureCB = callback;
        }
    }

    @Override
    public void onVtpStreamListen(byte[] buffer, int type) {
        // Stream data is discarded until connectDevice has supplied a media listener.
        if (null == mMediaPortListener || null == mMediaPortListener){
            return;
        }
        if (null == buffer) {
            return;
        }
        // Only type 0 is handled; packets of any other type are ignored.
        switch (type) {
            case 0: // video
                ByteBuffer byteBuffer;
                // At least five bytes are needed so buffer[4], the header byte after a four-byte
                // start code, can be read.
                if (buffer.length < 5) {
                    break;
                }
                // none of the first three bytes is zero: the packet is dropped
                if (buffer[0] != 0 && buffer[1] != 0 && buffer[2] != 0) {
                    break;
                }
                byte nalByte = buffer[4];
                byte nalType = (byte) (nalByte & 0xF);
                // A packet that begins with SEI or SPS may carry parameter sets followed by a
                // picture in one buffer. It is split so the configuration part and the picture
                // part are delivered as two calls.
                if ((nalType == SEI_TYPE || nalType == SPS_TYPE)) {
                    int spsPosition = -1;  //sps position;
                    int position = -1;  //next Idr or slice position;
                    int bufferCachePre = 0;
                    // The int keeps the last four bytes read. It equals 0x01 exactly when those
                    // bytes were 00 00 00 01, so i - 3 is where that start code begins. Example:
                    // 00 00 00 01 67 at index 0 gives i = 3, type 0x67 & 0xF = 7, so spsPosition
                    // is 0. A later 00 00 00 01 65 at index 20 gives type 5, so position is 20.
                    for (int i = 0; i < buffer.length; i++) {
                        bufferCachePre = (bufferCachePre << 8) | (buffer[i] & 0xFF);
                        if (bufferCachePre == 0x01 && i >= 3 && i + 1 < buffer.length) {
                            nalType = (byte) (buffer[i + 1] & 0xF);
                            if (nalType == SPS_TYPE) {
                                // If several SPS start codes appear before the first picture, the
                                // last one wins.
                                spsPosition = i - 3;
                            }
                            if (nalType == IDR_TYPE || nalType == SLICE_TYPE) {
                                position = i - 3;
                                break;
                            }
                        }
                    }
                    if (spsPosition != -1) {
                        byte[] bufferNew = null;
                        byte[] bufferNext = null;
                        if (position > spsPosition) {
                            bufferNew = new byte[position - spsPosition];
                            bufferNext = new byte[buffer.length - position];
                        } else if (position == -1) {
                            bufferNew = new byte[buffer.length - spsPosition];
                        }
                        // Copying starts at the SPS start code, so bytes before it, such as a
                        // leading SEI, are not forwarded. In the example above, bufferNew holds
                        // bytes 0 to 19 and bufferNext holds the rest.
                        System.arraycopy(buffer, spsPosition, bufferNew, 0, bufferNew.length);
                        byteBuffer = ByteBuffer.wrap(bufferNew);
                        // The timestamp is the current time in milliseconds truncated to an int.
                        mMediaPortListener.onVideoDataCallback(byteBuffer, false, 0, (int) System.currentTimeMillis());
                        if (null != bufferNext && bufferNext.length > 0) {
                            System.arraycopy(buffer, position, bufferNext, 0, bufferNext.length);
                            byteBuffer = ByteBuffer.wrap(bufferNext);
                            mMediaPortListener.onVideoDataCallback(byteBuffer, false, 0, (int) System.currentTimeMillis());
                        }
                        // Returning here keeps the whole buffer from being sent again below.
                        return;
                    }
                }
                // All other video packets are forwarded unchanged. This includes SEI or SPS
                // packets in which no SPS start code was found.
                byteBuffer = ByteBuffer.wrap(buffer);
                mMediaPortListener.onVideoDataCallback(byteBuffer, false, 0, (int) System.currentTimeMillis());
                break;
        }
    }

    /**
     * Save data to jpg file
     */
    private void saveJpg(byte[] buffer) {
        // Writes the snapshot bytes to a time-stamped file, optionally rescales it, and reports
        // the file name through mTakePictureCB. A null buffer is answered with the generic error
        // -100.
        if (null == buffer || buffer.length < 0) {
            takePicErrorResponse(0);
            return;
        }
        FileOutputStream fos = null;
        Date dt = new Date();
        // The name has one-second resolution, and the file is opened without append, so two
        // snapshots within the same second share a name and the second overwrites the first.
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String timetag = sdfTime.format(dt);
        String filename = Config.cameraDirectory + "/P" + timetag + ".jpg";
        File jpgFile = new File(filename);
        try {
            fos = new FileOutputStream(jpgFile, false);
            fos.write(buffer);
            fos.flush();
            // encodeBitmap already sends its own error reply, so a false result just ends here.
            if (!encodeBitmap(filename)){
                return;
            }
            String jsonResponse = buildJsonResponse("takePic", null, 0, 0);
            try {
                final JSONObject resp = new JSONObject(jsonResponse);
                resp.put("filename", filename);
                resp.put("flag", 1);
                // Success is delivered on the main thread. The callback is cleared so a later
                // reply cannot answer it twice.
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mTakePictureCB != null) {
                            mTakePictureCB.onMessageResult(resp.toString());
                            mTakePictureCB = null;
                        }
                    }
                });
            } catch (JSONException e) {
                if (Debug)
                    Log.e(TAG, "Json Failed: " + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed before the error is reported.
            if (jpgFile != null && jpgFile.exists()) {
                jpgFile.delete();
            }
            if (Debug)
                Log.d(TAG, "saveJpg : Exception : " + e.toString());
            takePicErrorResponse(0);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * cause is the device's ret value. Local failures pass 0 and are reported as -100.
     */
    private void takePicErrorResponse(int cause){
        String jsonResponse;
        // device error 9 is reported as -101, any other cause as -100
        if(cause == 9) {
            jsonResponse = buildJsonResponse("takePic", null, 0, -101);
        } else {
            jsonResponse = buildJsonResponse("takePic", null, 0, -100);
        }
        try {
            final JSONObject resp = new JSONObject(jsonResponse);
            resp.put("flag", 1);
            // Errors are posted on the main thread and clear the callback, the same as the success
            // path.
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mTakePictureCB != null) {
                        mTakePictureCB.onMessageResult(resp.toString());
                        mTakePictureCB = null;
                    }
                }
            });
        } catch (JSONException e) {
            if (Debug)
                Log.e(TAG, "Json Failed: " + e);
        }
    }

    private void updateErrorResponse(){
        String jsonResponse;
        // Every upgrade failure detected before scheduling is reported with ret -110 and clears
        // the upgrade callback.
        jsonResponse = buildJsonResponse("update", null, 0, -110);
        try {
            final JSONObject resp = new JSONObject(jsonResponse);
            resp.put("flag", 1);
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mUpgradeCB != null) {
                        mUpgradeCB.onMessageResult(resp.toString());
                        mUpgradeCB = null;
                    }
                }
            });
        } catch (JSONException e) {
            if (Debug)
                Log.e(TAG, "Json Failed: " + e);
        }
    }

    private boolean encodeBitmap(String filename) {
        if (mPicW == 3840 && mPicH == 1920) {// 3840x1920 is kept without rescaling
            return true;
        }
        if (mPicW == 3072 && mPicH == 1536) {// 3072x1536 is kept without rescaling
            return true;
        }
        // Any other size is decoded, scaled to mPicW by mPicH with filtering, and re-encoded as
        // JPEG at quality 80 over the same file.
        File f = new File(filename);
        try {
            if (!f.exists()) {
                takePicErrorResponse(0);
                return false;
            }
            // If decodeFile cannot read the file it returns null, and createScaledBitmap then
            // throws. The catch below handles that case in the same way as a zero or negative
            // target size.
            Bitmap dstBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filename),
                    mPicW, mPicH,
                    true);
            FileOutputStream out = new FileOutputStream(f);
            try {
                dstBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (f != null && f.exists()) {
                f.delete();
            }
            // The error is reported here, which is why callers only check the return value.
            takePicErrorResponse(0);
            return false;
        }
        return true;
    }

    @Override
    public void onCommandReplyListen(int cmd, int ret, byte[] buffer) {
        if(cmd != 18 && Debug) Log.d(TAG, "onCommandReplyListen cmd: " + cmd + "...ret : " + ret);

        // Command numbers not listed below are ignored.
        switch (cmd) {
            case 34: // snapshot
                if (ret == 0){
                    saveJpg(buffer);
                }
                else {
                    takePicErrorResponse(ret);
                }
                break;
            case 36: // stream stop
            case 33: // stream start
                if (ret == 0) {
                    // mDeviceStatus is set by startPreview (1) or stopPreview (0) before the reply
                    // arrives, so one command 33 or 36 reply completes whichever was requested last.
                    // These callbacks run directly here, not through mUiHandler.
                    if (mDeviceStatus == 1) {
                        if (null != mStartCB) {
                            mStartCB.onMessageResult(buildJsonResponse("startPrv", "", 0, 0));
                            mStartCB = null;
                        }
                        // Once streaming has started, device info is queried again.
                        getDeviceInfo(null);
                    } else if (mDeviceStatus == 0) {
                        if (null != mStopCB) {
                            mStopCB.onMessageResult(buildJsonResponse("startPrv", "", 0, 0));
                            mStopCB = null;
                        }
                    }
                }else{
                    // A failed start or stop resets the status to 0 and leaves any pending start
                    // or stop callback unanswered.
                    updateDeviceStatus(0);
                }
                break;
            case 112: // u-boot environment read
                parseUbootEnv(buffer, ret);
                break;
            case 1: // system info
                // The parsers write into mDeviceInfo, so it must exist before the system info is
                // parsed.
                if (null == mDeviceInfo)
                    iniDeviceInfo();
                parseDeviceInfo(buffer, ret);
                break;
            case 48: // video encoding info
                parseVideoEncInfo(buffer, ret);
                break;
            case 54: // video encoding set: its reply is the encoding info asked for now
                if (ret == 0)
                    mVtpProxy.requestVideoEncoding();
                break;
            case 114: // suspend
                if (Debug)
                    Log.d(TAG, "VTP_CMD_SUSPEND : ret=" + ret);
                if (null != mSuspendCB) {
                    // Suspend and resume callbacks receive null whatever the ret value is.
                    mSuspendCB.onMessageResult(null);
                    mSuspendCB = null;
                }
                break;
            case 115: // resume
                if (Debug)
                    Log.d(TAG, "VTP_CMD_RESUME : ret=" + ret);
                if (null != mResumeCB) {
                    mResumeCB.onMessageResult(null);
                    mResumeCB = null;
                }
                break;
        }
    }

    @Override
    public void onUpdateProgressListen(int progress, boolean finished) {
        // Completion is sent as ret 2 and clears the callback. Intermediate updates are sent as
        // ret 1 with a progress field and keep the callback. Example: progress 40 with finished
        // false gives ret 1 and progress 40.
        if (finished) {
            String jsonResponse = buildJsonResponse("update", null, 0, 2);
            try {
                final JSONObject resp = new JSONObject(jsonResponse);
                resp.put("flag", 1);
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mUpgradeCB != null) {
                            mUpgradeCB.onMessageResult(resp.toString());
                            mUpgradeCB = null;
                        }
                    }
                });
            } catch (JSONException e) {
                if (Debug)
                    Log.e(TAG, "Json Failed: " + e);
            }

        } else {
            String jsonResponse = buildJsonResponse("update", null, 0, 1);
            try {
                final JSONObject resp = new JSONObject(jsonResponse);
                resp.put("flag", 1);
                resp.put("progress", progress);
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mUpgradeCB != null) {
                            mUpgradeCB.onMessageResult(resp.toString());
                        }
                    }
                });
            } catch (JSONException e) {
                if (Debug)
                    Log.e(TAG, "Json Failed: " + e);
            }
        }


    }

    /**
     * The handler is bound to the main looper and used only for post(). No messages are sent to
     * it, so handleMessage has no work.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Placeholder values used before the device reports its own. deviceid is replaced when a
     * "via.deviceid" u-boot entry arrives.
     */
    private void iniDeviceInfo() {
        mDeviceInfo = new DeviceInfo();
        mDeviceInfo.idletime = -1;
        mDeviceInfo.product = "720vpai";
        mDeviceInfo.manufactory = "VIA";
        mDeviceInfo.deviceid = "10000";
    }

    /**
     * Reads the entry length as a little-endian int at byte 12 and the entry text from byte 20.
     * Each reply holds one name and value separated by NUL. Example: size 11 with bytes
     * "ethaddr\0ab\0" becomes "ethaddr0ab0". index1 is 7, so the name is "ethaddr" and the value
     * is substring(8, 10), which is "ab".
     */
    private void parseUbootEnv(byte[] buffer, int ret) {
        if (ret == 0) {
            try {
                int ubootEnvSize = 0;

                ubootEnvSize = bytes2Int(buffer, 12);
                // The declared size must fit in the bytes after the 20-byte header. Otherwise the
                // reply is ignored.
                if (ubootEnvSize > 0 && ubootEnvSize <= buffer.length - 20) {
                    char charArray[] = new char[ubootEnvSize];
                    int index1 = -1;
                    int startI = 20;
                    // Each NUL becomes the character '0' (48). index1 records only the first NUL,
                    // which marks the end of the name.
                    for (int i = startI; i < ubootEnvSize + startI; i++) {
                        if (buffer[i] == 0) {
                            if (index1 == -1) {
                                index1 = i - startI;
                            }
                            charArray[i - startI] = 48;
                        } else {
                            charArray[i - startI] = (char) buffer[i];
                        }
                    }
                    String s = new String(charArray);
                    String name1 = s.substring(0, index1);
                    // The last character is dropped because the entry is expected to end with a
                    // NUL.
                    String value1 = s.substring(index1 + 1, s.length() - 1);
                    if (Debug)
                        Log.d(TAG, "env:" + s + "...index:" + index1 + "...envName:" + name1 + "...envValue:" + value1);

                    // Each recognised name stores its value and notifies every listener. Names
                    // that are not recognised leave mDeviceInfo untouched.
                    if (name1.equals("via.module")) {
                        mDeviceInfo.module = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                    if (name1.equals("ethaddr")) {
                        mDeviceInfo.mac = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                    if (name1.equals("system1addr")) {
                        mDeviceInfo.system1addr = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                    if (name1.equals("system2addr")) {
                        mDeviceInfo.system2addr = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                    if (name1.equals("systemflag")) {
                        mDeviceInfo.systemflag = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                    if (name1.equals("via.deviceid")) {
                        mDeviceInfo.deviceid = value1;
                        for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                            final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                            callback.onDeviceInfoChanged(mDeviceInfo);
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed reply is only logged, and mDeviceInfo keeps its previous values.
                if (Debug) Log.d(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    private void parseVideoEncInfo(byte[] buffer, int ret) {
        // A pending resolution callback is answered with success on any encoding-info reply,
        // before ret or the contents are checked.
        if (mSetResolutionCB != null) {
            mSetResolutionCB.onMessageResult(buildJsonResponse("startPrv", "", 0, 0));
            mSetResolutionCB = null;
        }
        // Fields run from byte 20 to byte 49. Each field is a type byte, a reserved byte, and then
        // a value of one, two or four little-endian bytes. Example: bytes 41 and 42 of 0x80 0x07
        // give a width of 0x0780, which is 1920.
        if (ret == 0 && buffer != null && buffer.length >= 50) {
            byte type1 = buffer[20], reserve1 = buffer[21], chnid = buffer[22];
            if (Debug)
                Log.d(TAG, "type1:" + type1 + "...chnid:" + chnid);
            byte type2 = buffer[23], reserve2 = buffer[24], codectype = buffer[25];
            if (Debug)
                Log.d(TAG, "type2:" + type2 + "...codectype:" + codectype);
            byte type3 = buffer[26], reserve3 = buffer[27], framerate = buffer[28];
            if (Debug)
                Log.d(TAG, "type3:" + type3 + "...framerate:" + framerate);
            byte type4 = buffer[29], reserve4 = buffer[30];
            short picgroup = bytes2Short(buffer, 31);
            if (Debug)
                Log.d(TAG, "type4:" + type4 + "...picgroup:" + picgroup);
            byte type7 = buffer[33], reserve5 = buffer[34];
            int bitrate = bytes2Int(buffer, 35);
            if (Debug)
                Log.d(TAG, "type7:" + type7 + "...bitrate:" + bitrate);
            byte type5 = buffer[39], reserve6 = buffer[40];
            short videowidth = bytes2Short(buffer, 41);
            if (Debug)
                Log.d(TAG, "type5:" + type5 + "...videowidth:" + videowidth);
            byte type6 = buffer[43], reserve7 = buffer[44];
            short videoheight = bytes2Short(buffer, 45);
            if (Debug)
                Log.d(TAG, "type6:" + type6 + "...videoheight:" + videoheight);
            byte type8 = buffer[47], reserve8 = buffer[48], qp = buffer[49];
            if (Debug)
                Log.d(TAG, "type8:" + type8 + "...qp:" + qp);
            // Only width and height are stored, and only when both are non-zero. The other fields
            // are read for logging.
            if (videoheight != 0 && videowidth != 0) {
                mDeviceInfo.videoHeight = videoheight;
                mDeviceInfo.videoWidth = videowidth;
                for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                    final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                    callback.onDeviceInfoChanged(mDeviceInfo);
                }
            }
        }
    }

    private void parseDeviceInfo(byte[] buffer, int ret) {
        if (ret == 0) {
            try {
                // These fields are read for logging only. A reply shorter than 68 bytes throws
                // here and is ignored by the empty catch.
                int whichsystem = bytes2Int(buffer, 20);
                int system = bytes2Int(buffer, 24);
                byte backupsystem1 = buffer[28];
                byte backupsystem2 = buffer[29];
                int systemsize1 = bytes2Int(buffer, 32);
                int systemsize2 = bytes2Int(buffer, 36);
                String version1 = buffer[52] + "..." + buffer[53] + "..." + buffer[54] + "..." + buffer[55] + "..." + buffer[56] + "..." + buffer[57] + "..." + buffer[58] + "..." + buffer[59];
                String version2 = buffer[60] + "..." + buffer[61] + "..." + buffer[62] + "..." + buffer[63] + "..." + buffer[64] + "..." + buffer[65] + "..." + buffer[66] + "..." + buffer[67];

                if (Debug)
                    Log.d(TAG, "parseDeviceInfo:" + whichsystem + ";" + system + ";" + backupsystem1 + ";" + backupsystem2 + ";" + systemsize1 + ";" + systemsize2 + ";" + version1 + ";" + version2);

                // The version is up to eight ASCII bytes at offset 52, ending at the first zero
                // byte. Example: '1' '0' '3' 0 gives "103", which parses to 103.
                char charArray[] = new char[8];
                int index1 = -1;
                int startI = 52;
                for (int i = 0; i < 8; i++) {
                    if (buffer[i + startI] == 0) {
                        break;
                    } else {
                        charArray[i] = (char) buffer[i + startI];
                        if (charArray[i] != 0 && index1 == -1) {
                            index1 = i;
                        }
                    }
                }
                String s = new String(charArray).trim();
                if (index1 != -1) {
                    s = s.substring(index1);
                }
                // Text that is not a decimal number throws here. The catch then leaves the version
                // unchanged and notifies no listener.
                mDeviceInfo.version = Integer.valueOf(s);

                for (int i = mConnCallbacks.size() - 1; i >= 0; --i) {
                    final VPaiDeviceConnectionListener callback = mConnCallbacks.get(i);
                    callback.onDeviceInfoChanged(mDeviceInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void startPreview(DeviceMessage.DeviceMessageCallback callback) {
        if (Debug) Log.d(TAG, "startPreview");
        // The status is set right after the request is sent, so the reply case can tell a start
        // from a stop.
        mVtpProxy.startStreaming();
        updateDeviceStatus(1);
        // A null callback keeps any callback that is already pending instead of clearing it.
        if (null != callback) {
            mStartCB = callback;
        }
    }

    @Override
    public void stopPreview(DeviceMessage.DeviceMessageCallback callback) {
        if (Debug) Log.d(TAG, "stopPreview");
        mVtpProxy.stopStreaming();
        updateDeviceStatus(0);
        if (null != callback){
            mStopCB = callback;
        }
    }

    /**
     * The suspend reply (command 114) answers this callback. setVtpResume works the same way with
     * the resume reply (command 115).
     */
    @Override
    public void setVtpSuspend(DeviceMessage.DeviceMessageCallback callback) {
        mVtpProxy.suspend();
        if (null != callback) {
            mSuspendCB = callback;
        }
    }

    @Override
    public void setVtpResume(DeviceMessage.DeviceMessageCallback callback) {
        mVtpProxy.resume();
        if (null != callback) {
            mResumeCB = callback;
        }
    }

    private String buildJsonResponse(String cmd, String action, int cookie, int ret) {
        // An empty string is returned if JSON building fails. Callers that parse it then throw
        // JSONException, which they catch, so no message is posted.
        String jsonStr = "";
        try {
            JSONObject resp = new JSONObject();
            resp.put("ret", ret);
            resp.put("cmd", cmd);
            resp.put("cookie", cookie);
            // Putting a null action removes the key, so for example cmd "update" with a null
            // action yields only ret, cmd and cookie.
            resp.put("action", action);
            jsonStr = resp.toString();
        } catch (JSONException e) {
            if (Debug)
                Log.e(TAG, "buildMediaJsonResponse Failed:", e);
        }
        return jsonStr;
    }

    /**
     * Reads a little-endian 32-bit int. The masks stop sign extension of negative bytes. Example:
     * FF 00 00 00 gives 255, and 00 10 00 00 gives 4096.
     */
    private int bytes2Int(byte[] b, int offset) {
        int initValue = 0xff000000;
        int mask = 0x000000ff;
        return (b[offset + 3] << 24) & initValue | (b[offset + 2] << 16) & 0x00ff0000 | (b[offset + 1] << 8) & 0x0000ff00 | b[offset] & mask;
    }

    /**
     * Reads a little-endian 16-bit value. Values of 0x8000 or more become negative when cast to
     * short.
     */
    private short bytes2Short(byte[] b, int offset) {
        return (short) ((b[offset + 1] << 8) & 0xFF00 | b[offset] & 0xFF);
    }
}
