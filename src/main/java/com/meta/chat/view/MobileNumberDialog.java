/*
 * Edits a mobile number in a small wrap-sized dialog and hands a valid entry to the subclass
 * through onSubmit. The constructor inflates the layout, then wires the buttons in initViews, and
 * only then fills the input, because the field is assigned there. OK and Cancel both close the
 * dialog.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.qianshoulian.app.R;

public abstract class MobileNumberDialog extends Dialog {

    Context context;
    EditText mobileInput;
    Button okButton;
    Button cancelButton;

    public MobileNumberDialog(Context context, String mobile) {
        super(context, R.style.custom_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_mobile_number);
        initViews();
        mobileInput.setText(mobile);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

    }

    private void initViews() {
        mobileInput = (EditText) findViewById(R.id.et_uname);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileInput.getText().toString().trim();
                // Only a trimmed entry of exactly 11 characters is submitted, and only its length
                // is checked, not whether the characters are digits. A 10-character entry is
                // dropped without notice, and the dialog closes either way.
                if (mobile.length() == 11) {
                    onSubmit(mobile);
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


    public abstract void onSubmit(String mobile);
}
