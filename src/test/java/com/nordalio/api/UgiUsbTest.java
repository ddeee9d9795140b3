package com.nordalio.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.nordalio.standin.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UgiUsbTest {

    private final List<Ugi.ConnectionStates> heard = new ArrayList<>();
    /**
     * Every reader plugged in is recorded here so the teardown can unplug it.
     */
    private final List<StandInReader> readers = new ArrayList<>();
    /**
     * Stays null until resumeScreen is called.
     */
    private ActivityController<TestScreen> screen;

    @Before
    public void createCore() {
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
            @Override
            public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                heard.add(connectionState);
            }
        });
    }

    @After
    public void unplugReaders() {
        for (StandInReader reader : readers)
            reader.unplug();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The vendor id and the permission answer decide whether the core accepts the reader. The
     * looper is drained so the plug-in is handled before the caller checks anything.
     */
    private StandInReader plugIn(int vendorId, boolean grantsPermission) {
        StandInReader reader = new StandInReader(vendorId, grantsPermission);
        reader.plugIn();
        readers.add(reader);
        shadowOf(getMainLooper()).idle();
        return reader;
    }

    private void resumeScreen() {
        screen = Robolectric.buildActivity(TestScreen.class).setup();
        shadowOf(getMainLooper()).idle();
    }

    private Ugi.ConnectionStates state() {
        return Ugi.getSingleton().getConnectionState();
    }

    @Test
    public void readerPluggedInConnectsWhenTheAppIsActiveAndDisconnectsWhenUnplugged() {
        // No screen is active yet, so the reader stays unconnected until a screen resumes.
        StandInReader reader = plugIn(StandInReader.READER_VENDOR_ID, true);
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, state());
        resumeScreen();
        assertEquals(Ugi.ConnectionStates.CONNECTED, state());
        assertEquals(List.of(Ugi.ConnectionStates.CONNECTED), heard);
        assertTrue(screen.get().heard.contains("connection CONNECTED"));

        // The reader is removed from the list so the teardown does not unplug it a second time.
        readers.remove(reader);
        reader.unplug();
        shadowOf(getMainLooper()).idle();
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, state());
        assertEquals(List.of(Ugi.ConnectionStates.CONNECTED, Ugi.ConnectionStates.NOT_CONNECTED), heard);
    }

    @Test
    public void permissionRefusedOrAnotherVendorLeavesItNotConnected() {
        plugIn(StandInReader.READER_VENDOR_ID, false);
        plugIn(0x1234, true);
        resumeScreen();
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, state());
        // Neither reader connects, so the listener hears nothing at all.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void readerPluggedInAfterTheAppBecameActiveConnects() {
        resumeScreen();
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, state());
        plugIn(StandInReader.READER_VENDOR_ID, true);
        assertEquals(Ugi.ConnectionStates.CONNECTED, state());
    }

    @Test
    public void appLeavingClosesTheConnectionAfterAShortDelayAndComingBackReopensIt() {
        StandInReader reader = plugIn(StandInReader.READER_VENDOR_ID, true);
        resumeScreen();
        screen.pause();
        // Straight after the pause the connection is still open.
        shadowOf(getMainLooper()).idle();
        assertEquals(Ugi.ConnectionStates.CONNECTED, state());
        assertTrue(reader.isHostConnected());

        // Within two seconds the connection has closed on both the core's side and the reader's
        // side. Resuming then reopens it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, state());
        assertFalse(reader.isHostConnected());

        screen.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Ugi.ConnectionStates.CONNECTED, state());
    }
}
