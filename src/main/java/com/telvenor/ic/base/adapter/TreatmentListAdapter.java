/*
 * Shows a list of MyTreatment as rows of the tiplayout layout. Each row puts the treatment's
 * doTime in the tipid view and the methodName of its linked treatment in the tipcontent view. Rows
 * are recycled through a TipViewHolder stored as the view's tag.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.view.TipViewHolder;

import java.util.List;

/**
 * 每日调理适配器
 */
public final class TreatmentListAdapter extends BaseAdapter {
    private List<MyTreatment> treatments;

    private LayoutInflater inflater;

    public TreatmentListAdapter(Context context, List<MyTreatment> list) {
        inflater = LayoutInflater.from(context);
        // System.gc only asks the runtime to collect, and the runtime may ignore the request. The
        // list is stored afterwards by reference, not copied.
        System.gc();
        treatments = list;
    }


    @Override
    public final int getCount() {
        return treatments.size();
    }

    @Override
    public final Object getItem(int position) {
        return treatments.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TipViewHolder holder;
        // A new row is inflated only when there is nothing to recycle. Its two text views are
        // found once and kept in the holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tiplayout, null);

            holder = new TipViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tipid);
            holder.content = (TextView) convertView.findViewById(R.id.tipcontent);
            convertView.setTag(holder);
        } else {
            holder = (TipViewHolder) convertView.getTag();
        }
        // Each MyTreatment must have a non-null treatment, because its methodName is read while
        // the row is bound.
        holder.time.setText(treatments.get(position).doTime);
        holder.content.setText(treatments.get(position).treatment.methodName);
        return convertView;
    }
}
