/*
 * Runs the device firmware upgrade screen: it gets the firmware length from the shared
 * UpdateManager, sends the firmware, and then tracks the device's upgrade and reboot until it
 * finishes or fails. All UI and state changes go through mHandler, which is registered with the
 * manager. Non-USB devices send status packets to a TCP listener on a background thread, which
 * forwards them to that handler as MSG_UPGRADE_USB. For USB cameras, the matching device detaching
 * and reattaching decides the result. mUpgradeStatus is shared by the handler, the receiver and
 * the socket thread.
 */
package com.privaria.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

public class UpgradeDeviceActivity extends Activity {
	/** The manager whose firmware this screen sends; UpdateManager sets it before starting the screen. */
	public static UpdateManager sUpdateManager;
	private static final String TAG = "Vpai_UpgradeDeviceActivity";
	/**
	 * Watchdog delay for MSG_TIMEOUT in milliseconds; it is re-armed on every upgrade tick and
	 * device report, so it only fires after 100 s with no progress.
	 */
	public static final int UPGRADE_TIMEOUT = 100000;// 100s
	public static final String ACTION_CHNAGELOG = "upgrade_change_log";
	public static final String ACTION_VERSION = "curent_version";
	// Upgrade Status
	public static final int STATUS_START = 0;
	/**
	 * Status normally moves START, SENDING, SENT, UPGRADING, UPGRADED, then SUCCESS; FAILED can be
	 * set from any stage, and FAILED or SUCCESS also ends the socket accept loop.
	 */
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_UPGRADING = 3;
	public static final int STATUS_UPGRADED = 4;
	public static final int STATUS_SUCCESS = 5;
	public static final int STATUS_FAILED = 6;

	// message
	public static final int MSG_START_SHOW_DLG = 1000;
	public static final int MSG_SEND_START = 1001;
	public static final int MSG_SEND_FINISH = 1002;
	public static final int MSG_SEND_FAIL = 1003;//发送失败
	public static final int MSG_SEND_PERCENT = 1004;//进度更新
	public static final int MSG_UPGRADE_PERCENT = 1005;//升级进度
	public static final int MSG_UPGRADE_USB = 1006;//usb
	public static final int MSG_TIMEOUT = 1007;
	public static final int MSG_REBOOT_TIMEOUT = 1008;
	public static final int MSG_CLOSE_DLG = 1009;

	private ProgressBar mProgressBar;
	private ProgressBar mProgressWait;
	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private TextView mNoteView;
	private TextView mPercentView;
	private TextView mChangelLogView;
	/**
	 * Volatile because the TCP thread reads it between connections to decide whether to keep
	 * accepting.
	 */
	private volatile int mUpgradeStatus = STATUS_START;
	/**
	 * Volatile so onDestroy, on the UI thread, sees the socket the background thread opened and
	 * can close it, which unblocks accept().
	 */
	private volatile ServerSocket mServerSocket;
	private ProgressDialog mWaitRebootDialog;
	/**
	 * Counter for the simulated send progress and the device-reported percentage; it is reset to 0
	 * at each phase change.
	 */
	private int mPercent = 0;
	/**
	 * Version passed in the starting intent; values at or below 1766 select the older progress
	 * timings throughout the handler.
	 */
	private int mCurVersion = 0;
	private int mFileLength = 0;
	/**
	 * Delay in ms between simulated upgrade ticks, computed from the firmware length and stretched
	 * near the end of the bar.
	 */
	private int mProgressInterval = 400;
	private boolean mIsUSBCamera = false;
	/**
	 * True while the progress bar shows upgrade progress; simulated ticks only paint the bar while
	 * it is set.
	 */
	private boolean mIsVisProgrees = false;
	/**
	 * Vendor/product id pairs from the device_filter XML; index 0 is the vendor id and index 1 is
	 * the product id.
	 */
	private ArrayList<int[]> mDeviceFilter = new ArrayList<int[]>();
	/**
	 * For USB cameras, the matching device leaving and returning is the upgrade result: a detach
	 * after UPGRADED means the device is rebooting, and any other detach or attach is a failure.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG , "## BroadcastReceiver, bUSBDevice: [" + 
			mIsUSBCamera + "],  received:" + intent);
			if (mIsUSBCamera && (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
						|| UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))){
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (usbDevice != null) {
					int pid = usbDevice.getProductId(), vid = usbDevice.getVendorId();
					boolean bMatchFilter = false;
					Iterator<int[]> iter = mDeviceFilter.iterator();
					while (iter.hasNext()) {
						int[] filter = iter.next();
						Log.d(TAG, "check usbDevice ," + vid + "/" + filter[0] + ", " + pid + "/" +
						filter[1] + ", UpgradeStatus:" +mUpgradeStatus + ", usbDevice = " + usbDevice);
						if (vid == filter[0] && pid == filter[1]) {
							bMatchFilter = true;
							break;
						}
					}
					if (bMatchFilter) {
						// Cancels every pending message, including both timeouts and progress
						// ticks, so this event alone decides the outcome.
						mHandler.removeCallbacksAndMessages(null);
						if (mUpgradeStatus == STATUS_UPGRADED){
							mPercent = 100;
							mProgressBar.setProgress(mPercent);//进度条
							mPercentView.setText(String.format("%d", mPercent) + "%");//气泡
						}
						// A detach in UPGRADED state only shows the reboot dialog and waits; with
						// all timers cleared, nothing closes the screen until the matching attach
						// arrives.
						if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
							if (mUpgradeStatus == STATUS_UPGRADED) {
								mNoteView.setText(R.string.msg_update_reboot);
							    if (!mWaitRebootDialog.isShowing()) {
								    mWaitRebootDialog.show();
								}
							}else{
								mUpgradeStatus = STATUS_FAILED;
								mNoteView.setText(R.string.msg_update_fail);
								mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
							}
							mIsVisProgrees = false;
							return;
						}
						// A reattach counts as success only if the device had reached UPGRADED
						// before it dropped off.
						if (mUpgradeStatus == STATUS_UPGRADED) {
							mUpgradeStatus = STATUS_SUCCESS;
							mNoteView.setText(R.string.msg_update_finished);
							if (mWaitRebootDialog.isShowing()) {
								mWaitRebootDialog.dismiss();
							}
						} else {
							mNoteView.setText(R.string.msg_update_fail);
							mUpgradeStatus = STATUS_FAILED;
						}
						mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
					}
				}
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrad_devices);
		mContext = this;
		// Defaults to 0 when the extra is missing, which falls into the older (<= 1766) timing
		// branch.
		mCurVersion = getIntent().getIntExtra(ACTION_VERSION, 0);
		// sUpdateManager must be set before this activity starts, or this line throws.
		mIsUSBCamera = sUpdateManager.getVpaiDevice().isUSBDevice();
		mChangelLogView = (TextView) findViewById(R.id.id_msg_changed);
		mNoteView = (TextView) findViewById(R.id.idnote);
		mPercentView = (TextView) findViewById(R.id.id_pent);
		mProgressBar = (ProgressBar) findViewById(R.id.upgrade_progressbar);
		mProgressWait = (ProgressBar) findViewById(R.id.upgrade_waitprogress);
		try {
			mChangelLogView.setText(mIsUSBCamera ? R.string.msg_update_usbcamera_log : R.string.msg_update_log);
			mChangelLogView.setTextColor(Color.RED);
			mProgressBar.setMax(100);
			mProgressWait.setVisibility(View.GONE);
			mWaitRebootDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
			mWaitRebootDialog.setMessage(getString(R.string.msg_update_reboot));
			mWaitRebootDialog.setCancelable(false);
 
			// Each usb-device tag becomes one filter pair; if an attribute is missing, its slot
			// stays 0.
			XmlResourceParser xmlResourceParser = getResources().getXml(R.xml.device_filter);
			int nEventType = xmlResourceParser.getEventType();
			while (nEventType != XmlResourceParser.END_DOCUMENT) {
				switch (nEventType) {
				case XmlResourceParser.START_TAG:
					if ("usb-device".equals(xmlResourceParser.getName())
							&& xmlResourceParser.getEventType() == XmlResourceParser.START_TAG) {
						int[] temp = new int[2];
						for (int i = 0, count = xmlResourceParser.getAttributeCount();
						         i < count; i++) {
						    String str = xmlResourceParser.getAttributeName(i);
							// Values are parsed as decimal strings, so the XML must hold ids such
							// as 1234 and not hex.
							int nValue = Integer.parseInt(xmlResourceParser.getAttributeValue(i));
							if ("vendor-id".equals(str)) {
								temp[0] = nValue;
							} else if ("product-id".equals(str)) {
							   temp[1] = nValue;
							}
					     }
					     mDeviceFilter.add(temp);
				     }
				   }
				nEventType = xmlResourceParser.next();
			  }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mDeviceFilter.size() > 0) {
			Iterator<int[]> iter = mDeviceFilter.iterator();
			while (iter.hasNext()) {
				int[] temp = iter.next();
				Log.d(TAG, "## onCreate, dump usbDevice filters: " + temp[0] + ", " + temp[1]);
			}
		} else {
			Log.d(TAG, "## onCreate, no usbDevice filter!");
		}
		// The receiver is registered for all devices here; onReceive narrows events to the filter
		// pairs.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mReceiver, filter);
        //保持屏幕常亮
		PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				getClass().getCanonicalName());
		// Starts the upgrade 50 ms later from the handler, after the layout is set up, rather than
		// inside onCreate.
		mHandler.sendEmptyMessageDelayed(MSG_START_SHOW_DLG, 50);
		Config.getInstance().applyOrientation(this);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the upgrade has failed, so the user cannot leave during sending or
		// flashing.
		if (mUpgradeStatus == STATUS_FAILED) {
			closeUpgrade();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before the socket is closed, so the manager is detached and stopped first; the
		// closed socket then makes accept() throw and ends the listener thread.
		closeUpgrade();
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
		unregisterReceiver(mReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Held only while in the foreground; onPause releases it, so the screen stays on only
		// while this activity is visible.
		mWakeLock.acquire();// 保持屏幕显示
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWakeLock.isHeld())
			mWakeLock.release();// 释放屏幕长亮

	}

	/**
	 * Description：ClosedUpgrade. <br>
	 */
	public void closeUpgrade() {
		// With the handler cleared, the TCP thread's null check drops further device packets
		// instead of posting them.
		sUpdateManager.setUpgradeHandler(null);
		sUpdateManager.stopUpgradeDevice();
	}

	/**
	 * Created on the UI thread, so every case here may touch views; the background thread reaches
	 * it only through posted messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SHOW_DLG://开始显示Dialog
				mHandler.removeMessages(MSG_START_SHOW_DLG);
				sUpdateManager.setUpgradeHandler(mHandler);
				// A length of zero or less means there is no firmware to send, and the screen
				// fails right away.
				mFileLength = sUpdateManager.sendFirmeareLength();
				if(mFileLength <= 0){
					mUpgradeStatus = STATUS_FAILED;
					mNoteView.setText(R.string.msg_update_fail);
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
					break;
				}
				// Example: a length of 8,400,000 gives a 2000 ms tick here for non-USB devices and
				// 763 ms for USB cameras; the newer formula gives (76363 + 15000) / 100 = 913 ms.
				if (mCurVersion <= 1766) {
					mProgressInterval = mFileLength / (mIsUSBCamera ? 11000 : 4200);
				} else {
					mProgressInterval = (mFileLength / 110 + 1000 * 15) / 100;
				}
				Log.i(TAG, "## upgrade start,   mFileLength:  " + mFileLength + ", interval:  "
						+ mProgressInterval);
				// Only non-USB devices get the TCP listener; USB cameras report through the
				// attach/detach receiver.
				if (!mIsUSBCamera) {
					createUpgradeTCPServer();
				}
				break;
			case MSG_SEND_START://开始发送升级固件
				mHandler.removeMessages(MSG_SEND_START);
				Log.d(TAG, "handleMessage MSG_SEND_START");
				mPercent = 0;
				// Start Send Upgrade Camera
				if (sUpdateManager.startUpgradeDevice()){
				    mUpgradeStatus = STATUS_SENDING;
				    mHandler.removeMessages(MSG_TIMEOUT);//移除升级超时消息
				    mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);//发送超时消息
				} else {
					mUpgradeStatus = STATUS_FAILED;
					mNoteView.setText(R.string.msg_update_fail);
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				}
				break;
			case MSG_SEND_FINISH://固件发送完成
				Log.d(TAG, "MSG_SEND_FINISH");
				// Both the watchdog and pending send ticks are cancelled so that no late
				// MSG_SEND_PERCENT redraws the bar after it is reset to 0.
				mHandler.removeMessages(MSG_TIMEOUT);
				mHandler.removeMessages(MSG_SEND_PERCENT);//移除发送进度消息
				mUpgradeStatus = STATUS_SENT;
				mPercent = 0;
				mProgressBar.setProgress(0);// 固件发送完成，话题头和气泡设为空，进度条设为0
				mPercentView.setText("");
				mNoteView.setText(R.string.msg_push_usb_camera_tip);
				mNoteView.setVisibility(View.INVISIBLE);
				mPercentView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mProgressWait.setVisibility(View.VISIBLE);
				// arg1 0 and arg2 -1 mark this as the first upgrade tick; the newer-version branch
				// of MSG_UPGRADE_PERCENT only shows the bar for this pair.
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_UPGRADE_PERCENT, 0, -1),
						1000);
				break;
			case MSG_SEND_FAIL://发送失败
				removeMessages(MSG_SEND_PERCENT);
				Log.d(TAG, "MSG_SEND_FAIL");
				mUpgradeStatus = STATUS_FAILED;
				mNoteView.setText(R.string.msg_update_fail);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				break;
			case MSG_SEND_PERCENT://发送进度
				// Drops any queued tick so only the one rescheduled below stays pending.
				mHandler.removeMessages(MSG_SEND_PERCENT);
				mPercent++;//自动的
				mNoteView.setVisibility(View.VISIBLE);
				mPercentView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				Log.d(TAG, "MSG_SEND_PERCENT Ppent=" + mPercent + " >> "
						+ msg.arg1 + ", interval:" + msg.arg2);

				// Ticks stop being rescheduled once the counter passes 99 or the bar reaches 99;
				// the bar then waits for MSG_SEND_FINISH.
				if (mPercent <= 99
						&& mProgressBar.getProgress() < 99) {//发送进度在0-99之间
					mProgressBar.setProgress(mPercent);//进度条
					mPercentView.setText(String.format("%d", mPercent) + "%");//气泡
					// Older versions use a fixed 90 ms step that grows past 90%: at 95% the delay
					// is 90 * 17 / 10 = 153 ms.
					if (mCurVersion <= 1766) {
						mHandler.sendEmptyMessageDelayed(MSG_SEND_PERCENT,
								((mPercent > 90) ? 90 * (mPercent - 78) / 10
										: 90));
					} else {
						int interval = 0;
						// arg1 carries the real send percent and arg2 a base interval. When the
						// display lags behind, the delay shrinks and is capped at 100 ms: arg1 50,
						// mPercent 30 and arg2 200 give 2000 / 30 = 66 ms.
						if (mPercent <= msg.arg1) {//小于进度条当前状态，加速，缩短时间
							interval = Math.min(100, msg.arg2 * 10
									/ (msg.arg1 - mPercent + 10));
							mHandler.sendMessageDelayed(
									mHandler.obtainMessage(MSG_SEND_PERCENT,
											msg.arg1, msg.arg2,
											null), interval);
						} else {//延长时间
							// When the display is ahead, the delay grows and is at least 100 ms:
							// mPercent 60, arg1 50 and arg2 200 give 200 * 20 / 10 = 400 ms.
							interval = Math.max(100, msg.arg2
									* (mPercent - msg.arg1 + 10) / 10);
						}
						// Beyond 90% every delay is stretched by 20%, so 400 ms becomes 480 ms.
						if (mPercent > 90) {//到了最后，延长时间
							interval = interval * 12 / 10;
						}
						mHandler.sendMessageDelayed(
								mHandler.obtainMessage(MSG_SEND_PERCENT,
										msg.arg1, msg.arg2,
										null), interval);

					}
				} else if (mPercent >= 100 && msg.arg2 < 0) {
					// Reached only when a tick carries a negative arg2 after the counter passed
					// 99; it pins the display at 100% and marks sending done.
					mPercent = 100;
					mUpgradeStatus = STATUS_SENT;
					mProgressBar.setProgress(mPercent);
					mPercentView.setText(String.format("%d", mPercent) + "%");
				}
				break;
			case MSG_UPGRADE_PERCENT://等待进度
				mHandler.removeMessages(MSG_UPGRADE_PERCENT);
				// Re-arming the watchdog on every tick means it only fires if the ticks stop.
				mHandler.removeMessages(MSG_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
				int process = mProgressBar.getProgress();
				Log.d(TAG, "MSG_UPGRADE_PERCENT process=" + process);
				// Older versions simulate the whole upgrade from the bar's current value; the
				// newer branch only simulates up to 99 and leaves the end to device reports.
				if (mCurVersion <= 1766) {
					if (process < 99) {
						mUpgradeStatus = STATUS_UPGRADING;
						if (process == 0) {
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							mChangelLogView.setTextColor(Color.RED);
							mPercent = 0;
							mIsVisProgrees = true;
						}
						process++;
						if (mIsVisProgrees) {
							mProgressBar.setProgress(process);
							mPercentView.setText(String.format("%d", process)
									+ "%");
						}
						if (process >= 85) {
							// Compounding slowdown: process/45 is 1 for 85–89 and 2 for 90–99, so
							// a 1000 ms interval becomes 1100 ms at 85 and later grows by 20% per
							// tick.
							mProgressInterval = mProgressInterval*(10+process/45)/10;
						}

						mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT,
								mProgressInterval);
					} else if (process == 99) {
						mUpgradeStatus = STATUS_UPGRADED;
						if(mIsUSBCamera){
							break;
						}
						if (mIsVisProgrees) {
							process++;
							mChangelLogView.setText(R.string.msg_update_successed);
							mNoteView.setText(R.string.msg_update_reboot);
							mChangelLogView.invalidate();
							mNoteView.invalidate();
							mIsVisProgrees = false;
							mProgressBar.setProgress(process);
							mPercentView.setText(String.format("%d", process)
									+ "%");
						}
						mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT,
								5000);
					} else if (process >= 100) {//不是usb就是这里了
						if(mIsUSBCamera){
							break;
						}
						mUpgradeStatus = STATUS_SUCCESS;
						mHandler.removeMessages(MSG_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
					}
				} else {
					mHandler.removeMessages(MSG_UPGRADE_PERCENT);
					if (process < 99) {
						mUpgradeStatus = STATUS_UPGRADING;
						// Plain empty ticks carry arg1 0 and arg2 0, so only the first tick posted
						// by MSG_SEND_FINISH reveals the bar.
						if (process == 0&&msg.arg1 == 0&&msg.arg2==-1) {
							mIsVisProgrees = true;
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							mChangelLogView.setTextColor(Color.RED);
						}
						process++;
						if (mIsVisProgrees) {
							mProgressBar.setProgress(process);
							mPercentView.setText(String.format("%d", process)
									+ "%");
						}
						if (process >= 85) {
							mProgressInterval = mProgressInterval*(10+process/45)/10;
						}

						mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT,
								mProgressInterval);
					}
				}
				break;
			case MSG_UPGRADE_USB:
				// The payload is the 8 status bytes copied by the TCP thread; the int at offset 0
				// is the device status code and the int at offset 4 is its percentage.
				int socketIndx = msg.arg1;
				Bundle data = msg.getData();
				byte[] receivBuf = data.getByteArray("payload");
				if (receivBuf.length >= 2) {
					Log.d(TAG, "------receivBuf:" + (receivBuf[0] & 0xff) + ","
							+ (receivBuf[1] & 0xff) + "," + (receivBuf[2] & 0xff) + ","
							+ (receivBuf[3] & 0xff) + "," + (receivBuf[4] & 0xff) + ", "
							+ (receivBuf[5] & 0xff) + "," + receivBuf[6] + ","
							+ receivBuf[7]);
					int nStatus = Util.bytes2Int(receivBuf, 0);
					switch (nStatus) {
						case 1: //开始升级：清空气泡和进度条
							mHandler.removeMessages(MSG_UPGRADE_PERCENT);// 开始升级，进度条为0，气泡清空，并设置颜色
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							mChangelLogView.setTextColor(Color.RED);
							mPercent = 0;
							mUpgradeStatus = STATUS_UPGRADING;
							break;
						case 2://升级进度：更新进度和气泡
							// The device percentage only updates the bar when the bar is hidden,
							// the counter is still 0, or the device reports 100. Otherwise the
							// timed ticks keep moving it.
							mUpgradeStatus = STATUS_UPGRADING;
							// 首次更新进度
							if (mProgressBar.getVisibility() != View.VISIBLE
									|| mPercent == 0
									|| Util.bytes2Int(receivBuf, 4) == 100) {
								mNoteView.setVisibility(View.VISIBLE);
								mPercentView.setVisibility(View.VISIBLE);
								mProgressBar.setVisibility(View.VISIBLE);
								mProgressWait.setVisibility(View.GONE);
								// 开始升级
								if (mPercent == 0) {
									// Math.max against the bar's current value keeps the bar from
									// ever moving backwards, and the first update shows at least
									// 1%.
									mPercent = Math.max(
											mProgressBar.getProgress(),
											1);
								} else {
									mPercent = Math
											.max(Util.bytes2Int(
													receivBuf, 4),
													mProgressBar.getProgress());
								}
								mProgressBar.setProgress(mPercent);//固件传输升级
								mPercentView.setText(String.format("%d",
										mPercent) + "%");
								mChangelLogView.invalidate();
								mPercentView.invalidate();
								mHandler.removeMessages(MSG_UPGRADE_PERCENT);
								mHandler.sendEmptyMessageDelayed(
										MSG_UPGRADE_PERCENT, mProgressInterval);
								mIsVisProgrees = true;

								// A reported 100 is treated like status 3: it shows the reboot
								// dialog and, for non-USB devices, arms a 15 s reboot timer that
								// ends in success.
								if (Util.bytes2Int(receivBuf, 4) == 100) { //固件传输进度为100时
									mUpgradeStatus = STATUS_UPGRADED;
									mHandler.removeMessages(MSG_TIMEOUT);
									mHandler.sendEmptyMessageDelayed(
											MSG_TIMEOUT, UPGRADE_TIMEOUT);
									mChangelLogView
											.setText(R.string.msg_update_successed);
									mNoteView
											.setText(R.string.msg_update_reboot);
									if (!mWaitRebootDialog.isShowing()) {
										mWaitRebootDialog.show();
									}
									// Reboot 超时
									if(!mIsUSBCamera){
										mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
										mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 15000);
									}

								}
							}
							Log.d(TAG, "USB upgrading Ppent=" + mPercent);
							break;
						case 3://升级成功：通知等待设备重启
							mUpgradeStatus = STATUS_UPGRADED;
							mHandler.removeMessages(MSG_TIMEOUT);
							mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
							mChangelLogView.setText(R.string.msg_update_successed);
							mChangelLogView.invalidate();
							// 通知等待设备重启
							mNoteView.setText(R.string.msg_update_reboot);
							mNoteView.invalidate();
							//Reboot 超时
							if(!mIsUSBCamera){
								mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
								mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 1000 * 15);
							}
							if (!mWaitRebootDialog.isShowing()) {
								mWaitRebootDialog.show();
							}
							mIsVisProgrees = false;
							break;
						case 4:
							// The device reported failure; the watchdog is dropped because the
							// close message ends the screen.
							mUpgradeStatus = STATUS_FAILED;
							mHandler.removeMessages(MSG_TIMEOUT);
							mProgressWait.setVisibility(View.GONE);
							mIsVisProgrees = false;
							mNoteView.setText(R.string.msg_update_fail);
							mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
							break;
						default:
							break;
					}
				}

				break;
			case MSG_TIMEOUT:
				Log.d(TAG, ">>> MSG_TIMEOUT");
				// Any stage that goes 100 s without progress ends here as a failure.
				mUpgradeStatus = STATUS_FAILED;
				mNoteView.setText(R.string.msg_update_fail);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				break;
			case MSG_REBOOT_TIMEOUT:
				Log.d(TAG, ">>> MSG_REBOOT_TIMEOUT");
				if (mWaitRebootDialog.isShowing()) {
					mWaitRebootDialog.dismiss();
				}
				// For non-USB devices, 15 s without further news after flashing is taken as a
				// finished reboot and a success.
				mUpgradeStatus = STATUS_SUCCESS;
				mNoteView.setText(R.string.msg_update_finished);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				break;
			case MSG_CLOSE_DLG:
				Log.d(TAG, ">>> MSG_CLOSE_DLG");
				finish();
				break;
			}
		}
	};

	/**
	 * Listens on port 8722, one client at a time. It collects bytes into a 1024-byte buffer, keeps
	 * the buffer aligned on the five-byte header, and handles one 20-byte packet at a time.
	 */
	public void createUpgradeTCPServer() {
		Log.d(TAG, ">>>   createUpgradeTCPServer");
		new Thread(new Runnable() {
			@SuppressWarnings("resource")
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int current = 0; // current index of buffer
					byte[] data = new byte[20];
					// 构造服务器端内容
					ServerSocket ss = new ServerSocket(8722);
					mServerSocket = ss;
					// the socket's own address: resolving the phone's host name can fail, and with it the upgrade
					Log.d(TAG,
							"Server binded at "
									+ ss.getInetAddress().getHostAddress()
									+ ":8722");
					// The status is only checked between connections, so a connected client keeps
					// its session open until it closes the stream.
					while (true && mUpgradeStatus != STATUS_FAILED &&
					              mUpgradeStatus != STATUS_SUCCESS) {
						Socket socket = ss.accept();
						Log.d(TAG, "Handling client at "
									+ socket.getRemoteSocketAddress());
						InputStream in = socket.getInputStream();
						socket.getOutputStream();
						Arrays.fill(data, (byte) 0);
						int read;
						while ((read = in.read(data)) != -1) {
							// Pending bytes that would overflow the 1024-byte buffer are discarded
							// and collection starts again at index 0.
							if (current + read > buffer.length) {
								// no packet header found in the pending bytes, drop them
								Arrays.fill(buffer, (byte) 0);
								current = 0;
							}
							System.arraycopy(data, 0, buffer, current, read);
							current += read;
							// After alignment the buffer starts with a header, or it holds at most
							// 4 bytes that could start one.
							current = alignToHeader(buffer, current);
							Log.d(TAG, "------receivTCPBuf(" + current + "):"
									+ (buffer[0] & 0xff) + "," + (buffer[1] & 0xff)
									+ "," + (buffer[2] & 0xff) + "," + (buffer[3] & 0xff)
									+ "," + (buffer[4] & 0xff) + " | "
									+ (buffer[5] & 0xff) + "," + buffer[6] + ","
									+ buffer[7]);
							// A full 20-byte packet starting with the header is processed; a
							// shorter one waits for more reads.
							while (current >= 20 && (buffer[0] & 0xff) == 0xAC
									&& (buffer[1] & 0xff) == 0xBD
									&& (buffer[2] & 0xff) == 0x83
									&& (buffer[3] & 0xff) == 0x03
									&& (buffer[4] & 0xff) == 0x00) {
								Handler handler = sUpdateManager.getUpgradeHandler();
								// Only packets with byte 5 equal to 0x50 are forwarded; bytes
								// 12–19 become the first 8 bytes of the payload, and other packets
								// are consumed silently.
								if (handler != null && buffer[5] == 0x50) {//判断是否是升级状态
									Message msg = new Message();
									msg.what = MSG_UPGRADE_USB;
									msg.arg1 = 80;
									Bundle data1 = new Bundle();
									byte[] payload = new byte[10];
									System.arraycopy(buffer, 12,
											payload, 0, 8);
									data1.putByteArray("payload", payload);
									msg.setData(data1);
									handler.sendMessage(msg);
								}
								byte[] old = new byte[1024];
								// Removes the processed packet by shifting the rest to the front,
								// then realigns in case junk follows it.
								current -= 20;

								System.arraycopy(buffer, 20, old, 0, current);
								Arrays.fill(buffer, (byte) 0);
								System.arraycopy(old, 0, buffer, 0, current);
								current = alignToHeader(buffer, current);
							}
						}
						in.close();
						socket.close();
						current = 0;
					}
				} catch (Exception e) {
					Log.d(TAG, "TCP Server error!");
					System.err.println("* err" + e);
					// views and upgrade state may only be touched on the UI thread
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mUpgradeStatus = STATUS_FAILED;
							mIsVisProgrees = false;
							mProgressWait.setVisibility(View.GONE);
							mNoteView.setText(R.string.msg_update_fail);
						}
					});
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				}
			}
		}).start();
	}

	/**
	 * Shifts buf so that the first header found in buf[0..len) sits at index 0, zeroes the freed
	 * tail, and returns the new length.
	 */
	private static int alignToHeader(byte[] buf, int len) {
		int i = 0;
		// If no header is found, the scan stops where fewer than 5 bytes remain. With len 10 and
		// no header it stops at i 6, keeps the last 4 bytes, and returns 4, so a header split
		// across reads still matches later.
		while (i + 5 <= len && !((buf[i] & 0xff) == 0xAC && (buf[i + 1] & 0xff) == 0xBD
				&& (buf[i + 2] & 0xff) == 0x83 && (buf[i + 3] & 0xff) == 0x03
				&& buf[i + 4] == 0x00)) {
			i++;
		}
		// When a header is already at index 0, or len is below 5, nothing moves and len is
		// returned unchanged.
		if (i > 0) {
			System.arraycopy(buf, i, buf, 0, len - i);
			Arrays.fill(buf, len - i, buf.length, (byte) 0);
		}
		return len - i;
	}

}
