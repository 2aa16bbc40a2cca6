package com.telvenor.ic.base.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * Holds the views of one task row (layout list_item_task).
 */
public final class TaskViewHolder {
    public TextView periodText;
    public TextView timeText;
    public TextView methodText;
    private View doneMark;

    public TaskViewHolder(Context context, View view) {
        periodText = (TextView) view.findViewById(R.id.text_period);
        timeText = (TextView) view.findViewById(R.id.text_task_time);
        methodText = (TextView) view.findViewById(R.id.text_method);
        doneMark = view.findViewById(R.id.text_done);
    }

    /**
     * Shows the row's done mark when the task was done today, hides it otherwise.
     */
    public void setDone(boolean done) {
        // GONE rather than INVISIBLE, so a hidden mark takes no space. Set it on every bind, or
        // the mark keeps its last visibility.
        doneMark.setVisibility(done ? View.VISIBLE : View.GONE);
    }
}
