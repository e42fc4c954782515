/*
 * Edits a display name in a wrap-sized dialog and passes a non-empty result to onNameSubmitted.
 * Views are inflated and bound in initViews before the input is prefilled with the given name. OK
 * and Cancel both close the dialog.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.qianshoulian.app.R;

public abstract class NameEditDialog extends Dialog {

    Context context;
    EditText nameInput;
    Button okButton;
    Button cancelButton;

    public NameEditDialog(Context context, String name) {
        super(context, R.style.custom_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_profile_name);
        initViews();
        nameInput.setText(name);

        // The window takes its size from the layout's content in both directions.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.et_uname);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uname = nameInput.getText().toString().trim();
                // Input made only of whitespace trims to an empty string and is not submitted. The
                // dialog still closes, so the caller hears nothing back in that case.
                if (uname.equals("") == false) {
                    onNameSubmitted(uname);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }


    public abstract void onNameSubmitted(String name);
}
