/*
 * Lets the user report another user. The reported name comes from the "user" intent extra, and the
 * typed text is sent as a "setMsg" request with type 0. The reply returns to onMessage, which
 * shows a success toast and closes the screen when the server answers "1".
 */
package com.meta.chat;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import com.qianshoulian.app.R;

public class ReportActivity extends TitleBarActivity implements View.OnClickListener, ResponseHandler.MessageSink {


    EditText contentEdit;

    Button submitButton;

    /**
     * Replaced in initView by the "user" extra, which is null when the extra is absent.
     */
    String userName = "";

    @Override
    protected void loadData() {

    }

    @Override
    protected boolean shouldInterceptBack() {
        // Closes the screen itself on back and then returns false.
        finish();
        return false;
    }

    @Override
    protected void initView() {
        userName = getIntent().getStringExtra("user");
        showTitle("举报TA");

        contentEdit = (EditText) findViewById(R.id.et_info);
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void onMessage(int code, Object obj, String tag) {
        hideProgress();
        // The success reply must be a numeric string, with "1" meaning the report was accepted;
        // other codes only clear the progress indicator.
        if (code == 1) {
            int result = Integer.valueOf((String)obj);
            if (result == 1) {

                Toast.makeText(this, "举报成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, "举报失败", Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            // An empty report sends nothing and gives no feedback.
            if (!contentEdit.getText().toString().equals("")) {
                showLoading();
                ResponseHandler request = new ResponseHandler(this, this, "setMsg");
                request.putParam("type", 0);
                request.putParam("msg", contentEdit.getText().toString());
                request.putParam("username", userName);
                ApiTaskManager.getInstance().dispatch(request);
            }
        }

    }
}
