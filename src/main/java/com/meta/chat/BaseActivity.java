/*
 * Base for the app's screens. onCreate registers the activity with the MsApplication and then runs
 * init, which calls the subclass hooks setLayout, initView and loadData in that order, so views
 * exist before data is bound. Each subclass also decides through shouldInterceptBack whether the
 * back key is swallowed. The class owns one lazily built loading dialog that showLoading,
 * showProgress and hideProgress share. It locks the screen to portrait on every resume, reports
 * resume and pause to MobclickAgent, and in onDestroy unregisters from the application and drops
 * the dialog.
 */
package com.meta.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.qianshoulian.app.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

	protected Dialog progressDialog;
	protected MsApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// app is assigned before init, so the subclass hooks can already call getService or use
		// app.
		app = (MsApplication) getApplication();
		app.addActivity(this);
		
		// init runs inside onCreate after super, so setLayout must call setContentView before
		// initView looks up views.
		init();
	}
	
	public MsService getService(){
		return app.getService();
	}
	
	protected void init(){
		setLayout();
		initView();
		loadData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press, so the default finish never runs.
		if(keyCode == KeyEvent.KEYCODE_BACK&&shouldInterceptBack()){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void showLoading(){
		showProgress(this);
	}
	
	public void showProgress(Context context) {
		// The dialog is built once and then reused. It is not built while the activity is
		// finishing, and if none existed before, nothing is shown.
		if(!isFinishing()&&progressDialog==null)
			progressDialog =  createProgressDialog(context, getString(R.string.loading));
		if(progressDialog != null) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		// Only dismisses. The dialog object is kept for the next showProgress, and only onDestroy
		// clears it.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Maps a server result code to a long toast. Codes not listed here show nothing.
	 */
	public void showErrorCode(int code){
		switch(code){
		case -3:{
			showToast(getString(R.string.str_invalid_account));
		}break;
		case 4:{
			showToast(getString(R.string.str_empty));
		}break;
		case 9:{
			showToast(getString(R.string.str_not_login));
		}break;
		case 0:{
			showToast(getString(R.string.str_failed));
		}break;
		case 11:{
			showToast(getString(R.string.str_net_failed));
		}
		// falls through
		case 2:{
			showToast("");
		}break;
		case 12:{
			showToast(getString(R.string.str_net_timeout));
		}break;
		default:{
			
		}break;
		}
	}
	
	protected abstract void initView();
	protected abstract void setLayout();
	protected abstract void loadData();
	protected abstract boolean shouldInterceptBack();
	
	public void showToast(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * A subclass returns true to have onStart record its class and intent extras with the
	 * application through setTarget.
	 */
	protected Boolean isTrackingEnabled() {
		return false;
	}
	
	/**
	 * Sends a request tagged "click" that carries the given key. The sink ignores every reply.
	 */
	protected void sendClickEvent(String key) {
		ResponseHandler respHandler = new ResponseHandler(this, new ResponseHandler.MessageSink() {
			
			@Override
			public void onMessage(int type, Object obj, String tag) {
			}
		}, "click");
		
		respHandler.putParam("key", key);
		ApiTaskManager.getInstance().dispatch(respHandler);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(this.isTrackingEnabled()) {
			app.setTarget(getClass(), getIntent().getExtras());
		}
	}

	@Override
	protected void onResume() {
		// Orientation is requested only when it differs, and this happens before super.onResume.
		if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		hideKeyboard();
	}

	protected String getUrlPattern(){
		return ".*";
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Mirrors addActivity in onCreate. The dialog is dismissed and nulled so it cannot outlive
		// the window.
		app.removeActivity(this);
		
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	public void hideKeyboard() {
		// getCurrentFocus is null when no view has focus, and then there is no window token to
		// hide the keyboard from.
		if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Inflates dialog_progress, starts the rotate animation on its image and sets the tip text.
	 * The dialog's content is the inner dialog_view layout, filled to its parent.
	 */
	private Dialog createProgressDialog(Context context, String progressInfo) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceImageView = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		
		spaceImageView.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(progressInfo);

		Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);
		// Back dismisses the dialog even though setCancelable(false) below turns off normal back
		// cancelling. Returning false lets the key pass on.
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}

				return false;
			}
		});
		loadingDialog.setCancelable(false);// 不可以用"返回键"取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}
}
