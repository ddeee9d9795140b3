/*
 * Shows one text: the reader's connection state, then one line per tag found. Every connection
 * change or new tag rebuilds the whole text through show. An inventory starts only when the reader
 * is connected and none is already active.
 */
package com.nordalio.example;

import android.os.Bundle;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTitleView;
import com.nordalio.api.UgiUiActivity;

/**
 * Starts an inventory when the reader connects, and lists the tags it finds under the
 * connection state.
 */
public class TagListActivity extends UgiUiActivity implements UgiInventory.TagFoundListener {

    private TextView tagsView;
    private final StringBuilder tagLines = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_list);
        configureTitleViewNavigation((UgiTitleView) findViewById(R.id.title));
        tagsView = (TextView) findViewById(R.id.tags);
        setDisplayDialogIfDisconnected(true);
        show();
    }

    @Override
    public void connectionStateChanged() {
        Ugi ugi = Ugi.getSingleton();
        // Checking for an active inventory keeps a reconnect from starting a second one; Ugi
        // itself resends the start command for an unpaused active inventory on connection.
        if (ugi.getConnectionState() == Ugi.ConnectionStates.CONNECTED && ugi.getActiveInventory() == null)
            ugi.startInventory(this, UgiRfidConfiguration.INVENTORY_DISTANCE);
        show();
    }

    @Override
    public void tagFound(UgiTag tag) {
        // UgiInventory calls tagFound only on a tag's first read, so each EPC gets exactly one
        // line.
        tagLines.append('\n').append(tag);
        show();
    }

    private void show() {
        // tagLines starts with a newline once any tag is found, so the tags fall below the state
        // line; with none, only the state shows.
        tagsView.setText("Reader: " + Ugi.getSingleton().getConnectionState() + tagLines);
    }
}
