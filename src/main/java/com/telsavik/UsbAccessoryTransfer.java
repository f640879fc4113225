/*
 * Connects the app to a USB accessory and moves packets both ways. The receiver reacts to attach,
 * detach and permission results, and initialize registers it for the permission action and for
 * detach. openAccessory opens the descriptor, wraps it in input and output streams and starts a
 * thread running run, which parses incoming bytes with PacketReader and hands packets to the
 * listener. write sends bytes on the same descriptor under the instance lock. closeAccessory
 * closes the descriptor and then waits for the read thread to clear readerRunning before it drops
 * the input stream.
 */
package com.telsavik;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class UsbAccessoryTransfer implements AccessoryUtil.StreamWriter, Runnable
{

	/** singleton **/
	private static UsbAccessoryTransfer instance;

	public static UsbAccessoryTransfer getInstance()
	{
		if (instance == null)
			instance = new UsbAccessoryTransfer();
		return instance;
	}

	private UsbAccessory accessory;
	private UsbManager usbManager;
	private ParcelFileDescriptor pfd;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private AccessoryUtil.ErrorCallback errorCallback;

	private Context appContext;
	private boolean readerRunning;

	private AccessoryUtil.PacketListener listener;

	private BroadcastReceiver usbReceiver = new BroadcastReceiver()
	{

		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			UsbAccessory accessory;
			Log.d("UsbDeviceTransfer", "UsbActionReceiver recv:" + intent);
			if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
			{
				accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				openAccessory(accessory);
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
			{
				accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				closeAccessory(accessory);
			} else if ("com.tcp2usb.usbdevice.USB_PERMISSION".equals(action))
			{
				accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
				// A refused request is reported through errorCallback with code -500 if a callback
				// is set, and nothing is opened.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
				{
					openAccessory(accessory);
				} else
				{
					Log.w("UsbDeviceTransfer", "no permisson for such accessory:" + accessory);
					if (errorCallback != null)
						errorCallback.onError("", -500);
				}
			}
		}
	};

	/**
	 * Copies the response text into text_bytes from offset 12, leaving the front for the header;
	 * writeHeaderWithLength fills that header and returns the byte count that is written. The text
	 * must fit in text_bytes after those 12 bytes, and firstConnect only affects the log.
	 */
	private void writeSnoopResponse(byte[] text_bytes, boolean firstConnect) throws IOException
	{
		String text = AccessoryUtil.getSnoopResponse();
		byte[] textbytes = text.getBytes();
		int startIndex = 12;
		System.arraycopy(textbytes, 0, text_bytes, startIndex, textbytes.length);
		startIndex = PacketHeader.writeHeaderWithLength(text_bytes, (byte) 2, 665838296,
				textbytes.length);
		write(text_bytes, startIndex);
		Log.d("UsbDeviceTransfer",
				"write snoop response:" + text + " ,first= " + firstConnect);
	}

	/**
	 * Returns true when the given accessory is open after the call, whether it was just opened or
	 * already open; an unsupported accessory, a pending permission request or a failed open give
	 * false.
	 */
	private boolean openAccessory(UsbAccessory accessory)
	{
		boolean opened = false;

		if (AccessoryUtil.isSupportedAccessory(accessory))
		{
			if (!usbManager.hasPermission(accessory))
			{
				// request permission;
				Intent intent = new Intent("com.tcp2usb.usbdevice.USB_PERMISSION");
				// The permission result comes back as a broadcast with this action, and the
				// receiver handles it by calling openAccessory again.
				PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, 0);
				usbManager.requestPermission(accessory, pi);
			} else
			{
				synchronized (this)
				{
					if (this.accessory == null || !this.accessory.equals(accessory))
					{
						// A different accessory is closed first; closeAccessory waits on this same
						// monitor, and wait releases it, so the old reader can finish.
						if (this.accessory != null)
							closeAccessory(this.accessory);

						pfd = usbManager.openAccessory(accessory);
						if (pfd == null)
						{
							Log.w("UsbDeviceTransfer", "can't open accessroy:" + accessory);
						} else
						{
							FileDescriptor fd = pfd.getFileDescriptor();
							outputStream = new FileOutputStream(fd);
							inputStream = new FileInputStream(fd);

							listener.onUsbReset();

							AccessoryUtil.notifyAccessoryState(accessory.getVersion(), 100);
							this.accessory = accessory;
							this.readerRunning = true;
							new Thread(this, "ReadLoop").start();

							Log.i("UsbDeviceTransfer", "open accessory OK:" + this.accessory);
							opened = true;
						}
					} else
					{
						opened = true;
					}
				}
			}
		}
		return opened;
	}

	private void closeAccessory(UsbAccessory accessory)
	{
		if (accessory != null)
		{

			if (AccessoryUtil.isSupportedAccessory(accessory))
			{
				listener.onUsbReset();

				synchronized (this)
				{
					String version = accessory.getVersion();
					this.accessory = null;
					// Closing the descriptor first makes the reader's blocking read end, so run
					// reaches its finally block, clears readerRunning and notifies the wait below.
					ByteUtils.closeQuietly(pfd);
					this.pfd = null;
					this.outputStream = null;

					// wait for the read loop to finish
					while (this.readerRunning)
					{
						try
						{
							Log.d("UsbDeviceTransfer","wait thread to exit...");
							this.wait();
							Log.d("UsbDeviceTransfer","wait thread to exit done");
						} catch (InterruptedException ignore)
						{
						}
					}
					this.inputStream = null;
					AccessoryUtil.notifyAccessoryState(version, 0);
					Log.d("UsbDeviceTransfer", "close accessory OK");
				}
			}
		}
	}

	public void initialize(Context ctx, AccessoryUtil.PacketListener listener)
	{
		this.listener = listener;
		appContext = ctx.getApplicationContext();
		usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter("com.tcp2usb.usbdevice.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		appContext.registerReceiver(usbReceiver, filter);
	}

	/******** StreamWriter ***********/

	@Override
	public void write(byte[] data, int length) throws IOException
	{
		// Holding the instance lock keeps writes from the read thread and from other threads from
		// interleaving, and from overlapping closeAccessory, which nulls outputStream under the
		// same lock.
		synchronized (this)
		{
			outputStream.write(data, 0, length);
		}
	}

	/********************/

	@Override
	public void run()
	{
		Log.i("UsbDeviceTransfer", "usb readLoop enter");

		byte[] packetBuffer = new byte[16384];
		PacketReader reader = new PacketReader();
		PacketHeader header = new PacketHeader();
		header.payload = packetBuffer;
		int length = 0;
		boolean firstConnect = true;
		listener.onUsbReset();

		try
		{
			writeSnoopResponse(packetBuffer, false);
			while (true)
			{
				// Read blocks until data arrives; a result of 0 or less ends the loop, and an
				// exception ends it through the catch.
				length = inputStream.read(packetBuffer);
				if (length > 0)
				{
					byte[] data = packetBuffer;
					reader.append(data, length);
					while (reader.extractPacket(false, header))
					{
						// The first packet after connecting, and any packet with cmd 1, resets the
						// listener and triggers a new snoop response; every other packet goes to
						// onPacketWritten.
						if (header.cmd != 1 && !firstConnect)
						{
							listener.onPacketWritten(header);
						} else
						{
							listener.onUsbReset();

							writeSnoopResponse(packetBuffer,firstConnect);
						}

						firstConnect = false;
					}
				} else
				{
					Log.w("UsbDeviceTransfer", "usb read return " + length);
					break;
				}
			}
		} catch (Exception ex)
		{
			Log.e("UsbDeviceTransfer", "usb readLoop error:" + ex);
		}
		finally
		{
			synchronized (this)
			{
				Log.i("UsbDeviceTransfer", "usb read thread will exit");
				this.readerRunning = false;
				this.notifyAll();
				// If the loop ended on its own, the accessory is still set and is closed here
				// without waiting, because readerRunning is already false; if closeAccessory
				// started the shutdown, this.accessory is already null and the call does nothing.
				closeAccessory(this.accessory);
			}
		}

		Log.i("UsbDeviceTransfer", "usb readLoop exited");

	}

}
