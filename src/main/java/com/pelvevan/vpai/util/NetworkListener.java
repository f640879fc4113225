/*
 * Discovers devices on the local network and over USB, keeps them in one shared list of ServerInfo
 * entries and reports that list through a ServerFoundCallBack. init registers for connectivity and
 * hotspot broadcasts. When Wi-Fi is connected or the hotspot is on, the handler's network check
 * opens a multicast receive socket, starts a MyRunnable receive loop and sends a snoop request to
 * multicast, broadcast and a fixed unicast address. Each JSON reply goes through parseServerList,
 * which adds or refreshes an entry, while a periodic server check drops network entries that sent
 * nothing since the previous check. USB accessory callbacks add or remove USB entries, and deinit
 * unregisters and stops the rest.
 */
package com.pelvevan.vpai.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvevan.vpai.update.UpdateManager;
import com.telsavik.AccessoryUtil;
import com.telsavik.ExitHelper;
import com.telsavik.PortMapper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class NetworkListener extends BroadcastReceiver implements AccessoryUtil.AccessoryListener {

	private final static String TAG = "Vpai_NetworkListener";
	/**
	 * Called from the handler, the receive threads and the USB callbacks, so init must set it
	 * before any of them run; init does so before scheduling the first SERVER_CHECK.
	 */
	private ServerFoundCallBack mServerFoundCallback;
	private static final int SERVER_CHECK = 0x65;
	private static final int NETWORK_CHECK = 0x64;

	/**
	 * Period of the aging pass in milliseconds: a network server must reply at least once in each
	 * 10 s window or the next pass removes it.
	 */
	private static int SERVER_CHECK_TIME = 10000;

	static final int VOICE_TCP_PORT = 8128;
	
	private Context mContext;
	
	/**
	 * Rebuilt on every snoop; closeSocket sets it back to null, and snoopServer checks for null
	 * before sending.
	 */
	private MulticastSocket mSendSocket;
	/**
	 * Shared with the receive loop; stop2Exit closes it so that a blocked receive throws and the
	 * loop ends.
	 */
	private MulticastSocket mReceiveSocket;

	/**
	 * Guards replacing and stopping mMyRunnable, so a start in listeningReady and a stop in
	 * stopReceiving do not interleave.
	 */
	private Object mLock = new Object();
	/**
	 * Static, so only the newest loop is referenced; an older loop compares itself with this field
	 * after each receive and exits once it has been replaced.
	 */
	private static MyRunnable mMyRunnable;

	private static final String MULTICAST_ADDR = "224.0.1.1";
	private static final int MULTICAST_PORT = 8721;
	/**
	 * Replies must carry this same token value, which parseServerList checks against VPAI_TOKEN.
	 */
	private static final String MSG_CLIENT_SNOOP = "{\"token\" : \"VPAI_TOKEN\"}";

	private static final String DEST_ADDR = "192.168.5.1";

	private static final String VPAI_TOKEN = "VPAI_TOKEN";

	private InetAddress mBroadcastAddr;
	private InetAddress mDestAddr;
	private InetAddress mMulticastAddr;

	/**
	 * Every change shown here happens while synchronized on the list itself; getServerList hands
	 * out this same object, so callers see later changes too.
	 */
	private ArrayList<ServerInfo> mServerList = new ArrayList<ServerInfo>();

	public ArrayList<ServerInfo> getServerList() {
		return mServerList;
	}

	/**
	 * receiveCount counts replies heard since the last SERVER_CHECK pass, and the aging pass uses
	 * it to decide what to drop.
	 */
	public static final class ServerInfo {
		public static final String USB_DEVICE_ADDRESS = "usbdevice";

		public String name = "";
		public String ipAddr = "192.168.5.1";
		public String serialNo = "";
		public String version = "";
		public int mediaPort = 8720;
		public int ctrlPort = MULTICAST_PORT;
		public int receiveCount = 0;
		public boolean supportWebsocket = false;
		public boolean headless = false;

		@Override
		public String toString() {
			return String.format(
					"ServerInfo name:%s, ipAddr:%s, serialNo:%s, version:%s",
					name, ipAddr, serialNo, version);
		}

		/**
		 * A null address marks the entry as USB by setting ipAddr to the USB_DEVICE_ADDRESS
		 * sentinel, which the aging pass and the USB disconnect path use to find it; the method
		 * returns 0 on every path.
		 */
		public int init(String name, InetAddress inetAddress) {
			this.name = name;
			if (inetAddress == null) {
				this.ipAddr = USB_DEVICE_ADDRESS;
				this.serialNo = "";
				this.version = "";
			}
			return 0;
		}
	};

	public interface ServerFoundCallBack {
		public void serverNotify(ArrayList<ServerInfo> serverList,
				boolean hasChanged);
	}

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * this object.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == NETWORK_CHECK) {
				removeMessages(NETWORK_CHECK);

				// listeningReady returns false only on a BindException, so this retries the socket
				// setup once a second while the port is busy and Wi-Fi or the hotspot stays up.
				if (!listeningReady()
						&& (isWifiNetworkConnected() || (isWifiApEnabled()))) {
					sendEmptyMessageDelayed(NETWORK_CHECK, 1000);
				}
			} else if (msg.what == SERVER_CHECK) {
				// Aging pass: an entry with receiveCount 0 that is not the USB sentinel is
				// removed, and every other entry is reset to 0. Example: a server heard 3 times is
				// reset to 0, and if it stays silent for the next 10 s the following pass removes
				// it.
				boolean changed = false;
				synchronized (mServerList) {
					Iterator<ServerInfo> it = mServerList.iterator();
					while (it.hasNext()) {
						ServerInfo serverInfo = it.next();
						if (serverInfo.receiveCount == 0
								&& (serverInfo.ipAddr.equals(ServerInfo.USB_DEVICE_ADDRESS) == false)) {
							it.remove();
							changed = true;
						} else {
							serverInfo.receiveCount = 0;
						}
					}
					
					// Runs on every pass, even when changed is false, and runs while the list lock
					// is held.
					mServerFoundCallback.serverNotify(mServerList, changed);
				}		
				removeMessages(NETWORK_CHECK);				
				sendEmptyMessageDelayed(SERVER_CHECK, SERVER_CHECK_TIME);
			}
		}
	};
	
	/**
	 * Uses the first address from Util.getBroadcast, or the limited broadcast address when that
	 * returns null, and resolves the multicast and unicast targets. TTL 4 limits how many router
	 * hops the multicast packets travel. Exceptions are only logged, so mSendSocket can stay null;
	 * the method returns true either way.
	 */
	boolean createSocket() {
		try {
			Object[] addrs = Util.getBroadcast();
			if (addrs == null) {
				Log.d(TAG, "Can not find broadcast address");
				mBroadcastAddr = InetAddress
						.getByName("255.255.255.255");
			} else {
				mBroadcastAddr = (InetAddress) addrs[0];
			}
			mMulticastAddr = InetAddress.getByName(MULTICAST_ADDR);
			mDestAddr = InetAddress.getByName(DEST_ADDR);
			Log.d(TAG, "Bind to " + mBroadcastAddr);
			if (mSendSocket != null) {
				closeSocket();
			}

			mSendSocket = new MulticastSocket();
			Log.d(TAG, "mSendSocket=" + mSendSocket);
			mSendSocket.setTimeToLive(4);
		}catch (UnknownHostException e) {
			Log.e(TAG, "UnknownHostException: " + e.getMessage());
		}catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		}
		return true;
	}

	/**
	 * A SocketException from leaveGroup is swallowed so that close still runs, and any other
	 * failure while closing is ignored before the field is cleared.
	 */
	protected void closeSocket() {
		synchronized (this) {
			if (mSendSocket != null) {
				try {
					try {
						if (mSendSocket instanceof MulticastSocket) {
							((MulticastSocket) mSendSocket).leaveGroup(mMulticastAddr);
						}
					} catch (SocketException e) {
					}
					mSendSocket.close();
				} catch (Exception e) {
				}
				mSendSocket = null;
			}
		}
	}
	
    /**
     * One-shot unicast request on its own thread with a temporary socket: it sends the snoop
     * payload, waits up to 5 s for a single reply and passes that reply to parseServerList. A
     * timeout arrives as SocketTimeoutException, a subclass of InterruptedIOException, so the
     * first catch logs it.
     */
    public void requestServerBroadcast() {
        Log.d(TAG, "requestServerBroadcast");
        new Thread(new Runnable() {
        @Override
        public void run(){
            final byte[] payload = MSG_CLIENT_SNOOP.getBytes();
            byte[] data = new byte[1024];
            // Replies longer than 1024 bytes are truncated to the buffer size.
            DatagramPacket pack = new DatagramPacket(data, data.length);

            DatagramSocket serverSocket = null;
            try {
                serverSocket = new DatagramSocket();
                serverSocket.setSoTimeout(5000);
                InetAddress destAddr = InetAddress.getByName(DEST_ADDR);
                DatagramPacket packet2 = new DatagramPacket(payload,
                        payload.length, destAddr, MULTICAST_PORT);
                serverSocket.send(packet2);
                serverSocket.receive(pack);

                InetAddress address = pack.getAddress();
                String msg = new String(pack.getData(), 0, pack.getLength());
                if (address != null) {
                    Log.d(TAG, "get msg:" + msg + " from " + address.getHostAddress());
                    parseServerList(msg, address.getHostAddress());
                } else {
                    Log.d(TAG, "address == null");
                }
            } catch (InterruptedIOException ex) {
                Log.d(TAG, "requestServerBroadcast InterruptedIOException: " + ex.getMessage());
            } catch (SocketException ex) {
                Log.d(TAG, "requestServerBroadcast SocketException: " + ex.getMessage());
            } catch (UnknownHostException ex) {
                Log.d(TAG, "requestServerBroadcast UnknownHostException: " + ex.getMessage());
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.d(TAG, "requestServerBroadcast IOException: " + ex.getMessage());
            } finally {
                if (serverSocket != null) {
                    // Runs on every path, including after a timeout, so the temporary socket is
                    // not left open.
                    serverSocket.close();
                }
            }
            }
        }).start();
    }

	/**
	 * Uses a fresh send socket on each call and sends the same payload to the multicast group, the
	 * broadcast address and the fixed destination, in that order.
	 */
	void snoopServer() {
		closeSocket();//close first
		createSocket();// then create
		
		byte[] payload = MSG_CLIENT_SNOOP.getBytes();
		DatagramPacket packet = new DatagramPacket(payload, payload.length,
				mMulticastAddr, MULTICAST_PORT);

		DatagramPacket packet2 = new DatagramPacket(payload, payload.length,
				mBroadcastAddr, MULTICAST_PORT);
		
		DatagramPacket packet3 = new DatagramPacket(payload, payload.length,
				mDestAddr, MULTICAST_PORT);
		
		Log.d(TAG, "snoopServer mSendSocket=" + mSendSocket);
		try {
			if (mSendSocket != null) {
				Log.d(TAG, "send broastcast data: " + MSG_CLIENT_SNOOP);
				mSendSocket.send(packet);
				mSendSocket.send(packet2);
				mSendSocket.send(packet3);
			}
		} catch (IOException e) {
			Log.e(TAG, "snoopServer send IOException: " + e.getMessage());
			// The fallback resends only the broadcast and unicast packets, so if the multicast
			// send fails those two targets are still reached; a failure after the multicast send
			// makes them go out twice.
			if (mSendSocket != null) {
				try {
					Log.d(TAG, "send broastcast data2: " + MSG_CLIENT_SNOOP);
					mSendSocket.send(packet2);
					mSendSocket.send(packet3);
				} catch (IOException e2) {
					Log.e(TAG, "snoopServer packet2 IOException: " + e2.getMessage());
				}
			}				
		}
	}
	
	/**
	 * The 10 s receive timeout wakes the loop regularly so it can see a stop request or its
	 * replacement. A BindException closes the socket and returns false, which makes the handler
	 * retry. Any other IOException is only printed, and the method still starts both threads and
	 * returns true.
	 */
	boolean listeningReady() {
		try {
			mReceiveSocket = new MulticastSocket(MULTICAST_PORT);
			InetAddress address = InetAddress.getByName(MULTICAST_ADDR);
			mReceiveSocket.setSoTimeout(10000);
			mReceiveSocket.joinGroup(address);
		} catch (BindException e) {
			e.printStackTrace();
			if (mReceiveSocket != null) {
				mReceiveSocket.close();
				mReceiveSocket = null;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		synchronized (mLock) {
			// Replacing the static reference retires the previous loop: that loop exits after its
			// current receive returns or times out.
			mMyRunnable = new MyRunnable();
			new Thread(mMyRunnable).start();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					snoopServer();
				}
			}).start();
			
		}
		return true;
	}

	/**
	 * stop2Exit also closes the receive socket, which ends a blocked receive at once instead of
	 * waiting for the timeout.
	 */
	void stopReceiving() {
		synchronized (mLock) {
			if (mMyRunnable != null) {
				mMyRunnable.stop2Exit();
				mMyRunnable = null;
			}
		}
	}

	/**
	 * Must be called before any other method, since most of them read mContext. registerReceiver
	 * returns the current sticky broadcast, if there is one, and checking it here handles the
	 * network state that already exists. The first aging pass runs after 1 s and then repeats
	 * every SERVER_CHECK_TIME.
	 */
	public void init(Context Context, ServerFoundCallBack cb) {
		mContext = Context;
		mServerFoundCallback = cb;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		Intent stickyIntent = this.mContext.registerReceiver(this,
				intentFilter);
		if (stickyIntent != null) {
			checkIntent(stickyIntent);
		}

		mHandler.removeMessages(SERVER_CHECK);
		mHandler.sendEmptyMessageDelayed(SERVER_CHECK, 1000);
		ExitHelper.register(Context.getApplicationContext(), this);
		
		startMonitorPort();
	}

	/**
	 * Asks PortMapper for three local ports, takes the part after the first colon of each result
	 * as the port and rebuilds each URL with the Wi-Fi address. Each mapped string must contain a
	 * colon or the index throws, and the results are only logged.
	 */
	private void startMonitorPort() {
		String fecurl = PortMapper.getInstance().mapPort("127.0.0.1", "16888");
		String telneturl = PortMapper.getInstance().mapPort("127.0.0.1", "23");
		String ftpurl = PortMapper.getInstance().mapPort("127.0.0.1", "21");
		
		String port = fecurl.split(":")[1];	
		fecurl = getlocalip() + ":" + port;

		port = telneturl.split(":")[1];
		telneturl = getlocalip() + ":" + port;

		port = ftpurl.split(":")[1];
		ftpurl = getlocalip() + ":" + port;
		
		Log.i(TAG,"Default Start Port map: fecurl = " + fecurl + " telneturl = " + telneturl +" ftpurl = " + ftpurl);
		Log.i(TAG,"if IP is null, try to connect 192.168.43.1 or 192.168.1.1");
	
	}
	
	private String getlocalip(){
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        if(ipAddress == 0) return null;
        return ((ipAddress & 0xff)+"."+(ipAddress>>8 & 0xff)
                    +"."+(ipAddress>>16 & 0xff)+"."+(ipAddress>>24 & 0xff));
    }

	/**
	 * Makes deinit run only once; a second unregisterReceiver for the same receiver would throw.
	 */
	private boolean isDeinit = false;
	public void deinit() {
		if (!isDeinit){
			mContext.unregisterReceiver(this);
			mHandler.removeMessages(NETWORK_CHECK);
			mHandler.removeMessages(SERVER_CHECK);
			stopReceiving();
			closeSocket();
			isDeinit = true;
		}
	}

	/**
	 * Calls a WifiManager method that is not public API through reflection; any of the caught
	 * reflection failures gives false.
	 */
	boolean isWifiApEnabled() {
		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = manager.getClass().getMethod("isWifiApEnabled");
			return ((Boolean) method.invoke(manager)).booleanValue();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Calls the same kind of non-public method through reflection and falls back to the constant
	 * below when reflection fails.
	 */
	public int getWifiApState() {
		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = manager.getClass()
					.getMethod("getWifiApState");
			return ((Integer) method.invoke(manager)).intValue();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return 14; /*WIFI_AP_STATE_FAILED*/
	}

	/**
	 * Set to 1 when enabling the hotspot turned Wi-Fi off, so disabling the hotspot turns Wi-Fi
	 * back on exactly once.
	 */
	private int mPreWifiState = 0;

	public void setWifiApEnable(boolean enabled) {
		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = manager.getWifiState();

		// Shut down the Wi-Fi radio before enabling the softAP
		if (enabled
				&& (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED)) {
			manager.setWifiEnabled(false);
			mPreWifiState = 1;
		}

		try {
			Method method = manager.getClass().getMethod("setWifiApEnabled",
					new Class[] { WifiConfiguration.class, Boolean.TYPE });
			// Passes a null WifiConfiguration together with the requested state.
			method.invoke(manager, new Object[] { null, enabled });

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		if (!enabled) {
			if (mPreWifiState == 1) {
				manager.setWifiEnabled(true);
				mPreWifiState = 0;
			}
		}
	}

	/**
	 * True only when the active network exists, is of type Wi-Fi and is in the CONNECTED state; a
	 * connecting or mobile network gives false.
	 */
	public boolean isWifiNetworkConnected() {
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo i = connectMgr.getActiveNetworkInfo();
			if ((i != null) && (i.getType() == ConnectivityManager.TYPE_WIFI)
					&& (i.getState() == NetworkInfo.State.CONNECTED)) {
				return true;
			}
		}

		return false;
	}
	
    public class MyRunnable implements Runnable {
        boolean mStop = false;

        /**
         * Keeps a reference to this loop so it can compare it with the static mMyRunnable and
         * detect when it has been replaced.
         */
        MyRunnable mMe = MyRunnable.this;

        public void stop2Exit() {
            mStop = true;
            if (mReceiveSocket != null){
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

            // Hold a multicast lock so that broadcast packets are received.
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // Acquired before each receive and released after it, so the lock is held only while
            // waiting for a packet.
            WifiManager.MulticastLock multicastLock = manager.createMulticastLock("MyRunnable");

            while (!mStop) {
                Log.d(TAG, "waiting for broadcast data...");
                try {
                    // Local copy, because stop2Exit on another thread can set the field to null
                    // during the loop.
                    MulticastSocket socket = mReceiveSocket;
                    if (socket == null) {
                    	Log.d(TAG, "mReceiveSocket == null");
                    	break;
                    }
                    
    				if(socket.isClosed()){
    					Log.d(TAG, "mReceiveSocket is Closed");
    					break;
                    }

    				byte[] data = new byte[1024];

                    if (!multicastLock.isHeld()) {
                        multicastLock.acquire();
                    }

                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    socket.receive(packet);
                    InetAddress address = packet.getAddress();
                    String msg = new String(packet.getData(), 0, packet.getLength());
                    Log.d(TAG, "Get message: " + msg + " from " + address.getHostAddress());
                    parseServerList(msg, address.getHostAddress());
                } catch (SocketTimeoutException e) { 
                    // A timeout every 10 s is the normal idle case; the loop goes round and checks
                    // its stop flag.
                    Log.w(TAG, "receive socket timeout: " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage());
                }

                if (multicastLock.isHeld()) {
                    multicastLock.release();
                }

                if (mMe != mMyRunnable) {
                    // another thread replaced us, exit!
                    break;
                }
            }
            
            // On any exit the whole list is cleared, including USB entries, and the callback gets
            // the empty list with hasChanged false.
            mStop = true;
            synchronized (mServerList) {
                mServerList.clear();

                mServerFoundCallback.serverNotify(mServerList, false);
            }
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		checkIntent(intent);
	}

	/**
	 * With Wi-Fi or the hotspot up, nothing happens if a loop is already running; otherwise a
	 * network check runs right away. With neither up, pending retries are cancelled and the loop
	 * is stopped.
	 */
	void checkIntent(Intent intent) {
		String action = intent.getAction();
		if ((action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				|| (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))) {
			Log.d(TAG, "checkIntent() " + intent.getAction());

			if ((isWifiNetworkConnected()) || (isWifiApEnabled())) {
				if (mMyRunnable != null && mMyRunnable.isRunning() == true) {
					return;
				}
				mHandler.removeMessages(NETWORK_CHECK);
				mHandler.sendEmptyMessage(NETWORK_CHECK);
			} else {
				mHandler.removeMessages(NETWORK_CHECK);
				stopReceiving();
			}
		}
	}

	@Override
	public void onUSBDeviceStatus(String deviceName, int status) {
		Log.d(TAG, "onUSBDeviceStatus snoop: " + deviceName + ", status:"
				+ status);
		// Status 100 adds a USB entry named after the device and status 0 removes the first USB
		// entry; existing entries are not checked before adding, and other status values are
		// ignored.
		if (status == 100) {
			synchronized (mServerList) {
				// device arrived
				Log.d(TAG, "onUSBDeviceStatus  status==Status_Connected");
				ServerInfo server = new ServerInfo();
				if (server.init(deviceName, null) == 0) {
					mServerList.add(server);
					mServerFoundCallback.serverNotify(mServerList, true);
				}
			}
		} else if (status == 0) {
			Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected");
			synchronized (mServerList) {
				Iterator<ServerInfo> it = mServerList.iterator();
				while (it.hasNext()) {
					ServerInfo serverInfo = it.next();
					if (serverInfo.ipAddr.equals(ServerInfo.USB_DEVICE_ADDRESS)) {
						it.remove();
						mServerFoundCallback.serverNotify(mServerList, true);
						break;
					}
				}
			}
		}
	}

	@Override
	public int checkDeviceMode(UsbDevice usbDevice) {
		int result = 0;
		if (usbDevice == null) {
			result = -1;
		} else {
			Log.d(TAG, "checkDeviceMode usbDevice:" + usbDevice.toString());
			if (isInUVCMode(usbDevice)) {
				Log.d(TAG, "device is in uvc mode!");
				result = 2;
			} else {
				result = 1;
			}
		}
		return result;
	}

	@Override
	public AccessoryUtil.AccessoryInfo getAccessoryInfomation() {
		Log.d(TAG, "getAccessoryInfomation");
		return null;
	}

	public String getConnectedWifiSsid() {
		WifiManager manager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		// Returns the SSID exactly as WifiInfo reports it.
		return wifiInfo.getSSID();
	}

	private boolean isInUVCMode(UsbDevice usbDevice) {
		int vid = usbDevice.getVendorId();
		int pid = usbDevice.getProductId();
		// True only for this one vendor and product id pair.
		return (vid == 0x40d) && (pid == 0x300a);
	}

	/**
	 * Ignores replies without the expected token and treats a missing or empty deviceid as this
	 * device's own request echoed back. Missing ports fall back to the ServerInfo defaults.
	 * Entries are matched by serialNo: the same address and name increment receiveCount and notify
	 * with false, while a changed address or name removes the old entry, leaves found false and
	 * adds a fresh one with count 1, notifying with true. Example: a device that replies from a
	 * new address is replaced by a new entry.
	 */
	private void parseServerList(String msg, String addr) {
		try {
			JSONObject obj = new JSONObject(msg);
			String token = obj.optString("token", null);
			String deviceid = obj.optString("deviceid", null);
			Log.d(TAG, "token=" + token + ", deviceid=" + deviceid);
			if (token != null && token.equals(VPAI_TOKEN)) {
				if (deviceid != null && (deviceid.equals("") == false)) {

					String version = obj.optString("version", null);
					String name = obj.optString("name", null);
					int mediaPort = obj.optInt("mediaport", 8720);
					int ctrlPort = obj.optInt("ctrlport", MULTICAST_PORT);
					synchronized (mServerList) {
						if (mServerList.size() > 0) {
							Iterator<ServerInfo> it = mServerList
									.iterator();
							boolean found = false;
							while (it.hasNext()) {
								ServerInfo server = it.next();
								if (server.serialNo.equals(deviceid)) {
									// VPAI Device found
									if ((server.ipAddr.equals(addr) == false)
											|| (server.name.equals(name) == false)) {
										// The removal is followed by break, so the iterator is not
										// used again after the list changes.
										mServerList.remove(server);
									} else {
										// device found, counter++
										server.receiveCount++;
										found = true;
									}
									break;
								}
							}

							if (!found) {
								ServerInfo server = new ServerInfo();
								server.ipAddr = addr;
								server.name = name;
								server.serialNo = deviceid;
								server.version = version;
								server.mediaPort = mediaPort;
								server.ctrlPort = ctrlPort;
								server.receiveCount++;
								server.supportWebsocket = true;
								mServerList.add(server);
								mServerFoundCallback.serverNotify(
										mServerList, true);
							} else {
								mServerFoundCallback.serverNotify(
										mServerList, false);
							}
						} else {
							// list is empty, add 1
							ServerInfo server = new ServerInfo();
							server.ipAddr = addr;
							server.version = version;
							server.name = name;
							server.serialNo = deviceid;
							server.mediaPort = mediaPort;
							server.ctrlPort = ctrlPort;
							server.receiveCount++;
							server.supportWebsocket = true;
							mServerList.add(server);
							mServerFoundCallback
									.serverNotify(mServerList, true);
						}
					}

				} else {
					Log.d(TAG, "Receive Self Vpai Device Token, Ignore it");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	@Override
	public void onCustomCommand(byte cmd, byte[] payload) {
		String msg = String.format("onCustomCommand cmd %d, payload[0]= %d", cmd,
				Util.bytes2Int(payload, 0));
		if(payload.length >= 8) {
			msg += String.format(", payload[1]=%d", Util.bytes2Int(payload, 4));
			Log.d(TAG, msg);
		
			Handler handler = UpdateManager.instance().getUpgradeHandler();
			if(handler != null &&  cmd == 80){
				Message m = new Message();
				m.what = 1006;
				m.arg1 = cmd;
				Bundle b = new Bundle();
				b.putByteArray("payload", payload);
				m.setData(b);
				handler.sendMessage(m);
			}
		}
	}
}
