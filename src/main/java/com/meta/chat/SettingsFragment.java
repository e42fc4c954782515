/*
 * Builds the settings screen. Each row in the inflated layout uses this fragment as its click
 * listener, and onClick routes by view id to another activity, a dialog, or the update check.
 * refresh reloads the stored account into the header (name, composed id, avatar), then shows or
 * hides the info icon and the logout row depending on whether the user has an account. The update
 * check dispatches a "getUpdate" request, and its reply arrives in onMessage, which compares the
 * server version with the installed one. The profile row is launched for a result with request
 * code 1000, so onActivityResult can evict the old avatar and redraw the header after an edit.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.NetworkMonitor;
import api.ResponseHandler;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.UpdateInfo;
import app.model.UserInfo;

import util.AppUtil;
import util.DialogHelper;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.meta.chat.view.ConfirmDialog;
import com.qianshoulian.app.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        ResponseHandler.MessageSink {


    /**
     * Rows of the settings layout; each is looked up and given this fragment as click listener in
     * initViewsAndListeners and is not read anywhere else.
     */
    LinearLayout serverLayout,serverSettingLayout,feedbackLayout,
        updateLayout, tipVoiceLayout,aboutLayout,helpLayout,
        switchAccountLayout, settingsAccountLayout,myProfileLayout, voiceLayout;
    TextView  settingsAccountTitle;

    /**
     * Visible when the loaded user has no account and hidden otherwise; it must be found before
     * updateAccountVisibility runs.
     */
    View infoIcon;
    /**
     * Replaced with a fresh UserAccount on every updateUserInfo call, so later reads such as
     * tip_ring in showTipRingDialog use the newest instance.
     */
    UserAccount session;
    String hint = "";
    String tag = "";
	@Override
	public void onClick(View view) {
        Intent intent = new Intent();

       if (view.getId() == R.id.server) {
            intent.setClass(context, MsApplication.getInstance().getVipPayActivityClass());
            startActivity(intent);
        } else if (view.getId() == R.id.serversetting) {
            intent.setClass(context, MsApplication.getInstance().getPayActivityClass());
            startActivity(intent);
        } else if (view.getId() == R.id.feedback) {
            intent = new Intent(context, FeedbackActivity.class);
            startActivity(intent);
        }else if (view.getId() == R.id.voice) {
            intent.setClass(context, ContentsActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.update) {
            checkUpdate();
        } else if (view.getId() == R.id.tipVoiceMode) {
            showTipRingDialog();
        } else if (view.getId() == R.id.about) {
            // The message puts the app name, "V" plus the installed version name, and the support
            // phone string on separate lines.
            new ConfirmDialog(getActivity()).setDialogTitle("关于")
                    .setMessage(getString(R.string.app_name) + "\n版本 V" + AppUtil.getVersionName(getActivity()) + "\n"+getString(R.string.supportphone))
                    .setOkButton("确定", null).show();
        } else if (view.getId() == R.id.switchAccount) {
            // Only the confirm button acts: it opens the login screen without finishing the
            // current activity, and the back button's listener does nothing itself.
            ConfirmDialog dialog = new ConfirmDialog(getActivity()).setDialogTitle("提示");
            dialog.setMessage("是否退出重新登录？");
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startLoginActivity();
                }
            });
            dialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.show();
        } else if (view.getId() == R.id.toAccount) {
            intent.setClass(context, AccountActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.settingsAccount) {
            intent.setClass(context, SettingsAccountActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.myProfile) {
            intent.setClass(context, MyProfileActivity.class);
            // Request code 1000 is matched in onActivityResult, which reloads the avatar and name
            // when the profile screen returns result 1.
            startActivityForResult(intent, 1000);
        } else if (view.getId() == R.id.help) {
            intent.setClass(context, WebActivity.class);
            // The help page address is the API base URL with web/help.html appended; the title
            // extra labels the web screen.
            intent.putExtra("url", ApiConfig.SERVER_BASE_URL+"web/help.html");
            intent.putExtra("title","帮助");
            startActivity(intent);
        } else if (view.getId() == R.id.logoutAccount) {
            startActivity(new Intent(context, LogoffActivity.class));
        }
	}

	private void startLoginActivity() {
		Intent intent = new Intent(context, LoginActivity.class);
		startActivity(intent);

	}

	/**
	 * 检测升级
	 */
	@SuppressLint("ShowToast")
	private void checkUpdate() {
		// While UpdateService reports that it is running, a second check is refused with a toast
		// instead of sending another request.
		if( app.isUpdateServiceRunning() ){
			Toast.makeText(getActivity(), "正在进行更新", Toast.LENGTH_SHORT).show();
		}else{
			requestUpdate();
		}
	}

	@SuppressLint("ShowToast")
	private void requestUpdate() {

		// Without a network no request is sent and no loading view appears, so onMessage is never
		// reached for this attempt.
		if( !NetworkMonitor.getInstance( context ).isNetworkAvailable() ){
			Toast.makeText(getActivity(), "未检测到可用网络,请检查网络设置", Toast.LENGTH_SHORT).show();
			return;
		}

		// The reply to this request is delivered to this fragment's onMessage, which hides the
		// loading view shown just after dispatch.
		ResponseHandler handler = new ResponseHandler(getActivity(), this, "getUpdate");
		ApiTaskManager.getInstance().dispatch(handler);
		showLoading();
	}

    /**
     * The checked item is the stored tip_ring value (default 0, the first item 开启). Picking index
     * 0 stores 0 and any other index stores 1, so the stored value and the list index stay equal.
     * For example, choosing 关闭 (index 1) stores 1, and reopening the dialog checks 关闭 again.
     */
    private void showTipRingDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("新信息提示音")
                .setSingleChoiceItems(new String[] {"开启", "关闭"},
                        session.getInt("tip_ring", 0),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    session.putInt("tip_ring", 0);
                                } else {
                                    session.putInt("tip_ring", 1);
                                }
                                dialog.dismiss();
                            }
                        }).create().show();
    }


	@Override
	protected void initData() {

	}

	@Override
	protected void initViewsAndListeners() {
        // The session must exist before refresh(), because it reads it.
        session = new UserAccount(context);

        infoIcon = findView(R.id.icon_info);

        serverLayout = (LinearLayout) findView(R.id.server);
        serverSettingLayout = (LinearLayout) findView(R.id.serversetting);
        voiceLayout = (LinearLayout) findView(R.id.voice);
        feedbackLayout = (LinearLayout) findView(R.id.feedback);
        updateLayout = (LinearLayout) findView(R.id.update);
        tipVoiceLayout = (LinearLayout) findView(R.id.tipVoiceMode);

        aboutLayout = (LinearLayout) findView(R.id.about);
        helpLayout = (LinearLayout) findView(R.id.help);
        switchAccountLayout = (LinearLayout) findView(R.id.switchAccount);
        settingsAccountLayout = (LinearLayout) findView(R.id.settingsAccount);
        myProfileLayout = (LinearLayout) findView(R.id.myProfile);
        settingsAccountTitle = (TextView) findView(R.id.settingsAccountTitle);

        ((LinearLayout) findView(R.id.toAccount)).setOnClickListener(this);
        myProfileLayout.setOnClickListener(this);
        settingsAccountLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        serverSettingLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        tipVoiceLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        switchAccountLayout.setOnClickListener(this);
        voiceLayout.setOnClickListener(this);
        findView(R.id.logoutAccount).setOnClickListener(this);

        // Runs last because updateUserInfo and updateAccountVisibility write into the views found
        // above.
        refresh();

    }

    /**
     * Public so the owner can redraw the header after account changes; updateUserInfo replaces
     * session first, and updateAccountVisibility then reads that new session.
     */
    public void refresh(){
        updateUserInfo();
        updateAccountVisibility();
    }

    protected void updateUserInfo(){
        session = new UserAccount(context);

        TextView titleTv = (TextView)findView(R.id.userNameTitle);
        titleTv.setText(session.loadUserInfo().getName());
        // The displayed id is PARTNER_ID, then one digit, then the user id, joined as text: a sex
        // value of 384 gives 7 and any other value gives 6. For example, user id 1234 with sex 384
        // shows PARTNER_ID followed by 71234.
        if(session.loadUserInfo().getSex() == 384){
            ((TextView)findView(R.id.iuseridtxt)).setText(ApiConfig.PARTNER_ID+"7"+session.loadUserInfo().getUserId());
        }else{
            ((TextView)findView(R.id.iuseridtxt)).setText(ApiConfig.PARTNER_ID+"6"+session.loadUserInfo().getUserId());
        }

        // 显示用户头像
        try{
            // The avatar URL is built from the stored username. The 5 passed here matches the
            // "px=5&" prefix that onActivityResult uses to evict the cached image. Any exception
            // is swallowed, and the name and id set above stay in place.
            ImageView avatarImg = (ImageView) findView(R.id.photo);
            ImageLoader.getInstance(context).display(avatarImg, UserInfo.buildUserUrl(session.getUsername()),5);
        }catch(Exception e){
            // 头像加载失败时忽略
        }

    }

    /**
     * Needs infoIcon already found and session already loaded, so it must run after
     * initViewsAndListeners has set both.
     */
    protected void updateAccountVisibility() {
        if (!session.loadUserInfo().hasAccount()) {
            infoIcon.setVisibility(View.VISIBLE);
            findView(R.id.logoutAccount).setVisibility(View.GONE);
        } else {
            infoIcon.setVisibility(View.GONE);
            findView(R.id.logoutAccount).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the profile request (1000) with result 1 reloads the header; any other result,
        // including a cancelled return (0), leaves it unchanged.
        if (requestCode == 1000 && resultCode == 1) {
            // 更新用户信息
            try{
                // Removes the in-memory entry keyed by "px=5&" plus the same avatar URL displayed
                // in updateUserInfo, before that method displays the avatar again.
                ImageLoader.getInstance(context).removeMemory("px=5&"+UserInfo.buildUserUrl(session.getUsername()));
                updateUserInfo();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }



	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		return inflater.inflate(R.layout.activity_settings, container, false);
	}

    @Override
    public void onMessage(int code, Object data, String tag) {
        // Hidden before branching so the loading view closes on success and on error alike.
        hideLoading();
        if (code == 1) {
            // Code 1 is success; the reply is parsed from data.toString(), so data must be
            // non-null on this path.
            UpdateInfo updateinfo = new UpdateInfo(data.toString());
            // 检测是否需要更新
            if (!UpdateService.isAppVersionAtLeast(getActivity(), updateinfo.getVersion())) {
                showUpdateDialog(updateinfo);
            } else {
                showToast("没有检查到更新版本");
            }

        }
        else {
            // Every code other than 1 goes to the shared error display.
            showErrorCode(code);
        }
    }

	/**
	 * Shows the server description after the "new version found" text. Confirming passes the
	 * parsed UpdateInfo to UpdateService.startUpdate, and "以后再说" only dismisses the dialog.
	 */
	public void showUpdateDialog(final UpdateInfo updateInfo) {
		ConfirmDialog dialog = new ConfirmDialog(getActivity()).setDialogTitle("更新提示");
		dialog.setMessage("发现新版本！" + updateInfo.getDescription());
		dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UpdateService.startUpdate(getActivity(), updateInfo);
			}
		});
		dialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
		});
		dialog.show();
	}

    private void confirmLogoff(){
        DialogHelper.showConfirmDialog(getActivity(), "确定注销账号吗？\n" +
                        "1.提交注销原因。\n" +
                        "2.审核通过后会自动注销。",
                new Handler.Callback() {
                    public boolean handleMessage(Message msg) {

                        showLoading();
                        ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.MessageSink() {
                            @Override
                            public void onMessage(int code, Object data, String tag) {
                                if(tag.equals("setMsg")){
                                    hideLoading();
                                    if (code == 1) {
                                        Toast.makeText(context, "提交成功，审核通过后会自动注销。", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, "setMsg");
                        handler.putParam("type", 1);
                        handler.putParam("msg", "注销账号（系统）");
                        handler.putParam("username", ApiTaskManager.getInstance().getUserId());
                        ApiTaskManager.getInstance().dispatch(handler);

                        // The return value is passed back to DialogHelper.showConfirmDialog's handler;
                        // the request has already been dispatched either way.
                        return false;
                    }
                }
        );
    }
}
