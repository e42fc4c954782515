/*
 * Closes the user's account after the password is entered again. onClick validates the password
 * locally and dispatches a "logoff" request with it, and the reply returns to onMessage. On code 1
 * the stored credentials are cleared and every activity is finished; any other code shows an
 * error.
 */
package com.meta.chat;

import android.content.Context;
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

import com.qianshoulian.app.R;

public class LogoffActivity extends BaseActivity implements View.OnClickListener, ResponseHandler.MessageSink {

	EditText	usernameInput;
	EditText	passwordInput;
	Button		logoffButton;

	@Override
	protected void initView() {
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		// Same 5 to 12 character rule as login: this filter caps the length, and checkInput sets
		// the minimum.
		passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		// The button keeps the login layout id R.id.login.
		logoffButton = (Button) findViewById(R.id.login);
		logoffButton.setOnClickListener(this);
		usernameInput.requestFocus();
		setTitle("注销");
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_logoff);
	}

	@Override
	public void onClick(View view) {
		if (view == logoffButton) {
			if (checkInput()) {
				showLoading();
				ResponseHandler handler = new ResponseHandler(this, this, "logoff");
				// Only the password is sent; the username field is neither checked nor read here.
				handler.putParam("accpw", passwordInput.getText().toString());
				ApiTaskManager.getInstance().dispatch(handler);
			}
		}
	}

	public void showKeyboard() {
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
		String passwd = passwordInput.getText().toString();
		if (TextUtils.isEmpty(passwd)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Rejected locally, without a request, when the password has fewer than 5 characters.
		if (passwd.length() < 5) {
			Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onMessage(int code, Object message, String what) {
		if (code == 1) {
			UserAccount userAccount = new UserAccount(LogoffActivity.this);
			// Credentials are cleared before the activities close, so nothing reopens with the old
			// login.
			userAccount.clearCredentials();
			this.app.finishAllActivities();
		} else {
			showErrorCode(code);
		}
		// Runs on both the success and the error path.
		hideProgress();
	}
}
