/*
 * STAND-IN: part of the stand-in reader (see StandInReader). The system's side of asking for
 * permission to use a USB device, and of opening it.
 */
package com.nordalio.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowReaderUsbManager extends ShadowUsbManager {

    /** Answers through the PendingIntent, as the permission dialog does, with the reader's answer. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        boolean granted = StandInReader.forDevice(device).grantsPermission();
        if (granted)
            grantPermission(device);
        // Sent at once, with no dialog waiting for the user's answer.
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        StandInReader reader = StandInReader.forDevice(device);
        if (reader == null || !hasPermission(device))
            return null;
        UsbDeviceConnection connection = super.openDevice(device);
        ShadowReaderUsbDeviceConnection shadow = Shadow.extract(connection);
        shadow.reader = reader;
        reader.hostConnectionOpened();
        return connection;
    }
}
