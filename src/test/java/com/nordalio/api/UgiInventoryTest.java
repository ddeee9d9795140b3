package com.nordalio.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UgiInventoryTest {

    private static final byte[] EPC_1 = {0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 1};
    private static final byte[] EPC_2 = {0x30, 0x08, 0x33, (byte) 0xB2, (byte) 0xDD, (byte) 0xD9, 0x01, 0x40, 0, 0, 0, 2};

    private final List<UgiTag> found = new ArrayList<>();
    /**
     * Every report must come while the tag is visible, so a tag reported after it went out of view
     * fails the test inside the callback.
     */
    private final UgiInventory.TagFoundListener listener = new UgiInventory.TagFoundListener() {
        @Override
        public void tagFound(UgiTag tag) {
            assertTrue(tag.isVisible());
            found.add(tag);
        }
    };
    private StandInReader reader;

    @Before
    public void createCoreAndScreen() {
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(TestScreen.class).setup();
        // The reader is built with the reader vendor id and permission granted, but it is not
        // plugged in; each test decides when to plug it in.
        reader = new StandInReader(StandInReader.READER_VENDOR_ID, true);
    }

    @After
    public void unplugReader() {
        // Only a connected reader is unplugged. Draining the looper afterwards runs any posted
        // disconnect callbacks before the next test makes a new singleton.
        if (reader.isHostConnected())
            reader.unplug();
        shadowOf(getMainLooper()).idle();
    }

    /** The reader's bytes come in on the USB read thread: waits until they have been taken up. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms each, about five seconds. Each try drains the main looper so
        // callbacks posted from the read thread can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold once the tries run out.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void inventoryFindsTagsWithTheBanksAskedForAndFollowsTheField() throws Exception {
        StandInReader.Tag tag1 = new StandInReader.Tag(EPC_1)
                .withBanks(new byte[] {(byte) 0xE2, 0x00, 0x34, 0x12, 0x01}, new byte[] {0x11, 0x22, 0x33}, new byte[] {0, 0, 0, 0})
                .withRssi(-55.5, 12.3);
        StandInReader.Tag tag2 = new StandInReader.Tag(EPC_2).withRssi(-60, 0);
        reader.addTag(tag1);
        reader.addTag(tag2);
        reader.plugIn();
        shadowOf(getMainLooper()).idle();
        // The listener is added after the plug-in has been processed, so it records only inventory
        // transitions, not connection changes.
        final List<String> stateChanges = new ArrayList<>();
        Ugi.getSingleton().addInventoryStateListener(new Runnable() {
            @Override
            public void run() {
                UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
                stateChanges.add(inventory == null ? "stopped" : inventory.isPaused() ? "paused" : "running");
            }
        });

        // TID and user reads are capped at 4 and 2 bytes. The 60 000 ms history interval keeps the
        // reads in this test within the first history slot.
        UgiRfidConfiguration configuration = new UgiRfidConfiguration.Builder(UgiRfidConfiguration.LOCATE_DISTANCE)
                .withMaxTidBytes(4).withMaxUserBytes(2).withHistoryIntervalMSec(60_000).build();
        UgiInventory inventory = Ugi.getSingleton().startInventory(listener, configuration);
        assertSame(inventory, Ugi.getSingleton().getActiveInventory());
        waitFor(() -> found.size() == 2);
        assertTrue(reader.isRunning());

        UgiTag first = found.get(0);
        assertEquals(new UgiEpc(EPC_1), first.getEpc());
        assertSame(inventory, first.getInventory());
        // The expected text is the EPC in upper-case hex, then the capped banks. The 3 user bytes
        // are cut to 2 (1122) and the 5 TID bytes to 4 (E2003412).
        assertEquals("300833B2DDD90140000000" + "01, 2 user bytes: 1122, 4 tid bytes: E2003412", first.toString());
        assertArrayEquals(new byte[] {(byte) 0xE2, 0x00, 0x34, 0x12}, first.getTidBytes());
        // The tag has a reserved bank, but the configuration did not ask for it, so none is
        // reported.
        assertNull(first.getReservedBytes());
        // The second tag was given no banks, so its TID is null.
        assertNull(found.get(1).getTidBytes());
        UgiTagReadState state = first.getTagReadState();
        assertEquals(1, state.getTotalReads());
        assertEquals(-55.5, state.getMostRecentRssiI(), 1e-9);
        assertEquals(12.3, state.getMostRecentRssiQ(), 1e-9);
        // The history array is as long as the configuration's history depth. Slot 0 holds the
        // reads counted so far, here 1.
        assertEquals(configuration.getHistoryDepth(), state.getReadHistory().length);
        assertEquals(1, state.getReadHistory()[0]);

        reader.removeTag(tag2);
        // Only the removed tag should go out of view. The first tag keeps being read, so its total
        // and slot 0 both reach 2, while the second tag stays at 1.
        waitFor(() -> !found.get(1).isVisible());
        assertTrue(first.isVisible());
        assertEquals(2, first.getTagReadState().getTotalReads());
        assertEquals(2, first.getTagReadState().getReadHistory()[0]);
        assertEquals(1, found.get(1).getTagReadState().getTotalReads());

        inventory.pauseInventory();
        // isPaused changes as soon as the call returns, but the reader stops on its own thread,
        // hence the wait below.
        assertTrue(inventory.isPaused());
        waitFor(() -> !reader.isRunning());
        inventory.resumeInventory();
        assertFalse(inventory.isPaused());
        waitFor(reader::isRunning);
        inventory.stopInventory();
        assertNull(Ugi.getSingleton().getActiveInventory());
        waitFor(() -> !reader.isRunning());
        // The listener records one entry for each of start, pause, resume and stop.
        assertEquals(List.of("running", "paused", "running", "stopped"), stateChanges);
        // No new tag appears after the stop.
        assertEquals(2, found.size());
    }

    @Test
    public void hfInventoryStartedBeforeTheReaderConnectsFindsIso15693AndIso14443ATags() throws Exception {
        // The UHF-only tag must not be reported, so exactly two tags are found.
        reader.addTag(new StandInReader.Tag(EPC_1));    // a UHF tag: not looked for
        reader.addTag(new StandInReader.Tag(new byte[] {(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78})
                .withHf(new int[] {1, 0x00, 0x02, 0x0F, 0x01, 28, 4}, "ICODE SLIX"));
        reader.addTag(new StandInReader.Tag(new byte[] {0x04, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC})
                .withHf(new int[] {2, 0x0044, 0x00, 1, 64}, "MIFARE Ultralight"));
        Ugi.getSingleton().startInventory(listener, UgiRfidConfiguration.HF_INVENTORY);
        reader.plugIn();
        waitFor(() -> found.size() == 2);

        // The test expects the tags in the order they were added to the reader.
        UgiTag iso15693 = found.get(0);
        assertEquals("E004015012345678", iso15693.getEpc().toString());
        assertEquals(UgiTag.HfTagTypes.Iso15693, iso15693.getHfTagType());
        assertEquals("ICODE SLIX", iso15693.getHfName());
        assertEquals(2, iso15693.getHfIso15693afi());
        assertEquals(0x0F, iso15693.getHfIso15693infoFlags());
        assertEquals(28, iso15693.getHfIso15693numBlocks());
        assertEquals(4, iso15693.getHfIso15693blockSize());
        UgiTag iso14443A = found.get(1);
        assertEquals(UgiTag.HfTagTypes.Iso14443A, iso14443A.getHfTagType());
        assertEquals("MIFARE Ultralight", iso14443A.getHfName());
        assertEquals(0x44, iso14443A.getHfIso14443Aatqa());
        assertEquals(UgiTag.HfIso14443ATagTypes.MifareUltralight, iso14443A.getHfIso14443AtagType());
        assertEquals(64, iso14443A.getHfIso14443AmemorySize());
    }

    @Test
    public void packetsAreAssembledAcrossChunksAndAnUnknownTypeIsSkipped() {
        Ugi.getSingleton().startInventory(listener, UgiRfidConfiguration.INVENTORY_DISTANCE);
        byte[] unknown = {0, 4, 0x7F, 1, 2, 3};
        byte[] tagRead = {0, 14, (byte) 0x81, 3, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] roundEnd = {0, 1, (byte) 0x82};
        for (byte[] packet : new byte[][] {unknown, tagRead})
            for (byte b : packet)
                Ugi.byteProtocolHandlerHelper_byteReceived(b);
        assertEquals(1, found.size());
        assertEquals("AABBCC", found.get(0).toString());
        // The tag stays visible when the round in which it was read ends. It is gone once a round
        // ends without a read of it.
        for (int round = 0; round < 2; round++) {
            assertTrue(found.get(0).isVisible());
            for (byte b : roundEnd)
                Ugi.byteProtocolHandlerHelper_byteReceived(b);
        }
        assertFalse(found.get(0).isVisible());
    }
}
