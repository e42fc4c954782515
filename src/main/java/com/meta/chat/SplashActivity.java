/*
 * Shows the splash animation, then, once runtime permissions are held, waits three seconds and
 * routes the user. A stored username means auto-login: the account is handed to ApiTaskManager and
 * the main screen opens. Otherwise a "login" request carrying free memory is sent, and onMessage
 * routes by result code to registration, the main screen, or an error display. If permissions are
 * missing, a later grant enters loadData again.
 */
package com.meta.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.model.UserInfo;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.AnimTextView;
import com.qianshoulian.app.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 闪屏页
 *
 */
public class SplashActivity extends BaseActivity implements ResponseHandler.MessageSink {

	AnimTextView animText;

	@Override
	public void onMessage(int code, Object data, String tag) {

		switch( code ){
		case -3:
			startActivity(new Intent(this, RegistActivity.class));
			break;
		case 1:

			UserInfo user = new UserInfo(data.toString());
			// As on the auto-login path, the returned username is given to the service only when
			// getService() returns one.
			if (getService() != null) {
				getService().setUsername(user.getUsername());
			}
			Intent i = new Intent();
			i.setClass(this, MsApplication.getInstance().getMainActivityClass());
			startActivity(i);

			break;
		default:
			showErrorCode(code);
			break;
		}


	}



	@Override
	protected void initView() {
		animText = (AnimTextView) findViewById(R.id.anim);
		animText.performClick();
		MobclickAgent.updateOnlineConfig(this); // 友盟在线参数
	}

 	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_splash);
	}

    @Override
    protected void loadData() {

		// Without the permissions nothing is scheduled: checkPermissions asks for them and calls
		// loadData again on grant, so the delay starts only then. If they are denied, no route is
		// taken.
		if( checkPermissions(this) ){
			final UserAccount account = new UserAccount(this);

			// The 3000 ms delay keeps the splash on screen; the account object is built before the
			// delay, but hasUsername is checked only when the delay ends.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (account.hasUsername()) {
						// 有自动登录帐号
						ApiTaskManager.getInstance().initAccount(account);
						if (getService() != null) {
							getService().setUsername(account.getUsername());
						}
						Intent i = new Intent();
						i.setClass(SplashActivity.this, MsApplication.getInstance().getMainActivityClass());
						startActivity(i);
						finish();

					} else { // 无自动登录帐号
						ResponseHandler h = new ResponseHandler(SplashActivity.this, SplashActivity.this, "login");
						// Free memory is sent in KB as a decimal string.
						h.putParam("mem", getAvailableMemory());
						ApiTaskManager.getInstance().dispatch(h);
					}
				}
			}, 3000);
		};
    }

	// 获取可用内存大小
	private String getAvailableMemory() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Shifting right by 10 divides bytes by 1024; for example, 3,221,225,472 bytes gives
		// "3145728".
		return "" + (mi.availMem >> 10); // 单位KB
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	private boolean checkPermissions(Context context) {
		// All three permissions must be held to continue; the request below asks for the same
		// three and supplies a rationale with quit and open-permission buttons.
		if (PermissionsUtil.hasPermission(context, new String[]{android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
			return true;
		}
		PermissionsUtil.TipInfo rationale = new PermissionsUtil.TipInfo("提示:","需要获取手机状态信息权限","退出","打开权限");
		PermissionsUtil.requestPermission(context, new PermissionListener() {
			@Override
			public void permissionGranted(@NonNull String[] permision) {
				Toast.makeText(context, "权限被允许，你可以正常使用了", Toast.LENGTH_LONG).show();
				loadData();
			}

			@Override
			public void permissionDenied(@NonNull String[] permision) {
				Toast.makeText(context, "您拒绝了获取手机状态信息权限，无法正常使用软件", Toast.LENGTH_LONG).show();
			}
		},new String[]{android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, rationale);
		// Returns false right after asking, because the grant result arrives later through the
		// listener.
		return false;
	}

}
