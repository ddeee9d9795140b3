package com.nordalio.api;

import java.util.Date;

@SuppressWarnings("unused")
public class UgiTag {

    private UgiTagReadState tagReadState;
    private UgiInventory inventory;
    private UgiEpc epc;
    private byte[] tidBytes;
    private byte[] userBytes;
    private byte[] reservedBytes;
    private final Date firstRead;
    private HfTagTypes hfTagType;
    private String hfName;
    private int hfIso15693dsfid, hfIso15693afi, hfIso15693infoFlags,
                hfIso15693icReference, hfIso15693numBlocks, hfIso15693blockSize;
    private int hfIso14443Aatqa, hfIso14443Asak;
    private HfIso14443ATagTypes hfIso14443AtagType;
    private int hfIso14443AmemorySize;


    /**
     * Get the UgiEpc
     */
    public UgiEpc getEpc() {
        return epc;
    }

    /**
     * Get the time that the first read occurred for this tag.
     */
    public Date getFirstRead() {
        // A new Date is returned each time, so callers that mutate it cannot change the stored
        // first-read time.
        return new Date(firstRead.getTime());
    }

    /**
     * Get the TID bytes for this tag, or null if none. TID bytes can help identify a
     * tag, and generally will not change.
     */
    public byte[] getTidBytes() {
        // A copy is returned, so callers cannot alter the stored TID bytes. A null field stays
        // null.
        return Util.copyByteArray(tidBytes);
    }

    /**
     * Get the user bytes for this tag, or null if none. User bytes can help identify a tag,
     * but can be changed so should not be considered as a true indicator of tag identity.
     */
    public byte[] getUserBytes() {
        return Util.copyByteArray(userBytes);
    }

    /**
     * Get the reserved bytes for this tag, or null if none.
     */
    public byte[] getReservedBytes() {
        return Util.copyByteArray(reservedBytes);
    }

    /**
     * Get the tag type for an HF tag.
     */
    public HfTagTypes getHfTagType() {
        return hfTagType;
    }

    /**
     * If an HF tag, return the name of the tag.
     */
    public String getHfName() {
        return hfName;
    }

    /**
     * If an Iso15693 tag, return the DSFID information value
     */
    public int getHfIso15693dsfid() {
        return hfIso15693dsfid;
    }

    /**
     * If an Iso15693 tag, return the AFI information value
     */
    public int getHfIso15693afi() {
        return hfIso15693afi;
    }

    /**
     * If an Iso15693 tag, return the information flags value
     */
    public int getHfIso15693infoFlags() {
        return hfIso15693infoFlags;
    }

    /**
     * If an Iso15693 tag, return the chip reference value
     */
    public int getHfIso15693icReference() {
        return hfIso15693icReference;
    }

    /**
     * If an Iso15693 tag, return the number of blocks value
     */
    public int getHfIso15693numBlocks() {
        return hfIso15693numBlocks;
    }

    /**
     * If an Iso15693 tag, return the block size value
     */
    public int getHfIso15693blockSize() {
        return hfIso15693blockSize;
    }

    /**
     * If an Iso14443 tag, return the ATQA value
     */
    public int getHfIso14443Aatqa() {
        return hfIso14443Aatqa;
    }

    /**
     * If an Iso14443 tag, return the SAK value
     */
    public int getHfIso14443Asak() {
        return hfIso14443Asak;
    }

    /**
     * If an Iso14443 tag, return the tag type.
     */
    public HfIso14443ATagTypes getHfIso14443AtagType() {
        return hfIso14443AtagType;
    }

    /**
     * If an Iso14443 tag, return the memory size.
     */
    public int getHfIso14443AmemorySize() {
        return hfIso14443AmemorySize;
    }

    /**
     * Return the UgiTagReadState for this tag. This information is updated with each read.
     */
    public UgiTagReadState getTagReadState() {
        return tagReadState;
    }

    /**
     * A shortcut for getTagReadState().isVisible(). Returns true if this tag is
     * currently being read (has been read recently).
     */
    public boolean isVisible() {
        // This throws if called before the first update(), because tagReadState is only assigned
        // there.
        return tagReadState.isVisible();
    }

    /**
     * Return a reference to the inventory to which this tag belongs.
     */
    public UgiInventory getInventory() {
        return inventory;
    }


    /**
     * Output some tag information
     */
    @Override
    public String toString() {
        // The byte sections are appended only for arrays that are present, in the order user, tid,
        // reserved.
        String s = epc.toString();
        if (userBytes != null)
            s += ", " + userBytes.length + " user bytes: " + Util.byteArrayToString(userBytes);
        if (tidBytes != null)
            s += ", " + tidBytes.length + " tid bytes: " + Util.byteArrayToString(tidBytes);
        if (reservedBytes != null)
            s += ", " + reservedBytes.length + " reserved bytes: " + Util.byteArrayToString(reservedBytes);
        return s;
    }


    // constructor and internal methods

    UgiTag(UgiInventory _inventory, UgiEpc _epc, byte[] tid, byte[] user, byte[] reserved,
           long firstReadTime, int[] hfTagData, String hfName) {
        inventory = _inventory;
        epc = _epc;
        tidBytes = tid;
        userBytes = user;
        reservedBytes = reserved;
        // Only the millisecond value is kept, so the Date is built here rather than shared.
        this.firstRead = new Date(firstReadTime);
        if (hfTagData != null) {
            hfTagType = HfTagTypes.fromInt(hfTagData[0]);
            this.hfName = hfName;
            if (hfTagType == HfTagTypes.Iso15693) {
                hfIso15693dsfid = hfTagData[1];
                hfIso15693afi = hfTagData[2];
                hfIso15693infoFlags = hfTagData[3];
                hfIso15693icReference = hfTagData[4];
                hfIso15693numBlocks = hfTagData[5];
                hfIso15693blockSize = hfTagData[6];
            }
            else if (hfTagType == HfTagTypes.Iso14443A) {
                hfIso14443Aatqa = hfTagData[1];
                hfIso14443Asak = hfTagData[2];
                // The memory size at index 4 follows this tag-type code, so an Iso14443A array
                // needs at least 5 elements.
                hfIso14443AtagType = HfIso14443ATagTypes.fromInt(hfTagData[3]);
                hfIso14443AmemorySize = hfTagData[4];
            }
        }
    }

    /**
     * The byte arrays are stored as given and the read state is replaced wholesale on each read.
     * The tag itself and its firstRead time are never replaced.
     */
    void update(byte[] tid, byte[] user, byte[] reserved, boolean isVisible, int totalReads,
                long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ,
                int[] readHistory) {
        tidBytes = tid;
        userBytes = user;
        reservedBytes = reserved;

        tagReadState = new UgiTagReadState(this, isVisible, totalReads, mostRecentRead,
                mostRecentRssiI, mostRecentRssiQ, readHistory);
    }

    void changeEpc(UgiEpc newEpc) {
        epc = newEpc;
    }

    public enum HfTagTypes {
        Unknown     (0),
        Iso15693    (1),
        Iso14443A   (2);

        /**
         * TABLE is indexed by the internal code, so entries must stay in code order. For example,
         * fromInt(2) returns Iso14443A.
         */
        private static final HfTagTypes[] TABLE = {
                Unknown,
                Iso15693,
                Iso14443A
        };

        private final int mInternalCode;

        HfTagTypes(int internalCode) {
            this.mInternalCode = internalCode;
        }

        public static HfTagTypes fromInt(int matchCode) {
            // A code outside 0 to 2 throws ArrayIndexOutOfBoundsException; there is no fallback to
            // Unknown.
            return TABLE[matchCode];
        }

        public int getInternalCode() {
            return mInternalCode;
        }
    }

    public enum HfIso14443ATagTypes {
        Unknown             (0),
        MifareUltralight    (1);

        private static final HfIso14443ATagTypes[] TABLE = {
                Unknown,
                MifareUltralight,
        };

        private final int mInternalCode;

        HfIso14443ATagTypes(int internalCode) {
            this.mInternalCode = internalCode;
        }

        public static HfIso14443ATagTypes fromInt(int matchCode) {
            // Only codes 0 and 1 are accepted; any other value throws
            // ArrayIndexOutOfBoundsException.
            return TABLE[matchCode];
        }

        public int getInternalCode() {
            return mInternalCode;
        }
    }
}
