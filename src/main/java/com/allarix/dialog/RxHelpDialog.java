/*
 * Shows the dialog_help layout in a dialog with no title; its close button dismisses it.
 */
package com.allarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.allarix.rxdrone.R;

/**
 * The how-to dialog: the steps of a first flight as plain text.
 */
public class RxHelpDialog extends Dialog {

    public RxHelpDialog(Context context) {
        super(context);
        // Requesting the title feature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help);
        findViewById(R.id.how_to_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
