/*
 * Builds two views in code: a half-transparent handle whose click toggles a panel, and a vertical
 * white panel holding the app name plus at most one menu entry. Nothing is shown until initLayout
 * places both views at the end side of a FrameLayout. The panel's visibility is the only open or
 * closed state. Back, a touch outside, hiding the handle and choosing the menu entry all close the
 * panel by setting it to GONE.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * The side bar of a running stream app: a handle at the right edge that opens a panel with the
 * app's name and the menu entry a page asked for (showMenu).
 */
public class StreamAppSideBar {

    private final Activity mActivity;
    private final TextView mHandle;
    private final LinearLayout mPanel;
    private final TextView mTitle;
    private TextView mMenu;

    public StreamAppSideBar(Activity activity) {
        mActivity = activity;
        mHandle = new TextView(activity);
        mHandle.setText("\u2261");
        mHandle.setTextSize(24);
        mHandle.setPadding(16, 16, 16, 16);
        // ARGB value: black at half alpha.
        mHandle.setBackgroundColor(0x80000000);
        mHandle.setTextColor(Color.WHITE);
        mHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handle toggles the panel: a tap closes it when open and opens it when
                // closed.
                if (isShowing()) {
                    close();
                } else {
                    mPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        mPanel = new LinearLayout(activity);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(Color.WHITE);
        mPanel.setPadding(24, 24, 24, 24);
        // The panel starts hidden, and isShowing reads this visibility as the open state.
        mPanel.setVisibility(View.GONE);
        mTitle = new TextView(activity);
        mTitle.setTextSize(18);
        mPanel.addView(mTitle);
    }

    public void setApp(IApp app) {
        mTitle.setText(app != null ? app.obtainAppName() : "");
    }

    /** Puts the bar into parent, or into the activity's content frame when parent is null. */
    public void initLayout(FrameLayout parent) {
        if (parent == null) {
            parent = (FrameLayout) mActivity.findViewById(android.R.id.content);
        }
        // The handle sits vertically centred at the end edge. The panel is added second and at
        // full height, so it is drawn above the handle where the two overlap.
        parent.addView(mHandle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        parent.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    }

    public void onBackPressed() {
        close();
    }

    public void destroy() {
        // Each view is removed only while attached, so a second destroy call does nothing.
        for (View v : new View[]{mHandle, mPanel}) {
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }
    }

    /** A touch outside the open bar closes it. */
    public void handleTouchEvent(MotionEvent ev) {
        // Only the down event counts. Touches on the handle are left to its click listener, which
        // would otherwise see the panel closed first and reopen it.
        if (isShowing() && ev.getAction() == MotionEvent.ACTION_DOWN && !contains(mPanel, ev) && !contains(mHandle, ev)) {
            close();
        }
    }

    private static boolean contains(View v, MotionEvent ev) {
        Rect r = new Rect();
        // Raw coordinates are screen-based, which matches the global visible rect, and a view that
        // is not visible at all gives false.
        return v.getGlobalVisibleRect(r) && r.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    public void setVisibility(int visibility) {
        mHandle.setVisibility(visibility);
        // Hiding the handle also closes the panel, so an open panel is never left without its
        // handle.
        if (visibility != View.VISIBLE) {
            close();
        }
    }

    public boolean isShowing() {
        return mPanel.getVisibility() == View.VISIBLE;
    }

    public void close() {
        mPanel.setVisibility(View.GONE);
    }

    /** Adds the menu entry text (icon imgPath); choosing it calls the page's __callback__ with callbackId. */
    public void showMenu(String text, String imgPath, final IWebview webview, final String callbackId) {
        // Only one menu entry exists at a time, and a second call replaces the first.
        hideMenu();
        mMenu = new TextView(mActivity);
        mMenu.setText(text);
        mMenu.setTextSize(16);
        mMenu.setPadding(0, 24, 0, 24);
        // A null path and a file that cannot be decoded both leave no icon, since createFromPath
        // returns null in the second case.
        Drawable icon = imgPath != null ? Drawable.createFromPath(imgPath) : null;
        mMenu.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                // The callback id is JSON-quoted so it becomes a JS string literal: ab"c turns
                // into "ab\"c". The call is skipped when the page defines no __callback__.
                webview.evalJS("window.__callback__ && window.__callback__(" + JSONObject.quote(callbackId) + ")");
            }
        });
        mPanel.addView(mMenu);
    }

    public void hideMenu() {
        if (mMenu != null) {
            mPanel.removeView(mMenu);
            mMenu = null;
        }
    }
}
