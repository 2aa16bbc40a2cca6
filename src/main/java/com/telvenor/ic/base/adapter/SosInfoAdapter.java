/*
 * Shows a list of SosInfo in a list view, one row per entry, with only the entry's name shown in
 * the sostitle text view of the list_sos layout. The list is held by reference, so the row count
 * and content follow the caller's list.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;

import java.util.List;

/**
 * SOS的问题适配器
 */
public final class SosInfoAdapter extends BaseAdapter {

    @Override
    public final Object getItem(int position) {
        // Positions follow the list directly, and an index outside the list throws.
        return sosInfos.get(position);
    }


    private LayoutInflater inflater;
    private List<SosInfo> sosInfos;


    public SosInfoAdapter(Context context, List<SosInfo> items) {
        inflater = LayoutInflater.from(context);
        sosInfos = items;
    }


    @Override
    public final int getCount() {
        return sosInfos.size();
    }


    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // The TextView is stored as the row's tag, so a recycled row skips the findViewById
        // lookup.
        if (convertView == null) {
            // Inflated without a parent, so the row is not attached here. The list view adds it.
            convertView = inflater.inflate(R.layout.list_sos, null);
            tv = (TextView) convertView.findViewById(R.id.sostitle);
            convertView.setTag(tv);
        } else {
            tv = (TextView) convertView.getTag();
        }
        SosInfo item = sosInfos.get(position);

        tv.setText(item.name);
        return convertView;
    }

}
