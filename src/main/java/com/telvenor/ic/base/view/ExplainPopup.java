package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * A popup that shows an explanation next to the view that asked for it. show() inflates the
 * layout set with setLayout, puts explainText into its text_explain view, lets layoutPopup decide
 * where it goes (popupY, showAbove, flags) and shows it across the screen's width at popupY.
 */
public class ExplainPopup {
    /** flags bit: a touch outside the popup closes it. */
    public static final int FLAG_DISMISS_OUTSIDE = 2;

    protected final Context context;
    /** The screen's width; the popup spans it. */
    public int widthPixels;
    public int screenHeight;
    /** The popup's top edge on the screen, set by layoutPopup. */
    public int popupY;
    /** Whether layoutPopup placed the popup above the anchor. */
    public boolean showAbove;
    public int flags;
    public String explainText;
    private int layoutRes;
    private PopupWindow popupWindow;

    public ExplainPopup(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        widthPixels = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public void setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void show(View anchor) {
        // One popup per instance: a showing one is closed before the new one replaces it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Inflated without a parent, so the root's layout params are dropped; the PopupWindow sets
        // the width.
        View popupView = LayoutInflater.from(context).inflate(layoutRes, null);
        ((TextView) popupView.findViewById(R.id.text_explain)).setText(explainText);

        int[] location = new int[2];
        // Screen coordinates, so popupY can be passed straight to showAtLocation.
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        // Must run before the window is built, since flags and showAbove decide its background and
        // animation.
        layoutPopup(anchorRect, popupView);

        // Focusable, so the popup takes key events and back closes it.
        popupWindow = new PopupWindow(popupView, widthPixels,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if ((flags & FLAG_DISMISS_OUTSIDE) != 0) {
            // a background is what lets a PopupWindow notice touches outside it
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
        }
        popupWindow.setAnimationStyle(showAbove ? android.R.style.Animation_InputMethod
                : android.R.style.Animation_Dialog);
        // x is 0 because the popup spans the whole screen width.
        popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, popupY);
    }

    /**
     * Places the popup for the anchor's rectangle on the screen; by default just below it,
     * closed by a touch outside.
     */
    protected void layoutPopup(Rect anchorRect, View popupView) {
        popupY = anchorRect.bottom;
        showAbove = false;
        // The bit is OR-ed in and never cleared here, so it stays set for later shows.
        flags |= FLAG_DISMISS_OUTSIDE;
    }
}
