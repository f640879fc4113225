/*
 * Presents a camera device as two WebSocket channels: a control connection for files, Wi-Fi, time
 * and device settings, and a media connection for preview, live stream, capture and location.
 * connectDevice opens either channel or both and sets its status to 1 while it connects. The
 * connections report back through onCtrlPortConnection, onDeviceInfoChanged and
 * onMediaPortConnection, which set status 2 on success, or drop the connection and reset the
 * status to 0 on failure. The control callback also stores the device info under
 * mDeviceInfoObjLock, along with the host:port that getDownloadUrl uses. Request methods call the
 * current connection directly, so they need it to be open.
 */
package com.privaria.device;

import android.util.Log;

import com.pelvevan.vpai.R;
import com.privaria.VPaiApplication;
import com.privaria.gallery.FileInfo;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

/**
 * 本类用于支持WebSocket作为VPai设备的控制连接通道，功能实现由CtrlPortConn和MediaPortConn负责
 * 注意CtrlPortConn和MediaPortConn的创建和关闭都有该类负责
 * VPaiWSDevice管理的连接有三种状态 0：未连接，1：正在连接，2：已经连接
 */
public final class VPaiWSDevice extends VPaiDevice implements CtrlPortConn.ConnectionListener,
		MediaPortConn.ConnectionListener {
	public VPaiWSDevice() {
		Log.d("Vpai_Device", "create a VPaiDevice:" + this);
	}
	@Override
	public boolean is5MCamera() {
		// mDeviceInfo is replaced from the connection callbacks, so reads take the same lock; the
		// result is false until device info has arrived.
		synchronized (mDeviceInfoObjLock) {
			return (mDeviceInfo != null && mDeviceInfo.module != null && mDeviceInfo.module.contains("OV5653"))?true:false;
		}
	}
	@Override
	public boolean isSmalleye1684() {
		synchronized (mDeviceInfoObjLock) {
			// True only when the module name contains "smalleye" and the version is at most 1684;
			// for example, version 1684 gives true and 1685 gives false.
			return (mDeviceInfo != null 
					&& mDeviceInfo.module != null
					&& mDeviceInfo.module.contains("smalleye")
					&& mDeviceInfo.version<=1684)?true:false;
		}
	}
	@Override
	public boolean hasSDCard() {
		synchronized (mDeviceInfoObjLock) {
			// An sdsize of zero or less, or no info yet, reads as no card.
			return (mDeviceInfo !=null && mDeviceInfo.sdsize>0);
		}
	}
	@Override
	public String getDownloadUrl(String fileAccessPath) {
		String downUrl = null;
		// Returns null until a control connection has succeeded, because remoteCtrlPointAddress is
		// set only then.
		if(fileAccessPath!=null && remoteCtrlPointAddress!=null) {
			int ndxh = fileAccessPath.indexOf("://");
			if(ndxh>=0) {
				int ndxt = fileAccessPath.indexOf("/", ndxh+3);
				// A URL with an empty host or no path after the host leaves downUrl null.
				if(ndxt>ndxh+3) downUrl = fileAccessPath.substring(0,ndxh+3)+remoteCtrlPointAddress+fileAccessPath.substring(ndxt);
			}
		}
		return downUrl;
	}
	@Override
	public boolean needConnect() {
		// True if either channel is missing, so a device with only one channel open still reports
		// that it needs connecting.
		return  mediaPortConn == null || ctrlPortConn == null;
	}
	@Override
	public void close() {
		Log.d("Vpai_Device", "close, ctrlPortConn="+ctrlPortConn+",mediaPortConn="+mediaPortConn);
		if(ctrlPortConn!=null) {
			ctrlPortConn.clearCallback();
			ctrlPortConn.close();
			ctrlPortConn = null;
		}
		if(mediaPortConn!=null) {
			mediaPortConn.close();
			mediaPortConn = null;
		}
		// All three statuses return to 0 and both references are null, so needConnect reports true
		// and the next connect builds fresh connections.
		mediaStatus=0;
		ctrlStatus=0;
		mDeviceStatus = 0;
	}
	@Override
	public void connectDevice(VPaiDeviceConnectionListener connListener, MediaPortListener mediaListener, boolean forceConnect) {
		// A null listener skips its channel, which lets a caller open only one of them.
		if(connListener!=null) {
			connectCtrlPort(connListener, forceConnect);
		}
		if(mediaListener!=null) {
			connectMediaPort(mediaListener, forceConnect);
		}
	}
	
	private void connectCtrlPort(VPaiDeviceConnectionListener connectionListener, boolean forceConnect) {
		String uri = "ws://" + ipAddr + ":" + ctrlPort + "/req";
		try {
			Log.d("Vpai_Device", "connectCtrlPort uri = " + uri + ",ctrlPortConn="+ctrlPortConn);
			// Without forceConnect an existing connection is kept, even one still connecting, and
			// the new listener is not registered.
			if(!forceConnect && ctrlPortConn!=null) {
				Log.d("Vpai_Device", "connectCtrlPort not necessary, force="+forceConnect);
				return;
			}
			// The old connection is detached before it closes; any event it still raises is also
			// dropped by the identity check in onCtrlPortConnection.
			if(ctrlPortConn != null) {
				ctrlPortConn.unregisterCallback(this);
				ctrlPortConn.close();
			}
			// The listener is registered before connect so that it receives the outcome event.
			registerConnCallback(connectionListener);
			ctrlPortConn = new CtrlPortConn(new URI(uri));
			ctrlPortConn.registerCallback(this);
			// Status 1 means connecting; onCtrlPortConnection moves it to 2 or back to 0.
			ctrlStatus = 1;
			ctrlPortConn.connect();
		} catch (Exception e) {
			Log.d("Vpai_Device", "connectCtrlPort Exception:" + e);
		}
	}
	private void connectMediaPort(MediaPortListener mediaListener, boolean forceConnect) {
		try {
			final String uri = "ws://" + ipAddr + ":" + mediaPort + "/Vpaimedia";
			Log.d("Vpai_Device", "connectMediaPort uri = " + uri+",mediaPortConn="+mediaPortConn);
			if(!forceConnect&&mediaPortConn!=null) {
				Log.d("Vpai_Device", "connectMediaPort not necessary, force="+forceConnect);
				return;
			}
			if(mediaPortConn != null) {
				mediaPortConn.close();
			}
			// The media listener is handed to the connection itself, while this device receives
			// its connect outcome through onMediaPortConnection.
			mediaPortConn = new MediaPortConn(new URI(uri), mediaListener, this);
			mediaStatus = 1;
			mediaPortConn.connect();
		} catch (Exception e) {
			Log.d("Vpai_Device", "connectMediaPort Exception:" + e);
		}
	}
	@Override
	public boolean isCtrlConnect() {
		// Also true while the connection is still connecting, so it does not mean the handshake
		// has finished.
		return ctrlPortConn!=null;
	}
	@Override
	public void requestDeleteRemoteFiles(List<FileInfo> fileList, DeviceMessage.DeviceMessageCallback messageCallback) {
		// The control-channel requests from here on assume ctrlPortConn is non-null, that is,
		// connectDevice was called with a connection listener.
		ctrlPortConn.requestDeleteRemoteFiles(fileList, messageCallback);
	}
	@Override
	public void requestDeleteRemoteFile(String remoteUri, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.requestDeleteRemoteFile(remoteUri, messageCallback);
	}
	@Override
	public void requestGetFileList(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.requestGetFileList(messageCallback);
	}
	@Override
	public void requestSyncDeviceTime(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.requestSyncDeviceTime(messageCallback);
	}
	@Override
	public void getDeviceInfo(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.getDeviceInfo(messageCallback);
	}
	@Override
	public void setLanguage(String language, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.setLanguage(language, messageCallback);
	}
	@Override
	public void setWifiApInfo(String json, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.setWifiApInfo(json, messageCallback);
	}
	@Override
	public void setWiFiStationInfo(String ssid, String key, String mode,
			DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.setWiFiStationInfo(ssid, key, mode, messageCallback);
	}
	@Override
	public void forgetWifiApInfo(String ssid, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.forgetWifiApInfo(ssid, messageCallback);
	}
	@Override
	public void getWifiList(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.getWifiList(messageCallback);
	}
	@Override
	public void enableInternet(boolean toggleInternet, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.enableInternet(toggleInternet, messageCallback);
	}
	@Override
	public void upgradeDevice(int command, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.upgradeDevice(command, messageCallback);
	}
	@Override
	public void setWifiScanInterval(int interval, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.setWifiScanInterval(interval, messageCallback);
	}
	@Override
	public void restartDevice(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.restartDevice(messageCallback);
	}
	@Override
	public void send(byte[] msg) {
		ctrlPortConn.send(msg);
	}
	@Override
	public boolean isMediaConnect() {
		return mediaPortConn!=null;
	}
	@Override
	public void setResolution(int width, int height, DeviceMessage.DeviceMessageCallback messageCallback) {
		// The media-channel requests assume mediaPortConn is non-null.
		mediaPortConn.setResolution(width, height, messageCallback);
	}
	@Override
	public void setAudioOn(int sourceMode, DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.setAudioOn(sourceMode, messageCallback);
	}
	
	@Override
	public void startLiveStream(String rtmpUrl, String unused, int width, int height, String layout, long bitRate, DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.startLiveStream(rtmpUrl, unused, width, height, layout, bitRate, messageCallback);
	}
	@Override
	public void stopLiveStream(String rtmpUrl, DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.stopLiveStream(rtmpUrl, messageCallback);
	}
	@Override
	public void getLiveStreamStatus(DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.getLiveStreamStatus(messageCallback);
	}
	@Override
	public void updateLocation(double longitude, double latitude, DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.updateLocation(longitude, latitude, messageCallback);
	}
	@Override
	public void takePicture(int count, int interval, DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.takePicture(messageCallback);
	}
	@Override
    public void startPreview(DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.startPreview(messageCallback);
    }
	@Override
	public void stopPreview(DeviceMessage.DeviceMessageCallback messageCallback) {
		mediaPortConn.stopPreview(messageCallback);
	}
	
	@Override
	public void startRecord(DeviceMessage.DeviceMessageCallback messageCallback) {
		// Start and stop recording go over the control channel, while toggleRecord uses the media
		// channel.
		ctrlPortConn.startRecord(messageCallback);
	}
	@Override
	public void stopRecord(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.stopRecord(messageCallback);
	}
	
	@Override
	public void toggleRecord(DeviceMessage.DeviceMessageCallback messageCallback, MediaPortConn.RecordOption recoption) {
		mediaPortConn.toggleRecord(messageCallback, recoption);
	}
	@Override
	public void registerDeviceResponseCallback(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.registerDeviceResponseCallback(messageCallback);
	}
	@Override
	public void unregisterDeviceResponseCallback(DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.unregisterDeviceResponseCallback(messageCallback);
	}
	@Override
	public void setDeviceShutdownTime(String time, DeviceMessage.DeviceMessageCallback messageCallback) {
		ctrlPortConn.setDeviceShutdownTime(time, messageCallback);
	}
	
	
	@Override
	public void onCtrlPortConnection(CtrlPortConn conn, DeviceInfo info) {
		Log.d("Vpai_Device", "onCtrlPortConnection event:"+conn+",ok="+(info!=null) + "....mConnCallbacks.size : " + mConnCallbacks.size());
		// Events from a connection that has since been replaced are dropped so they cannot
		// overwrite the current connection's state.
		if(conn != ctrlPortConn) {
			Log.d("Vpai_Device", "ignore unknown ctrlPortConnection event:"+conn+",ok="+(info!=null));
			return;
		}
		synchronized (mDeviceInfoObjLock) {
			// Stored even when null, so a lost or failed connection clears the device info and the
			// checks above then return false.
			mDeviceInfo = info;
		}
		if(info!=null) {
			ctrlStatus = 2;
			InetSocketAddress saddr = conn.getRemoteSocketAddress();
			if(saddr!=null) {
				// This host:port is what getDownloadUrl puts into file URLs.
				remoteCtrlPointAddress = saddr.getHostString()+":"+saddr.getPort();
			}
			Log.d("Vpai_Device", "remote crtl point address: " + remoteCtrlPointAddress);
		} else {
			conn.clearDeviceResponseCallback();
			// A device mismatch also closes the media channel and shows a tip; otherwise an error
			// toast appears only when a fully connected link (status 2) drops, not when an attempt
			// from status 1 fails.
			if(ctrlPortConn.bMismatchDevice && mediaPortConn!=null) {
				VPaiApplication.toast.show(R.string.tip_mismatch_device);
				mediaPortConn.close();
			} else if(ctrlPortConn != null&&ctrlStatus==2) {
				VPaiApplication.showToast(R.string.error_disconnect);
			}
			ctrlStatus = 0;
			ctrlPortConn = null;
			remoteCtrlPointAddress = null;
		}
		synchronized (mConnCallbacks) {
			// Walking backwards lets a callback remove its own entry without the loop skipping the
			// others.
			for(int i=mConnCallbacks.size()-1;i>=0;i--) {
				// A null info tells listeners that the control connection is gone.
				mConnCallbacks.get(i).onDeviceConnectionChanged(this, info);
			}
		}
	}
	@Override
	public void onDeviceInfoChanged(DeviceInfo info) {
		// Device updates on an open control connection replace the stored info and go to the
		// listeners in the same way, without an identity check.
		Log.d("Vpai_Device", "onDeviceInfoChanged  mConnCallbacks.size:"+mConnCallbacks.size()+",ok="+(info != null));
		synchronized (mDeviceInfoObjLock) {
			mDeviceInfo = info;
		}
		synchronized (mConnCallbacks) {
			for(int i=mConnCallbacks.size()-1;i>=0;i--) {
				mConnCallbacks.get(i).onDeviceInfoChanged(info);
			}
		}
	}
	@Override
	public void onMediaPortConnection(MediaPortConn conn, boolean success) {
		// Same identity check as the control path, so a closed or replaced media connection cannot
		// change the statuses.
		if(conn != mediaPortConn) {
			Log.d("Vpai_Device", "ignore unknown mediaPortConnection event:"+conn+",ok="+success);
			return;
		}
		if(success) {
			mediaStatus = 2;
			// mDeviceStatus follows only the media channel: 1 after media success and 0 after
			// media failure, whatever the control status is.
			mDeviceStatus = 1; 
		} else {
			mediaStatus = 0;
			// Clearing the reference lets needConnect report true and connectMediaPort build a new
			// connection without forceConnect.
			mediaPortConn = null;
			mDeviceStatus = 0;
		}
	}
}
