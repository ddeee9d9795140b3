package com.nordalio.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.nordalio.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host for the example: plugs in the stand-in reader holding the tags given in the
 * system property "tags" (EPCs in hex, comma-separated), runs the example's screen for a while,
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws InterruptedException {
        StandInReader reader = new StandInReader(StandInReader.READER_VENDOR_ID, true);
        // An absent or empty property still splits to one empty entry, which the check below
        // skips.
        for (String epc : System.getProperty("tags", "").split(",")) {
            if (!epc.trim().isEmpty())
                reader.addTag(new StandInReader.Tag(hexToBytes(epc.trim())));
        }
        reader.plugIn();
        // Runs the posted connection change on the main thread before the screen is created, so
        // the screen sees CONNECTED.
        shadowOf(getMainLooper()).idle();
        ActivityController<TagListActivity> screen = Robolectric.buildActivity(TagListActivity.class).setup();
        // About a second of wall time. The looper is drained every 10 ms so reports posted by the
        // reader reach the screen.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println(((TextView) screen.get().findViewById(R.id.tags)).getText());
        screen.pause().stop().destroy();
        reader.unplug();
        // Runs what unplugging posts to the main thread before the test ends.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Two hex digits per byte, and an odd trailing digit is dropped: "0a1" gives the single byte
     * 0x0a.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
