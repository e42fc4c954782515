/*
 * Lets the user pick one of two server choices, optionally clear the saved login, and delete the
 * cache, then restarts from SplashActivity. The two "time" views act as a radio pair that sets
 * selectedHost and selectedUrl, the first "pay" view is an on/off toggle, and the second "pay"
 * view deletes the cache when tapped. The confirm button writes the choice into ApiConfig and the
 * stored prefs; loadData must have created prefs before it is pressed.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.account.UserAccount;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManageActivity extends TitleBarActivity implements View.OnClickListener {
	UserAccount prefs;

	/**
	 * Formats the current time into the new session token when the saved login is cleared.
	 */
	@SuppressLint("SimpleDateFormat") private static SimpleDateFormat dateFormat = new SimpleDateFormat("");

	String selectedHost = "";
	String selectedUrl = "";



	@Override
	protected void initView() {




		((TextView)findViewById(R.id.tv_meet_time_1)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_meet_time_2)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_meet_pay_1)).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_meet_pay_2)).setOnClickListener(this);

		showTitle("");
		setRightButton(R.string.icon_ok, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirming is refused with a toast until one of the two server choices is
				// selected.
				if(!findViewById(R.id.tv_meet_time_1).isSelected()&&!findViewById(R.id.tv_meet_time_2).isSelected()){
					Toast.makeText(ManageActivity.this, "", Toast.LENGTH_SHORT).show();
				}else {

					// The choice takes effect in ApiConfig for the running process and is saved
					// under "url_host", which loadData shows on the next visit.
					ApiConfig.setServerBaseUrl(selectedHost);
					ApiConfig.SERVER_HOST = selectedUrl;
					prefs.putString("url_host",selectedHost);
					prefs.putString("",selectedUrl);
					// With the toggle on, stored credentials are removed and the session token is
					// reset before the app restarts from the splash screen.
					if(findViewById(R.id.tv_meet_pay_1).isSelected()){
						prefs.clearCredentials();
						ApiConfig.SESSION_TOKEN = dateFormat.format(new Date());
					}
					Intent i = new Intent(ManageActivity.this,SplashActivity.class);
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_manage);
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	@Override
	protected void loadData() {
		prefs = new UserAccount(this);
		((TextView)findViewById(R.id.tv_service)).setText("" + prefs.getString("url_host",""));

	}

	@Override
	public void onClick(View v) {

		// The two server views stay mutually exclusive; each tap also replaces both pending
		// values.
		if(v.getId()==R.id.tv_meet_time_1){
			findViewById(R.id.tv_meet_time_1).setSelected(true);
			findViewById(R.id.tv_meet_time_2).setSelected(false);
			selectedHost = "";
			selectedUrl = "mpc7.appserver.example";
		}else if(v.getId()==R.id.tv_meet_time_2){
			findViewById(R.id.tv_meet_time_2).setSelected(true);
			findViewById(R.id.tv_meet_time_1).setSelected(false);
			selectedHost = "";
			selectedUrl = "";
		}
		else if(v.getId()==R.id.tv_meet_pay_1){

			// Flips the toggle; its state is read only when the confirm button is pressed.
			if(findViewById(R.id.tv_meet_pay_1).isSelected()){
				findViewById(R.id.tv_meet_pay_1).setSelected(false);
			}else {
				findViewById(R.id.tv_meet_pay_1).setSelected(true);
			}

		}
		else if(v.getId()==R.id.tv_meet_pay_2){
			// Deletes the whole cache directory on a single tap, with no confirmation.
			File cache = new File(MsApplication.getCachePath());
			MsApplication.getInstance().deleteRecursively(cache);
		}


	}


}
