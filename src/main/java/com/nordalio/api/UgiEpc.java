package com.nordalio.api;

import java.util.Arrays;

/**
 * The EPC of a tag: its bytes, shown as a hex string.
 */
public class UgiEpc {

    private final byte[] bytes;

    public UgiEpc(byte[] epc) {
        bytes = Util.copyByteArray(epc);
    }

    @Override
    public String toString() {
        return Util.byteArrayToString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash both follow the bytes, so two reads of one EPC find the same map
        // entry.
        return o instanceof UgiEpc && Arrays.equals(bytes, ((UgiEpc) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
