/*
 * Shows and edits the signed-in user's own profile. loadData sends a "getUserInfo" call with a
 * field template. onMessage parses the reply into currentUser, fills the photo view, profile view
 * and the name, id and sex labels, and keeps the raw string for the two edit screens. A rename
 * goes through a dialog and a "setUserinfo" call; a successful reply saves the name and sets the
 * activity result. The static helpers select spinner items by option name, label, category id or
 * area, and join option texts into a label.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.db.AreaDao;
import app.model.Category;
import app.model.FilterOption;
import app.model.UserInfo;
import util.Logger;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.CustomSpinner;
import com.meta.chat.view.NameEditDialog;
import com.meta.chat.view.ProfileView;
import com.meta.chat.view.ProfileViewPhoto;
import com.qianshoulian.app.R;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MyProfileActivity extends TitleBarActivity implements OnClickListener,
		ResponseHandler.MessageSink {

	private TextView nameText;
	private TextView editNameView;
	private TextView userIdText;
	private TextView sexText;

	private TextView spareTextView1;
	private TextView spareTextView2;
	private TextView spareTextView3;

	UserInfo currentUser;
	ProfileViewPhoto photoView;
	ProfileView profileView;

	UserAccount userStore;
	/**
	 * Holds the name submitted in the rename dialog. Both onMessage and the photo listener put it
	 * into the result intent, and it stays empty until a rename is submitted.
	 */
	String updatedName = "";
	/**
	 * The raw profile reply string. It is passed unchanged to both edit screens and is replaced by
	 * the string they return.
	 */
	String userInfoJson = "";
 
	
	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	@Override
	protected void initView() {
		nameText = (TextView) findViewById(R.id.tv_uname);
		editNameView = (TextView) findViewById(R.id.iv_edit_name);
		editNameView.setOnClickListener(this);
		userIdText = (TextView) findViewById(R.id.iuseridtxt);
		sexText = (TextView) findViewById(R.id.sextxt);

		profileView = (ProfileView) findViewById(R.id.profileView);
		profileView.setOnClickListenerEdit(this);
		profileView.setVisibilityFlags(true, true, true);

		photoView = (ProfileViewPhoto) findViewById(R.id.profileViewPhoto);

		// The photo view starts its activities through this activity. Their results reach
		// onActivityResult, which forwards every result to photoView.
		photoView.setPhotoChangedListener(new ProfileViewPhoto.PhotoChangedListener() {

			@Override
			public void onPhotoChanged(String photoUrl) {
				// A changed photo sets result code 1 with a name extra. That extra is updatedName,
				// which is empty unless a rename was submitted earlier.
				Intent intent = new Intent();
				intent.putExtra("name", updatedName);
				setResult(1, intent);
			}

			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				MyProfileActivity.this.startActivityForResult(intent, requestCode);
			}
		});
		userStore = new UserAccount(this);

		showTitle("我的资料");
		setRightButton(R.string.icon_cart, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyProfileActivity.this, MsApplication
						.getInstance().getPayPackageActivityClass());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_profile);
	}

	@Override
	protected void loadData() {
		showLoading();
		requestUserInfo();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_edit_name) {
			// The label shows the new name as soon as it is submitted. The reply only decides
			// whether the name is saved in userStore and returned as the result; on failure a
			// toast appears and the label keeps the submitted name.
			new NameEditDialog(this, nameText.getText().toString()) {
				@Override
				public void onNameSubmitted(String name) {
					updatedName = name;
					ResponseHandler handler = new ResponseHandler(MyProfileActivity.this,
							MyProfileActivity.this, "setUserinfo");
					handler.putParam("name", name);
					handler.putParam("format", ApiConfig.USER_FULL_TEMPLATE);
					ApiTaskManager.getInstance().dispatch(handler);
					nameText.setText(name);
				}
			}.show();
		} else if (v.getId() == R.id.iv_edit_me) {
			// Both edit screens use request code 1000 and receive the same raw profile, so
			// onActivityResult handles their results identically.
			Intent intent = new Intent(this, MyProfileEditActivity.class);
			intent.putExtra("userInfo", userInfoJson);
			startActivityForResult(intent, 1000);
		} else if (v.getId() == R.id.iv_edit_ta) {
			Intent intent = new Intent(this, TaProfileEditActivity.class);
			intent.putExtra("userInfo", userInfoJson);
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	public void onMessage(int what, Object data, String action) {
		hideProgress();
		// Any exception while handling a reply, such as an unparsable profile string, is logged
		// and stops the remaining view updates for that reply.
		try {
			if (action.equals("setUserinfo")) {
				if (what == 1) {
					nameText.setText(updatedName);
					userStore.putString("name", updatedName);
					Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
					Intent requestIntent = new Intent();
					requestIntent.putExtra("name", updatedName);
					setResult(1, requestIntent);
				} else {
					Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals("getUserInfo")) {
				if (what == 1) {
					userInfoJson = data.toString();
					currentUser = new UserInfo(data.toString());
					photoView.setUserPhoto(currentUser);
					profileView.setUser(currentUser);

					nameText.setText(currentUser.getName());

					// The shown id is APP_ID, then a digit chosen by sex, then the user id. With
					// APP_ID "4" and user id 123, sex 384 shows "47123" and 男; any other sex value
					// shows "46123" and 女.
					if (currentUser.getSex() == 384) {
						userIdText.setText(ApiConfig.APP_ID + "7"
								+ currentUser.getUserId());
						sexText.setText("男");

					} else {
						userIdText.setText(ApiConfig.APP_ID + "6"
								+ currentUser.getUserId());
						sexText.setText("女");
					}
				}
			}
		} catch (Exception e) {
			Logger.error("MyProfileActivity", "processData() :" + e.toString());
		}
	}

	/**
	 * Sends its request with no cache mode. reloadProfile sends the same action and the same
	 * template, so a change to either template has to be copied to the other for both replies to
	 * parse alike.
	 */
	private void requestUserInfo() {
		ResponseHandler handler = new ResponseHandler(this, this, "getUserInfo");
		handler.putParam("username", ApiTaskManager.getInstance().getUserId());
		String format = "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}";

		handler.putParam("format", format);
		ApiTaskManager.getInstance().dispatch(handler);

	}

	public void reloadProfile(int history) {
		ResponseHandler handler = new ResponseHandler(this, this, "getUserInfo");
		handler.putParam("username", ApiTaskManager.getInstance().getUserId());
		String format = "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}";
		handler.putParam("format", format);
		// The history argument goes directly to setCacheMode.
		handler.setCacheMode(history);
		ApiTaskManager.getInstance().dispatch(handler);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// Only result code 1 from a 1000 request replaces userInfoJson and the profile view.
			// Every result, this one included, is then passed on to photoView.
			if (requestCode == 1000 && resultCode == 1) {
				userInfoJson = data.getStringExtra("u");
				currentUser = new UserInfo(userInfoJson);
				profileView.setUser(currentUser);
			}
			photoView.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares each item's option name with code and selects the first match; if nothing matches,
	 * the selection stays as it was. The items must be FilterOption objects, or the cast throws.
	 */
	public static void selectSpinnerByCode(CustomSpinner spinner, String code) {
		for (int k = 0; k < spinner.getAdapter().getCount(); k++) {
			if (((FilterOption) spinner.getAdapter().getItem(k)).getOptionName().equals(code)) {
				spinner.setSelection(k);
				break;
			}
		}
	}

	/**
	 * Empty, "0" and "-1" select the first item, and "300" selects the last (with 10 items,
	 * position 9). Any other label selects the first item whose toString equals it, and no match
	 * leaves the selection unchanged.
	 */
	public static void selectSpinnerByLabel(CustomSpinner spinner, String label) {
		if (TextUtils.isEmpty(label) || label.equals("0") || label.equals("-1")) {
			spinner.setSelection(0);
		} else if (label.equals("300")) {
			// "300" selects the last item
			spinner.setSelection(spinner.getAdapter().getCount() - 1);
		} else {
			String itemLabel;
			for (int k = 0; k < spinner.getAdapter().getCount(); k++) {
				itemLabel = spinner.getAdapter().getItem(k).toString();
				if (itemLabel.equals(label)) {
					spinner.setSelection(k);
					break;
				}
			}
		}
	}

	public static void selectSpinnerById(CustomSpinner spinner, int id) {
		// Does nothing for a null spinner, a null adapter or an id of -1. Items are cast to
		// Category and matched by category id, and the first match wins.
		if (spinner != null && id != -1 && spinner.getAdapter() != null) {
			for (int position = 0; position < spinner.getAdapter().getCount(); position++) {
				final Category current = (Category) spinner.getAdapter().getItem(position);
				if (current.getCategoryId() == id) {
					spinner.setSelection(position);
					Logger.info("Area set selection", spinner.getSelectedItem().toString()
							+ " pos:" + position + " id:" + id);
					break;
				}
			}
		}
	}

	public static void selectAreaSpinner(Context context, CustomSpinner areaSpinner, int userAreaId) {
		final AreaDao manager = new AreaDao(context);
		// Ids -1 and 0 select the first item. Otherwise the area is looked up, and when its parent
		// id is above 0 the parent's category id is selected instead. Example: an area whose
		// parent id is 12 selects the item with the category id of area 12.
		if (userAreaId == -1 || userAreaId == 0) {
			areaSpinner.setSelection(0);
		} else {
			final Category userArea = manager.queryArea(userAreaId);
			// Select the parent area if there is one
			if (userArea.getParentId() > 0) {
				selectSpinnerById(areaSpinner, manager.queryArea(userArea.getParentId())
						.getCategoryId());
			} else {
				selectSpinnerById(areaSpinner, userArea.getCategoryId());
			}
		}

	}

	public static void setJoinedText(TextView textView, List<FilterOption> options) {
		String joinedText = "";
		// Each option's text is followed by one space, so the result ends with a space. Options A
		// and B give "A B ", and an empty list gives an empty string.
		for (int j = 0; j < options.size(); j++) {
			joinedText = joinedText + options.get(j).toString() + " ";
		}
		textView.setText(joinedText);
	}
}
