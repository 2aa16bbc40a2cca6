/*
 * Base class for the app's dialog fragments. On attach it binds the host activity as the action
 * listener and caches the input-method manager. In onCreate it caches the context and inflater for
 * subclasses, and sets a frameless style. The dialog is then built on a transparent window. The
 * back key is handled by the fragment's own key listener, so a subclass can keep the dialog open
 * by setting keyDismissBlocked. canceledOnTouchOutside is read only once, when the dialog is
 * built, so changing it afterwards does not affect that dialog.
 */
package com.telvenor.ic.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import com.telvenor.ic.base.R;

public class BaseDialogFragment extends DialogFragment {

    protected Context context;
    protected LayoutInflater layoutInflater;
    protected InputMethodManager inputMethodManager;

    /**
     * When true, back presses are still consumed but the dialog stays open.
     */
    protected boolean keyDismissBlocked = false;
    protected boolean canceledOnTouchOutside = true;
    /**
     * The host activity cast to the callback; subclasses report button results through it.
     */
    OnActionListener listener;
    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            // The cast is the check: a host that does not implement OnActionListener fails here,
            // and the exception is rethrown with the activity named in its message.
            listener = (OnActionListener) activity;
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnActionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        layoutInflater = getLayoutInflater(savedInstanceState);

        // This is set in onCreate because the style must be in place before onCreateDialog builds
        // the dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FragmentDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent background lets the inflated layout draw its own frame instead of the
        // window default.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        //处理back键事件
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                // The back key always returns true, whether or not it dismisses, so the dialog's
                // default cancel handling never runs for it; other keys return false and pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!keyDismissBlocked) {
                        dismiss();
                    }
                    ret = true;
                }
                return ret;
            }
        });

        return dialog;
    }

    /**
     * The host implements this callback; the tag tells it which dialog sent the bundle.
     */
    public interface OnActionListener {
        void onAction(Bundle args, String tag);
    }

}
