package com.telvenor.ic.base.view;

import android.widget.TextView;

/**
 * Holds the views of one row of the day's treatments (layout tiplayout); filled by
 * TreatmentListAdapter.
 */
public final class TipViewHolder {
    /**
     * Plain public fields with no logic; whoever fills the holder sets both.
     */
    public TextView time;
    public TextView content;
}
