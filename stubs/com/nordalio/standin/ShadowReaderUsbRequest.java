/*
 * STAND-IN: part of the stand-in reader (see StandInReader). A USB request: one queued on the
 * OUT endpoint hands its bytes to the reader and completes at once.
 */
package com.nordalio.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowReaderUsbRequest {

    @RealObject
    private UsbRequest realRequest;
    private ShadowReaderUsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Unlike Android, where queue only starts an asynchronous transfer, an OUT request here hands
     * its bytes to the reader before returning.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            connection.reader.writeFromHost(bytes);
        }
        connection.requestCompleted(realRequest);
        return true;
    }

    @Implementation
    protected void close() {
    }
}
