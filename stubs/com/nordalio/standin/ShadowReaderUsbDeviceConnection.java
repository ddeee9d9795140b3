/*
 * STAND-IN: part of the stand-in reader (see StandInReader). A connection to the reader: bulk
 * reads wait for the reader's bytes, and requestWait hands back the requests queued on it.
 */
package com.nordalio.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbDeviceConnection {

    StandInReader reader;
    private final ArrayDeque<UsbRequest> completedRequests = new ArrayDeque<>();
    private boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /** Reads the IN endpoint: waits for the reader's bytes; -1 once the connection closes. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The endpoint and timeout are ignored here; this waits until bytes come. Android's
        // bulkTransfer returns a negative value once the timeout passes.
        try {
            return reader.readToHost(buffer, length);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** Waits for a queued request to complete; null once the connection closes or on interrupt. */
    @Implementation
    protected synchronized UsbRequest requestWait() {
        try {
            while (!closed && completedRequests.isEmpty())
                wait();
        } catch (InterruptedException e) {
            return null;
        }
        return completedRequests.poll();
    }

    synchronized void requestCompleted(UsbRequest request) {
        completedRequests.add(request);
        notifyAll();
    }

    @Implementation
    protected void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        if (reader != null)
            reader.hostConnectionClosed();
    }
}
