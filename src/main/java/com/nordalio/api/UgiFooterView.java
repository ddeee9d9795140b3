package com.nordalio.api;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A bar at the bottom of a screen, holding the views put in it. Inside a UgiUiActivity it takes
 * the activity's theme colour.
 */
public class UgiFooterView extends LinearLayout {

    public UgiFooterView(Context context) {
        // Built in code, with no attributes.
        this(context, null);
    }

    public UgiFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only an activity that is a UiDelegate supplies the colour. Otherwise the background is
        // whatever the layout gives.
        if (context instanceof UgiUiUtil.UiDelegate)
            setThemeColor(((UgiUiUtil.UiDelegate) context).getUiThemeColor());
    }

    public void setThemeColor(@ColorInt int themeColor) {
        setBackgroundColor(themeColor);
    }
}
