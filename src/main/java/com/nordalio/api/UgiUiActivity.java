package com.nordalio.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * A base class that implements a number of behaviors that are commonly needed in a nordalio app.
 * UgiUiActivity can be used as a base class to your app's visible screens / activities.
 *
 * Here are some features available to UgiUiActivity activities:
 * <ul>
 *     <li> A delegate that can receive connection state change and inventory state change
 *     notifications (for sub-classes).
 *     <li> A backButtonPressed method to be called when the back button is pressed.
 *     Sub-classes should override this to react to the back button pressed.
 *     <li> goBack allows "going back" to the previous activity in a stack of activities.
 *     <li> goBackWithData allows "going back" to the previous activity in a stack of
 *     activities, and passing data to the previous activity
 *     <li> configureTitleViewNavigation must be called from sub-classes by their
 *     configurations, if they are using the UgiTitleView control.
 *     <li> startActivityWithTransition allows starting an activity, with a nicer transition.
 *     It should be used instead of startActivity or startActivityForResult, if you'd like
 *     the transition to and from the new activity to feel like a "going forward" and a
 *     "going back" transition.
 *     <li> When used with startActivityWithTransition, goBackWithData allows passing data
 *     from the detail screen to the master screen.
 *     <li> startActivityWithTransition takes a completion function to call if
 *     goBackWithData is used from the detail activity.
 *     <li> startActivityWithTransition allows passing an arbitrary object to be consumed
 *     in new activity -- call getDataPassedIn in the new activity.
 *     <li> setThemeColor and setTextColorOnThemeColor can be used to control theming of title
 *     and footer views for a complete window / screen.
 *     <li> Implements a display disconnected dialog feature that can be turned on/off.
 *     <li> In addition to onResume and onPause, also overrides onCreate and onDestroy to fully
 *     support application lifecycle functions.
 * </ul>
 */
@SuppressWarnings("unused")
public abstract class UgiUiActivity extends Activity implements UgiUiUtil.UiDelegate {

    // static variables
    private static int uniqueIdCounter = 10000;
    /**
     * These static maps share one uniqueIdCounter for keys, so result keys, request codes and data
     * keys never collide within a process. The objects they hold are lost if the process restarts.
     */
    private static Map<String, Object> goBackWithDataMap = new HashMap<>();
    private static Map<String, StartActivityWithTransitionCompletion> activityCompletionMap = new HashMap<>();
    private static Map<String, Object> startActivityObjectMap = new HashMap<>();


    // access these from subclass using the getters / setters
    private Object dataPassedIn;
    @ColorInt private int themeColor = Color.parseColor("#446bcd");     // blue
    @ColorInt private int textColorOnThemeColor = Color.WHITE;

    private boolean displayDialogIfDisconnected, displayDialogIfDisconnectedEvenIfNotRunningInventory,
            disconnectedStarted;
    private Object objFromAddInventoryStateListener;
    private Ugi.ConnectionStateListener connectionStateListener;

    // override these in a sub class to change behavior

    /**
     * This should return true except when an activity REALLY does NOT want to deal with rotation
     * in a rotating-friendly way.
     * <p>
     * Returns true by default.
     */
    public boolean ugiShouldHandleRotation() {
        return true;
    }

    /**
     * This should return true to allow rotation on tablets, or false to prevent rotation on tablets.
     * <p>
     * This currently returns true by default.
     */
    public boolean ugiAllowRotationOnTablet() {
        return true;  // default value
    }


    /**
     * Normally, this completion function will not be needed. If it is needed, here is an example
     * of how it might be used, where myActivity is a type of (or subtype of) UgiUiActivity:
     * <p>
     *     myActivity.startActivityWithTransition(SomeActivity.class, null, new UgiUiActivity.StartActivityWithTransitionCompletion() {
     *          public void exec(Object dataReturned) {
     *              // do something with dataReturned
     *          }
     *     });
     */
    public interface StartActivityWithTransitionCompletion {
        void exec(Object data);
    }


    // methods

    /**
     * Sub-classes must call super.onCreate(savedState) as well.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rotation preferences are read here through overridable methods, so subclasses must
        // not depend on their own fields being initialised by onCreate.
        Ugi.getSingleton().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
        // requestWindowFeature has to run before any content view is set, which is why sub-classes
        // call super.onCreate first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Sub-classes must call super.onDestroy() as well.
     */
    @Override
    public void onDestroy() {
        Ugi.getSingleton().removeConnectionStateListener(connectionStateListener);
        Ugi.getSingleton().activityOnDestroy(this);
        super.onDestroy();
    }

    /**
     * Sub-classes must call super.onResume() as well.
     */
    @Override
    public void onResume() {
        Ugi.getSingleton().activityOnResume(this);
        super.onResume();
        UgiUiUtil.setUiDelegate(this);
        // The connection listener is added on the first resume only, and onDestroy removes it.
        if (connectionStateListener == null) {
            connectionStateListener = new Ugi.ConnectionStateListener() {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                    UgiUiActivity.this.connectionStateChanged();
                }
            };
            Ugi.getSingleton().addConnectionStateListener(connectionStateListener);
        }
        objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
            @Override
            public void run() {
                updateDisconnectedDialog(); // put here first (before derived class
                                            // implementation of inventoryStateChanged) to make
                                            // sure dismissal finishes before calling inventoryStateChanged
                UgiUiActivity.this.inventoryStateChanged();
            }
        });
        // This syncs the dialog with the current state on resume, since state changes made while
        // paused were not delivered.
        updateDisconnectedDialog();
    }

    /**
     * Sub-classes must call super.onPause() as well.
     */
    @Override
    public void onPause() {
        Ugi.getSingleton().activityOnPause(this);
        // This runs while the listener is still registered; the listener is removed just after.
        updateDisconnectedDialog();
        Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
        objFromAddInventoryStateListener = null;
        // The delegate is cleared only if it is still this activity, so a newer activity that has
        // already resumed keeps its delegate.
        if (UgiUiUtil.getUiDelegate() == this)
            UgiUiUtil.setUiDelegate(null);
        super.onPause();
    }

    /**
     * Override in a sub-class to be notified when the inventory state changes.
     *
     * When overriding this method, do not call super.inventoryStateChanged().
     */
    public void inventoryStateChanged() {
    }

    /**
     * Override in a sub-class to be notified when the connection state changes (connected
     * or disconnected).
     *
     * When overriding this method, do not call super.connectionStateChanged().
     */
    public void connectionStateChanged() {
    }

    /**
     * Define backButtonPressed to be called when the system 'back' button is pressed while
     * the UgiUiActivity-derived activity is active.
     * <p>
     * Do not call this method directly to "go back". Call goBack() instead.
     */
    public void backButtonPressed() {
        goBack();
    }

    /**
     * Sub-classes normally need not override onBackPressed; instead, override backButtonPressed.
     */
    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Call either goBack() OR goBackWithData(..) to "return" to the "previous" activity.
     * <p>
     * This should be called only after a corresponding call to startActivityWithTransition
     * or startActivityForResult was used to start this activity.
     * <p>
     * The previous (parent) activity does not have to be derived from UgiUiActivity -- it will
     * get the normal onActivityResult regardless (with resultCode == RESULT_OK).
     */
    public void goBack() {
        goBackWithData(null);
    }

    /**
     * Call either goBack() OR goBackWithData(..) to "return" to the "previous" activity.
     * <p>
     * This should be called only after a corresponding call to startActivityWithTransition
     * or startActivityForResult was used to start this activity.
     * <p>
     * The previous (parent) activity does not have to be derived from UgiUiActivity -- it will
     * get the normal onActivityResult regardless (with resultCode == RESULT_OK).
     * <p>
     * If this activity was started with startActivityWithTransition and a completion,
     * the data is passed to that completion. If you don't need to pass information to the
     * parent activity, just call goBack().
     *
     * @param data The data to return to the parent window
     */
    public void goBackWithData(Object data) {
        // The key is carried as the Intent action, and onActivityResult in the parent uses it to
        // retrieve the data. With null data nothing is stored, and the parent's lookup returns
        // null.
        String k = "" + uniqueIdCounter++;
        if (data != null)
            goBackWithDataMap.put(k, data);
        setResult(RESULT_OK, new Intent(k));
        finish();

        // This must be called after finish() so the slide-right exit animation replaces the
        // default one.
        overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
    }

    /**
     * This should be called by derived classes from their configuration method if they are using
     * the UgiTitleView control.
     *
     * @param titleView The title view control on the screen
     */
    public void configureTitleViewNavigation(UgiTitleView titleView) {
        // The root activity has nothing to go back to, so no back-button handler is installed.
        if (!isTaskRoot())
            titleView.setBackButtonCompletion(new Runnable() {
                @Override
                public void run() {
                    backButtonPressed();
                }
            });
    }

    /**
     * Call this method to start a new activity. The new activity should be derived from
     * UgiUiActivity in order for the transition animations to make sense.
     * <p>
     * The goBack() method should be called from the new activity to "return".
     *
     * @param targetActivityClass The target activity to start, as in e.g., MyActivity.class
     */
    public void startActivityWithTransition(Class targetActivityClass) {
        startActivityWithTransition(targetActivityClass, null, null);
    }

    /**
     * Call this method to start a new activity. The new activity should be derived from
     * UgiUiActivity in order for the transition animations to make sense.
     * <p>
     * The goBack() or goBackWithData(..) method should be called from the new activity
     * to "return".
     * <p>
     * Use dataIn to pass an arbitrary object to the new activity. The new activity should
     * call getDataPassedIn. This only works if startActivityWithTransition is used to start
     * the new activity.
     * <p>
     * If a completion function is passed to a startActivityWithTransition function, the
     * completion will be called after the startActivityWithTransition'ed activity calls
     * goBackWithData. This is e.g., useful when the new activity creates new data, and passes
     * that data back to the parent.
     *
     * @param targetActivityClass The target activity to start, as in e.g., MyActivity.class
     * @param dataIn An object
     * @param completion The handler of the data that will be returned from the new activity
     */
    public void startActivityWithTransition(Class targetActivityClass,
                                            Object dataIn, StartActivityWithTransitionCompletion completion) {
        Intent intent;
        if (dataIn != null) {
            String dataKey = "" + uniqueIdCounter++;
            startActivityObjectMap.put(dataKey, dataIn);
            Uri dataUri = Uri.parse("data://" + dataKey);
            intent = new Intent(null, dataUri, this, targetActivityClass);
        }
        else
            intent = new Intent(this, targetActivityClass);

        if (completion != null) {
            // The request code doubles as the completion map key. onActivityResult removes it, so
            // each completion runs at most once.
            int activityId = uniqueIdCounter;
            uniqueIdCounter++;
            activityCompletionMap.put("" + activityId, completion);
            startActivityForResult(intent, activityId);
        }
        else
            startActivity(intent);
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }

    // documented in Android API documentation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes this class did not issue fall through to super.
        StartActivityWithTransitionCompletion completion = activityCompletionMap.remove("" + requestCode);
        if (completion != null) {
            Object dataReturned = data != null ? goBackWithDataMap.remove(data.getAction()) : null;
            completion.exec(dataReturned);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Use this method to get a data object passed during the
     * call to startActivityWithTransition.
     * <p>
     * startActivityWithTransition must have been used to start the activity in order
     * to receive an object here.
     * <p>
     * Clients will call this method as follows:
     * <p>
     *     <code>MyParam param = (MyParam) getDataPassedIn();</code>
     */
    public Object getDataPassedIn() {
        // The object is cached after the first lookup because remove() deletes it from the shared
        // map, so a second lookup would find nothing.
        if (dataPassedIn == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null && "data".equals(uri.getScheme())) {
                    String key = uri.getHost();
                    dataPassedIn = startActivityObjectMap.remove(key);
                }
            }
        }
        return dataPassedIn;
    }

    /**
     * Returns the theme color
     *
     * @return the theme color
     */
    @ColorInt
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * Sets the theme color so that various view components in this activity use the color
     * for various visual effects. The suggested theme color on Android is 0xFF446bcd.
     *
     * @param themeColor the new theme color
     */
    public void setThemeColor(@ColorInt final int themeColor) {
        this.themeColor = themeColor;
        // Only views already in the hierarchy are updated. Views added later must read
        // getThemeColor themselves.
        UgiUiUtil.traverseSubviews(getWindow().getDecorView(), new UgiUiUtil.TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                if (v instanceof UgiFooterView) {
                    UgiFooterView fv = (UgiFooterView)v;
                    fv.setThemeColor(themeColor);
                }
                if (v instanceof UgiTitleView) {
                    UgiTitleView tv = (UgiTitleView)v;
                    tv.setThemeColor(themeColor);
                }
                return null;
            }
        });
    }

    /**
     * Returns the text color on the theme color
     *
     * @return the text color on the theme color
     */
    @ColorInt
    public int getTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    /**
     * Sets the text color on the theme color. When the theme color is dark, this color should
     * be white or a light color (high contrast against the theme color).
     *
     * @param textColorOnThemeColor the new text color on theme color
     */
    public void setTextColorOnThemeColor(@ColorInt final int textColorOnThemeColor) {
        this.textColorOnThemeColor = textColorOnThemeColor;
        UgiUiUtil.traverseSubviews(getWindow().getDecorView(), new UgiUiUtil.TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {
                if (v instanceof UgiTitleView) {
                    UgiTitleView tv = (UgiTitleView)v;
                    tv.setTextColorOnThemeColor(textColorOnThemeColor);
                }
                return null;
            }
        });
    }

    /**
     * When true, a disconnected alert is started while the inventory is running
     * (see also displayDialogIfDisconnectedEvenIfNotRunningInventory).
     * <p>
     * Cancelling the dialog calls the disconnectedDialogCancelled method.
     * <p>
     * The default value is false.
     *
     * @return True to display dialog if disconnected when inventory is running
     */
    public boolean isDisplayDialogIfDisconnected() {
        return displayDialogIfDisconnected;
    }

    /**
     * Sets the value for displayDialogIfDisconnected. See isDisplayDialogIfDisconnected
     * for details on this feature.
     *
     * @param b The new value for displayDialogIfDisconnected
     */
    public void setDisplayDialogIfDisconnected(boolean b) {
        displayDialogIfDisconnected = b;
        updateDisconnectedDialog();
    }

    /**
     * When true, the displayDialogIfDisconnected also applies when the inventory is not
     * running. The default value is false.
     */
    public boolean isDisplayDialogIfDisconnectedEvenIfNotRunningInventory() {
        return displayDialogIfDisconnectedEvenIfNotRunningInventory;
    }

    public void setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(boolean displayDialogIfDisconnectedEvenIfNotRunningInventory) {
        this.displayDialogIfDisconnectedEvenIfNotRunningInventory = displayDialogIfDisconnectedEvenIfNotRunningInventory;
        updateDisconnectedDialog();
    }

    /**
     * Starts or stops the disconnected alert according to the current settings and inventory state.
     */
    private void updateDisconnectedDialog() {
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        // The alert shows only when enabled, and then either always or only while an active
        // inventory is running (not paused).
        if (displayDialogIfDisconnected &&
                (displayDialogIfDisconnectedEvenIfNotRunningInventory
                        || inventory != null && !inventory.isPaused())) {
            // disconnectedStarted prevents starting a second alert or stopping one that was never
            // started.
            if (!disconnectedStarted) {
                UgiUiUtil.startDisconnectedAlert(this, new Runnable() {
                    @Override
                    public void run() {
                        disconnectedDialogCancelled();
                    }
                });
                disconnectedStarted = true;
            }
        }
        else {
            if (disconnectedStarted) {
                UgiUiUtil.stopDisconnectedAlert();
                disconnectedStarted = false;
            }
        }
    }

    /**
     * Called when the user cancels the disconnected alert. Override in a sub-class
     * to react to the cancellation.
     */
    public void disconnectedDialogCancelled() {
        // the base class does nothing
    }

    @Override
    @ColorInt
    public int getUiThemeColor() {
        return themeColor;
    }

    @Override
    @ColorInt
    public int getUiTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    @Override
    public void showDialog(Dialog dialog) {
        dialog.show();
    }

    @Override
    public Context getContext() {
        return this;
    }


}
