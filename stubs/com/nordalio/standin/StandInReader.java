/*
 * STAND-IN, not the real device: a plain stand-in for the USB RFID reader, for Robolectric tests
 * and the example. It shows up as a USB device with one interface (an interrupt IN endpoint and
 * an OUT endpoint), speaks the reader protocol that README describes, and reports the tags that
 * are put in its field. The shadows beside it let Android's USB calls reach it as on a phone.
 */
package com.nordalio.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInReader {

    public static final int READER_VENDOR_ID = 0x2513;
    /** Small, so that the host receives the reader's packets in several chunks. */
    static final int MAX_PACKET_SIZE = 16;

    private static final int START_INVENTORY = 0x01, STOP_INVENTORY = 0x02, TAG_READ = 0x81, ROUND_END = 0x82;
    private static final int REPORT_RSSI = 2, HF = 8, HF_ISO15693 = 16, HF_ISO14443A = 32;
    private static final int HF_TYPE_ISO15693 = 1, HF_TYPE_ISO14443A = 2;

    private static final Map<String, StandInReader> pluggedIn = new HashMap<>();
    private static int deviceCount;

    /** A tag in the reader's field. */
    public static class Tag {
        final byte[] epc;
        byte[] tid, user, reserved;
        double rssiI, rssiQ;
        int[] hfTagData;
        String hfName;

        /** A UHF tag with this EPC, or an HF tag with this UID. */
        public Tag(byte[] epc) {
            this.epc = epc;
        }

        public Tag withBanks(byte[] tid, byte[] user, byte[] reserved) {
            this.tid = tid;
            this.user = user;
            this.reserved = reserved;
            return this;
        }

        public Tag withRssi(double i, double q) {
            rssiI = i;
            rssiQ = q;
            return this;
        }

        /** Makes it an HF tag: hfTagData[0] is its type (1 ISO 15693, 2 ISO 14443A). */
        public Tag withHf(int[] hfTagData, String hfName) {
            this.hfTagData = hfTagData;
            this.hfName = hfName;
            return this;
        }
    }

    private final int vendorId;
    private final boolean grantsPermission;
    private final List<Tag> field = new ArrayList<>();
    private UsbDevice device;
    // the host connection: bytes to the host, and what the host sent, not yet a whole packet
    private boolean open;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private boolean running;
    private int tidBytes, userBytes, reservedBytes, flags;

    /**
     * @param vendorId         the USB vendor id it shows, READER_VENDOR_ID for the reader
     * @param grantsPermission the user's answer when the app asks for permission to use it
     */
    public StandInReader(int vendorId, boolean grantsPermission) {
        this.vendorId = vendorId;
        this.grantsPermission = grantsPermission;
    }

    static StandInReader forDevice(UsbDevice device) {
        return pluggedIn.get(device.getDeviceName());
    }

    boolean grantsPermission() {
        return grantsPermission;
    }

    /** Plugs the reader in: the system lists it and broadcasts USB_DEVICE_ATTACHED. */
    public void plugIn() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, MAX_PACKET_SIZE, 1);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, MAX_PACKET_SIZE, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        String name = "/dev/bus/usb/001/" + (++deviceCount);
        device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "stand-in", "RFID reader", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        pluggedIn.put(name, this);
        usbManager().addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Unplugs the reader: its connection breaks, and the system broadcasts USB_DEVICE_DETACHED. */
    public void unplug() {
        hostConnectionClosed();
        pluggedIn.remove(device.getDeviceName());
        usbManager().removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static ShadowReaderUsbManager usbManager() {
        Context context = RuntimeEnvironment.getApplication();
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public synchronized void addTag(Tag tag) {
        field.add(tag);
        if (running)
            reportRound();
    }

    public synchronized void removeTag(Tag tag) {
        field.remove(tag);
        if (running)
            reportRound();
    }

    /** True between a start command and a stop command. */
    public synchronized boolean isRunning() {
        return running;
    }

    /** True while the app holds a connection to the reader. */
    public synchronized boolean isHostConnected() {
        return open;
    }

    // the host connection, used by the shadows

    synchronized void hostConnectionOpened() {
        open = true;
        running = false;
        toHost.reset();
        fromHost.reset();
    }

    synchronized void hostConnectionClosed() {
        open = false;
        running = false;
        notifyAll();
    }

    /**
     * Blocks until the reader has bytes for the host, then hands over at most length of them.
     *
     * @return the number of bytes, or -1 when the connection is closed
     */
    synchronized int readToHost(byte[] buffer, int length) throws InterruptedException {
        while (open && toHost.size() == 0)
            wait();
        if (!open)
            return -1;
        byte[] pending = toHost.toByteArray();
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        toHost.reset();
        toHost.write(pending, n, pending.length - n);
        return n;
    }

    /** Bytes from the host: whole packets are carried out as they complete. */
    synchronized void writeFromHost(byte[] bytes) {
        fromHost.write(bytes, 0, bytes.length);
        byte[] pending = fromHost.toByteArray();
        int start = 0;
        while (pending.length - start >= 2) {
            int length = (pending[start] & 0xff) << 8 | (pending[start + 1] & 0xff);
            if (pending.length - start - 2 < length)
                break;
            if (length > 0)
                command(ByteBuffer.wrap(pending, start + 2, length));
            start += 2 + length;
        }
        fromHost.reset();
        fromHost.write(pending, start, pending.length - start);
    }

    private void command(ByteBuffer command) {
        int type = command.get() & 0xff;
        if (type == START_INVENTORY) {
            command.position(command.position() + 11);  // power levels, Q values, session, rounds
            tidBytes = command.get() & 0xff;
            userBytes = command.get() & 0xff;
            reservedBytes = command.get() & 0xff;
            flags = command.get() & 0xff;
            running = true;
            reportRound();
        } else if (type == STOP_INVENTORY) {
            running = false;
        }
    }

    /** Reports each tag in the field that the inventory looks for, then the end of the round. */
    private void reportRound() {
        for (Tag tag : field) {
            boolean hf = tag.hfTagData != null;
            if (hf != ((flags & HF) != 0))
                continue;
            if (hf && !((tag.hfTagData[0] == HF_TYPE_ISO15693 && (flags & HF_ISO15693) != 0)
                    || (tag.hfTagData[0] == HF_TYPE_ISO14443A && (flags & HF_ISO14443A) != 0)))
                continue;
            ByteArrayOutputStream report = new ByteArrayOutputStream();
            report.write(TAG_READ);
            writeBytes(report, tag.epc, tag.epc.length);
            writeBytes(report, tag.tid, tidBytes);
            writeBytes(report, tag.user, userBytes);
            writeBytes(report, tag.reserved, reservedBytes);
            boolean rssi = (flags & REPORT_RSSI) != 0;
            ByteBuffer values = ByteBuffer.allocate(5 + (hf ? 4 * tag.hfTagData.length : 0))
                    .putShort((short) (rssi ? Math.round(tag.rssiI * 10) : 0))
                    .putShort((short) (rssi ? Math.round(tag.rssiQ * 10) : 0))
                    .put((byte) (hf ? tag.hfTagData.length : 0));
            if (hf)
                for (int value : tag.hfTagData)
                    values.putInt(value);
            report.write(values.array(), 0, values.capacity());
            byte[] name = tag.hfName == null ? null : tag.hfName.getBytes(StandardCharsets.UTF_8);
            writeBytes(report, name, name == null ? 0 : name.length);
            packetToHost(report.toByteArray());
        }
        packetToHost(new byte[] {(byte) ROUND_END});
    }

    /** A length byte, then at most max of the bytes. */
    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes, int max) {
        int n = bytes == null ? 0 : Math.min(max, bytes.length);
        out.write(n);
        if (n > 0)
            out.write(bytes, 0, n);
    }

    private void packetToHost(byte[] body) {
        if (!open)
            return;
        toHost.write(body.length >> 8);
        toHost.write(body.length);
        toHost.write(body, 0, body.length);
        notifyAll();
    }

}
