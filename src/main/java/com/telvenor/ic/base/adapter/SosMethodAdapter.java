/*
 * Lists the methods of one SosInfo by reading its method array directly, so the row count and
 * positions follow that array. Each row shows the method's name and an icon that
 * TreatmentImageHelper picks from the method's type and ID. Each row also gets a background by its
 * place in the list: first, last or middle.
 */
package com.telvenor.ic.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosMethod;
import com.telvenor.ic.base.util.TreatmentImageHelper;

/**
 * SOS的问题调理方式适配器
 */
public final class SosMethodAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private SosInfo sosInfo;

    /**
     * 该角标的Method
     *
     * @param position 角标
     * @return Method
     */
    public final SosMethod getMethod(int position) {
        // There is no bounds check, so a position outside the method array throws
        // ArrayIndexOutOfBoundsException.
        return sosInfo.method[position];
    }

    public SosMethodAdapter(Context context, SosInfo si) {
        inflater = LayoutInflater.from(context);
        sosInfo = si;
    }

    @Override
    public final int getCount() {
        return sosInfo.method.length;
    }

    @Override
    public final Object getItem(int position) {
        return getMethod(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        SosMethod item = sosInfo.method[position];
        if (convertView == null) {
            // Inflated without a parent; the views are found once here and kept in the holder for
            // reuse.
            convertView = inflater.inflate(R.layout.list_sos_method, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.methodtitle);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The background is set on every bind because a recycled row may still carry another
        // position's background.
        int count = sosInfo.method.length;

        // The first-position test comes before the last-position test. With three methods the rows
        // are first, middle and last. With one method the single row gets the first background.
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.sosmethod_list_first_background);
        } else if (count == position + 1) {
            convertView.setBackgroundResource(R.drawable.sosmethod_list_last_background);
        } else {
            convertView.setBackgroundResource(R.drawable.sos_treatment_background);
        }

        // A new helper is created for every bind. It sets the icon from the method's type and ID.
        TreatmentImageHelper imageHelper = new TreatmentImageHelper();
        imageHelper.setIconBackground(holder.logo, item.type, item.ID);
        holder.title.setText(item.name);
        return convertView;
    }

    /**
     * Holds the two views found once per inflated row, so recycled rows skip findViewById.
     */
    final class ViewHolder {
        TextView title;
        ImageView logo;
    }
}
