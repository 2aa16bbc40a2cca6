package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Holds the views of one test row (layout list_item_test). The row takes the click, the check box
 * only shows the state.
 */
public final class TestItemHolder {
    /**
     * Each id must exist in list_item_test; findViewById gives null for one it does not find.
     */
    public View divider;
    public TextView titleText;
    public CheckBox checkBox;
    public View explainButton;

    public TestItemHolder(Context context, View view) {
        divider = view.findViewById(R.id.divider);
        titleText = (TextView) view.findViewById(R.id.text_test_title);
        // The check box only mirrors the state; the row holds the click.
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        explainButton = view.findViewById(R.id.btn_explain);
    }
}
