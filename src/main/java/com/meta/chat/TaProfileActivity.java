/*
 * Shows another member's profile: it asks the server for that member's details with a getUserInfo
 * request built from a field template, then fills the header, the profile view and the photo grid
 * in onMessage, which receives the reply of every request this screen sends. A relation row per
 * member from RelateDao holds whether a greeting was sent, the follow state, the block label and
 * whether photos were requested. initView reads that row or creates it, and the greet, follow,
 * block and photo-request actions update it, so the buttons reflect earlier choices. Each
 * successful profile reply calls initView again, so the row, the menu labels and the album adapter
 * are rebuilt for whichever member the reply names. The next button steps through a browse list
 * shared through MsApplication, or lets the server pick when that list is empty.
 */
package com.meta.chat;

import app.db.RelateDao;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.FreeQuota;
import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.JsonItem;
import app.model.ProductItem;
import app.model.UserInfo;
import app.model.UserRelation;

import util.DialogHelper;
import util.Logger;

import com.meta.chat.adapter.ImageGridAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ChoiceDialog;
import com.meta.chat.view.ConfirmDialog;
import com.meta.chat.view.GiftRecord;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.PraiseDialog;
import com.meta.chat.view.ProfileView;
import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.List;

public class TaProfileActivity extends TitleBarActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		ResponseHandler.MessageSink {
	/**
	 * In onMessage the three date and contact views get real values only for VIP viewers and an
	 * upgrade prompt otherwise; onClick opens the VIP payment screen when a non-VIP viewer taps
	 * them.
	 */
	private TextView profileLoginDateView, incomeView, heightView, areaView,
			ageView, contactInfoView, loginDateView;
	private TextView praiseButton, blacklistReportButton, giftButton,
			chatButton, attButton, nextButton;

	private ProfileView profileView;
	private ImageView headImage;

	/**
	 * Username of the member on screen; it starts from the "user" intent extra and is overwritten
	 * by the reply's username and by the next button, so every later request targets the member
	 * now shown.
	 */
	private String targetUsername = "";
	private String targetName = "";
	UserInfo userInfo;

	private ImageGridAdapter albumAdapter;

	/**
	 * Grid entries in order: the avatar key ("U" plus username) or "nopic", then up to three album
	 * items, then possibly the "obtain_photo" placeholder; initView replaces this list and its
	 * adapter on every reload.
	 */
	List<String> albumPhotos = new ArrayList<String>();;
	private ModifyGridView albumGridView;

	RelateDao profileCache;
	/**
	 * Relation row for the target, scoped to the logged-in user id; initView loads it or inserts a
	 * new one, so it is non-null once initView has run.
	 */
	UserRelation cachedProfile = null;

	/**
	 * Labels of the report/block menu; index 1 also serves as state, because toggleBlock compares
	 * it with "屏蔽" to choose which setUser type to send.
	 */
	String[] menuItems = new String[] { "举报", "屏蔽" };

	GiftRecord giftRecord;
	/**
	 * Impression code picked in the praise dialog, kept until the setTag reply arrives so
	 * onMessage can look up the matching text.
	 */
	int selectedTag = 0;

	int currentIndex;
	private int maxCount = 100;
	private int startIndex = 0;

	@Override
	protected void setLayout() {
		// The "user" and "name" extras seed the target; both are replaced by the values in the
		// first successful profile reply.
		setContentView(R.layout.activity_profile_ta);

		Intent intent = getIntent();
		this.targetUsername = (intent.getStringExtra("user"));
		this.targetName = intent.getStringExtra("name");
	}

	@Override
	protected void initView() {
		// 存储Profile的本地数据库
		profileCache = new RelateDao(getApplicationContext(), ApiTaskManager
				.getInstance().getUserId());
		// Looking the row up again on every call matters after the next button changes the target,
		// since it loads that member's stored greet, follow and block state.
		cachedProfile = profileCache.findRelate(targetUsername);

		// 关于操作的按钮
		praiseButton = (TextView) findViewById(R.id.btn_praise);
		giftButton = (TextView) findViewById(R.id.btn_gift);
		chatButton = (TextView) findViewById(R.id.btn_chat);
		attButton = (TextView) findViewById(R.id.btn_att);
		nextButton = (TextView) findViewById(R.id.btn_next);

		// When the stored shield string is "屏蔽" it becomes the menu label as is, otherwise the
		// label is "取消屏蔽"; a greeted member gets a gray greet button and a followed member shows
		// the unfollow text.
		if (cachedProfile != null) {
			if (cachedProfile.getShield().equals("屏蔽"))
				menuItems[1] = "屏蔽";
			else
				menuItems[1] = "取消屏蔽";
			if (cachedProfile.getPraise() == 0)
				praiseButton.setTextColor(Color.parseColor("#ffffff"));
			else 
				praiseButton.setTextColor(Color.parseColor("#cccccc"));
			
			if (cachedProfile.getAttention() == 0)
				attButton.setText(R.string.icon_att_text);
			else
				attButton.setText("取消关注");
		} else {
			// With no stored row, a new relation for this target and user id is inserted, so later
			// updateRelate calls have a row to change.
			cachedProfile = new UserRelation(targetUsername, ApiTaskManager
					.getInstance().getUserId());
			profileCache.insertRelate(cachedProfile);
		}

		// 举报,屏蔽
		blacklistReportButton = (TextView) findViewById(R.id.blacklistReport);
		blacklistReportButton.setOnClickListener(this);

		// 个人资料详情
		profileView = (ProfileView) findViewById(R.id.profileView);
		profileView.setVisibilityFlags(false, true, true);
		profileView.setOnClickListenerVip(this);

		// 年龄 区域 身高 头像等个人基本信息
		headImage = (ImageView) findViewById(R.id.iv_title_head);
		ageView = (TextView) findViewById(R.id.tv_title_age);
		areaView = (TextView) findViewById(R.id.tv_title_area);
		heightView = (TextView) findViewById(R.id.tv_title_height);
		incomeView = (TextView) findViewById(R.id.tv_title_income);

		loginDateView = (TextView) findViewById(R.id.tv_title_logindate);
		contactInfoView = (TextView) findViewById(R.id.tv_contact_info);

		profileLoginDateView = (TextView) findViewById(R.id.tv_profile_logindate);

		findViewById(R.id.lay_userinfo).setOnClickListener(this);
		headImage.setOnClickListener(this);
		loginDateView.setOnClickListener(this);

		profileLoginDateView.setOnClickListener(this);
		contactInfoView.setOnClickListener(this);
		findViewById(R.id.tv_profile_contact).setOnClickListener(this);

		// 相册
		albumPhotos = new ArrayList<String>();
		albumGridView = (ModifyGridView) findViewById(R.id.gv_alum);
		albumAdapter = new ImageGridAdapter(this, albumPhotos);
		albumGridView.setAdapter(albumAdapter);
		albumGridView.setOnItemClickListener(this);

		praiseButton.setOnClickListener(this);
		giftButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
		attButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		showTitle(targetName);
		// 刷新键
		setRightButton(R.string.icon_reload, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh deletes this member's cached image files, then requests with cache mode
				// 5, the mode also used after gifts and impressions; the first load and the next
				// button use mode 2.
				MsApplication.getInstance().clearCachedFiles("images",
						targetUsername);
				showLoading();
				requestUserInfo(5);
			}
		});

	}

	@Override
	protected Boolean isTrackingEnabled() {
		return true;
	}

	@Override
	protected String getUrlPattern() {
		return null;
	}

	@Override
	protected void loadData() {
		// For the target "admin" the screen closes without sending any request.
		if (this.targetUsername.equals("admin")) {
			this.finish();
		} else {
			showLoading();
			reloadUserInfo();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	private void requestUserInfo(int status) {
		albumPhotos.clear();// 清空相册信息，为了向服务器取得新的相册信息
		albumAdapter.notifyDataSetChanged();
		ResponseHandler handler = new ResponseHandler(this, this, "getUserInfo");
		handler.putParam("username", targetUsername);
		// The format parameter is a template of brace placeholders describing the reply's shape,
		// with nested sections in tag pairs for conditions, tags, gifts, album items and relation
		// counts; onMessage parses the resulting JSON into UserInfo.
		handler.putParam(
				"format",
				"{'userid':'{userid}',"
						+ "'username':'{username}',"
						+ "'groupid':'{groupid}',"
						+ "'name':'{name}',"
						+ "'appid':'{appid}',"
						+ "'mob':'{mob}',"
						+ "'birthday':'{birthday  t=yyyy-MM-dd}',"
						+ "'sex':'{sex}',"
						+ "'height':'{height}',"
						+ "'region':'{region}',"
						+ "'native':'{native}',"
						+ "'mar':'{mar}',"
						+ "'edu':'{edu}',"
						+ "'trade':'{trade}',"
						+ "'incom':'{incom}',"
						+ "'hous':'{hous}',"
						+ "'car':'{car}',"
						+ "'blood':'{blood}',"
						+ "'part':'{part}',"
						+ "'live':'{live}',"
						+ "'trait':'{trait}',"
						+ "'hobby':'{hobby}',"
						+ "'profile':'{profile}',"
						+ "'logindate':'{logindate}',"
						+ "'totalview':'{totalview}',"
						+ "'prostate':'{prostate}',"
						+ "'hascard':'{card}',"
						+ "'isvip':'{isvip}',"
						+ "'cond':"
						+ "\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\","
						+ "'tags':"
						+ "\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
						+ "'gifts':"
						+ "\"<gifts>{'qty':'{qty}',<good>'title':'{subject}',"
						+ "'pic':"
						+ "'<ThumbnailAtt>{filepath}</ThumbnailAtt>'"
						+ "</good>},</gifts>\","
						+ "'alum':\"<alum>{'item':'{item}'},</alum>"
						+ "\",'Relate':"
						+ "\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\""
						+ "},'balance':'{balance}',"
						+ "'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		// The status argument is passed through unchanged as the handler's cache mode.
		handler.setCacheMode(status);
		ApiTaskManager.getInstance().dispatch(handler);
	}

	private void requestNextUserInfo(int status) {
		albumPhotos.clear();// 清空相册信息，为了向服务器取得新的相册信息
		albumAdapter.notifyDataSetChanged();
		ResponseHandler handler = new ResponseHandler(this, this, "getUserInfo");
		// With no local list, the server chooses the next user ("next" = 1) and the current
		// username is still sent. Otherwise the shared counter picks the list entry and advances
		// by one per tap. If the counter equals the list size, the first entry is used and the
		// count goes on from 1; for example, with 3 entries and a count of 3, entry 0 is shown.
		if (MsApplication.getInstance().browseUsers.size() == 0) {
			handler.putParam("next", 1);
		} else {
			int index = MsApplication.getInstance().browseIndex;
			MsApplication.getInstance().browseIndex++;
			if (MsApplication.getInstance().browseUsers.size() == index) {
				targetUsername = MsApplication.getInstance().browseUsers.get(0)
						.getUsername();
				MsApplication.getInstance().browseIndex = 1;
			} else {
				targetUsername = MsApplication.getInstance().browseUsers.get(
						index).getUsername();
			}
		}
		// In the server-chosen case the current username is still sent, and the reply's username
		// then becomes the new target in onMessage.
		handler.putParam("username", targetUsername);
		handler.putParam(
				"format",
				"{'userid':'{userid}',"
						+ "'username':'{username}',"
						+ "'groupid':'{groupid}',"
						+ "'name':'{name}',"
						+ "'appid':'{appid}',"
						+ "'mob':'{mob}',"
						+ "'birthday':'{birthday  t=yyyy-MM-dd}',"
						+ "'sex':'{sex}',"
						+ "'height':'{height}',"
						+ "'region':'{region}',"
						+ "'native':'{native}',"
						+ "'mar':'{mar}',"
						+ "'edu':'{edu}',"
						+ "'trade':'{trade}',"
						+ "'incom':'{incom}',"
						+ "'hous':'{hous}',"
						+ "'car':'{car}',"
						+ "'blood':'{blood}',"
						+ "'part':'{part}',"
						+ "'live':'{live}',"
						+ "'trait':'{trait}',"
						+ "'hobby':'{hobby}',"
						+ "'profile':'{profile}',"
						+ "'logindate':'{logindate}',"
						+ "'totalview':'{totalview}',"
						+ "'prostate':'{prostate}',"
						+ "'hascard':'{card}',"
						+ "'isvip':'{isvip}',"
						+ "'cond':"
						+ "\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\","
						+ "'tags':"
						+ "\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
						+ "'gifts':"
						+ "\"<gifts>{'qty':'{qty}',<good>'title':'{subject}',"
						+ "'pic':"
						+ "'<ThumbnailAtt>{filepath}</ThumbnailAtt>'"
						+ "</good>},</gifts>\","
						+ "'alum':\"<alum>{'item':'{item}'},</alum>"
						+ "\",'Relate':"
						+ "\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\""
						+ "},'balance':'{balance}',"
						+ "'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		handler.setCacheMode(status);
		ApiTaskManager.getInstance().dispatch(handler);
	}

	private void reloadUserInfo() {
		// The first load uses cache mode 2, the same mode as the next button.
		requestUserInfo(2);
	}

	@Override
	public void onClick(View view) {
		// Any exception raised by a tap handler, for example from userInfo still being null before
		// the first reply, is logged here and the tap has no further effect.
		try {
			if (view.getId() == R.id.iv_title_head) {
				openAlbumViewer(0);
			} else if (view.getId() == R.id.tv_title_logindate
					|| view.getId() == R.id.tv_contact_info
					|| view.getId() == R.id.tv_profile_logindate
					|| view.getId() == R.id.tv_profile_contact) {
				// Only non-VIP viewers are sent to VIP payment; for VIP viewers these taps do
				// nothing, because the values are already shown.
				if (!((new UserAccount(this).loadUserInfo()).isVip())) {
					startActivity(new Intent(this, MsApplication.getInstance()
							.getVipPayActivityClass()));
				}
			} else if (view.getId() == R.id.lay_userinfo) {
				Intent intent = new Intent(this, ProfileMoreActivity.class);
				// The detail screen receives the full profile as a string extra.
				intent.putExtra("user", userInfo.toString());
				startActivity(intent);
			} else if (view.getId() == R.id.blacklistReport)// 举报屏蔽设置
			{

				// Choice 0 opens the report screen for this member, and choice 1 toggles blocking
				// in the direction named by the current label.
				new ChoiceDialog(this).setItems(menuItems,
						new ChoiceDialog.ChoiceListener() {
							@Override
							public void onChoice(int which, Object selected) {
								Intent intent = new Intent();
								switch (which) {
								case 0:// 举报
									intent.setClass(TaProfileActivity.this,
											ReportActivity.class);
									intent.putExtra("user", targetUsername);
									startActivity(intent);
									return;
								case 1:// 屏蔽\取消屏蔽
									toggleBlock();
								}
							}
						}).setDialogTitle("举报屏蔽").show();

			} else if (view.getId() == R.id.btn_praise)// 打招呼
			{
				// If checkAvatarRequired returns false, the greeting stops here; chat and follow
				// make the same check.
				if (!MsApplication.getInstance().checkAvatarRequired(this))
					return;
				// App id "1" sends a fixed greeting at once with no quota check, while other apps
				// pick an impression through the praise dialog.
				if (ApiConfig.APP_ID.equals("1")) {
					if (cachedProfile.getPraise() == 0) {

						int sex = new UserAccount(this).loadUserInfo().getSex();
						String she = "";
						// The pronoun follows the viewer's own sex value: 384 gives 她 and any
						// other value gives 他.
						if (sex == 384)
							she = "她";
						else
							she = "他";

						String content = "觉得" + she + "很赞，给" + she
								+ "打了招呼";
						// When the service is absent the message is skipped, but the toast still
						// shows and the greeting is still recorded as sent.
						if (MsApplication.getInstance().getService() != null) {
							MsApplication.getInstance().getService()
									.sendMessage(targetUsername, targetName, content, null);
						}

						showToast("打招呼成功");
						cachedProfile.setPraise(1);
						profileCache.updateRelate(targetUsername, cachedProfile);
					} else
						showToast("您已经打过招呼了");

				} else {

					// Other apps open the dialog only when no greeting has been sent and the daily
					// quota still allows a message.
					if (cachedProfile.getPraise() == 0
							&& checkMessageQuota()) {
						new PraiseDialog(this) {
							@Override
							public void onPraiseSelected(int code) {
								selectedTag = code;
								// The code is kept in selectedTag and sent to setTag; the message
								// and the praise flag are written only after onMessage sees the
								// server confirm.
								ResponseHandler handler = new ResponseHandler(
										TaProfileActivity.this,
										TaProfileActivity.this, "setTag");
								handler.putParam("username", targetUsername);
								handler.putParam("name", targetName);
								handler.putParam("tag", code);
								ApiTaskManager.getInstance().dispatch(handler);
							}
						}.show();
					}
				}
			} else if (view.getId() == R.id.btn_gift)// 送礼
			{
				new GiftGoodsDialog(this, targetUsername, targetName) {
					@Override
					public void onGiftSelected(int status,
							ProductItem product) {
						// Status 1 re-requests the profile with mode 5 and, for app ids 2, 3, 4
						// and 6, clears the chat history with this member; status 3 opens the
						// payment screen.
						if (status == 1) {
							requestUserInfo(5);
							if (ApiConfig.APP_ID.equals("2")
									|| ApiConfig.APP_ID.equals("3")
									|| ApiConfig.APP_ID.equals("4")
									|| ApiConfig.APP_ID.equals("6")) {
								MsApplication.getInstance().getChatHistory()
										.clearChatsWith(targetUsername);
							}
						} else if (status == 3) {
							startActivity(new Intent(context, MsApplication
									.getInstance().getPayActivityClass()));
						}
					}
				}.show();
			} else if (view.getId() == R.id.btn_chat)// 聊天
			{
				if (!MsApplication.getInstance().checkAvatarRequired(this))
					return;

				Intent intent = new Intent();
				intent.setClass(this, ChatActivity.class);
				// ChatActivity is the default, and app id "1" swaps in the class loaded under the
				// name "ChatTczaActivity".
				if (ApiConfig.APP_ID.equals("1")) {
					intent.setClass(this, MsApplication.getInstance().loadActivityClass("ChatTczaActivity"));
				}
				intent.putExtra("name", targetName);
				intent.putExtra("user", targetUsername);

				startActivity(intent);
			} else if (view.getId() == R.id.btn_next) {
				showLoading();
				// The next member is requested with cache mode 2; its reply replaces the target
				// and redraws the screen.
				requestNextUserInfo(2);
			} else if (view.getId() == R.id.btn_att) {
				if (!MsApplication.getInstance().checkAvatarRequired(this))
					return;

				// The button text and the cached flag change before any server reply, and the row
				// is saved after either branch; type 0 is sent when following and type 2 when
				// unfollowing.
				if (cachedProfile.getAttention() == 0)// 未曾关注
				{
					// Only following uses up quota; unfollowing is always allowed.
					if (!checkMessageQuota())
						return;

					attButton.setText("取消关注");
					ResponseHandler handler = new ResponseHandler(this, this,
							"setUser");
					handler.putParam("username", targetUsername);
					handler.putParam("name", targetName);
					handler.putParam("type", 0);
					ApiTaskManager.getInstance().dispatch(handler);
					cachedProfile.setAttention(1);
				} else {
					attButton.setText(R.string.icon_att_text);
					ResponseHandler handler = new ResponseHandler(this, this,
							"setUser");
					handler.putParam("username", targetUsername);
					handler.putParam("name", targetName);
					handler.putParam("type", 2);
					ApiTaskManager.getInstance().dispatch(handler);
					cachedProfile.setAttention(0);
				}
				profileCache.updateRelate(targetUsername, cachedProfile);
			}

		} catch (Exception e) {
			Logger.error("TaProfileActivity", "onClick() :" + e.toString());
		}
	}

	/**
	 * 检查每天发送的消息量作为免费体验的限制
	 */
	private Boolean checkMessageQuota() {// 配额检查
		// Returns false when FreeQuota reports the daily free messages used up, after showing a
		// confirm dialog that leads to the pay-package screen; callers drop their action on false.
		if (!FreeQuota.canSendChat(this)) {
			DialogHelper.showConfirmDialog(
					this,
					"您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							startActivity(new Intent(TaProfileActivity.this,
									MsApplication.getInstance()
											.getPayPackageActivityClass()));
							return false;
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * 屏蔽/取消屏蔽
	 */
	private void toggleBlock() {
		// The row is read fresh from the database, and the opposite label is then stored in both
		// the row and the menu, so the next toggle sends the other type: 1 when the label is "屏蔽",
		// 3 otherwise.
		UserRelation relation = profileCache.findRelate(targetUsername);
		if (menuItems[1].equals("屏蔽")) {// 屏蔽
			ResponseHandler handler = new ResponseHandler(this, this, "setUser");
			handler.putParam("username", targetUsername);
			handler.putParam("type", 1);
			ApiTaskManager.getInstance().dispatch(handler);
			relation.setShield("取消屏蔽");
			menuItems[1] = "取消屏蔽";
		} else {
			ResponseHandler handler = new ResponseHandler(this, this, "setUser");
			handler.putParam("username", targetUsername);
			handler.putParam("type", 3);
			ApiTaskManager.getInstance().dispatch(handler);
			relation.setShield("屏蔽");
			menuItems[1] = "屏蔽";
		}
		profileCache.updateRelate(targetUsername, relation);
	}

	@Override
	public void onMessage(int code, Object returnValue, String tag) {
		// Code 2 on any call means the user has been disabled. The screen closes, returning
		// before hideProgress.
		if (code == 2) {
			showToast("该用户因违反平台规则，已被停用");
			finish();
			return;
		} else if (tag.equals("setUser")) {
			// setUser replies carry a number in returnValue, and the success toast appears only
			// for code 1 with a value of 1.
			if (code == 1 && Integer.valueOf(returnValue.toString()) == 1) {
				showToast("设置成功!");
			}
		} else if (tag.equals("getUserInfo")) {
			if (code == 1) {
				Logger.debug("GETUSERINFO", returnValue.toString());
				String json = returnValue.toString();
				// The reply's username and name replace the target, which is how a member picked
				// by the server becomes the current one.
				userInfo = new UserInfo(json);
				UserAccount account = new UserAccount(this);
				targetUsername = userInfo.getUsername();
				targetName = userInfo.getName();

				// initView runs again to load the relation row and rebind the views for this
				// member; it also sets the listeners and the refresh button anew.
				initView();

				ageView.setText(userInfo.getAge() + "岁");
				areaView.setText(userInfo.getRegion());
				heightView.setText(userInfo.getHeight() + "cm");
				incomeView.setText(userInfo.getIncome());

				// The viewer's own VIP status decides whether the login date and phone are shown
				// in black or replaced by the upgrade prompt.
				if (account.loadUserInfo().isVip()) {

					loginDateView.setText(userInfo.getLoginDate());
					loginDateView.setTextColor(Color.BLACK);

					contactInfoView.setText(userInfo.getMobile());
					contactInfoView.setTextColor(Color.BLACK);

					profileLoginDateView.setText(userInfo.getLoginDate());
					profileLoginDateView.setTextColor(Color.BLACK);
				} else {
					loginDateView.setText("升级VIP会员可见 ");
					loginDateView.setTextColor(Color.parseColor("#ff8080"));

					contactInfoView.setText("升级VIP会员可见 ");
					contactInfoView.setTextColor(Color.parseColor("#ff8080"));

					profileLoginDateView.setText("升级VIP会员可见 ");
					profileLoginDateView.setTextColor(Color.parseColor("#ff8080"));

				}

				albumPhotos.clear();
				// The avatar entry always comes first, so grid position 0 and the head image both
				// open the viewer at index 0.
				if (userInfo.hasAvatar()) {
					albumPhotos.add("U" + targetUsername);
					ImageLoader.getInstance(this).display(headImage,
							userInfo.getShareUrl(), 55);
				} else
					albumPhotos.add("nopic");

				List<JsonItem> list = userInfo.getAlbum();
				for (int i = 0, count = Math.min(3, list.size()); i < count; i++) {
					albumPhotos.add(list.get(i).getString("item"));
				}

				// For example, an avatar plus one album photo gives 2 entries, so the placeholder
				// is added as the third; an avatar plus three photos gives 4 and no placeholder;
				// it also stays out while obtainPhoto is 1.
				if (albumPhotos.size() < 4
						&& cachedProfile.getObtainPhoto() == 0) {
					albumPhotos.add("obtain_photo");
				}

				albumAdapter.notifyDataSetChanged();
				profileView.setUser(userInfo);
			}
		} else if (tag.equals("setTag")) {
			if (code == 1 && Integer.valueOf(returnValue.toString()) == 1) {
				int sex = (new UserAccount(this).loadUserInfo()).getSex();

				// The impression text is taken from the women's or men's string array, picked by
				// the viewer's sex value and indexed by selectedTag, then wrapped in a fixed
				// message.
				String content;
				if (sex == 384) {// 女
					content = "【印象】“"
							+ MsApplication.getInstance().getResources()
									.getStringArray(R.array.arr_women)[selectedTag];
				} else {
					content = "【印象】“" 
							+ MsApplication.getInstance().getResources()
									.getStringArray(R.array.arr_man)[selectedTag];
				}
				content += "”，期待回复。";

				if (MsApplication.getInstance().getService() != null) {
					MsApplication
							.getInstance()
							.getService()
							.sendMessage(targetUsername, targetName, content, null);
				}
				showToast("已发送：" + content);
				// After sending, the greeting is recorded, the button turns gray, the row's count
				// goes up by one, and the profile is fetched again with mode 5.
				cachedProfile.setPraise(1);
				praiseButton.setTextColor(Color.parseColor("#cccccc"));
				cachedProfile.setCount(cachedProfile.getCount() + 1);
				profileCache.updateRelate(targetUsername, cachedProfile);
				requestUserInfo(5);
			}

		}
		// Every path except code 2 ends here, so the loading indicator also hides for failed
		// replies and unknown tags.
		hideProgress();
	}

	/**
	 * 相册条目点击：向Ta要照片或查看大图
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Only the placeholder entry sends a photo request; every other entry, the avatar
		// included, opens the viewer at that grid position.
		if (albumPhotos.get(position).equals("obtain_photo")) {
			if (cachedProfile.getObtainPhoto() == 0) {// 向Ta要照片
				UserAccount account = new UserAccount(this);
				// App id "1" requires the viewer to be VIP before asking for photos, while other
				// apps require the viewer to have an avatar.
				if (ApiConfig.APP_ID.equals("1")) {
					if (account.loadUserInfo().isVip()) {
						if (getService() != null) {
							getService().sendMessage(userInfo.getUsername(),
									userInfo.getName(), "嗨,想跟你认识下;求照片 求照片啦！",
									null);
						}
						showToast("已发送:嗨,想跟你认识下;求照片 求照片啦！");
						cachedProfile.setObtainPhoto(1);
						profileCache.updateRelate(targetUsername, cachedProfile);
						// Removing the placeholder at once keeps the grid in step with the saved
						// obtainPhoto flag without waiting for a reload.
						albumPhotos.remove(position);
						albumAdapter.notifyDataSetChanged();
					} else {
						ConfirmDialog dialog = new ConfirmDialog(this)
								.setDialogTitle("提示");
						dialog.setMessage("需升级为vip会员可用,去看看");
						dialog.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										startActivity(new Intent(
												TaProfileActivity.this,
												MsApplication
														.getInstance()
														.getVipPayActivityClass()));
									}
								});
						dialog.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				} else {
					if (account.loadUserInfo().hasAvatar()) {
						if (getService() != null) {
							getService().sendMessage(userInfo.getUsername(),
									userInfo.getName(), "嗨,想跟你认识下;求照片 求照片啦！",
									null);
						}
						showToast("已发送:嗨,想跟你认识下;求照片 求照片啦！");
						cachedProfile.setObtainPhoto(1);
						profileCache.updateRelate(targetUsername, cachedProfile);
						albumPhotos.remove(position);
						albumAdapter.notifyDataSetChanged();
					} else {
						showToast("上传头像后才能向Ta求照片哦！");
					}
				}
			}
		} else {
			openAlbumViewer(position);
		}
	}

	protected void openAlbumViewer(int index) {
		Intent intent = new Intent(this, ViewPagerActivity.class);
		String alum = "";
		// Entries are joined into a comma-separated list of item objects with the placeholder left
		// out; since the placeholder is only ever appended last, the index passed in still points
		// at the same photo in the viewer.
		for (String photo : albumPhotos) {
			if (alum.length() > 0) {
				alum += ",";
			}
			if (!photo.equals("obtain_photo")) {
				alum += "{'item':'" + photo + "'}";
			}
		}
		intent.putExtra("alum", alum);
		// The viewer gets the member key in the same "U" plus username form as the first grid
		// entry.
		intent.putExtra("user", "U" + userInfo.getUsername());
		intent.putExtra("index", index);
		this.startActivity(intent);
	}

}
