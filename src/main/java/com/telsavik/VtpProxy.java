/*
 * Turns app requests into device commands and routes device packets back to a VtpListener. Public
 * request methods queue a CommandTask on the shared single-thread executor; its run calls
 * dispatchCommand, which builds the command in cmdBuffer and sends it through the StreamWriter,
 * and a failure reaches the listener as result -1. Incoming packets arrive through onPacket, which
 * forwards stream data and replies and records replyId, the value the upload loops spin on. The
 * volatile updating flag blocks new requests during an upload and cancels a running one; reset and
 * onUsbReset clear it and drop queued tasks.
 */
package com.telsavik;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

public class VtpProxy implements AccessoryUtil.PacketListener
{

	public interface VtpListener
	{
		void onCommandReplyListen(int command, int result, byte[] replybuf);

		void onUpdateProgressListen(int precent, boolean progress_done);

		void onVtpStreamListen(byte[] data, int type);
	}

	private AccessoryUtil.StreamWriter writer;
	private Context appContext;
	private VtpListener listener;

	/****** buffers *******/
	private byte[] cmdBuffer = new byte[10000];
	/**
	 * Firmware chunks are placed after a 20-byte header, so 20 + 9980 fills cmdBuffer's 10000
	 * bytes exactly.
	 */
	private byte[] streamBuffer = new byte[9980];
	/**
	 * Kernel chunks sit at offset 32, so a full 8192-byte chunk needs 8224 of cmdBuffer's 10000
	 * bytes.
	 */
	private byte[] fileBuffer = new byte[8192];

	private File firmwareFile;
	private File kernelFile;

	private volatile boolean updating = false;
	private volatile short replyId = -1;
	private volatile short sentId = -1;

	String[] settingKeys =
	{ "system1addr", "system2addr", "systemflag", "via.module", "ethaddr", "via.deviceid" };

	/******* singleton ******/

	private static VtpProxy instance;

	public static VtpProxy getInstance()
	{
		if (instance == null)
			instance = new VtpProxy();
		return instance;
	}

	private VtpProxy()
	{
	}

	/** for video encoding **/
	private short videoHeight;
	private short videoWidth;
	private byte videoQuality;

	/** for update kernel **/
	private int kernelOffset = -1;
	private int resumeOffset = -1;
	private boolean firstStream = true;

	/**
	 * Builds and sends the command for one request code and returns whether it went out. Codes 17,
	 * 18 and 112 run their own routines and return that result; code 20 only logs, so, like an
	 * unknown code, it leaves cmdSize at 0 and returns false.
	 */
	private boolean dispatchCommand(int command)
	{
		int cmdSize = 0;
		boolean processed = false;
		switch (command)
		{
			case 1:
				Log.d("VTPProxy", "procGetSysInfo");
				cmdSize = VtpCommands.buildGetSysInfo(cmdBuffer);
				break;

			case 2:
				Log.d("VTPProxy", "procSetReboot");
				cmdSize = VtpCommands.buildReboot(cmdBuffer, (byte) 0);
				break;
			case 16:
				Log.d("VTPProxy", "procSetOTASetup");
				cmdSize = VtpCommands.buildOtaSetup(firmwareFile, cmdBuffer);
				break;
			case 33:
				Log.d("VTPProxy", "procSetStartStreaming");
				cmdSize = VtpCommands.buildStartStreaming(cmdBuffer);
				break;

			case 17:
				if (firmwareFile == null)
				{
					processed = false;
				} else
				{
					Log.d("VTPProxy", "mIsOnUpdating：mUpdateFWFile:" + firmwareFile.getAbsolutePath());
					processed = updateFirmware();
				}
				return processed;
			case 18:
				Log.d("VTPProxy", "procWriteStorage");
				if (kernelFile == null)
				{
					processed = false;
				} else
				{
					processed = updateKernel();
				}
				return processed;

			case 112:
				Log.d("VTPProxy", "procReadUboot");
				return readSettings();
			case 20:
				Log.d("VTPProxy", "procHandleFile");
				break;
			case 36:
				Log.d("VTPProxy", "procSetStopStreaming");
				cmdSize = VtpCommands.buildStopStreaming(cmdBuffer);
				break;
			case 34:
				Log.d("VTPProxy", "procSnapshot");
				cmdSize = VtpCommands.buildSnapshot(cmdBuffer);
				break;
			case 48:
				Log.d("VTPProxy", "procGetVideoEnc");
				cmdSize = VtpCommands.buildGetVideoEnc(cmdBuffer);
				break;
			case 54:
				Log.d("VTPProxy", "procSetVideoEnc");
				cmdSize = VtpCommands.buildSetVideoEnc(cmdBuffer, videoWidth, videoHeight, videoQuality);
				break;
			case 114:
				Log.d("VTPProxy", "procSetSuspend");
				cmdSize = VtpCommands.buildSuspend(cmdBuffer);
				break;
			case 115:
				Log.d("VTPProxy", "procSetResume");
				cmdSize = VtpCommands.buildResume(cmdBuffer);
				break;
		}

		if (cmdSize > 0)
		{
			try
			{
				writer.write(cmdBuffer, cmdSize);
				processed = true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return processed;
	}

	private boolean readSettings()
	{
		int cmdSize = 0;
		// Returns true once all six commands have been attempted; a write exception is printed and
		// the next key still goes out.
		for (int i = 0; i < settingKeys.length; i++)
		{
			cmdSize = VtpCommands.buildReadUboot(cmdBuffer, settingKeys[i]);
			try
			{
				writer.write(cmdBuffer, cmdSize);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * @deprecated
	 * 
	 */
	private boolean updateFirmware()
	{
		// Sends firmwareFile in chunks of up to 9980 bytes, each behind a header from
		// buildOtaUpdate. After each chunk it spins until replyId matches the chunk's sequence id,
		// or until updating is cleared, which throws and makes the result false.
		boolean b_Success = true;
		FileInputStream inStream = null;
		try
		{
			int packet_offset = 0;
			inStream = new FileInputStream(firmwareFile);
			inStream.available();
			int length = 0;
			while (length != -1)
			{
				length = inStream.read(streamBuffer);
				if (length > 0)
				{
					packet_offset += length;
					VtpCommands.buildOtaUpdate(cmdBuffer, length);
					System.arraycopy(streamBuffer, 0, cmdBuffer, 20, length);
					sentId = ByteUtils.readShort(cmdBuffer, 16);
					writer.write(cmdBuffer, 20 + length);
					// spin until the device acknowledges this packet or the update is cancelled
					boolean waitReply = true;
					while (waitReply)
					{
						// The busy wait occupies the single executor thread, so no queued command
						// runs until the device answers.
						if (replyId == sentId && replyId != -1)
							waitReply = false;
						else if (!updating)
							throw new IOException("update cancelled");
					}
				}
			}
		} catch (Exception e)
		{
			Log.d("VTPProxy", "mIsOnUpdating e" + e.toString());
			e.printStackTrace();
			b_Success = false;
		} finally
		{
			try
			{
				Log.d("VTPProxy", "mIsOnUpdating end");
				// Whether it succeeds or fails, the upload ends with updating cleared and
				// firmwareFile dropped, so the next request is accepted.
				updating = false;
				firmwareFile = null;
				if (inStream != null)
					inStream.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return b_Success;
	}

	/**
	 * Needs both kernelFile and a kernelOffset other than -1. It first sends stop-streaming,
	 * ignoring a write failure, then sets updating and sends the file in chunks of up to 8192
	 * bytes; each chunk is written to the device at kernelOffset, which advances by the chunk
	 * length.
	 */
	private boolean updateKernel()
	{

		boolean b_Success = true;

		if (kernelFile == null || kernelOffset == -1)
		{
			return false;
		} else
		{
			int cmdSize = VtpCommands.buildStopStreaming(cmdBuffer);
			try
			{
				writer.write(cmdBuffer, cmdSize);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			updating = true;
			Log.d("VTPProxy", "updateKernelMethod：mUpdateKernelFile:" + kernelFile.getAbsolutePath());
			FileInputStream inStream = null;
			try
			{
				int packet_offset = 0;
				inStream = new FileInputStream(kernelFile);
				int fileSize = inStream.available();
				int length = 0;

				int percent = 0;
				NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
				while (length != -1 && updating)
				{
					length = inStream.read(fileBuffer);
					if (length > 0)
					{
						VtpCommands.buildWriteStorage(cmdBuffer, fileBuffer, length, kernelOffset);
						System.arraycopy(fileBuffer, 0, cmdBuffer, 32, length);
						ByteUtils.updateChecksum(cmdBuffer, 20);
						sentId = ByteUtils.readShort(cmdBuffer, 16);
						try
						{
							numberFormat.setMaximumFractionDigits(2);
							// Rounded to 2 fraction digits, e.g. 4096 / 10000 = 0.4096 -> "0.41"
							// -> 41. Formatted in Locale.US, so Float.valueOf reads it back.
							String result = numberFormat.format((float) packet_offset / (float) fileSize);
							percent = (int) (Float.valueOf(result) * 100);
						} catch (Exception ex)
						{

						}

						// Progress uses the offset before this chunk, so the first report is 0;
						// for a 20000-byte file the third report is 16384 / 20000 = 0.8192,
						// formatted as 0.82, giving 82. 100 is sent only from the finally block.
						listener.onUpdateProgressListen(percent, false);
						packet_offset += length;
						kernelOffset += length;
						writer.write(cmdBuffer, 32 + length);
						// spin until the device acknowledges this packet or the update is cancelled
						boolean waitReply = true;
						while (waitReply)
						{
							// Unlike the firmware loop, a cancel ends the wait quietly; the outer
							// loop then stops, and the method still returns true.
							if (replyId == sentId || !updating)
								waitReply = false;
						}
					}
				}
			} catch (Exception e)
			{
				Log.d("VTPProxy", "updateKernelMethod e" + e.toString());
				e.printStackTrace();
				b_Success = false;
			} finally
			{
				try
				{
					Log.d("VTPProxy", "updateKernelMethod end");
					kernelFile = null;
					kernelOffset = -1;
					// updating is still true only if the upload was not cancelled. Only then, and
					// if no error occurred, are 100 % and a reboot sent.
					if (updating && b_Success)
					{
						listener.onUpdateProgressListen(100, true);
						updating = false;
						cmdSize = VtpCommands.buildReboot(cmdBuffer, (byte) 0);
						writer.write(cmdBuffer, cmdSize);
					}
					updating = false;
					inStream.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return b_Success;
	}

	private void scheduleFirmwareUpdate()
	{
		TaskDispatcher.getExecutor().execute(new CommandTask(17));
	}

	public void setVideoEncoding(int width, int height, int bit)
	{
		if (!updating)
		{
			// The values are narrowed and read only when the queued task runs, so a later call
			// before then replaces them; a bit of 300 becomes (byte) 300 = 44.
			videoHeight = (short) height;
			videoWidth = (short) width;
			videoQuality = (byte) bit;
			TaskDispatcher.getExecutor().execute(new CommandTask(54));
		}
	}

	public void initialize(Context ctx, AccessoryUtil.StreamWriter writer)
	{
		this.writer = writer;
		this.appContext = ctx;
	}

	/******** events ********/

	public void setListener(VtpListener cb)
	{
		this.listener = cb;
	}

	@Override
	public void onPacketWritten(PacketHeader header)
	{
	}

	/** Tunnel frames are not VTP: nothing to do. */
	@Override
	public void onPacket(PacketHeader header)
	{
	}

	/**
	 * The device was closed: queued requests and a running upload end, the listener stays.
	 */
	@Override
	public void reset()
	{
		updating = false;
		TaskDispatcher.getExecutor().clearQueue();
		firstStream = true;
	}

	@Override
	public void onPacket(UsbVtpPacket packet)
	{

		if (packet.cmdId == 32)
		{
			// Stream data is taken only with ret 2; the payload is dataLen - 12 bytes starting at
			// offset 32, so a dataLen of 112 copies 100 bytes and needs a data.length of at least
			// 132.
			if (packet.ret != 2)
				return;

			int payloadLen = packet.dataLen - 12;
			if (payloadLen < 0 || packet.data == null || payloadLen > packet.data.length - 32)
				return;

			byte[] packetData = new byte[payloadLen];

			try
			{
				System.arraycopy(packet.data, 32, packetData, 0, packetData.length);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
			if (listener != null)
			{
				listener.onVtpStreamListen(packetData, 0);
				if (firstStream)
				{
					firstStream = false;
				}
			}
		} else if (packet.cmdId == 34)
		{
			Log.d("VTPProxy", "cmd packet : " + packet.toString());
			// A snapshot reply with ret 0 carries dataLen bytes from offset 20; any other ret
			// passes the raw data on.
			if (packet.ret == 0)
			{
				if (packet.dataLen < 0 || packet.data == null || packet.dataLen > packet.data.length - 20)
					return;
				byte[] packetData = new byte[packet.dataLen];
				System.arraycopy(packet.data, 20, packetData, 0, packetData.length);
				if (listener != null)
				{
					listener.onCommandReplyListen(packet.cmdId, packet.ret, packetData);
				}
			} else
			{
				if (listener != null)
				{
					listener.onCommandReplyListen(packet.cmdId, packet.ret, packet.data);
				}
			}
		} else
		{
			// Everything in this branch, including recording replyId, happens only while a
			// listener is set.
			if (listener != null)
			{
				Log.d("VTPProxy", "cmd packet : " + packet.toString());
				replyId = packet.seqNo;
				listener.onCommandReplyListen(packet.cmdId, packet.ret, packet.data);
				// An accepted OTA setup (command 16, ret 0) starts the firmware upload by setting
				// updating and queueing command 17.
				if (packet.cmdId == 16 && packet.ret == 0)
				{
					updating = true;
					scheduleFirmwareUpdate();
				}
				if (packet.cmdId == 17
						|| packet.cmdId == 18)
				{
					replyId = packet.seqNo;
				}
			}
		}
	}

	/**
	 * Ignored while an upload runs. The task reads kernelFile and kernelOffset when it runs;
	 * starting at 4096, full chunks then go to 4096, 12288 and so on.
	 */
	public void scheduleKernelUpdate(File file, int startOffset)
	{
		if (!updating)
		{
			kernelFile = file;
			kernelOffset = startOffset;
			TaskDispatcher.getExecutor().execute(new CommandTask(18));
		}
	}

	@Override
	public void onUsbReset()
	{
		Log.d("VTPProxy", "onUSBReset");
		// Unlike reset, this also drops the listener, so replies are not delivered until
		// setListener is called again.
		updating = false;
		TaskDispatcher.getExecutor().clearQueue();
		listener = null;
		firstStream = true;
	}

	/**************
	 * requests
	 *****************/

	public void requestSysInfo()
	{
		// Each request is dropped silently while updating is true, with no failure callback.
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(1));
	}

	public void requestUbootRead()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(112));
	}

	public void startStreaming()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(33));
	}

	public void stopStreaming()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(36));
	}

	public void requestSnapshot()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(34));
	}

	public void requestVideoEncoding()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(48));
	}

	public void suspend()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(114));
	}

	public void resume()
	{
		if (!updating)
			TaskDispatcher.getExecutor().execute(new CommandTask(115));
	}

	/**************************/

	private class CommandTask implements Runnable
	{
		private int requestCode;

		public CommandTask(int cmd)
		{
			requestCode = cmd;
		}

		@Override
		public void run()
		{
			// Runs on the executor thread; a false result reaches the listener as result -1 with
			// no data.
			boolean processed = dispatchCommand(requestCode);
			if (!processed)
			{
				// notify command failed
				if (listener != null)
				{
					listener.onCommandReplyListen(requestCode, -1, null);
				}
			}
		}
	}

}
