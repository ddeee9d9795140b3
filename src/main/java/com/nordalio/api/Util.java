package com.nordalio.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Small helpers shared by the library: byte arrays and threads.
 */
class Util {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns a copy of the array; null stays null.
     */
    static byte[] copyByteArray(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }

    /**
     * Returns the bytes as a hex string, two upper-case digits per byte.
     */
    static String byteArrayToString(byte[] bytes) {
        // Unlike copyByteArray, this takes no null: bytes.length throws NullPointerException. An
        // empty array gives "".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: (byte) 0xE2 >> 4 is -2, and -2 & 0xf is 0xE, so the
            // byte prints as "E2".
            sb.append(HEX_DIGITS[(b >> 4) & 0xf]);
            sb.append(HEX_DIGITS[b & 0xf]);
        }
        return sb.toString();
    }

    static void runInBackground(Runnable r) {
        new Thread(r).start();
    }

    static void runOnMainThread(Runnable r) {
        // post always queues r for a later turn of the main looper, even when called on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void runOnMainThreadDelayed(int ms, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, ms);
    }
}
