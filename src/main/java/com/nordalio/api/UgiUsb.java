/*
 * Connects the Ugi byte protocol to a USB-attached reader on Android API 12 and later. The
 * constructor installs a protocol handler: its open() searches for a device and its close() tears
 * the connection down. afterCreateSingleton registers a receiver for permission, attach and detach
 * broadcasts. When a device with the expected vendor ID is found, permission is requested, and a
 * granted permission opens the connection, claims interface 0, picks the endpoints and starts two
 * worker threads. ReadThread pulls bytes from the IN endpoint and passes them to the main thread,
 * while writes are queued as asynchronous UsbRequests that HandleRequestThread collects; the
 * volatile connected flag gates all of this.
 */
package com.nordalio.api;

import android.annotation.TargetApi;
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
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.HashMap;

class UgiUsb {



    public static final String ACTION_ANDROID_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_ANDROID_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    /**
     * Action of the PendingIntent given to requestPermission; usbReceiver listens for it to learn
     * whether the user granted access.
     */
    private static final String ACTION_USB_PERMISSION = "com.nordalio.UsbSerial.USB_PERMISSION";

    private static final boolean LOG_USB_PROTOCOL = false;
    private static final boolean LOG_USB_HANDLER = false;
    /**
     * connectToDeviceIfGrokker matches devices on this vendor ID alone; the product ID is never
     * checked.
     */
    private static final int GROKKER_USB_VENDOR_ID = 0x2513;    // 9491
    private static final boolean TEST_MODE = false;     // test mode: continually write bytes to the device


    // class instance variables

    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbRequest requestIN;
    private HandleRequestThread handleRequestThread;
    private ReadThread readThread;

    /**
     * Set by open() and cleared by close(); while it is false, usbReceiver ignores every
     * broadcast, so no device is connected automatically.
     */
    private boolean appActive = false;      // true while the protocol handler is open
    /**
     * Volatile because ReadThread and HandleRequestThread poll it in their loops on their own
     * threads, while openConnection and closeConnection change it.
     */
    private volatile boolean connected = false;


    // constructor and internal methods

    public UgiUsb() {
        // android.hardware.usb exists from HONEYCOMB_MR1 onward, so on older devices no handler is
        // installed and USB is never used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            Ugi.setByteProtocolHandler(new Ugi.ByteProtocolHandler() {

                private long timeFinishedSending = 0;

                @Override
                public void init() {
                }

                @Override
                public void exit() {
                }

                @Override
                public int getMSForBytes(int numBytes) {
                    return 1;
                }

                @Override
                public int getProtocolDelayMS() {
                    return 1;
                }

                @Override
                public void setSubsequentReadTimeout(boolean on) {}

                @Override
                public void reset(boolean becauseOfError) {
                    // Reports a disconnect at once, then reports connected again after a 100 ms
                    // background sleep, even if that sleep is interrupted. The protocol layer sees
                    // a drop and a reconnect, but the USB connection itself is left untouched.
                    Ugi.byteProtocolHandlerHelper_setConnectionState(false);
                    Util.runInBackground(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Ugi.log("USB HANDLER: sleep interrupted");
                            }
                            Ugi.byteProtocolHandlerHelper_setConnectionState(true);
                        }
                    });
                }

                @Override
                public String getConnectionDesc() {
                    return " USB";
                }

                @Override
                public void open() {
                    Ugi.log("USB HANDLER: open");
                    appActive = true;
                    findDevice();
                }

                @Override
                public void close() {
                    Ugi.log("USB HANDLER: close: connected = " + connected);
                    // Tears down only an open connection, then clears appActive so that later
                    // attach or permission broadcasts no longer reconnect.
                    if (connected)
                        closeConnection();
                    appActive = false;
                }

                @Override
                public int send(byte[] bytes) {
                    // The returned value is a delay in ms: 50 after the bytes are queued, or 1
                    // when not connected, in which case the bytes are dropped and only logged.
                    int delay;
                    if (connected) {
                        usbSendBytes(bytes);
                        delay = 50;
                    }
                    else {
                        delay = 1;
                        Ugi.log("USB HANDLER: SEND NOT READY: " + bytes.length + " bytes: " + Util.byteArrayToString(bytes));
                    }
                    return delay;
                }

                @Override
                public boolean isSending() {
                    return false;
                }

                @Override
                public void abortSend() {
                }

                @Override
                public long getTimeFinishedSending() {
                    return timeFinishedSending;
                }

                @Override
                public long getTimeStartedReceiving() {
                    return 0;
                }
            }, Ugi.enableAudioProtocol);
        }
    }

    /**
     * Must run once the singleton exists, since it needs the singleton's context. It also sets
     * usbManager, which findDevice and connectToDeviceIfGrokker use, so open() relies on this
     * having run first.
     */
    void afterCreateSingleton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(ACTION_ANDROID_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_ANDROID_USB_DEVICE_ATTACHED);
            Context context = Ugi.getSingleton().getContext();
            context.registerReceiver(usbReceiver, filter);
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        } else {
            Ugi.log("USB: not supported on API level 11");
        }
    }

    /**
     * Runs on the main thread through ReadThread's posted runnable and feeds the protocol layer
     * one byte at a time, in arrival order.
     */
    private void usbBytesRead(byte[] bytes) {
        for (byte ba: bytes)
            Ugi.byteProtocolHandlerHelper_byteReceived(ba);
    }

    private void connectionStateChanged() {
        Ugi.byteProtocolHandlerHelper_setConnectionState(connected);
    }


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {

            if (appActive) {
                if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                    // Pairs with the appOrServiceIsActive call made in connectToDeviceIfGrokker
                    // before the permission request; it runs whether the permission was granted or
                    // refused.
                    Ugi.getSingleton().appOrServiceIsNotActive();
                    Bundle b = intent.getExtras();
                    boolean granted = b.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                    if (granted)
                        openConnection();
                } else if (intent.getAction().equals(ACTION_ANDROID_USB_DEVICE_ATTACHED)) {
                    // Acts only when no connection is open. A matching device only triggers a
                    // permission request; the connection opens later, when the permission
                    // broadcast reports that access was granted.
                    if (!connected) {
                        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        connectToDeviceIfGrokker(d);
                    }
                } else if (intent.getAction().equals(ACTION_ANDROID_USB_DEVICE_DETACHED)) {
                    UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The detached device is matched by vendor ID only, so any detached device
                    // with the same vendor ID closes the current connection.
                    if (d != null && device != null && d.getVendorId() == device.getVendorId()) {
                        closeConnection();
                        connectionStateChanged();
                    }
                }
            }
        }
    };




    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class HandleRequestThread extends Thread {
        public void run() {
            try {
                while (connected) {
                    // Blocks until some queued request on this connection completes. Completed IN
                    // requests are left alone. Completed writes, which usbSendBytes creates one
                    // per send, are closed here so that each one releases its resources.
                    UsbRequest request = connection.requestWait();
                    if (request != null && request.getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
                        // incoming data is delivered by ReadThread
                    } else if (request != null) {
                        request.close();    // a finished write
                    }
                }
            } catch (Throwable e) {
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class ReadThread extends Thread {
        public void run() {
            try {
                while (connected) {
                    // A timeout of 0 blocks until data arrives. A result of 0 or less ends the
                    // thread, and if the connection is still up it is closed and reported lost.
                    final byte[] buf = new byte[inEndpoint.getMaxPacketSize()];
                    int num = connection.bulkTransfer(inEndpoint, buf, buf.length, 0);
                    if (num <= 0) {
                        Util.runOnMainThread(new Runnable() {
                            public void run() {
                                // Runs later on the main thread; the readThread identity check
                                // stops a thread from an earlier connection from closing a newer
                                // one, and connected is checked again because the connection may
                                // already have been closed.
                                if (connected && readThread == ReadThread.this) {
                                    closeConnection();
                                    connectionStateChanged();
                                }
                            }
                        });
                        break;
                    } else {
                        // avoid sending entire buffer which is mostly zeros
                        final byte[] buf2 = new byte[num];
                        // For example, with a 64-byte max packet size and num = 5, buf2 holds just
                        // those 5 bytes, and that copy is what the main thread receives.
                        System.arraycopy(buf, 0, buf2, 0, num);
                        Util.runOnMainThread(new Runnable() {
                            public void run() {
                                usbBytesRead(buf2);
                            }
                        });
                    }
                }
            } catch (Throwable e) {
                // the thread ends when the connection goes away
            }
        }

    }

    private void testWriteLoop() {
        // for testing
        if (connected) {
            byte[] msg = "Hello World!".getBytes();
            usbSendBytes(msg);
            Util.runOnMainThreadDelayed(5000, new Runnable() {
                public void run() {
                    testWriteLoop();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private int usbSendBytes(byte[] bytes) {
        if (connected) {
            UsbRequest request = new UsbRequest();
            request.initialize(connection, outEndpoint);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            request.queue(buffer, bytes.length);
        }
        else {
            Ugi.log("USB : NOT writing " + bytes.length + " bytes");
        }
        return 10;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void findDevice() {
        // Stops at the first device that matches; if several match, which one wins depends on
        // HashMap iteration order, which is unspecified.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        for (UsbDevice d : usbDevices.values()) {
            if (connectToDeviceIfGrokker(d))
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private boolean connectToDeviceIfGrokker(UsbDevice d) {
        boolean found = false;
        if (d.getVendorId() == GROKKER_USB_VENDOR_ID) {
            // Stored before permission is requested, because openConnection later opens this field
            // once the permission broadcast arrives.
            device = d;
            Ugi.getSingleton().appOrServiceIsActive();
            PendingIntent permissionIntent = PendingIntent.getBroadcast(Ugi.getSingleton().getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            usbManager.requestPermission(device, permissionIntent);
            found = true;
        }
        return found;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void openConnection() {
        // open connection, get interface, claim interface, get endpoints
        connection = usbManager.openDevice(device);
        if (connection != null) {
            // Only the first interface is used; passing true to claimInterface forces the kernel
            // driver to detach if one is bound.
            usbInterface = device.getInterface(0);
            if (connection.claimInterface(usbInterface, true)) {
                inEndpoint = null;
                outEndpoint = null;
                // For example, an interface with an interrupt IN endpoint and a bulk OUT endpoint
                // gives in = interrupt and out = bulk. With several endpoints that are not
                // interrupt IN, the last one scanned becomes outEndpoint.
                for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                    // the interrupt IN endpoint is used for input; any other endpoint is taken as output
                    if ((endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) && (endpoint.getDirection() == UsbConstants.USB_DIR_IN)) {
                        inEndpoint = endpoint;
                    } else {
                        outEndpoint = endpoint;
                    }
                }
                // The connection is reported only when both endpoints were found. If either is
                // missing, connected stays false and the connection is closed below.
                if (inEndpoint != null && outEndpoint != null) {
                    requestIN = new UsbRequest();
                    requestIN.initialize(connection, inEndpoint);
                    // Set before the threads start, because both loop while connected and would
                    // otherwise exit at once.
                    connected = true;

                    handleRequestThread = new HandleRequestThread();
                    handleRequestThread.start();
                    readThread = new ReadThread();
                    readThread.start();

                    // The protocol layer is told only after both threads are running, so that
                    // sends and incoming bytes are handled from the start.
                    connectionStateChanged();
                }
            }
            if (!connected) {
                connection.close();
                connection = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void closeConnection() {
        // Cleared first so that send stops queuing writes and both thread loops stop at their next
        // check; the interrupts below do not by themselves end a blocking USB call.
        connected = false;
        if (handleRequestThread != null) {
            handleRequestThread.interrupt();
            handleRequestThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        requestIN = null;
        inEndpoint = null;
        outEndpoint = null;
        if (connection != null) {
            // Releases the interface claimed in openConnection before the connection is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        usbInterface = null;
        connection = null;
        // Once device is cleared, a later detach broadcast no longer matches and causes no second
        // close.
        device = null;
    }





}
