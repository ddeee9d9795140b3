package com.nordalio.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordalio.standin.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UgiUiActivityTest {

    private ActivityController<TestScreen> controller;
    private TestScreen screen;
    private StandInReader reader;

    @Before
    public void createCoreAndScreen() {
        Ugi.createSingleton(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(TestScreen.class).setup();
        screen = controller.get();
        reader = new StandInReader(StandInReader.READER_VENDOR_ID, true);
    }

    @After
    public void unplugReader() {
        if (reader.isHostConnected())
            reader.unplug();
        shadowOf(getMainLooper()).idle();
    }

    private void plugIn() {
        reader.plugIn();
        shadowOf(getMainLooper()).idle();
    }

    private void unplug() {
        reader.unplug();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Matches on the exact class, so a subclass of the requested type would not be found.
     */
    private static View find(View root, final Class<?> type) {
        return UgiUiUtil.traverseSubviews(root, new UgiUiUtil.TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                return v.getClass() == type ? v : null;
            }
        });
    }

    @Test
    public void screenHearsConnectionAndInventoryChanges() {
        // resumed again: it still hears each change once
        controller.pause().resume().pause().resume();
        plugIn();
        // With a null tag listener, the screen still hears the start, the pause and the stop,
        // which are the three inventory entries.
        UgiInventory inventory = Ugi.getSingleton().startInventory(null, UgiRfidConfiguration.INVENTORY_DISTANCE);
        inventory.pauseInventory();
        inventory.stopInventory();
        unplug();
        assertEquals(List.of("connection CONNECTED", "inventory", "inventory", "inventory", "connection NOT_CONNECTED"), screen.heard);

        // a finished screen hears nothing
        controller.pause().stop().destroy();
        plugIn();
        assertEquals(5, screen.heard.size());
    }

    @Test
    public void startActivityWithTransitionPassesDataAndGoingBackReturnsIt() {
        final Object[] returned = {"not returned"};
        UgiUiActivity.StartActivityWithTransitionCompletion completion = new UgiUiActivity.StartActivityWithTransitionCompletion() {
            @Override
            public void exec(Object data) {
                returned[0] = data;
            }
        };
        ShadowActivity parent = shadowOf(screen);
        screen.startActivityWithTransition(TestScreen.class, "data in", completion);
        // Opening a screen slides in from the right and out to the left; going back slides the
        // other way.
        assertEquals(R.anim.ugi_slide_enter_right, parent.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.ugi_slide_exit_left, parent.getPendingTransitionExitAnimationResourceId());
        ShadowActivity.IntentForResult started = parent.getNextStartedActivityForResult();
        TestScreen detail = Robolectric.buildActivity(TestScreen.class, started.intent).setup().get();
        assertEquals("data in", detail.getDataPassedIn());
        // Reading the data a second time gives the same value, so reading it does not use it up.
        assertEquals("data in", detail.getDataPassedIn());

        detail.goBackWithData("data out");
        assertTrue(detail.isFinishing());
        assertEquals(R.anim.ugi_slide_enter_left, shadowOf(detail).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.ugi_slide_exit_right, shadowOf(detail).getPendingTransitionExitAnimationResourceId());
        // Handing the result back to the parent screen is what makes the completion run.
        parent.receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("data out", returned[0]);

        // the back button goes back with no data
        screen.startActivityWithTransition(TestScreen.class, null, completion);
        started = parent.getNextStartedActivityForResult();
        detail = Robolectric.buildActivity(TestScreen.class, started.intent).setup().get();
        assertNull(detail.getDataPassedIn());
        // Back gives RESULT_OK with no data. The completion then receives null, which overwrites
        // the earlier "data out".
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        parent.receiveResult(started.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertNull(returned[0]);
    }

    @Test
    public void titleViewBackButtonGoesBackExceptOnTheTaskRoot() {
        UgiTitleView rootTitle = new UgiTitleView(screen);
        screen.configureTitleViewNavigation(rootTitle);
        // On the task root there is nothing to go back to, so the back button is hidden.
        assertEquals(View.GONE, find(rootTitle, Button.class).getVisibility());

        TestScreen detail = Robolectric.buildActivity(TestScreen.class).setup().get();
        // Marked as not the task root, the screen shows a back button labelled "Back", and a click
        // finishes the screen.
        shadowOf(detail).setIsTaskRoot(false);
        UgiTitleView title = new UgiTitleView(detail);
        detail.configureTitleViewNavigation(title);
        Button back = (Button) find(title, Button.class);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Back", back.getText().toString());
        assertFalse(detail.isFinishing());
        back.performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void themeColoursReachTitleAndFooterViewsOnTheScreenAndThoseMadeLater() {
        LinearLayout content = new LinearLayout(screen);
        UgiTitleView title = new UgiTitleView(screen);
        UgiFooterView footer = new UgiFooterView(screen);
        content.addView(title);
        content.addView(footer);
        screen.setContentView(content);
        // Before any theme is set, the footer uses the default colour #446bcd.
        assertEquals(Color.parseColor("#446bcd"), ((ColorDrawable) footer.getBackground()).getColor());

        // The theme colours must reach views that already exist on the screen and views made
        // afterwards.
        screen.setThemeColor(Color.RED);
        screen.setTextColorOnThemeColor(Color.YELLOW);
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable) footer.getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) find(title, TextView.class)).getCurrentTextColor());

        UgiTitleView laterTitle = new UgiTitleView(screen);
        assertEquals(Color.RED, ((ColorDrawable) laterTitle.getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) find(laterTitle, TextView.class)).getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) new UgiFooterView(screen).getBackground()).getColor());
    }

    /**
     * Only the most recent dialog is checked, so a dialog shown earlier does not count.
     */
    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void disconnectedDialogShowsWhileTheReaderIsNotConnectedAndAnInventoryRuns() {
        // The dialog shows only while an inventory runs and the reader is not connected.
        // Connecting, pausing or turning the setting off hides it.
        screen.setDisplayDialogIfDisconnected(true);
        assertFalse(dialogShowing());
        UgiInventory inventory = Ugi.getSingleton().startInventory(null, UgiRfidConfiguration.INVENTORY_DISTANCE);
        assertTrue(dialogShowing());
        plugIn();
        assertFalse(dialogShowing());
        unplug();
        assertTrue(dialogShowing());
        inventory.pauseInventory();
        assertFalse(dialogShowing());
        inventory.resumeInventory();
        assertTrue(dialogShowing());
        screen.setDisplayDialogIfDisconnected(false);
        assertFalse(dialogShowing());
        inventory.stopInventory();

        // even if not running inventory: shows at once; cancelling it tells the screen
        screen.setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(true);
        assertFalse(dialogShowing());
        screen.setDisplayDialogIfDisconnected(true);
        assertTrue(dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(screen, UgiUiUtil.getUiDelegate());
        dialog.cancel();
        // The cancel notice is posted to the main looper, so the looper is drained before checking
        // the screen's last entry.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("dialog cancelled", screen.heard.get(screen.heard.size() - 1));
    }
}
