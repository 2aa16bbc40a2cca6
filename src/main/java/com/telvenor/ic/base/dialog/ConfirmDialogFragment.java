/*
 * Two-button confirmation dialog with an optional icon, title and body text; each part is hidden
 * when its value is empty. The public fields are read once in onCreateView, so the caller must set
 * them before the view is created. Both buttons hand the fragment's arguments bundle and tag to
 * the host through onAction and then dismiss the dialog. The OK button first adds a true "btnok"
 * entry to the bundle.
 */
package com.telvenor.ic.base.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.image.DrawableLoader;
import com.telvenor.ic.base.util.TagUtils;

public class ConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String tag = TagUtils.buildTag(ConfirmDialogFragment.class);
    public String content;
    public String title;
    public String imageUrl;
    Bundle arguments;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onClick, which adds to this same bundle and passes it back to the listener.
        arguments = getArguments();
        View contentView = inflater.inflate(R.layout.fragment_notedoublebutton, null);
        final ImageView imageView = (ImageView) contentView.findViewById(R.id.imageview_download_icon);
        // The loader callback either sets the drawable or hides the view on error, which gives the
        // same layout as when no URL is set.
        if (!TextUtils.isEmpty(imageUrl)) {
            new DrawableLoader(context).loadDrawable(imageUrl, new DrawableLoader.ImageLoadCallback() {
                @Override
                public void onLoaded(Drawable drawable) {
                    imageView.setImageDrawable(drawable);
                }

                @Override
                public void onError() {
                    imageView.setVisibility(View.GONE);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) contentView.findViewById(R.id.textview_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        TextView contentText = (TextView) contentView.findViewById(R.id.textview_content);
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        } else {
            contentText.setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            // Cancel sends the bundle without this key, so the host tells the two buttons apart by
            // whether btnok is present and true.
            arguments.putBoolean("btnok", true);
            listener.onAction(arguments, tag);
            dismiss();
        } else if (id == R.id.btn_cancel) {
            listener.onAction(arguments, tag);
            dismiss();
        }
    }
}
