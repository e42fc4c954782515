/*
 * Lets the user set an account name and password. onClick validates the three fields, hides the
 * keyboard, dispatches a "setAcc" request and closes the screen. The reply goes to onMessage,
 * which on success updates the stored UserInfo and broadcasts an account_changed action. The
 * username must be an 11-character string beginning with "1", and the password must be 5 to 12
 * characters, typed twice.
 */
package com.meta.chat;

import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.model.UserInfo;

import com.qianshoulian.app.R;

public class SettingsAccountActivity extends TitleBarActivity implements View.OnClickListener, ResponseHandler.MessageSink {

    EditText usernameEdit;

    EditText passwordEdit;

    EditText passwordConfirmEdit;

    Button okButton;

    String username = "";

    String password = "";

    @Override
    protected boolean shouldInterceptBack() {
        return false;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initView() {
        showTitle("账号设置");

        usernameEdit = (EditText)findViewById(R.id.username);
        passwordEdit = (EditText)findViewById(R.id.password);
        passwordConfirmEdit = (EditText)findViewById(R.id.password2);
        okButton = (Button)findViewById(R.id.ok);

        // Caps both password fields at 12 characters; with the minimum of 5 in validateInput this
        // gives the 5 to 12 range named in the toast.
        passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        passwordConfirmEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

        okButton.setOnClickListener(this);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_settings_account);
    }

    @Override
    public void onMessage(int code, Object obj, String tag) {
        // A reply of "1" means saved and "2" that the username is taken. A non-numeric reply
        // throws and is caught below, which shows the retry toast. hideProgress runs for every
        // code.
        if (code == 1 || code == 2) {
            try {
                // Reply codes 1 and 2 are parsed the same way; the parsed number, not the code,
                // picks the branch.
                int result = Integer.valueOf((String)obj);
                if (result == 1) {
                    Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                    UserAccount userAccount = new UserAccount(this);
                    UserInfo userInfo = userAccount.loadUserInfo();
                    // Adds 2 to prostate only while hasAccount() is false, so repeated saves do
                    // not add it again.
                    if (!userInfo.hasAccount()) {
                        userInfo.put("prostate", userInfo.getProstate() + 2);
                    }
                    // Saves the loaded info back even when prostate was not changed.
                    userAccount.saveUserInfo(userInfo);
                    // Receivers of account_changed are notified only after the UserInfo is stored.
                    sendBroadcast(new Intent("com.meta.chat.action.account_changed"));
                } else if (Integer.valueOf((String)obj) == 2) {
                    Toast.makeText(this, "用户名已存在", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "设置失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
        hideProgress();
    }

    private void saveAccount(String username, String password) {
        showLoading();
        // The "setAcc" tag routes the reply to onMessage.
        ResponseHandler request = new ResponseHandler(this, this, "setAcc");
        request.putParam("username", username);
        request.putParam("password", password);
        ApiTaskManager.getInstance().dispatch(request);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            if (validateInput()) {
                InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                // Hides the keyboard using the confirm field's window token before the request is
                // sent.
                imm.hideSoftInputFromWindow(passwordConfirmEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                saveAccount(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                // The screen finishes right after dispatch, without waiting for the reply.
                finish();
            }
        }
    }

    private boolean validateInput() {
        String username = usernameEdit.getText().toString();
        // Since the length must be exactly 11, substring(0, 1) always has a first character to
        // read; a 10-character input fails on length alone.
        if (TextUtils.isEmpty(username) || username.length() != 11 || !username.substring(0, 1).equals("1")) {
            Toast.makeText(this, "账号必须为正确手机号码", Toast.LENGTH_SHORT).show();
            return false;
        }

        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.length() < 5) {
            Toast.makeText(this, "密码为5-12位数字", Toast.LENGTH_SHORT).show();
            return false;
        }

        String passwordConfirm = passwordConfirmEdit.getText().toString();
        // The confirmation must match the password exactly, character for character.
        if (TextUtils.isEmpty(passwordConfirm) || !passwordConfirm.equals(password)) {
            Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
