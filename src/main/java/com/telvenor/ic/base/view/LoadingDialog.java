package com.telvenor.ic.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.telvenor.ic.base.R;

/**
 * A small dialog with a spinner and a message, shown while work runs in the background.
 */
public final class LoadingDialog {
    private Dialog dialog;
    private TextView messageText;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        // Back cannot close it; only dismiss() does, so every show needs a matching dismiss.
        dialog.setCancelable(false);
        messageText = (TextView) dialog.findViewById(R.id.text_loading);
    }

    /**
     * Shows the dialog with the given string resource as its message.
     */
    public void show(int textRes) {
        messageText.setText(textRes);
        dialog.show();
    }

    /**
     * Closes the dialog if it is showing.
     */
    public void dismiss() {
        // Checked so a second dismiss, or one before show, does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
