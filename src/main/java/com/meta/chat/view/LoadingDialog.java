/*
 * Shows a small dialog holding only a spinning progress bar, built in code rather than from a
 * layout. The constructor picks between a dimmed modal window and one that lets touches fall
 * through to the screen behind. createWithCancelMessage always builds the pass-through kind and
 * attaches an optional cancel message.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.qianshoulian.app.R;

public class LoadingDialog extends Dialog {

    private Context context;

    public LoadingDialog(Context context, boolean dim) {
        super(context, R.style.dialog);
        // The context must be stored before setContentView below, because createLayout builds its
        // views with it.
        this.context = context;

        /* if dim is true, the window behind is darkened, otherwise touches pass through the dialog */
        if (dim) {
            getWindow().getAttributes().dimAmount = 0.5f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        setContentView(createLayout());
    }

    private View createLayout() {
        LinearLayout root = new LinearLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(progressBar);
        return root;
    }



    /**
     * Builds a non-dimmed dialog. The cancel message is attached only when cancelable is true, so
     * a non-cancelable dialog has none and back presses leave it open.
     */
    public static LoadingDialog createWithCancelMessage(Context context, boolean cancelable,
            final Message cancelMessage) {
        LoadingDialog dialog = new LoadingDialog(context, false);
        dialog.setCancelable(cancelable);
        if (cancelable)
            dialog.setCancelMessage(cancelMessage);
        return dialog;
    }
}
