/*
 * Builds its bar in code: a hidden back button, then a title that fills the remaining width. The
 * title and colours are read from the context only in the constructor, so a view built with a
 * plain context has neither until the setters are called.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar showing the screen's title, with a back button once a back button completion is
 * given. Inside a UgiUiActivity it takes the activity's theme colours.
 */
public class UgiTitleView extends LinearLayout {

    private final Button backButton;
    private final TextView titleTextView;

    public UgiTitleView(Context context) {
        this(context, null);
    }

    public UgiTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new Button(context);
        backButton.setText("Back");
        // GONE rather than invisible, so the button takes no space until a completion is given.
        backButton.setVisibility(GONE);
        addView(backButton);
        titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        if (context instanceof Activity)
            titleTextView.setText(((Activity) context).getTitle());
        // Zero width with weight 1 makes the title take all the width the button leaves, centred
        // within it.
        addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (context instanceof UgiUiUtil.UiDelegate) {
            UgiUiUtil.UiDelegate delegate = (UgiUiUtil.UiDelegate) context;
            setThemeColor(delegate.getUiThemeColor());
            setTextColorOnThemeColor(delegate.getUiTextColorOnThemeColor());
        }
    }

    /**
     * Shows the back button, which runs the completion when clicked.
     */
    public void setBackButtonCompletion(final Runnable completion) {
        backButton.setVisibility(VISIBLE);
        // Each call replaces the earlier listener; once shown, the button stays visible.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                completion.run();
            }
        });
    }

    public void setThemeColor(@ColorInt int themeColor) {
        setBackgroundColor(themeColor);
    }

    public void setTextColorOnThemeColor(@ColorInt int textColorOnThemeColor) {
        titleTextView.setTextColor(textColorOnThemeColor);
    }
}
