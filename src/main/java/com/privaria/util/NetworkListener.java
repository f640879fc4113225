/*
 * Finds devices on the local network and over USB, keeps them in a shared list, and reports that
 * list to a callback. Connectivity broadcasts queue NETWORK_CHECK on mHandler, which calls
 * listeningReady to bind the receive socket, start the MyRunnable receiver thread and send a snoop
 * request through snoopServer. Replies from that thread and from requestServerBroadcast go through
 * parseServerList, and USB status callbacks go through onUSBDeviceStatus; each changes mDeviceList
 * while holding its lock and reports through sendDeviceNotify. Every ten seconds a DEVICE_CHECK
 * sweep removes entries that got no reply since the last sweep. mContext and the callback are set
 * only in init, and deInit undoes its setup once.
 */
package com.privaria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.telsavik.AccessoryUtil;
import com.telsavik.ExitHelper;
import com.telsavik.PortMapper;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.device.VPaiDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkListener extends BroadcastReceiver implements AccessoryUtil.AccessoryListener{
	private static final String TAG = "Vpai_NetworkListener";
	/**
	 * parseServerList accepts a reply only when its "token" field equals this value, and
	 * MSG_CLIENT_SNOOP carries the same value.
	 */
	private static final String VPAI_TOKEN = "VPAI_TOKEN"; // Used to identify VPai device
	private static final int MULTICAST_PORT = 8721; // 端口号
  private static final String MULTICAST_ADDR = "224.0.1.1";
	private static final int NETWORK_CHECK = 100;
	private static final int DEVICE_CHECK = 101;
	private static final int DEVICE_NOTIFY = 102;
	/**
	 * Period of the DEVICE_CHECK sweep: a device must be seen at least once in each 10 000 ms
	 * window, or its receiveCount is still zero at the next sweep.
	 */
	private static final int SERVER_CHECK_TIME = 10 * 1000;
	/**
	 * Bound in listeningReady and read by the MyRunnable loop; stop2Exit closes it from another
	 * thread, which makes a blocked receive throw so the loop can see mStop.
	 */
	private MulticastSocket mReceiveSocket = null;
	/**
	 * Rebuilt on every snoopServer call through closeSocket and createSocket.
	 */
	private MulticastSocket mSendSocket = null;
	private Context mContext;
  private InetAddress mMulticastAddr, mDestAddr;
  private InetAddress mBroadcastAddr;
	/**
	 * Guards the swap of the static mMyRunnable in listeningReady and stopReceiving.
	 */
	private Object mLock = new Object();
	private DeviceFoundCallBack mDeviceFoundCallback;
	/**
	 * Every read and change synchronizes on the list itself; sendDeviceNotify hands out clones,
	 * but the DEVICE_CHECK branch passes this list object to the callback.
	 */
	private final ArrayList<VPaiDevice> mDeviceList = new ArrayList<VPaiDevice>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * all three message kinds run on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			boolean isDelete = false;

			// Tries to start listening; when that fails it retries after 1 s, but only while wifi
			// is connected or the AP is on, so the retry chain ends once the network is gone.
			if (msg.what == NETWORK_CHECK) {
				removeMessages(NETWORK_CHECK);
				if (!listeningReady()) {
					if (WifiHideAPI.isWifiNetworkConnected(mContext)
							|| WifiHideAPI.isWifiApEnabled(mContext)) //if wifi network is enabled
						// Retry
						sendEmptyMessageDelayed(NETWORK_CHECK, 1 * 1000);
				}
			} else if (msg.what == DEVICE_CHECK) {
				// Mark and sweep: a count of zero means no reply since the previous sweep, and a
				// nonzero count is reset to zero. For example, with sweeps at 1 s, 11 s and 21 s,
				// a device that answers only at 3 s is reset at 11 s and removed at 21 s.
				synchronized (mDeviceList) {
					Iterator<VPaiDevice> iter = mDeviceList.iterator();
					while (iter.hasNext()) {
						VPaiDevice device = (VPaiDevice) iter.next();
						if (device.receiveCount == 0) {
							// Entries whose needConnect is false, and all VTP entries, stay in the
							// list even with a zero count.
							if(device.needConnect() && !device.isVTPDevice()){
							  Log.e(TAG, "remove DEVICE_CHECK");
								iter.remove();
								isDelete = true;
								Log.i(TAG, "remove device:" + device);
							}else{
								Log.i(TAG, "connection ok, no need remove device:" + device);
							}
						} else {
							device.receiveCount = 0;
						}
					}
					// The callback runs on every sweep, even when nothing changed; isDelete
					// reports whether any entry was removed.
					mDeviceFoundCallback.deviceNotify(mDeviceList, isDelete);
				}
				// Removing pending messages before rescheduling keeps only one DEVICE_CHECK in the
				// queue, even if init has also queued one.
				removeMessages(DEVICE_CHECK);
				sendEmptyMessageDelayed(DEVICE_CHECK, SERVER_CHECK_TIME);
			} else if (msg.what == DEVICE_NOTIFY) {
				// obj holds the clone made by sendDeviceNotify, and arg1 holds its changed flag as
				// 1 or 0.
				@SuppressWarnings("unchecked")
        ArrayList<VPaiDevice> devList = (ArrayList<VPaiDevice>)msg.obj;
				mDeviceFoundCallback.deviceNotify(devList, msg.arg1!=0);				
			}
		};
	};

	/**
	 * Lets deInit do its cleanup only once, so the receiver is not unregistered twice.
	 */
	private boolean isDeinit = false;

	public interface DeviceFoundCallBack {
		void deviceNotify(ArrayList<VPaiDevice> devices, boolean deleteFlag);
	}

	public NetworkListener() {
		Log.d(TAG, "create");
	}

	// ---------------------------------------------------------------------------------------------------
	// multicast detect and vpai find server
	// ---------------------------------------------------------------------------------------------------
	public class MyRunnable implements Runnable {
		/**
		 * The receiver loop runs on NetWorkThread; mStop ends it, and isRunning reports it to
		 * checkIntent.
		 */
		boolean mStop = false;
		/**
		 * run compares this with the static mMyRunnable, so a loop that has been replaced or
		 * cleared leaves after its current pass.
		 */
		MyRunnable mMe = this;

		/**
		 * Closing the shared socket unblocks a pending receive; setting it to null makes the
		 * loop's null check break on its next pass.
		 */
		public void stop2Exit() {
			mStop = true;
			if (mReceiveSocket != null) {
				mReceiveSocket.close();
				mReceiveSocket = null;
			}
		}

		public boolean isRunning() {
			return !mStop;
		}

		@Override
		public void run() {
			mStop = false;
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			// The lock is acquired just before each receive and released right after it, so it is
			// held only while the loop waits for packets.
			WifiManager.MulticastLock multicastLock = wifiManager
					.createMulticastLock(this.getClass().getSimpleName());
			// Each pass blocks for at most the 10 s socket timeout. A timeout is logged and the
			// loop goes on, while a null or closed socket ends the loop.
			while (!mStop) {
				try {
					if (mReceiveSocket == null) {
						Log.d(TAG, "mReceiveSocket == null");
						break;
					}
					if (mReceiveSocket.isClosed()) {
						Log.d(TAG, "mReceiveSocket is Closed");
						break;
					}

					// A datagram longer than 1024 bytes is cut to this buffer, so parseServerList
					// sees at most 1024 bytes of it.
					byte[] datarecv = new byte[1024];
          if (!multicastLock.isHeld())
            multicastLock.acquire();
					DatagramPacket packetrecv = new DatagramPacket(
							datarecv, datarecv.length);
					// 接收数据
					mReceiveSocket.receive(packetrecv);
					InetAddress inetAddress = packetrecv.getAddress();
					// Decoded with the platform default charset.
					String msg = new String(packetrecv.getData(), 0,
							packetrecv.getLength());
					Log.d(TAG, "Get message: " + msg + " from " + inetAddress.getHostAddress());
					parseServerList(msg, inetAddress.getHostAddress());
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "receive socket timeout: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}

        if (multicastLock.isHeld()) {
          multicastLock.release();
        }

				if (mMe != mMyRunnable) {
					break;
				}
			}
			// Marked stopped so that checkIntent's isRunning test lets the next connectivity event
			// start a new loop.
			mStop = true;
			// release all device unless a usb device is present
			synchronized (mDeviceList) {
				// The list is cleared only when it holds no USB entry; one USB entry keeps every
				// entry, network ones included. An empty list is still reported, with changed set
				// to false.
				if (mDeviceList.size() > 0) {
					Iterator<VPaiDevice> iter = mDeviceList.iterator();
					boolean isDelete = false;
					while (iter.hasNext()) {
						VPaiDevice device = (VPaiDevice) iter.next();
						if(device.isUSBDevice()){
							isDelete = false;
							break;
						}
						isDelete = true;
					}
					if(isDelete){
						Log.e(TAG, "clear DeviceList");
						mDeviceList.clear();
						sendDeviceNotify(false);
					}
				}else{
					Log.e(TAG, "clear DeviceList");
					mDeviceList.clear();
					sendDeviceNotify(false);
				}
			}
		}
	};

	/**
	 * Static, so it is shared by every instance; the loop stored here is the only one allowed to
	 * keep running.
	 */
	private static MyRunnable mMyRunnable = null;

	boolean createSocket() {
		try {
			// Create multicast group listen address
      Object[] broadcastInfo = Util.getBroadcast();
      if (broadcastInfo == null) {
        Log.d(TAG, "Can not find broadcast address");
        mBroadcastAddr = InetAddress.getByName("255.255.255.255");
      } else {
        mBroadcastAddr = (InetAddress)broadcastInfo[0];
      }
      mMulticastAddr = InetAddress.getByName(MULTICAST_ADDR);
      mDestAddr = InetAddress.getByName(VPaiDevice.getCameraAddress());
      Log.d(TAG, "Bind to " + mBroadcastAddr );
			// 创建socket
			if (mSendSocket != null) {
				closeSocket();
			}
			mSendSocket = new MulticastSocket();
			// TTL 4 limits how many router hops the multicast request may cross.
			Log.d(TAG, "mSendSocket=" + mSendSocket);
			// 设置生存时间
			mSendSocket.setTimeToLive(4);
		} catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHostException: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		}
		return true;
	}

	/**
	 * leaveGroup failures and any other exception are swallowed; the field is always set to null
	 * afterwards, so createSocket starts again from nothing.
	 */
	protected void closeSocket() {
		if (mSendSocket != null) {
			try {
				try {
					mSendSocket.leaveGroup(mMulticastAddr);
				} catch (SocketException ignore) {
					// Ignore
				}
				mSendSocket.close();
			} catch (Exception e) {
				// Ignore
			}
			mSendSocket = null;
		}
	}
	private static final String MSG_CLIENT_SNOOP = "{\"token\" : \"VPAI_TOKEN\"}";
	public void requestServerBroadcast() {
		Log.d(TAG, "requestServerBroadcast");
		// A one-shot unicast request to the camera address that waits at most 5 s and handles only
		// the first reply.
		Thread requestThread = new Thread(new Runnable() {
			// DatagramSocket() binds any free local port, so a reply sent back to the source port
			// arrives here and not at the multicast receiver. A 5 s timeout throws
			// SocketTimeoutException, which is an InterruptedIOException, so it is only logged;
			// the finally block always closes the socket.
			public void run() {
				final byte msg_snoop[] = MSG_CLIENT_SNOOP.getBytes();
				DatagramSocket dgramSocket = null;
				byte datarecv[] = new byte[1024];
				DatagramPacket packetrecv = new DatagramPacket(datarecv,
						datarecv.length);
				try {
					dgramSocket = new DatagramSocket();
					dgramSocket.setSoTimeout(5 * 1000);
					InetAddress ipAddress = InetAddress.getByName(VPaiDevice.getCameraAddress());
					DatagramPacket dgram = new DatagramPacket(msg_snoop, msg_snoop.length,
							ipAddress, MULTICAST_PORT);
					dgramSocket.send(dgram);
					dgramSocket.receive(packetrecv);
					InetAddress inetaddress = packetrecv.getAddress();
					String msg = new String(packetrecv.getData(), 0,
							packetrecv.getLength());
					if (inetaddress != null) {
						Log.d(TAG, "get msg:" + msg + " from " + inetaddress.getHostAddress());
						parseServerList(msg, inetaddress.getHostAddress());
					} else {
						Log.d(TAG, "address == null");
					}
				} catch (InterruptedIOException e) {
					Log.d(TAG, "requestServerBroadcast InterruptedIOException: " + e.getMessage());
				} catch (SocketException e) {
					Log.d(TAG, "requestServerBroadcast SocketException: " + e.getMessage());
				} catch (UnknownHostException e) {
					Log.d(TAG, "requestServerBroadcast UnknownHostException: " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG, "requestServerBroadcast IOException: " + e.getMessage());
				} finally {
					if (dgramSocket != null) {
						dgramSocket.close();
					}
				}
			}
		}, "RequestServerThread");
		requestThread.start();
	}

	/**
	 * The same snoop JSON goes to the multicast group, the broadcast address and the camera
	 * address, all on MULTICAST_PORT. After a send failure only the broadcast and camera address
	 * packets are retried. When the camera address is set (VPaiDevice.CAMERA_ADDRESS_PROPERTY),
	 * only the camera address is asked.
	 */
	void snoopServer() {
		// Rebuilds the socket and addresses on every call, so a changed broadcast or camera
		// address is picked up.
		closeSocket();
		createSocket();
		final byte[] data = MSG_CLIENT_SNOOP.getBytes();
    DatagramPacket packet = new DatagramPacket(data, data.length, mMulticastAddr,
				MULTICAST_PORT);
    DatagramPacket packet2 = new DatagramPacket(data, data.length, mBroadcastAddr,
        MULTICAST_PORT);
    DatagramPacket packet3 = new DatagramPacket(data, data.length, mDestAddr,
        MULTICAST_PORT);
		Log.d(TAG, "snoopServer mSendSocket=" + mSendSocket);
		// If the multicast send throws, packet2 and packet3 were never sent, so the catch sends
		// them; if packet2 or packet3 threw instead, packet2 goes out a second time.
		try {
			// 给所有在多播组中的主机发送数据
			if (mSendSocket != null && VPaiDevice.isCameraAddressSet()) {
				mSendSocket.send(packet3);
			} else if (mSendSocket != null) {
				Log.d(TAG, "send broastcast data: " + MSG_CLIENT_SNOOP);
				mSendSocket.send(packet);
        mSendSocket.send(packet2);
        mSendSocket.send(packet3);
			}
		} catch (IOException e) {
			Log.e(TAG, "snoopServer send IOException: " + e.getMessage());
      if (mSendSocket != null && !VPaiDevice.isCameraAddressSet()) {
        try {
          Log.d(TAG, "send broastcast data2: " + MSG_CLIENT_SNOOP);
          mSendSocket.send(packet2);
          mSendSocket.send(packet3);
        } catch (IOException e1) {
          Log.e(TAG, "snoopServer packet2 IOException: " + e1.getMessage());
        }
      }
		}
	}

	/**
	 * The receiver binds MULTICAST_PORT and joins MULTICAST_ADDR. If binding fails it returns false
	 * (NETWORK_CHECK retries); if only joining fails the listener thread still starts.
	 */
	boolean listeningReady() {
		// An IOException other than BindException, for example from setSoTimeout, leaves the
		// socket open and still starts both threads. Each successful call replaces the static
		// mMyRunnable without calling stop2Exit on the old one, which leaves on its own through
		// the mMe check.
		try {
			// 创建socket
			mReceiveSocket = new MulticastSocket(MULTICAST_PORT);
			// 根据前面多播地址建立一个多播组
			InetAddress multicastAddress = InetAddress.getByName(MULTICAST_ADDR);
			// 设置超时时间为10秒
			mReceiveSocket.setSoTimeout(10 * 1000);
			// 加入此socket (not when only the set camera address is asked)
			if (!VPaiDevice.isCameraAddressSet()) {
				mReceiveSocket.joinGroup(multicastAddress);
			}
		} catch (BindException ex) {
			ex.printStackTrace();
			if (mReceiveSocket != null) {
				mReceiveSocket.close();
				mReceiveSocket = null;
			}
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// detect server runnable
		synchronized (mLock) {
			mMyRunnable = new MyRunnable();
			Thread netThread = new Thread(mMyRunnable, "NetWorkThread");
			netThread.start();
			//send snoop packet identify
			Thread mSnoopServer = new Thread(new Runnable() {
			    public void run() {
			    	snoopServer();
			    }
			}, "SnoopServerThread");
			mSnoopServer.start();
		}
		return true;
	}

	/**
	 * Stops only the receiver loop and its socket; the send socket is closed separately, in
	 * deInit.
	 */
	void stopReceiving() {
		synchronized (mLock) {
			if (mMyRunnable != null) {
				mMyRunnable.stop2Exit();
				mMyRunnable = null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void init(Context context, DeviceFoundCallBack deviceFounder) {
		mContext = context;
		mDeviceFoundCallback = deviceFounder;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		Intent stickyIntent = mContext.registerReceiver(this, filter);
		if (stickyIntent != null) {
			checkIntent(stickyIntent);
		}

		mHandler.removeMessages(DEVICE_CHECK);
		mHandler.sendEmptyMessageDelayed(DEVICE_CHECK, 1000);

		ExitHelper.register(mContext.getApplicationContext(), this);
		
		startMonitorPort();
	}
	
	/**
	 * Each string returned by mapPort must contain a colon: the text after the first colon is
	 * taken as the port, and indexing [1] throws if there is none. The rebuilt strings are only
	 * logged.
	 */
	private void startMonitorPort(){
		String fecUrl = PortMapper.getInstance().mapPort("127.0.0.1", "16888");
		String telnetUrl = PortMapper.getInstance().mapPort("127.0.0.1", "23");
		String port = fecUrl.split(":")[1];
		fecUrl = getLocalIP() + ":" + port;
		port = telnetUrl.split(":")[1];
		telnetUrl = getLocalIP() + ":" + port;
		
		Log.i(TAG, "Default Start Port map: fecurl = " + fecUrl + " telneturl = " + telnetUrl);
	}
	
	private String getLocalIP(){
		return "127.0.0.1";
	}

	/**
	 * Unregistering first stops new connectivity broadcasts from queuing NETWORK_CHECK while
	 * listening is being torn down.
	 */
	public void deInit() {
		if(!isDeinit){
			mContext.unregisterReceiver(this);

			mHandler.removeMessages(NETWORK_CHECK);
			mHandler.removeMessages(DEVICE_CHECK);
			stopReceiving();
			closeSocket();
			isDeinit = true;
		}
	}

	@SuppressWarnings("deprecation")
	void checkIntent(Intent intent) {
		String action = intent.getAction();
		// If wifi network connected or wifi as ap enabled
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
			|| action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			Log.d(TAG, "checkIntent() " + intent.getAction());

			if ((WifiHideAPI.isWifiNetworkConnected(mContext)
					|| WifiHideAPI.isWifiApEnabled(mContext))) {
				if (mMyRunnable == null || !mMyRunnable.isRunning()) {
					mHandler.removeMessages(NETWORK_CHECK);
					mHandler.sendEmptyMessage(NETWORK_CHECK);
				}
			} else {
				mHandler.removeMessages(NETWORK_CHECK);
				stopReceiving();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		checkIntent(intent);
	}

	private int mPreWifiState = 0;
	@Override
	public void onUSBDeviceStatus(String devicePath, int status) {
		Log.d(TAG, "onUSBDeviceStatus snoop: " + devicePath + ", status:" + status);

		if(status == 100){
			synchronized(mDeviceList){
				Log.d(TAG, "onUSBDeviceStatus  status==Status_Connected");
				VPaiDevice device = VPaiDevice.createVPaiDevice(0);
				device.mediaPort = PortMapper.getInstance().mapPort(device.mediaPort);
				device.ctrlPort = PortMapper.getInstance().mapPort(device.ctrlPort);
				// Starting at 1 means the first DEVICE_CHECK sweep only resets the count and
				// cannot remove the entry.
				device.receiveCount++;
				if(device.initUSBDevice(devicePath)){
					device.initVTPDevice(false);
					mDeviceList.add(device);
					Log.d(TAG, "found new usb device: " + device.toString());
					sendDeviceNotify(true);
				}
			}
		}else if(status == 101){
			synchronized(mDeviceList){
				Log.d(TAG, "onUSBDeviceStatus  status==Status_Connected_vtp");
				boolean removed = false;
				for (Iterator<VPaiDevice> it = mDeviceList.iterator(); it.hasNext(); ){
					VPaiDevice devs = it.next();
					if(devs.isUSBDevice()){
						if(devs.isVTPDevice())
							devs.close();
						it.remove();
						removed = true;
					}
				}
				VPaiDevice device = VPaiDevice.createVPaiDevice(2);
				
				if(device.initVTPDevice(true)){
					device.open();
					mDeviceList.add(device);
					Log.d(TAG, "found new vtp_usb device");
					sendDeviceNotify(true);
				}else if(removed){
					sendDeviceNotify(true);
				}
			}
		}else if(status == 0){
		// remove all usb devices
			Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected");
			boolean changed = false;
			synchronized(mDeviceList){
				try{
					for (Iterator<VPaiDevice> it = mDeviceList.iterator(); it.hasNext(); ){
						VPaiDevice device = it.next();
						if(device.isUSBDevice()){
							Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected isUSBDevice");
							if(device.isVTPDevice()){
								Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected isVTPDevice");
								device.close();
							}
							Log.e(TAG, "remove Status_Disconnected");
							it.remove();
							changed = true;
						}
						
					}
					if(changed){
						sendDeviceNotify(true);
					}
				}catch(Exception e){
					Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected Exception:" + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	private static final int CAMERA_MODE_UVC  = 2;
	private static final int CAMERA_MODE_TCP  = 1;
	private static final int CAMERA_MODE_NULL = -1;
	private static final int CAMERA_MODE_VTP = 3;
	@Override
	public int checkDeviceMode(final UsbDevice usbDevice) {
		int mDeviceMode = CAMERA_MODE_NULL;
		if(null == usbDevice){
			mDeviceMode = CAMERA_MODE_NULL;
		}else{
			Log.d(TAG, "checkDeviceMode usbDevice:" + usbDevice.toString());
			if ((usbDevice.getVendorId() == 1037) && (usbDevice.getProductId() == 12298)) {
                Log.d(TAG, "device is in uvc mode!");
                mDeviceMode = CAMERA_MODE_UVC;
			}else if ((usbDevice.getVendorId() == 1317) && (usbDevice.getProductId() == 42145)) {
				Log.d(TAG, "device is in usb mode used vtp，vendor id:" + usbDevice.getVendorId());
				mDeviceMode = CAMERA_MODE_VTP;
			}else{
				mDeviceMode = CAMERA_MODE_TCP;
			}
		}
		return mDeviceMode;
	}
	
	@Override
	public AccessoryUtil.AccessoryInfo getAccessoryInfomation() {
        Log.d(TAG, "getAccessoryInfomation");
        return null;
	}
	
	/**
	 * Replies with a missing or wrong token, or with a missing or empty deviceid, are dropped;
	 * invalid JSON is only printed. Defaults fill the missing fields: mediaport 8720, ctrlport
	 * 8721, module "720vpai".
	 */
	private void parseServerList(String msg, String ipStr){
		try {
			JSONObject json = new JSONObject(msg);
			String token = json.optString("token", null);
			String deviceID = json.optString("deviceid", null);
			if (token == null || !token.equals(VPAI_TOKEN) || deviceID == null || deviceID.equals(""))
				return;
			String version = json.optString("version", "");
			String name = json.optString("name", null);
			int mediaPort = json.optInt("mediaport", 8720);
			int ctrlPort = json.optInt("ctrlport", 8721);
			String module = json.optString("module", "720vpai");
			boolean found = false;
			synchronized (mDeviceList) {
				// look into device list
				if (mDeviceList.size() > 0) {
					Iterator<VPaiDevice> iter = mDeviceList.iterator();
					while (iter.hasNext()) {
						VPaiDevice device = (VPaiDevice) iter.next();
						// an old device
						if (device.serialNo.equals(deviceID)) {
							if (device.ipAddr.equals(ipStr) && TextUtils.equals(device.name, name)) {
								found = true;
								device.receiveCount++;
								Log.d(TAG, "found " + found);
                break;
              } else {
                Log.e(TAG, "remove parseServerList");
                iter.remove();
                Log.d(TAG, "remove " + device);
                found = false;
                break;
              }

						}
					}

					if (found) { // found in list
						sendDeviceNotify(false);
					} else {
						// an new device
						VPaiDevice device = VPaiDevice.createVPaiDevice(0);
						device.ipAddr = ipStr;
						device.name = name;
						device.serialNo = deviceID;
						device.version = version;
						device.mediaPort = mediaPort;
						device.ctrlPort = ctrlPort;
						device.module = module;
						device.receiveCount++;
						mDeviceList.add(device);
						sendDeviceNotify(true);
					}
				} else { // first
					VPaiDevice device = VPaiDevice.createVPaiDevice(0);
					device.ipAddr = ipStr;
					device.version = version;
					device.name = name;
					device.serialNo = deviceID;
					device.mediaPort = mediaPort;
					device.ctrlPort = ctrlPort;
					device.module = module;
					device.receiveCount++;
					mDeviceList.add(device);
					Log.d(TAG, "add " + device);
					sendDeviceNotify(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void sendDeviceNotify(boolean changed) {
		@SuppressWarnings("unchecked")
		ArrayList<VPaiDevice> devList = (ArrayList<VPaiDevice>)mDeviceList.clone();
		if (mHandler.getLooper().isCurrentThread()) {
			mDeviceFoundCallback.deviceNotify(devList, changed);
		} else {
		    Message msg = mHandler.obtainMessage(DEVICE_NOTIFY);
		    msg.arg1 = changed ? 1 : 0;
		    msg.obj = devList;
		    mHandler.sendMessage(msg);
		}
	}

	/**
	 * Without wifi or AP it only re-sends the current list; otherwise it asks the camera address
	 * for a fresh announcement.
	 */
	public void onDisconnected(VPaiDevice device) {
		// After the unicast request, the device comes back only if it answers within
		// requestServerBroadcast's 5 s wait.
		Log.d(TAG, "## onDisconnected >>>>> device: " + device);
		// send device list if we do not have net connection
		if(!WifiHideAPI.isWifiNetworkConnected(mContext) && !WifiHideAPI.isWifiApEnabled(mContext)){
			sendDeviceNotify(true);
		}else{
			requestServerBroadcast();
		}
	}

	@Override
	public void onCustomCommand(byte reportID, byte[] data) {
	    // Custom commands are only forwarded to the RemoteCameraConnectManager instance; this
	    // class keeps no state for them.
	    RemoteCameraConnectManager instance = RemoteCameraConnectManager.instance();
	    instance.onDeviceCustomCommand(reportID, data);
	}
}
