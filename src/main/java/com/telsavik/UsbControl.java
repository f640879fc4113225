/*
 * Helpers that drive an accessory handshake on an open device connection through control
 * transfers, each with a 10000 ms timeout.
 */
package com.telsavik;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

final class UsbControl
{
	/**
	 * xfer a zero-terminated string to accessory
	 * 
	 * @param id
	 * @param value
	 */
	static void sendAccessoryString(UsbDeviceConnection conn, int id, String value)
	{
		byte[] buffer = value.getBytes();
		byte[] buffer2 = new byte[buffer.length + 1];
		System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
		// The added zero byte terminates the string, so "abc" goes out as 4 bytes.
		buffer2[buffer.length] = 0x0;
		buffer = buffer2;
		conn.controlTransfer(0x40, 52, 0, id, buffer, buffer.length, 10000);
	}

	static boolean setBulkMode(UsbDeviceConnection conn)
	{
		conn.controlTransfer(0x40, 0x71, 0, 0, null, 0, 10000);
		Log.d("TCP2USB", "setBulkMode Done");
		return true;
	}

	static boolean enableAccessoryMode(UsbDeviceConnection conn, AccessoryUtil.AccessoryInfo accInfo)
	{
		boolean accMode = false;
		// Seeded so that a read which leaves the buffer untouched can be told apart from a reply
		// written by the device.
		byte[] buffer = new byte[] { (byte) 0xBA, (byte) 0xAD };
		conn.controlTransfer(0xC0, 51, 0, 0, buffer, buffer.length, 10000);
		Log.d("TCP2USB", "protocol version " + buffer[0] + "," + buffer[1]);

		// Identification strings 0 to 5 and request 53 are sent only when the device overwrote
		// both seed bytes; otherwise false is returned.
		if (buffer[0] != (byte) 0xBA && buffer[1] != (byte) 0xAD)
		{

			sendAccessoryString(conn, 0, accInfo.manufacturer);
			sendAccessoryString(conn, 1, accInfo.model);
			sendAccessoryString(conn, 2, accInfo.description);
			sendAccessoryString(conn, 3, accInfo.version);
			sendAccessoryString(conn, 4, accInfo.uri);
			sendAccessoryString(conn, 5, accInfo.serial);

			conn.controlTransfer(0x40, 53, 0, 0, null, 0, 10000);
			Log.d("TCP2USB", "setAccessoryMode Done");
			accMode = true;
		}

		return accMode;
	}
}
