/*
 * Host-side USB transport kept as a singleton. It scans attached devices and asks the callback
 * which mode each one needs. In modes 0 and 2 it switches the device with control requests on a
 * short-lived connection; in other modes it opens the device and starts reader threads. Outside
 * mode 3, ReadLoop sends a snoop request and frames the replies with PacketReader for dataSink or
 * the callback; in mode 3, ReadLoop and StreamLoop feed the VTP readers, whose whole packets go to
 * commandSink. Each loop runs only while the shared connection field equals its own. start2 must
 * run first.
 */
package com.telsavik;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

class UsbHostTransfer implements AccessoryUtil.StreamWriter {

    private static final String TAG = "UsbHostTransfer";
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface dataInterface;
    private UsbInterface h264Interface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint h264InEndpoint;
    private UsbEndpoint outEndpoint;
    private static final String ACTION_USB_PERMISSION = "com.tcp2usb.usbhost.USB_PERMISSION";

    private boolean running;
    private UsbDeviceConnection connection;
    /**
     * Holds a CallbackWrapper, so status and custom-command callbacks reach the client through
     * handler and not on the reader threads.
     */
    private AccessoryUtil.DeviceCallback callback;
    /**
     * Last snoop response from the device. It is compared with the next one to detect a change,
     * and reported with status 0 when the device closes.
     */
    private String snoopString;
    private AccessoryUtil.PacketListener dataSink;
    private AccessoryUtil.PacketListener commandSink;
    private Context context;
    private Handler handler;
    /**
     * Keeps deinit from unregistering usbReceiver a second time.
     */
    private boolean receiverRegistered;

    // 定义一个BroadcastReceiver接收U盘插拔 注册的广播
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "UsbActionReceiver recv:" + intent);
            // This is the reply to the permission request in tryOpenDevice: if granted,
            // tryOpenDevice runs again for that device; if denied, status -500 is reported.
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        tryOpenDevice(device);
                    }
                } else {
                    Log.w(TAG, "no permisson for such device:" + device);
                    callback.onUSBDeviceStatus("", -500);
                }
            } else if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d(TAG, "attached device:" + device);
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d(TAG, "detached device:" + device);
                // Closes when the detached object is the open device, or any device the callback
                // assigns a mode. Closing also sets mode back to -1 after a mode 0 or 2 switch.
                if (UsbHostTransfer.this.device == device || callback.checkDeviceMode(device) >= 0) {
                    closeUsbDevice2();
                }
            }
        }
    };
    /**
     * Created on the first getInstance call.
     */
    private static UsbHostTransfer instance;
    /**
     * -1 means no device is chosen. openByMode acts only at -1, and closeUsbDevice2 sets it back.
     */
    private int mode = -1;
    private long readStartTime, readEndTime, streamDoneTime;

    public static UsbHostTransfer getInstance() {
        if (instance == null) {
            instance = new UsbHostTransfer();
        }
        return instance;
    }

    /**
     * Reads the data interface's IN endpoint until its connection is cleared or replaced, or 500
     * reads in a row fail. Every exit path closes the device if it is still the open one.
     */
    class ReadLoop implements Runnable {

        public void run() {
            byte[] buffer = new byte[16384];
            // Captured once, so if a reopen installs a new connection, this loop ends and its
            // finally block leaves the new device open.
            final UsbDeviceConnection own = connection;

            try {
                if (mode == 3) { // MODE_VTP
                    Log.i(TAG, "readLoop enter : MODE_VTP");
                    int timeout = 0;
                    while (connection != null && connection == own) {
                        // 60000 * 60 ms gives each read a one-hour timeout.
                        int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 60000 * 60);
                        if (n > 0) { // data recv
                            // Counts failed reads in a row; 500 of them, with a 10 ms sleep after
                            // each, end the loop.
                            timeout = 0;
                            if (n > 0) {
                                handleCommandData(buffer, n);
                            }
                        } else { // error or timeout
                            Log.d(TAG, "read timeout or error, ret:" + n + " timeoutTimes =" + timeout);
                            Thread.sleep(10);
                            timeout++;
                            if (timeout >= 500) {
                                Log.d(TAG, "read timeout or error break the loop");
                                break;
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "readLoop enter : MODE_TCP");
                    PacketReader reader = new PacketReader();
                    PacketHeader header = new PacketHeader();
                    int timeout = 0;
                    boolean sync = true;
                    // send snoop request
                    Log.d(TAG, "send snoop request to device...");
                    // A header-only cmd 1 frame of 12 bytes, carrying the socket id that sync mode
                    // below accepts. write throws if the connection is already gone, which ends
                    // the thread through finally.
                    int writeLen = PacketHeader.writeHeader(buffer, (byte) 1, 0x27AFE2D8);
                    write(buffer, writeLen);
                    // Payloads are copied into the read buffer itself, so each one stays valid
                    // only until the next bulkTransfer, which runs after all extracted packets are
                    // handled.
                    header.payload = buffer;
                    while (connection != null && connection == own) {
                        int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 60000 * 60);
                        if (n > 0) { // data recv
                            Log.d(TAG, "read n:" + n);
                            timeout = 0;
                            reader.append(buffer, n);
                            // sync stays true until the first snoop response. Until then,
                            // extractPacket discards every frame except cmd 1 or 2 with the
                            // expected socket id.
                            while (reader.extractPacket(sync, header)) {
                                Log.d(TAG, "packet cmd : " + header.cmd);
                                if (header.cmd == 2 /* snoop response */) {
                                    String snoopString = new String(header.payload, 0, header.length, "UTF-8");
                                    boolean deviceChanged = true;
                                    Log.i(TAG, "snoop response is :" + snoopString + " mSnoopString :" + UsbHostTransfer.this.snoopString);
                                    // The device counts as unchanged only when the reply contains
                                    // "_PID_" and equals the previous one. Example: after an open,
                                    // snoopString is null, so the first reply always resets
                                    // dataSink and reports status 100; the same reply again
                                    // reports nothing.
                                    if (snoopString.contains("_PID_")) {
                                        if (UsbHostTransfer.this.snoopString != null && UsbHostTransfer.this.snoopString.equals(snoopString)) {
                                            deviceChanged = false;
                                        }
                                    }

                                    UsbHostTransfer.this.snoopString = snoopString;
                                    Log.i(TAG, "mSnoopString = " + snoopString + " deviceChanged = " + deviceChanged + " firstSync = " + sync);
                                    if (deviceChanged) {
                                        dataSink.reset();
                                        callback.onUSBDeviceStatus(UsbHostTransfer.this.snoopString, 100);
                                    }
                                    sync = false;
                                } else {
                                    // Commands 80 and above go to the callback, which posts a copy
                                    // to handler; commands below 80 reach dataSink only after sync
                                    // ends.
                                    if (header.cmd >= 80) { // custom commands
                                        callback.onCustomCommand(header.cmd, header.payload);
                                    } else {
                                        // Process our packet here.
                                        if (sync == false) {
                                            dataSink.onPacket(header);
                                        } else {
                                            // Only cmd 1 can arrive here, because while syncing
                                            // extractPacket returns just cmd 1 or 2, and cmd 2 is
                                            // handled above.
                                            Log.d(TAG, "ignore un-sync command:" + header.cmd);
                                        }
                                    }
                                }
                            }
                        } else { // error or timeout
                            Log.d(TAG, "read timeout or error, ret:" + n + " timeoutTimes =" + timeout);
                            Thread.sleep(10);
                            timeout++;
                            if (timeout >= 500) {
                                Log.d(TAG, "read timeout or error break the loop");
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "usb readLoop error" + e);
            } finally {
                synchronized (this) {
                    Log.i(TAG, "will exit read thread now...");
                    // running is cleared however the loop ends, including after an exception.
                    running = false;
                    notifyAll();
                }
                // Only a loop whose connection is still current closes the device; a loop left
                // over from an earlier connection just exits.
                if (connection == own) {
                    closeUsbDevice2();
                }
            }
            Log.i(TAG, "readLoop exited");
        }
    }

    /**
     * Used in mode 3 only, on the h264 interface's IN endpoint. 1 s timeouts just loop again, so
     * the loop ends only when its connection is cleared or replaced, or an exception is thrown.
     */
    class StreamLoop implements Runnable {
        public void run() {
            byte[] buffer = new byte[16384];
            final UsbDeviceConnection own = connection;
            Log.i(TAG, "streamLoop enter");
            try {
                while (connection != null && connection == own) {
                    readStartTime = System.currentTimeMillis();
                    // A 1 s timeout returns without data and the loop simply retries, so an idle
                    // stream never ends it.
                    int n = connection.bulkTransfer(h264InEndpoint, buffer, buffer.length, 1000);

                    readEndTime = System.currentTimeMillis();

                    if (n > 0) { // data recv
                        parseStream(buffer, n);
                        streamDoneTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "usb streamLoop error" + e);
            } finally {
                synchronized (this) {
                    Log.i(TAG, "will exit streamLoop thread now...");
                    running = false;
                    notifyAll();
                }
                // Same ownership check as in ReadLoop: a connection that has been replaced is left
                // open.
                if (connection == own) {
                    closeUsbDevice2();
                }
            }
            Log.i(TAG, "streamLoop exited");
        }
    }

    /**
     * Feeds mode 3 command bytes to the shared VTP command reader, then passes each whole packet
     * it has queued to commandSink.
     */
    private void handleCommandData(byte[] packet, int n) {
        UsbVtpCmdPacketReader mCmdReader = UsbVtpCmdPacketReader.getInstance();
        // Exceptions and OutOfMemoryError from the reader are logged and swallowed, so ReadLoop
        // keeps reading and any queued packets are still drained.
        try {
            mCmdReader.feedCmdData(packet, n);
        } catch (Exception e) {
            Log.d(TAG, "parseCmd:" + e.toString());
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "parseCmd:" + e.toString());
        }

        if (mCmdReader.needParseCmdPacket()) {
            // The reader adds each packet at index 0, so iterating backwards hands complete packets
            // to commandSink oldest first, and remove(i) doesn't shift entries not yet visited.
            for (int i = mCmdReader.receivePacketList.size() - 1; i >= 0; --i) {
                UsbVtpPacket p = mCmdReader.receivePacketList.get(i);
                if (p.wholePack) {
                    commandSink.onPacket(p);
                    mCmdReader.receivePacketList.remove(i);
                }
            }
        }
    }

    /**
     * Works like handleCommandData, but for the h264 stream and the stream reader; its whole
     * packets also go to commandSink.
     */
    private void parseStream(byte[] packet, int n) {
        UsbVtpStreamPacketReader mStreamPacketReader = UsbVtpStreamPacketReader.getInstance();

        try {
            mStreamPacketReader.feedStreamData(packet, n);
        } catch (Exception e) {
            Log.d(TAG, "parseStream:" + e.toString());
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "parseStream:" + e.toString());
            // Unlike the command path, running out of memory here drops the stream reader's state.
            mStreamPacketReader.reset();
        }

        if (mStreamPacketReader.needParseStreamPacket()) {
            // Walking backwards lets remove(i) leave the unvisited entries where they are.
            for (int i = mStreamPacketReader.receivePacketList.size() - 1; i >= 0; --i) {
                UsbVtpPacket p = mStreamPacketReader.receivePacketList.get(i);
                if (p.wholePack) {
                    commandSink.onPacket(p);
                    mStreamPacketReader.receivePacketList.remove(i);
                }
            }
        }
    }

    /**
     * Acts only while mode is -1, and returns true only when a device in a mode other than 0 or 2
     * opens. After a 0 or 2 switch, mode keeps that value, so later calls do nothing until
     * closeUsbDevice2 resets it.
     */
    private boolean openByMode(UsbDevice device) {
        boolean retval = false;
        if (mode == -1) {
            mode = callback.checkDeviceMode(device);
            Log.i(TAG, "modeType:" + mode);
            if (mode != -1) {
                if (mode == 0) { // switch to accessory mode
                    UsbDeviceConnection c = usbManager.openDevice(device);
                    if (c == null) {
                        Log.w(TAG, "can't openDevice:" + device);

                    } else {
                        // The control request uses a connection that is closed right after; the
                        // device is not kept open for transfers.
                        boolean result = UsbControl.enableAccessoryMode(c, callback.getAccessoryInfomation());
                        if (!result) {
                            Log.w(TAG, "can't set accessory mode" + device);
                        }
                        c.close();
                    }
                } else if (mode == 2) { // switch to bulk mode
                    UsbDeviceConnection c = usbManager.openDevice(device);
                    if (c != null) {
                        boolean result = UsbControl.setBulkMode(c);
                        if (!result) {
                            Log.w(TAG, "can't set bulk mode" + device);
                        }
                        c.close();
                    }
                } else {
                    // closeUsbDevice2 resets mode to -1, so the chosen mode is saved and restored
                    // around that call, which first drops any device still open.
                    int curMode = mode;
                    if (mode == 1 || mode == 3) { // MODE_TCP or MODE_VTP
                        closeUsbDevice2();
                        mode = curMode;
                    }
                    try {
                        retval = openUsbDevice(device);
                    } catch (Exception e) {
                        Log.e(TAG, "openUsbDevice", e);
                        // Status 2 reports an open failure, as it does in openUsbDevice.
                        callback.onUSBDeviceStatus("", 2);
                        Log.i(TAG, "open usb device fail:" + device);
                        closeUsbDevice2();
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Devices are tried in map order, until one opens.
     */
    private void scanDevices() {
        // Runs on the thread started by start2.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) {
            Log.d(TAG, "No Device List Found");

        } else {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // A device without permission returns false after a permission request, so the
                // scan goes on and may request permission for several devices.
                if (tryOpenDevice(device)) {
                    break;
                }
            }
        }
    }

    /**
     * Forwards checkDeviceMode and getAccessoryInfomation on the calling thread. It posts
     * onCustomCommand and onUSBDeviceStatus to handler, so the client receives those on the thread
     * that ran start2.
     */
    final class CallbackWrapper implements AccessoryUtil.DeviceCallback {
        AccessoryUtil.DeviceCallback delegate;

        public CallbackWrapper(AccessoryUtil.DeviceCallback delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public int checkDeviceMode(UsbDevice d) {
            return delegate.checkDeviceMode(d);
        }

        @Override
        public AccessoryUtil.AccessoryInfo getAccessoryInfomation() {
            return delegate.getAccessoryInfomation();
        }

        private class CommandRunnable implements Runnable {
            public CommandRunnable(byte cmd, byte[] packet) {
                super();
                this.cmd = cmd;
                // The copy is needed because ReadLoop passes its read buffer, which the next
                // bulkTransfer overwrites. The whole array is copied, not only the payload length.
                this.packet = new byte[packet.length];
                System.arraycopy(packet, 0, this.packet, 0, packet.length);
            }

            public byte cmd;
            public byte[] packet;

            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCustomCommand(cmd, packet);
                }
            }
        }

        @Override
        public void onCustomCommand(byte cmd, byte[] packet) {
            if (delegate != null) {
                // Reads packet[0] and packet[4], so packet needs at least five bytes; ReadLoop's
                // 16384-byte buffer has them.
                Log.d(TAG, String.format("onCustomCommand %d, %d, %d", cmd, packet[0], packet[4]));
                handler.post(new CommandRunnable(cmd, packet));
            }
        }

        @Override
        public void onUSBDeviceStatus(final String snoop, final int status) {
            if (delegate != null) {
                // snoop and status are final so the posted Runnable can capture them.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onUSBDeviceStatus(snoop, status);
                    }

                });
            }
        }
    }

    /**
     * context and usbManager are kept from the first call or from init. callback, the sinks and
     * handler are replaced on every call, and the receiver is registered again each time.
     */
    void start2(Context context, AccessoryUtil.DeviceCallback callback, final AccessoryUtil.PacketListener dataSink, final AccessoryUtil.PacketListener commandSink) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }

        if (this.usbManager == null) {
            this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        }

        this.callback = new CallbackWrapper(callback);
        this.dataSink = dataSink;
        this.commandSink = commandSink;
        // Handler() binds to the calling thread's Looper, so start2 must run on a thread that has
        // one, such as the main thread.
        this.handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        this.context.registerReceiver(usbReceiver, filter);
        receiverRegistered = true;

        // Scanning and opening run on a new thread, not on the caller's.
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scanDevices();
            }
        });
        initThread.start();
    }

    /**
     * Without permission it requests it. The answer comes back through usbReceiver as
     * ACTION_USB_PERMISSION and calls this method again. Returns true only when the device opened.
     */
    public boolean tryOpenDevice(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "tryOpenOurUsbDevice call With Permission");
            return openByMode(device);
        } else {
            Log.d(TAG, "tryOpenOurUsbDevice call Without Permission, request Permission");
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, mPermissionIntent);
        }
        return false;
    }

    /**
     * Claims interface 0 for packets and, in mode 3, interface 1 for the h264 stream, then starts
     * the loops. Holding the lock keeps write and closeUsbDevice2 from running while the fields
     * are only partly set.
     */
    private boolean openUsbDevice(UsbDevice device) {
        int interfaceCount = device.getInterfaceCount();
        Log.i(TAG, "interfaceCount = " + interfaceCount);
        if (interfaceCount > 0) {
            synchronized (this) {
                connection = usbManager.openDevice(device);
                dataInterface = device.getInterface(0);
                if (mode == 3) { // MODE_VTP
                    // In mode 3, interface 1 is claimed before interface 0; a failure here closes
                    // the device and returns false before the data interface is claimed.
                    h264Interface = device.getInterface(1);
                    if (!connection.claimInterface(h264Interface, true)) {
                        Log.e(TAG, "claimInterfaceForTransferH264 error, we will continue to run....");
                        callback.onUSBDeviceStatus("", 2);
                        closeUsbDevice2();
                        return false;
                    }
                    Log.d(TAG, "Inertface 1 has endpoint count = " + h264Interface.getEndpointCount());
                    // If there are several IN endpoints, the last one wins.
                    for (int j = 0; j < h264Interface.getEndpointCount(); j++) {
                        UsbEndpoint mEnd2 = h264Interface.getEndpoint(j);
                        if (mEnd2.getDirection() == UsbConstants.USB_DIR_IN) {
                            h264InEndpoint = mEnd2;
                            Log.d(TAG, "endpoint2 " + j + " is IN endpoint");
                        }
                    }

                    // closeUsbDevice2 runs before every open in modes 1 and 3 and clears
                    // h264InEndpoint, so an endpoint from an earlier device cannot pass this
                    // check.
                    if (h264InEndpoint == null) {
                        Log.e(TAG, "endpoinsForTransferH264 the in direction is not found");
                        callback.onUSBDeviceStatus("", 2);
                        closeUsbDevice2();
                        return false;
                    }
                }

                // On failure this closes the device and falls through to the return false below.
                if (!connection.claimInterface(dataInterface, true)) {
                    Log.e(TAG, "claimInterface error, we will continue to run....");
                    callback.onUSBDeviceStatus("", 2);
                    closeUsbDevice2();
                } else {
                    Log.d(TAG, "Inertface 0 has endpoint count = " + dataInterface.getEndpointCount());
                    // Each direction keeps the last matching endpoint, and both directions must be
                    // found.
                    for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                        UsbEndpoint ep = dataInterface.getEndpoint(i);
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = ep;
                            Log.d(TAG, "endpoint " + i + " is IN endpoint");
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = ep;
                            Log.d(TAG, "endpoint " + i + " is OUT endpoint");
                        }
                    }

                    if (inEndpoint == null || outEndpoint == null) {
                        Log.e(TAG, "endpoins in both direction not found");
                        callback.onUSBDeviceStatus("", 2);
                        closeUsbDevice2();
                        return false;
                    }

                    this.device = device;
                    // Cleared so that the first snoop response always counts as a device change.
                    this.snoopString = null;
                    running = true;
                    // The threads start after connection is set, because each loop captures it as
                    // its own on entry.
                    new Thread(new ReadLoop(), "UsbReadLoop").start();

                    if (mode == 3) { // MODE_VTP
                        // Status 101 with no snoop string tells the client that a mode 3 device is
                        // open.
                        callback.onUSBDeviceStatus(null, 101);
                        new Thread(new StreamLoop(), "UsbStreamLoop").start();
                    }
                    Log.i(TAG, "open usb device ok:" + device);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Clears every open-device field and resets both sinks. It is called from both loops,
     * openUsbDevice, openByMode, detach handling and deinit. Status 0 is reported for a known
     * snoop string and, in mode 3, once more with null.
     */
    private void closeUsbDevice2() {
        // The lock is reentrant, so calls from openUsbDevice, which already holds it, go ahead.
        synchronized (this) {
            try {
                Log.d(TAG, "closeUsbDevice()");
                if (device != null) {
                    Log.i(TAG, "device " + snoopString + " closed");
                    device = null;
                }
                if (snoopString != null) {
                    callback.onUSBDeviceStatus(snoopString, 0);
                    snoopString = null;
                }

                if (mode == 3) { // MODE_VTP
                    callback.onUSBDeviceStatus(null, 0);
                    mode = -1;
                }

                // Clearing connection before closing makes the loops' connection == own checks
                // fail, so their loops end and their finally blocks skip a second close.
                final UsbDeviceConnection connection2 = UsbHostTransfer.this.connection;
                UsbHostTransfer.this.connection = null;
                if (dataInterface != null) {
                    if (connection2 != null) {
                        connection2.releaseInterface(dataInterface);
                    }
                    dataInterface = null;
                }
                if (connection2 != null) {
                    connection2.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "closeUsbDevice", e);
            } finally {
                // Runs even if releasing or closing throws, so the fields are always cleared and
                // mode is back at -1 for the next open.
                dataInterface = null;
                connection = null;
                inEndpoint = null;
                h264InEndpoint = null;
                outEndpoint = null;
                device = null;
                running = false;
                snoopString = null;
                dataSink.reset();
                commandSink.reset();
                mode = -1;
            }
        }
    }

    /**
     * Sets only context and usbManager; callback, the sinks and handler still come from start2.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void write(byte[] data, int len) {
        // A length over 16384 or a missing connection throws a RuntimeException; a short transfer
        // is only logged.
        if (len > 16384) {
            Log.d(TAG, "throw new RuntimeException(\"Length too big:\" + len)");
            throw new RuntimeException("Length too big:" + len);
        }

        int n;
        synchronized (this) {
            if (connection == null) {
                Log.d(TAG, "throw new RuntimeException(\"bulkTransfer connection is null\")");
                throw new RuntimeException("bulkTransfer connection is null");
            }
            // Uses a 10 s timeout. Holding the lock orders writes with openUsbDevice and
            // closeUsbDevice2.
            n = connection.bulkTransfer(outEndpoint, data, len, 10000);

            if (n != len) {
                Log.w(TAG, "write length error " + n + " != " + len);
            } else {
                Log.d(TAG, "Write data len " + len + " ok ");
            }
        }
    }

    /**
     * The receiver is unregistered only once (until start2 registers it again). Later calls only
     * close again.
     */
    public void deinit() {
        Log.d(TAG, "deinit host side");
        // The check and unregister happen under the lock, so two concurrent calls cannot both
        // unregister.
        synchronized (this) {
            if (receiverRegistered) {
                context.unregisterReceiver(usbReceiver);
                receiverRegistered = false;
            }
        }
        closeUsbDevice2();
    }
}
