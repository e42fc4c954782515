/*
 * Lets the user start a meet request from a subject, which is entered on a separate edit screen,
 * plus one option from each of three single-choice groups of views. The label of the chosen option
 * in each group is kept in selectedValues. The title-bar button checks the daily quota and then
 * the avatar. It then asks for confirmation, and sendMeetRequest posts a "setMeet" call from that
 * dialog's callback. onMessage handles the reply: on success it records the quota use, stores the
 * meet in chat history and finishes with result 1.
 */
package com.meta.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.FreeQuota;
import app.account.UserAccount;
import app.model.UserInfo;
import app.model.UserSearchResult;
import util.DialogHelper;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

public class MeetLaunchActivity extends TitleBarActivity implements OnClickListener, ResponseHandler.MessageSink {

	private TextView subjectText;
	/**
	 * Same index as the rows of optionIds: each entry holds the text of that group's selected
	 * view, and sendMeetRequest sends entries 0, 1 and 2 as time, fee and plan.
	 */
	String[] selectedValues = new String[3];
	/**
	 * Each inner array is one single-choice group. The third group has four views and the others
	 * have three.
	 */
	private int[][] optionIds = {
			{ R.id.tv_meet_time_1, R.id.tv_meet_time_2, R.id.tv_meet_time_3 },
			{ R.id.tv_meet_pay_1, R.id.tv_meet_pay_2, R.id.tv_meet_pay_3 },
			{ R.id.tv_meet_end_1, R.id.tv_meet_end_2, R.id.tv_meet_end_3,
					R.id.tv_meet_end_4 } };

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	@Override
	protected void initView() {
		subjectText = (TextView) findViewById(R.id.et_subject);
		subjectText.setOnClickListener(this);
		for (int i = 0; i < optionIds.length; i++) {
			for (int j = 0; j < optionIds[i].length; j++) {
				((TextView) findViewById(optionIds[i][j])).setOnClickListener(this);
			}
		}
		// Defaults are the second view of the first two groups and the first view of the third.
		// The texts read below come from these same views, so selectedValues matches the
		// highlighting before any tap.
		findViewById(optionIds[0][1]).setSelected(true);
		findViewById(optionIds[1][1]).setSelected(true);
		findViewById(optionIds[2][0]).setSelected(true);
		selectedValues[0] = ((TextView) findViewById(optionIds[0][1])).getText().toString();
		selectedValues[1] = ((TextView) findViewById(optionIds[1][1])).getText().toString();
		selectedValues[2] = ((TextView) findViewById(optionIds[2][0])).getText().toString();
		showTitle("发起约会");
		setRightButtonText("发起",launchClickListener);
	}
	
	/**
	 * The gates run in order: first the quota check, then hasAvatar, which shows its own upload
	 * prompt when it returns false. Only when both pass does a confirmation dialog appear, and the
	 * request is sent from that dialog's callback.
	 */
	OnClickListener launchClickListener = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			// 一天只能发一次约会。
			if(FreeQuota.canMeet(MeetLaunchActivity.this) == false)
			{
				DialogHelper.showConfirmDialog(MeetLaunchActivity.this, "为保证约会诚意,一天只能发起一次约会哦!今天您已经发过了。", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				});	
				return;
			}
			// 没有头像的话提示先上传头像
			if(hasAvatar())
			{
				DialogHelper.showConfirmDialog(MeetLaunchActivity.this, "为保证约会诚意,一天只能发起一次约会哦!", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						sendMeetRequest();
						return false;
					}
				});	
			}
		}
	};

	@Override
	protected void loadData() {
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_meet_launch);
	}
	
	private void sendMeetRequest() {
		// Only an exactly empty subject is rejected; a subject made of spaces passes.
		if (subjectText.getText().toString().equals("")) {
			showToast("约会主题不能为空");
			return;
		}
		showLoading();
		ResponseHandler handler = new ResponseHandler(this, this, "setMeet");
		handler.putParam("format",
				"{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
		handler.putParam("subject", subjectText.getText().toString());
		handler.putParam("time", selectedValues[0]);
		handler.putParam("fee", selectedValues[1]);
		handler.putParam("plan", selectedValues[2]);
		handler.setCacheMode(5);
		ApiTaskManager.getInstance().dispatch(handler);
	}
	
	private boolean hasAvatar()
	{
		UserAccount account = new UserAccount(this);
		UserInfo user = account.loadUserInfo();
		 
		// When hasAvatar() is false the user is offered the profile screen and false is
		// returned, so no meet dialog follows.
		if(user.hasAvatar() == false)
		{
			DialogHelper.showConfirmDialog(this, "必须上传头像后才能发起约会哦!有头像的约会响应人数会增加5倍。", new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) { 
					Intent intent = new Intent();
					intent.setClass(MeetLaunchActivity.this, MsApplication.getInstance().loadActivityClass("MyProfileActivity"));
					if (ApiConfig.APP_ID.equals("4") || ApiConfig.APP_ID.equals("6")) {
						intent.setClass(MeetLaunchActivity.this, MsApplication.getInstance().loadActivityClass("MainActivity"));
						intent.putExtra("tag", "Me");
					}				
					startActivity(intent);
					return false;
				}
			});
			return false;
		}
		return true;
	}

	@Override
	public void onMessage(int what, Object data, String action) {
		hideProgress();
		// Only a successful setMeet reply (what == 1) does anything more. Any other code leaves
		// the screen open with the loading indicator hidden.
		if (action.equals("setMeet")) {
			if (what == 1) {
				showToast("约会已发起!");
				// The quota is recorded only after the server accepts the meet, so a failed
				// request does not use up the day's launch.
				FreeQuota.recordMeet(this);
				MsApplication.getInstance().getChatHistory().insertMeet(new UserSearchResult(data.toString()));
				Intent requestIntent = new Intent();
				requestIntent.putExtra("meet", data.toString());
				setResult(1, requestIntent);
				finish();
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.et_subject) {
			Intent intent = new Intent(MeetLaunchActivity.this, MeetEditActivity.class);
			startActivityForResult(intent, 1002);
		} else {
			// Scans every group for the tapped id. Once it is found, the inner loop over that same
			// group selects the tapped view, stores its text in selectedValues[i] and deselects
			// the rest, so each group keeps exactly one selection. Example: tapping the third pay
			// view sets selectedValues[1] to its text and clears the other two pay views.
			for (int i = 0; i < optionIds.length; i++) {
				for (int j = 0; j < optionIds[i].length; j++) {
					if (v.getId() == optionIds[i][j]) {
						for (int k = 0; k < optionIds[i].length; k++) {
							if (v.getId() == optionIds[i][k]) {
								findViewById(optionIds[i][k]).setSelected(true);
								selectedValues[i] = ((TextView) findViewById(optionIds[i][k])).getText().toString();
							} else {
								findViewById(optionIds[i][k]).setSelected(false);
							}
						}
						return;
					}
				}
			}
		}
	}

	 @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data){
             // 1002 is the request code onClick uses for the subject editor. Only result code 1
             // replaces the subject text.
             if(requestCode == 1002 && resultCode == 1){
                     try {
                             String subject = data.getStringExtra("subject");
                             subjectText.setText(subject);
                     } catch (Exception e) {
                             e.printStackTrace();
                     }
             }
     }
	
}
