/*
 * A test screen that records, as readable text in the order they arrive, each call it gets from
 * UgiUiActivity, so that tests can assert on the exact sequence.
 */
package com.nordalio.api;

import java.util.ArrayList;
import java.util.List;

/** An app's screen: it notes what UgiUiActivity tells it. */
public class TestScreen extends UgiUiActivity {
    final List<String> heard = new ArrayList<>();

    @Override
    public void connectionStateChanged() {
        // The state is read from the singleton when the call arrives, so the entry shows the state
        // the screen saw at that moment.
        heard.add("connection " + Ugi.getSingleton().getConnectionState());
    }

    @Override
    public void inventoryStateChanged() {
        heard.add("inventory");
    }

    @Override
    public void disconnectedDialogCancelled() {
        heard.add("dialog cancelled");
    }
}
