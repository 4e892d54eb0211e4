package com.lordavia.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A question with one positive button. The button runs its listener and dismisses; back or a
 * touch outside only dismisses.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(true);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }

    public void setPositiveButton(int resId, final View.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, getContext().getText(resId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(getButton(BUTTON_POSITIVE));
            }
        });
    }
}
