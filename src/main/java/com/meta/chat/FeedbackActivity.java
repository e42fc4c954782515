/*
 * Feedback form whose submit button handles several kinds of input. The text is checked in order:
 * a fixed management code opens ManageActivity, and an 18-digit numeric string makes the service
 * send a fixed greeting using that string as the first argument. An empty text only shows a
 * warning. Any other text is posted as a "setMsg" request, and onMessage treats the reply body "1"
 * as success.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends TitleBarActivity implements View.OnClickListener,ResponseHandler.MessageSink {
    EditText inputText;
    Button submitButton;


    @Override
    public void onMessage(int type,Object object,String tag){
        hideProgress();
        if(type != 1) {
            return;
        }
        // The reply body is parsed as an integer, so a non-numeric body makes Integer.valueOf
        // throw a NumberFormatException.
        int result = Integer.valueOf((String)object);
        if(result == 1){
            inputText.setText("");
            Toast.makeText(this, "提交成功，感谢您宝贵的建议。", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.btn_submit:
            String text = inputText.getText().toString();
            // 输入管理口令时进入管理页面
            if(text.equals("MANAGE_CODE_PLACEHOLDER")){
                Intent intent = new Intent(this,ManageActivity.class);
                startActivity(intent);
                return;
            }

            // isNumeric's pattern also accepts an empty string, so the length check is what stops
            // empty input from landing here. An empty text falls through to the warning below.
            if(isNumeric(text)&&text.length()==18){
                app.callback.StatusCallback statusCallback = null;
                String from = text;
                String title = "有缘人";
                String message = "有缘千里来相会";
                if (MsApplication.getInstance().getService() != null) {
                    // The null status callback means no delivery status is reported back, and
                    // nothing is sent when the service is missing.
                    MsApplication.getInstance().getService().sendMessage(from,title,message, statusCallback);
                }
                return;
            }
            if(text.equals("")){
                Toast.makeText(FeedbackActivity.this, "请填写您宝贵的意见", Toast.LENGTH_SHORT).show();
                return;
            }

            showLoading();
            ResponseHandler request = new ResponseHandler(FeedbackActivity.this, FeedbackActivity.this, "setMsg");
            // The request carries type 1, the raw message, and the user id from the task manager.
            request.putParam("type", 1);
            request.putParam("msg", inputText.getText().toString());
            request.putParam("username", ApiTaskManager.getInstance().getUserId());
            ApiTaskManager.getInstance().dispatch(request);

            break;
        }
    }

    @Override
    protected boolean shouldInterceptBack() {
        finish();
        return false;
    }

    @Override
    protected void initView() {
        showTitle("留言建议");

        inputText = (EditText) findViewById(R.id.et_info);
        submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(this);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void loadData() {

    }

    /**
     * "[0-9]*" with matches() needs the whole string to be digits; "" matches, while "12a" and
     * "-1" do not.
     */
    protected boolean isNumeric(String str){
       Pattern pattern = Pattern.compile("[0-9]*");
       Matcher isNum = pattern.matcher(str);
       if( !isNum.matches() )
       {
         return false;
       }
       return true;
    }
    
    
}
