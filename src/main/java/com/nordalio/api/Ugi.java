package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's core. An app creates it once with createSingleton, then reaches it through
 * getSingleton: it keeps the reader connection and its state, runs the inventory, and opens the
 * connection while the app is active.
 */
public class Ugi {

    /**
     * A connection to the reader that carries the reader protocol's bytes.
     */
    public interface ByteProtocolHandler {
        void init();
        void exit();
        int getMSForBytes(int numBytes);
        int getProtocolDelayMS();
        void setSubsequentReadTimeout(boolean on);
        void reset(boolean becauseOfError);
        String getConnectionDesc();
        void open();
        void close();
        int send(byte[] bytes);
        boolean isSending();
        void abortSend();
        long getTimeFinishedSending();
        long getTimeStartedReceiving();
    }

    public enum ConnectionStates {
        NOT_CONNECTED,
        CONNECTED
    }

    public interface ConnectionStateListener {
        void connectionStateChanged(ConnectionStates connectionState);
    }

    /**
     * No audio connection is built here: the reader is reached over USB only.
     */
    static boolean enableAudioProtocol = false;

    private static final String TAG = "Ugi";
    /**
     * How long nothing may be active before the connection is closed, so that a dialog or a move
     * between the app's own screens does not count as leaving.
     */
    private static final int CLOSE_WHEN_INACTIVE_DELAY_MS = 1000;

    private static Ugi singleton;

    private final Context context;
    private final boolean jackOnTop;
    private ByteProtocolHandler byteProtocolHandler;
    private boolean handlerOpen;
    private int activeCount;
    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;
    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();
    private final List<Runnable> inventoryStateListeners = new ArrayList<>();
    private UgiInventory activeInventory;
    // the packet being received: two length bytes, then the body
    private byte[] packet = new byte[2];
    /**
     * How many bytes of packet are filled. It is reset with packet whenever a packet completes or
     * the connection state changes.
     */
    private int packetBytesReceived;

    private Ugi(Context context) {
        this.context = context;
        // Fixed for the life of the core. activityOnCreate uses it to pick the screen orientation.
        jackOnTop = isJackOnTop(Build.MODEL);
    }

    /**
     * Creates the core, and the USB connection to the reader. Call it once, from the app's
     * Application.onCreate.
     */
    public static void createSingleton(Context context) {
        // The application context is kept, so the core outlives any activity without holding one.
        singleton = new Ugi(context.getApplicationContext());
        // Runs after singleton is set, so anything it calls can already reach the core.
        new UgiUsb().afterCreateSingleton();
    }

    public static Ugi getSingleton() {
        return singleton;
    }

    public Context getContext() {
        return context;
    }

    static void log(String s) {
        Log.d(TAG, s);
    }

    /**
     * The jackOnTop of the device table's entry whose models hold the longest prefix of the model.
     */
    private static boolean isJackOnTop(String model) {
        boolean jackOnTop = false;
        int longestMatch = 0;
        try {
            JSONArray devices = new JSONObject(AndroidDevices.devices).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                JSONArray models = device.getJSONArray("models");
                for (int j = 0; j < models.length(); j++) {
                    String prefix = models.getString(j);
                    // A longer prefix beats a shorter one, and an equal-length later match does
                    // not replace an earlier one. For model "AB12", "AB1" wins over "AB".
                    if (prefix.length() > longestMatch && model.startsWith(prefix)) {
                        longestMatch = prefix.length();
                        jackOnTop = device.getJSONObject("configuration").optBoolean("jackOnTop", false);
                    }
                }
            }
        } catch (JSONException e) {
            // Parsing stops at the first error. A match found before it stands; otherwise the
            // result is false.
            log("device table: " + e);
        }
        return jackOnTop;
    }

    /**
     * Keeps the handler as the reader connection. No audio connection is built here, so it is the
     * only one whatever withAudioProtocol says.
     */
    static void setByteProtocolHandler(ByteProtocolHandler handler, boolean withAudioProtocol) {
        singleton.byteProtocolHandler = handler;
        handler.init();
    }

    /**
     * Called by the connection, from any thread; listeners are told on the main thread.
     */
    static void byteProtocolHandlerHelper_setConnectionState(final boolean connected) {
        // The core is read now, on the calling thread, and the change is applied later on the main
        // thread.
        final Ugi ugi = singleton;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ugi.setConnectionState(connected ? ConnectionStates.CONNECTED : ConnectionStates.NOT_CONNECTED);
            }
        });
    }

    static void byteProtocolHandlerHelper_byteReceived(byte b) {
        singleton.byteReceived(b);
    }

    private void setConnectionState(ConnectionStates state) {
        // A repeated state is ignored, so listeners hear only real changes.
        if (state == connectionState)
            return;
        connectionState = state;
        log("connection state " + state + ":" + byteProtocolHandler.getConnectionDesc());
        // Any partly received packet is thrown away, so the first byte after a connect or
        // disconnect is read as a length byte.
        packet = new byte[2];
        packetBytesReceived = 0;
        // On each connect, a running inventory is sent its start again. A paused one stays stopped
        // until resumeInventory.
        if (state == ConnectionStates.CONNECTED && activeInventory != null && !activeInventory.isPaused())
            activeInventory.sendStartCommand();
        // Listeners are called over a copy, so one may add or remove listeners while being told.
        for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners))
            listener.connectionStateChanged(state);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    public ConnectionStates getConnectionState() {
        return connectionState;
    }

    /**
     * @return the object to pass to removeInventoryStateListener
     */
    public Object addInventoryStateListener(Runnable listener) {
        inventoryStateListeners.add(listener);
        return listener;
    }

    public void removeInventoryStateListener(Object listener) {
        inventoryStateListeners.remove(listener);
    }

    void inventoryStateChanged() {
        // Listeners are run over a copy, so one may remove itself while running.
        for (Runnable listener : new ArrayList<>(inventoryStateListeners))
            listener.run();
    }

    /**
     * Starts an inventory with the configuration, stopping any that is running.
     *
     * @return the new active inventory
     */
    public UgiInventory startInventory(UgiInventory.TagFoundListener tagFoundListener,
                                       UgiRfidConfiguration configuration) {
        // Stopping the old inventory clears activeInventory and tells the listeners, before the
        // new one is set.
        if (activeInventory != null)
            activeInventory.stopInventory();
        activeInventory = new UgiInventory(this, tagFoundListener, configuration);
        // The start is sent even while not connected. setConnectionState sends it again on
        // connect.
        activeInventory.sendStartCommand();
        inventoryStateChanged();
        return activeInventory;
    }

    public UgiInventory getActiveInventory() {
        return activeInventory;
    }

    void inventoryStopped() {
        activeInventory = null;
        inventoryStateChanged();
    }

    /**
     * Sends one packet of the reader protocol: the length of what follows in two bytes, the
     * packet type, then the payload.
     */
    void sendPacket(int type, byte[] payload) {
        // The length counts the type byte plus the payload. A 15-byte payload gives length 16,
        // sent as 00 10, 18 bytes in all.
        int length = 1 + payload.length;
        byte[] bytes = new byte[2 + length];
        // Big-endian, and only the low 16 bits of the length are sent.
        bytes[0] = (byte) (length >> 8);
        bytes[1] = (byte) length;
        bytes[2] = (byte) type;
        System.arraycopy(payload, 0, bytes, 3, payload.length);
        byteProtocolHandler.send(bytes);
    }

    private void byteReceived(byte b) {
        // The first two bytes hold the body length, high byte first.
        packet[packetBytesReceived++] = b;
        if (packetBytesReceived == 2)
            packet = Arrays.copyOf(packet, 2 + ((packet[0] & 0xff) << 8 | (packet[1] & 0xff)));
        if (packetBytesReceived == packet.length) {
            byte[] body = Arrays.copyOfRange(packet, 2, packet.length);
            packet = new byte[2];
            packetBytesReceived = 0;
            // An empty body is dropped. A packet with no active inventory is also dropped.
            if (body.length > 0 && activeInventory != null)
                activeInventory.packetReceived(body);
        }
    }

    // activity lifecycle

    public void activityOnCreate(Activity activity, boolean handleRotation, boolean allowRotationOnTablet) {
        // Portrait by default. With handleRotation, a tablet (smallest width 600 dp or more) may
        // rotate when allowed; otherwise a device with the jack on top gets upside-down portrait.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (handleRotation) {
            if (allowRotationOnTablet && activity.getResources().getConfiguration().smallestScreenWidthDp >= 600)
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            else if (jackOnTop)
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        activity.setRequestedOrientation(orientation);
    }

    public void activityOnDestroy(Activity activity) {
        log("activity destroyed: " + activity.getClass().getSimpleName());
    }

    public void activityOnResume(Activity activity) {
        appOrServiceIsActive();
    }

    public void activityOnPause(Activity activity) {
        appOrServiceIsNotActive();
    }

    /**
     * Counts something of the app's as active; the reader connection opens if it was closed.
     */
    public void appOrServiceIsActive() {
        // Each call must be paired with appOrServiceIsNotActive. The count is how many of the
        // app's parts are active.
        activeCount++;
        if (!handlerOpen) {
            handlerOpen = true;
            log("opening" + byteProtocolHandler.getConnectionDesc());
            byteProtocolHandler.open();
        }
    }

    /**
     * Counts something of the app's as no longer active; when nothing has been active for a short
     * delay, the reader connection closes.
     */
    public void appOrServiceIsNotActive() {
        // Only the count changes now. The close is decided after the delay.
        activeCount--;
        Util.runOnMainThreadDelayed(CLOSE_WHEN_INACTIVE_DELAY_MS, new Runnable() {
            @Override
            public void run() {
                // Checked again after the delay, so a screen that resumes in time keeps the
                // connection open.
                if (activeCount == 0 && handlerOpen) {
                    handlerOpen = false;
                    log("closing" + byteProtocolHandler.getConnectionDesc());
                    byteProtocolHandler.close();
                    // Listeners hear NOT_CONNECTED as soon as the connection is closed.
                    setConnectionState(ConnectionStates.NOT_CONNECTED);
                }
            }
        });
    }
}
