package com.nordalio.api;

import java.util.Date;

/**
 * What is known of a tag after its latest read, or after a round that did not read it.
 */
public class UgiTagReadState {

    private final UgiTag tag;
    private final boolean visible;
    private final int totalReads;
    private final long mostRecentRead;
    private final double mostRecentRssiI;
    private final double mostRecentRssiQ;
    private final int[] readHistory;

    /**
     * Every field is final, so a state never changes after it is made.
     */
    UgiTagReadState(UgiTag tag, boolean isVisible, int totalReads, long mostRecentRead,
                    double mostRecentRssiI, double mostRecentRssiQ, int[] readHistory) {
        this.tag = tag;
        this.visible = isVisible;
        this.totalReads = totalReads;
        this.mostRecentRead = mostRecentRead;
        this.mostRecentRssiI = mostRecentRssiI;
        this.mostRecentRssiQ = mostRecentRssiQ;
        this.readHistory = readHistory;
    }

    /**
     * Get the tag that this state belongs to.
     */
    public UgiTag getTag() {
        return tag;
    }

    /**
     * Returns true if the tag was read in the latest round.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Get the number of times the tag has been read in this inventory.
     */
    public int getTotalReads() {
        return totalReads;
    }

    /**
     * Get the time of the most recent read.
     */
    public Date getMostRecentRead() {
        // A new Date on each call, so changing it leaves this state unchanged.
        return new Date(mostRecentRead);
    }

    /**
     * Get the I component of the most recent read's RSSI, or 0 if RSSI was not asked for.
     */
    public double getMostRecentRssiI() {
        return mostRecentRssiI;
    }

    /**
     * Get the Q component of the most recent read's RSSI, or 0 if RSSI was not asked for.
     */
    public double getMostRecentRssiQ() {
        return mostRecentRssiQ;
    }

    /**
     * Get the number of reads in each of the configuration's history intervals, newest first.
     */
    public int[] getReadHistory() {
        // Returns a copy, so callers cannot change the stored history.
        return readHistory.clone();
    }
}
