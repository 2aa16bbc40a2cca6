/*
 * Looks up the advice row's icon and title once so an adapter can reuse them without searching the
 * row again.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Holds the views of the advice row (layout advice).
 */
public final class AdviceViewHolder {
    public ImageView iconView;
    public TextView titleView;

    public AdviceViewHolder(Context context, View view) {
        // The casts rely on the layout's view types.
        iconView = (ImageView) view.findViewById(R.id.img_advice_icon);
        titleView = (TextView) view.findViewById(R.id.text_advice_title);
    }
}
