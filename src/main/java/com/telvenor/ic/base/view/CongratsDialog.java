/*
 * Builds a titleless dialog from dialog_congrats that its OK button or an outside touch closes.
 */
package com.telvenor.ic.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.telvenor.ic.base.R;

/**
 * The congratulation dialog that MainActivity shows on every fifth day of use.
 */
public final class CongratsDialog {
    public Dialog dialog;

    public CongratsDialog(Context context) {
        dialog = new Dialog(context);
        // Must come before setContentView, which fixes the window's features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_congrats);
        dialog.setCanceledOnTouchOutside(true);
        // Looked up after setContentView, since only then does the dialog hold the button.
        dialog.findViewById(R.id.btn_congrats_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
