/*
 * Keeps one inventory's tags, keyed by EPC, and drives the reader through Ugi's packets.
 * sendStartCommand encodes the configuration into a start packet, and pause and stop send a stop
 * packet. The reader's packets come back through packetReceived: each tag read updates or creates
 * that tag's state, and each round end marks the tags that round missed as not visible. Both paths
 * rebuild the tag's read history from its stored read times.
 */
package com.nordalio.api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An inventory started with Ugi.startInventory: it turns the reader's reports into UgiTags, kept
 * by EPC, and can be paused, resumed and stopped.
 */
public class UgiInventory {

    public interface TagFoundListener {
        void tagFound(UgiTag tag);
    }

    // reader protocol packet types (see README)
    static final int START_INVENTORY = 0x01;
    static final int STOP_INVENTORY = 0x02;
    /**
     * Types the reader sends back have the high bit set; the commands sent to it do not.
     */
    static final int TAG_READ = 0x81;
    static final int ROUND_END = 0x82;

    /**
     * Bits of the flags byte that ends the start command, one per boolean of the configuration.
     */
    private static final int CONTINUAL = 1, REPORT_RSSI = 2, SINGLE_FIND = 4, HF = 8,
            HF_ISO15693 = 16, HF_ISO14443A = 32;

    private static class TagReads {
        final UgiTag tag;
        final List<Long> readTimes = new ArrayList<>();     // the reads inside the read history
        /**
         * Set on every read and cleared at each round end, so roundEnded can tell which tags the
         * round missed.
         */
        boolean readInRound;

        TagReads(UgiTag tag) {
            this.tag = tag;
        }
    }

    private final Ugi ugi;
    private final TagFoundListener tagFoundListener;
    private final UgiRfidConfiguration configuration;
    /**
     * UgiEpc compares by its bytes, so repeated reads of one EPC land on the same entry.
     */
    private final Map<UgiEpc, TagReads> tags = new HashMap<>();
    private boolean paused;

    UgiInventory(Ugi ugi, TagFoundListener tagFoundListener, UgiRfidConfiguration configuration) {
        this.ugi = ugi;
        this.tagFoundListener = tagFoundListener;
        this.configuration = configuration;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseInventory() {
        if (!paused) {
            paused = true;
            // Pausing keeps this inventory active and keeps its tags; resume sends the start
            // command again with the same configuration.
            ugi.sendPacket(STOP_INVENTORY, new byte[0]);
            ugi.inventoryStateChanged();
        }
    }

    public void resumeInventory() {
        if (paused) {
            paused = false;
            sendStartCommand();
            ugi.inventoryStateChanged();
        }
    }

    public void stopInventory() {
        // An inventory already replaced by startInventory sends nothing, so stopping it again or
        // late does no harm.
        if (ugi.getActiveInventory() == this) {
            ugi.sendPacket(STOP_INVENTORY, new byte[0]);
            ugi.inventoryStopped();
        }
    }

    void sendStartCommand() {
        UgiRfidConfiguration c = configuration;
        int flags = (c.wantsContinual() ? CONTINUAL : 0) | (c.wantsReportRssi() ? REPORT_RSSI : 0)
                | (c.wantsSingleFindMode() ? SINGLE_FIND : 0) | (c.wantsHf() ? HF : 0)
                | (c.wantsHfInventoryISO15693() ? HF_ISO15693 : 0)
                | (c.wantsHfInventoryISO14443A() ? HF_ISO14443A : 0);
        // 15 bytes: three big-endian shorts (6 bytes), then eight single bytes, each cast keeping
        // only its low 8 bits, then the flags byte.
        ByteBuffer command = ByteBuffer.allocate(15)
                .putShort(tenths(c.getInitialPowerLevel()))
                .putShort(tenths(c.getMinPowerLevel()))
                .putShort(tenths(c.getMaxPowerLevel()))
                .put((byte) c.getInitialQValue())
                .put((byte) c.getMinQValue())
                .put((byte) c.getMaxQValue())
                .put((byte) c.getSession())
                .put((byte) c.getRoundsWithNoFindsToToggleAB())
                .put((byte) c.getMaxTidBytes())
                .put((byte) c.getMaxUserBytes())
                .put((byte) c.getMaxReservedBytes())
                .put((byte) flags);
        ugi.sendPacket(START_INVENTORY, command.array());
    }

    private static short tenths(double value) {
        // Levels go out in tenths: 30 becomes 300, and 12.5 becomes 125.
        return (short) Math.round(value * 10);
    }

    /**
     * Takes a packet from the reader: its type, then its payload. Reports that arrive while paused
     * are dropped, and so are packets of unknown type.
     */
    void packetReceived(byte[] packet) {
        if (paused)
            return;
        int type = packet[0] & 0xff;
        // The wrapped buffer starts at offset 1, so reads begin just after the type byte.
        ByteBuffer payload = ByteBuffer.wrap(packet, 1, packet.length - 1);
        if (type == TAG_READ)
            tagRead(payload);
        else if (type == ROUND_END)
            roundEnded();
        else
            Ugi.log("reader: unknown packet type " + type);
    }

    private void tagRead(ByteBuffer report) {
        UgiEpc epc = new UgiEpc(readBytes(report));
        byte[] tid = readBytes(report);
        byte[] user = readBytes(report);
        byte[] reserved = readBytes(report);
        // The two RSSI parts come as signed shorts in tenths; -455 gives -45.5.
        double rssiI = report.getShort() / 10.0;
        double rssiQ = report.getShort() / 10.0;
        int[] hfTagData = null;
        // A count byte of 0 leaves hfTagData null rather than empty.
        int hfCount = report.get() & 0xff;
        if (hfCount > 0) {
            hfTagData = new int[hfCount];
            for (int i = 0; i < hfCount; i++)
                hfTagData[i] = report.getInt();
        }
        byte[] hfName = readBytes(report);

        long now = System.currentTimeMillis();
        TagReads reads = tags.get(epc);
        boolean firstRead = reads == null;
        if (firstRead) {
            reads = new TagReads(new UgiTag(this, epc, tid, user, reserved, now, hfTagData,
                    hfName == null ? null : new String(hfName, StandardCharsets.UTF_8)));
            tags.put(epc, reads);
        }
        reads.readTimes.add(now);
        reads.readInRound = true;
        // The count is taken from the tag's previous state, since TagReads keeps only the reads
        // inside the history window.
        int totalReads = firstRead ? 1 : reads.tag.getTagReadState().getTotalReads() + 1;
        // The state is updated before the listener runs, so tagFound already sees this first read.
        reads.tag.update(tid, user, reserved, true, totalReads, now, rssiI, rssiQ, readHistory(reads, now));
        if (firstRead && tagFoundListener != null)
            tagFoundListener.tagFound(reads.tag);
    }

    /**
     * Each tag that the round did not read turns not visible.
     */
    private void roundEnded() {
        long now = System.currentTimeMillis();
        // The flag is cleared for every tag, read or not, so each round is judged only on its own
        // reads.
        for (TagReads reads : tags.values()) {
            if (!reads.readInRound) {
                UgiTag tag = reads.tag;
                UgiTagReadState state = tag.getTagReadState();
                // Only visibility and history change; the data, count, time and RSSI of the last
                // read are kept.
                tag.update(tag.getTidBytes(), tag.getUserBytes(), tag.getReservedBytes(), false,
                        state.getTotalReads(), state.getMostRecentRead().getTime(),
                        state.getMostRecentRssiI(), state.getMostRecentRssiQ(), readHistory(reads, now));
            }
            reads.readInRound = false;
        }
    }

    /**
     * The tag's reads in each of the last historyDepth intervals, newest first; older reads are
     * forgotten.
     */
    private int[] readHistory(TagReads reads, long now) {
        int[] history = new int[configuration.getHistoryDepth()];
        Iterator<Long> it = reads.readTimes.iterator();
        while (it.hasNext()) {
            // With 1000 ms intervals and a depth of 5, a read 2500 ms ago counts in slot 2; one
            // 6000 ms ago falls in slot 6, past the end, and is removed for good.
            long interval = (now - it.next()) / configuration.getHistoryIntervalMSec();
            if (interval < history.length)
                history[(int) interval]++;
            else
                it.remove();
        }
        return history;
    }

    /**
     * A length byte, then that many bytes; none is null.
     */
    private static byte[] readBytes(ByteBuffer buffer) {
        int length = buffer.get() & 0xff;
        // A zero length means the field is absent, so callers get null, never an empty array.
        if (length == 0)
            return null;
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }
}
