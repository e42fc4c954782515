/*
 * Hosts the app's five bottom tabs and sends incoming events to them; each tab's content is a
 * fragment created on first selection by reflection from the tab tag. onCreate makes sure the API
 * manager has an account, builds the tabs in initTabs, applies the launch intent, refreshes the
 * badges, registers changeReceiver for the app's broadcasts and requests update and config data
 * from the server. Broadcasts, server pushes through onResponse and API replies through onMessage
 * then set unread flags in UserAccount, refresh badges, call into fragments found by tag, or show
 * the tip bar and update dialogs. initTabs must run before handleIntent, because handleIntent
 * looks up the tab index in titles and the badge fields are assigned only in initTabs.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.callback.ResultCallback;
import app.model.ChatMessage;
import app.model.JsonItem;
import app.model.ServerMessage;
import app.model.UpdateInfo;

import util.DateFormatter;
import util.Logger;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.meta.chat.view.ConfirmDialog;
import com.meta.chat.view.NoticeView;
import com.qianshoulian.app.R;

import java.util.LinkedHashMap;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ResponseHandler.MessageSink, ResultCallback {
	public static final String tagWall = "Wall";
    public static final String tagMessage = "Message";
    public static final String tagLetterWall = "LetterWall";
    public static final String tagSettings = "Settings";
	/**
	 * Maps tab tag to label; its insertion order fixes the tab order and index that handleIntent
	 * uses, and each key is also the fragment tag and the fragment class-name prefix used in
	 * onTabChanged.
	 */
	LinkedHashMap<String,String> titles;
	/**
	 * Icon drawable per tab, keyed by the same tags as titles, so every titles key needs an entry
	 * here or icons.get returns null when initTabs unboxes it.
	 */
	LinkedHashMap<String, Integer> icons;
	TabHost tabHost;
	MsApplication app;
	TextView messageBadge,letterWallBadge,settingsBadge,meetBadge;
	NoticeView noticeView;
	RelativeLayout tipLayout;
	TextView tipText;
	TextView tipClose;
	/**
	 * Starts on the wall tab and survives between handleIntent calls, so an intent without a "tag"
	 * extra reselects the last chosen tab.
	 */
	private String currentTab = tagWall;
	/**
	 * Time of the back press that last showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long lastBackPress = 0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_main);
		app = (MsApplication) getApplication();
		app.addActivity(this);

		//获取api任务管理类
		if (TextUtils.isEmpty(ApiTaskManager.getInstance().getUserId())) {
			UserAccount acc = new UserAccount(this); 
			ApiTaskManager.getInstance().initAccount(acc);
			if (app.getService() != null) {
				app.getService().setUsername(acc.getUsername());
			}
		}
		
		if (app.getService() != null) {
			// Lets the service report its results back to this activity through the ResultCallback
			// interface.
			app.getService().setResultCallback(this);
		}
		
		tabHost=(TabHost)findViewById(android.R.id.tabhost);
		// setup() is required before tabs are added when the TabHost is found with findViewById
		// rather than hosted by a TabActivity.
		tabHost.setup();
		// The listener is set before initTabs so that adding the first tab, which makes it
		// current, already runs onTabChanged and creates the first fragment.
		tabHost.setOnTabChangedListener(this);

		initTabs();
		
		// Must follow initTabs: it needs titles filled and the tabs added before it can select
		// one.
		handleIntent(getIntent());
		refreshMessageBadge();
		refreshMeetBadge();
        refreshHallBadge();
		hideSettingsBadge();

		// Every action registered here is dispatched in changeReceiver; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("com.meta.chat.action.ta_changed");
		filter.addAction("com.meta.chat.action_updatedownload_complete");
		filter.addAction("com.meta.chat.action.visit_changed");
		filter.addAction("com.meta.chat.action.meet_changed");
		filter.addAction("com.meta.chat.action.app_changed");
		filter.addAction("com.meta.chat.action.account_changed");
		filter.addAction("com.meta.chat.action.uid_changed");
		filter.addAction("com.meta.chat.action.tabclick");
		registerReceiver(changeReceiver, filter);
		//消息提示
		tipLayout = (RelativeLayout)findViewById(R.id.msgTip);
		tipText = (TextView)findViewById(R.id.msgView);
		tipClose = (TextView)findViewById(R.id.close);
		
		// The two requests carry the tags "getUpdate" and "getConfig", which onMessage uses to
		// tell the replies apart.
		ApiTaskManager.getInstance().dispatch(new ResponseHandler(this, this, "getUpdate"));
		ApiTaskManager.getInstance().dispatch(new ResponseHandler(this, this, "getConfig"));
    
	}

	/**
	 * Reads "tag" to pick a tab and "to" to open another screen on top. Example: tag "Message"
	 * with to 2 selects index 3 and starts ChatActivity with the "user" and "name" extras passed
	 * through.
	 */
	private void handleIntent(Intent intent) {
		String tag = intent.getStringExtra("tag");
		
		if (!TextUtils.isEmpty(tag)) {
			currentTab = tag;
		}
		
		// A tag that is not in titles gives -1 and leaves the current tab as it is, while
		// currentTab still holds the new value.
		int index = DateFormatter.indexOf(currentTab, titles.keySet());
		if (index != -1) {
			tabHost.setCurrentTab(index);	
		}
		
		int type = intent.getIntExtra("to", 0);
		// Codes for "to": 1 opens the profile screen, 2 the chat screen and 3 the contents screen;
		// 0 or a missing extra opens nothing.
		if (type > 0) {
			Intent openIntent = new Intent();
			if (type == 1) {
				openIntent.setClass(this, TaProfileActivity.class);
			} else if (type == 2) {
				openIntent.setClass(this, ChatActivity.class);
			} else if (type == 3) {
				openIntent.setClass(this, ContentsActivity.class);
			}
			
			openIntent.putExtra("user", intent.getStringExtra("user"));
			openIntent.putExtra("name", intent.getStringExtra("name"));
			startActivity(openIntent);
		}
		
		// Badges are re-read from the stored flags on every intent, including those arriving
		// through onNewIntent and the tabclick broadcast.
		refreshMeetBadge();
        refreshHallBadge();
	}
	
	private void initTabs() {
		titles = new LinkedHashMap<String,String>();
		titles.put(tagWall, getString(R.string.wall));
		titles.put(tagLetterWall, getString(R.string.wish));
		titles.put("Meet", getString(R.string.meet));
		titles.put(tagMessage, getString(R.string.message));
		titles.put(tagSettings, getString(R.string.settings));

		icons = new LinkedHashMap<String, Integer>();
		icons.put(tagWall, R.drawable.tab_xml_wall);
		icons.put(tagLetterWall, R.drawable.tab_xml_app);
		icons.put("Meet", R.drawable.tab_xml_app);
		icons.put(tagMessage, R.drawable.tab_xml_message);
		icons.put(tagSettings, R.drawable.tab_xml_settings);

		// The TabWidget is reached by position: third child of the TabHost's first LinearLayout,
		// so this depends on the structure of activity_main.
		TabWidget tabWidget = (TabWidget)((LinearLayout)tabHost.getChildAt(0)).getChildAt(2);

		for (String tag : titles.keySet()) {
			// Children of item_tab are read by position: 0 icon, 1 title, 2 badge.
			RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_tab, tabWidget, false);
			TextView titleView = (TextView) itemLayout.getChildAt(1);
			ImageView imageView = (ImageView)itemLayout.getChildAt(0);
			TextView badgeView = (TextView)itemLayout.getChildAt(2);
			
			// Only four tabs keep a reference to their badge; the wall tab's badge view is never
			// shown or changed.
			if (tag.equals(tagMessage)) {
				messageBadge = badgeView;
				messageBadge.setBackgroundResource(R.drawable.tab_icon);
			}
			else if (tag.equals(tagLetterWall)) {
				letterWallBadge = badgeView;
				letterWallBadge.setBackgroundResource(R.drawable.tab_app_icon);
			}
			else if (tag.equals("Meet")) {
				meetBadge = badgeView;
				meetBadge.setBackgroundResource(R.drawable.tab_app_icon);
			}			else if (tag.equals(tagSettings)) {
				settingsBadge = badgeView;
				settingsBadge.setBackgroundResource(R.drawable.tab_settings_icon_war);
			}
			
			imageView.setBackgroundResource(icons.get(tag));
			titleView.setText(titles.get(tag));
			TabHost.TabSpec ts = tabHost.newTabSpec(tag);
			ts.setIndicator(itemLayout);
			// Each tab gets empty content; the visible content is the fragment that onTabChanged
			// places in realtabcontent.
			ts.setContent(new EmptyTabFactory(getBaseContext()));
		    tabHost.addTab(ts);
		}
		
	}


	@Override
	public void onTabChanged(String tag) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		currentTab = tag;

		for (String name : titles.keySet()) {
			Fragment fragment = fm.findFragmentByTag(name);

			if (tag.equalsIgnoreCase(name)) {
				if (fragment == null) {
                    try {
                        fragment = (Fragment) Class.forName("com.meta.chat."+name+"Fragment").newInstance();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    transaction.add(R.id.realtabcontent, fragment, tag);
				} else {
					transaction.show(fragment);
				}
			} else {
				if (fragment != null) {
					transaction.hide(fragment);
				}
			}
		}
		// Allowing state loss lets a tab switch triggered from a broadcast or push after
		// onSaveInstanceState commit without throwing.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Turns each registered broadcast action into badge refreshes or calls on fragments that
	 * already exist.
	 */
	BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("BroadcastReceiver","BroadcastReceiver MainActivity");
			if ("com.meta.chat.action.visit_changed".equals(intent.getAction())) {
				selectMessageTab(1);
			} 
			else if ("com.meta.chat.action.ta_changed".equals(intent.getAction())) {
				selectMessageTab(0);
				refreshMessageBadge();
			} 
			else if ("com.meta.chat.action.app_changed".equals(intent.getAction())) {
                  refreshHallBadge();
			} 
			else if ("com.meta.chat.action.meet_changed".equals(intent.getAction())) {
				refreshMeetBadge();
			} 
			else if ("com.meta.chat.action.account_changed".equals(intent.getAction())) {
				hideSettingsBadge();
				refreshSettings();
			} 
			else if ("com.meta.chat.action.uid_changed".equals(intent.getAction())) {
				selectMessageTab(0);
				// A user id change switches the message fragment to both sub-tabs in turn and
				// refreshes the settings screen and badges.
				selectMessageTab(1);
				refreshSettings();
				refreshMessageBadge();
				hideSettingsBadge();
			}
			else if ("com.meta.chat.action.tabclick".equals(intent.getAction())) {
				// "Hall" has no entry in titles, so it opens HallActivity instead of selecting a
				// tab; any other tag goes through handleIntent like a launch intent.
				if ("Hall".equals(intent.getStringExtra("tag"))) {
					startActivity(new Intent(MainActivity.this, HallActivity.class));
				} else {
					handleIntent(intent);
				}
			}
			else if (UpdateService.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				onUpdateReady();
			}
		}
	};
	
	/**
	 * The badge shows the total unread chat count and is hidden at 0; INVISIBLE keeps the space in
	 * the tab layout.
	 */
	private void refreshMessageBadge() {
		int count = MsApplication.getInstance().getChatHistory().getTotalUnreadCount();
		messageBadge.setText(""+count);
		if (count==0) {
			messageBadge.setVisibility(View.INVISIBLE);
		} else {
			messageBadge.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshMeetBadge() {
		
		// Skips the update while initTabs has not yet assigned the badge.
		if (meetBadge == null) {
			return;
		}
		
		// Only a stored value of exactly 1 shows the badge; the default -1 or any other value
		// hides it. onResponse sets the flag to 1.
		String meet = new UserAccount(this).getInt("meet_unread", -1)==1?"1":"0";
		
		if(meet.equals("1")) {
			meetBadge.setVisibility(View.VISIBLE);
		}else {
			meetBadge.setVisibility(View.INVISIBLE);
		}
	}

    private void refreshHallBadge() {

        // Same as the meet badge, but the hall flag drives the letter wall tab's badge.
        if (letterWallBadge == null) {
            return;
        }

        String hall = new UserAccount(this).getInt("hall_unread", -1)==1?"1":"0";

        if(hall.equals("1")) {
            letterWallBadge.setVisibility(View.VISIBLE);
        }else {
            letterWallBadge.setVisibility(View.INVISIBLE);
        }
    }
	/**
	 * Reloads the stored user info, then hides the settings badge in every case.
	 */
	private void hideSettingsBadge() {
		UserAccount userAccount = new UserAccount(this);
		userAccount.loadUserInfo();
		settingsBadge.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * These helpers return true only when the fragment exists, which happens once its tab has been
	 * opened; fragments never opened are not notified.
	 */
	private Boolean refreshWall() {
		WallFragment wallFrag = (WallFragment)getSupportFragmentManager().findFragmentByTag(tagWall);
		if (wallFrag != null) {
			wallFrag.refresh();
			return true;
		}
		return false;
	}
	
	private Boolean selectMessageTab(int index) {
		MessageFragment msgFrag = (MessageFragment)getSupportFragmentManager().findFragmentByTag(tagMessage);
		if (msgFrag != null) {
			msgFrag.onTabChanged(index);
			return true;
		}
		return false;
	}

	private void refreshSettings() {
		SettingsFragment settingsFrag = (SettingsFragment)getSupportFragmentManager().findFragmentByTag(tagSettings);
		if (settingsFrag != null) {
			settingsFrag.refresh();
		}
	}

	private Boolean sendLetter(ChatMessage msg) {
		LetterWallFragment letterWallFrag = (LetterWallFragment)getSupportFragmentManager().findFragmentByTag(tagLetterWall);
		if (letterWallFrag != null) {
			letterWallFrag.addBottle(msg);
			return true;
		}
		return false;
	}
	
	@Override
	public void onResponse(ServerMessage msg) {
		final int type = msg.getMsgType();
		if (type<2) {//0:chat, 1:visit
			selectMessageTab(type);
		} else if (type == 2) {  //2:letter
			sendLetter(new ChatMessage(msg));
		}

		UserAccount account = new UserAccount(this);
		// A "meet" option of "1" sets the meet flag; otherwise only a type 6 message in room 0
		// sets the hall flag, so one message sets at most one of them.
		if(msg.getOptions().getString("meet").equals("1")) {
			account.putInt("meet_unread", 1);
			refreshMeetBadge();
		}
		else if(msg.getMsgType()==6&&msg.getRoom()==0){
			account.putInt("hall_unread", 1);
			refreshHallBadge();
		}
		
		// Messages from "admin" can grant the wall card, which also clears all chat history and
		// reloads the wall, and can mark the account as VIP.
		if (msg.getTaName().equals("admin")) { //server msg
			
			if (msg.getOptions().getString("card").equals("1")) {//show wall card
				account.putString("hascard", "true");
				MsApplication.getInstance().getChatHistory().clearAllChats();
				refreshWall();
			}
			
			if (msg.getOptions().getString("vip").equals("1")) {
				account.putString("isvip", "true");
			}
			
		}
		// Copied into final locals so the tip bar's click listener can use them after this call
		// returns.
		final String name = msg.getName();
		final String taName = msg.getTaName();
		final int tagType = msg.getTagType();
		final String tagHead = msg.getTagHead();
		final String tagTail = msg.getTagTail();
		
		// The tip bar appears only for types below 6. Tapping the text opens chat for type 0, the
		// profile for type 1 and the letter wall tab for type 2; for types 3 to 5 it opens the
		// profile of tagHead only when tagType is 5 and tagHead is not empty.
		if (type < 6) {
			tipLayout.setVisibility(View.VISIBLE);
			tipText.setText(msg.getDisplayText());
			tipClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tipLayout.setVisibility(View.GONE);
				}
			});
			tipText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (type == 0) { 
						Intent intent = new Intent(MainActivity.this, ChatActivity.class);
						intent.putExtra("name", name);
						intent.putExtra("user", taName);
						startActivity(intent);
					}else if (type == 1){
						Intent intent = new Intent(MainActivity.this ,TaProfileActivity.class);
						intent.putExtra("name", name);
						intent.putExtra("user", taName);
						startActivity(intent);
					} else if (type == 2){
						Intent openIntent = new Intent();
						openIntent.putExtra("tag", MainActivity.tagLetterWall);
						// The intent carries only "tag", so "to" reads as 0 and handleIntent
						// selects the tab without starting another screen.
						handleIntent(openIntent);
					} else if (tagType == 5 &&  !TextUtils.isEmpty(tagHead)) {
						Intent intent = new Intent(MainActivity.this ,TaProfileActivity.class);
						intent.putExtra("user", tagHead);
						intent.putExtra("name", tagTail);
						startActivity(intent);
					}
					// The bar is hidden after any tap, whether or not a screen was opened.
					tipLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis()-lastBackPress) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPress = System.currentTimeMillis();
			} else {
				// Stores "first"=1 before this activity and all activities registered with the
				// application are closed.
				new UserAccount(this).putInt("first", 1);
				finish();
				app.finishAllActivities();
			}

			// Back is consumed in both branches, so the default back behaviour never runs here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(changeReceiver);
		app.removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * The positive button starts the download through UpdateService; the negative button
	 * dismisses, and for a forced update also closes this activity.
	 */
	public void showUpdateDialog(final UpdateInfo info) {
		ConfirmDialog cd = new ConfirmDialog(this).setDialogTitle("");
		cd.setMessage("发现新版本！" + info.getDescription());
		cd.setPositiveButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpdateService.startUpdate(MainActivity.this, info);				
			}
		});
		cd.setNegativeButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (info.isForce()) {
					finish();
				}
			}
		});
		cd.show();
	}

	/**
	 * Uses the UpdateInfo held by the application and does nothing when it is null. A forced
	 * update opens the installer at once and finishes this activity; otherwise the user is asked
	 * first.
	 */
	protected void onUpdateReady() {
        UpdateInfo info = ((MsApplication)getApplication()).getUpdateInfo();
        if (info == null) {
            return;
        }
        if (info.isForce()) {
            Toast.makeText(this, "下载完成，退出程序安装", Toast.LENGTH_SHORT).show();
            startActivity(UpdateService.createInstallIntent(this));
            finish();
        } else {
            showInstallDialog();
        }
	}
	
	protected void showInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("更新包下载完成，退出程序进行安装");
		builder.setTitle("");
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(UpdateService.createInstallIntent(MainActivity.this));
				finish();
			}
		});
		builder.create().show();
	}
	
	@Override
	public void onMessage(int what, Object result, String tag) {
		if (what == 1 && tag.equals("getConfig")) {
			new UserAccount(this).saveConfig(new JsonItem(result.toString()));
		} else if (what == 1) {
			UpdateInfo info = new UpdateInfo(result.toString());
			if (!UpdateService.isAppVersionAtLeast(this, info.getVersion())) {
				showUpdateDialog(info);
			}
		}
	}
}
