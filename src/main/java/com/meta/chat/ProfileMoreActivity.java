/*
 * Shows another user's profile under a title bar. setLayout reads the user JSON from the launching
 * intent's "user" extra, titles the screen with the user's name and hands the user to ProfileView
 * with one of its three visibility flags on. Back presses are not intercepted, and the view and
 * data hooks do nothing.
 */
package com.meta.chat;

import android.annotation.SuppressLint;

import app.account.UserAccount;
import app.model.UserInfo;

import com.meta.chat.view.ProfileView;
import com.qianshoulian.app.R;

@SuppressLint("SimpleDateFormat")
public class ProfileMoreActivity extends TitleBarActivity {

	ProfileView profileView;
	
	UserAccount account;

	String userRemark = "";
	String userNote = "";
	
	UserInfo user;

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_profile_ta_more);
		profileView = (ProfileView) findViewById(R.id.profileView);
		account = new UserAccount(this);
		
		String userJson = getIntent().getStringExtra("user");
		user = new UserInfo(userJson);
		showTitle(user.getName());
		profileView.setVisibilityFlags(false, true, false);
		profileView.setUser(user);
	}

	
	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}


	@Override
	protected void initView() {
		
	}


	@Override
	protected void loadData() {
		
	}

}
