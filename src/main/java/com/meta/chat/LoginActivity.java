/*
 * Logs in with a username and password. onClick checks both fields locally and dispatches a
 * "getAcc" request, and the reply comes back to onMessage, since this activity is its own
 * MessageSink. On code 1 it parses the user, broadcasts a uid change, updates the service's
 * username and starts the next activity. Any other code shows an error.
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

import app.model.UserInfo;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

public class LoginActivity extends TitleBarActivity implements View.OnClickListener, ResponseHandler.MessageSink {

	EditText	usernameInput;
	EditText	passwordInput;
	Button		loginButton;

	@Override
	protected void initView() {
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		// Together with the minimum in checkInput, the accepted length is 5 to 12 characters.
		passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		usernameInput.requestFocus();
		showTitle("登录");
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_login);
	}

	@Override
	public void onClick(View view) {
		if (view == loginButton) {
			if (checkInput()) {
				showLoading();
				ResponseHandler handler = new ResponseHandler(this, this, "getAcc");
				handler.putParam("acc", usernameInput.getText().toString());
				handler.putParam("password", passwordInput.getText().toString());
				ApiTaskManager.getInstance().dispatch(handler);
			}
		}
	}

	public void showKeyboard() {
		// Only asks for the soft keyboard when a focused view exists and is attached to a window.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getCurrentFocus(), 0);
		}
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	private boolean checkInput() {
		if (TextUtils.isEmpty(usernameInput.getText().toString())) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		String passwd = passwordInput.getText().toString();
		if (TextUtils.isEmpty(passwd)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Short passwords are rejected locally with the same message as a wrong password, so no
		// request is sent.
		if (passwd.length() < 5) {
			Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onMessage(int code, Object message, String what) {
		if (code == 1) {
			UserInfo userInfo = new UserInfo(message.toString());
			// Listeners learn of the new account before the service username is set.
			sendBroadcast(new Intent("com.meta.chat.action.uid_changed"));
			if (getService() != null) {
				getService().setUsername(userInfo.getUsername());
			}
			setResult(RESULT_OK);
			Intent intent = new Intent();
			intent.setClass(this, MsApplication.getInstance().getMainActivityClass());
			// Overrides the class set on the line above, so when APP_ID is "1" the next screen is
			// HelloLoginActivity instead of the main activity.
			if (ApiConfig.APP_ID.equals("1")) {
				intent.setClass(this, MsApplication.getInstance().loadActivityClass("HelloLoginActivity"));
			}
			startActivity(intent);
		} else {
			showErrorCode(code);
		}
		// Runs on both the success and the error path.
		hideProgress();
	}
}
