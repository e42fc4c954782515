/*
 * Runs a chat screen with one peer, whose id and display name come from the launching intent.
 * Stored history is read from the application's chat history one page at a time, with older pages
 * added at the top on pull-down and time separators added where gaps exceed five minutes. Outgoing
 * text goes to the service from getService, which reports back through onStatus, and incoming
 * messages arrive through onResponse. Both are posted to messageHandler, so the list and adapter
 * change on one thread. A relation row in RelateDao keeps the background URL and the count of sent
 * messages that checkCanSend passes to the free-quota checks.
 */
package com.meta.chat;

import app.db.RelateDao;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.FreeQuota;
import app.account.ImageLoader;
import app.account.UserAccount;
import app.callback.ResultCallback;
import app.callback.StatusCallback;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.ServerMessage;
import app.model.UserInfo;
import app.model.UserRelation;

import util.DialogHelper;

import com.meta.chat.adapter.ChatAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ChoiceDialog;
import com.meta.chat.view.ChatTipsDialog;
import com.meta.chat.view.ConfirmDialog;
import com.meta.chat.view.CustomText;
import com.meta.chat.view.PullToRefreshView;
import com.meta.chat.view.SendExtraView;
import com.meta.chat.view.SendView;
import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ChatActivity extends BaseActivity implements View.OnClickListener, ResultCallback,
		StatusCallback, PullToRefreshView.OnHeaderRefreshListener, SendExtraView.MessageSender,
		SendView.OnSendListener {
	private ListView chatList;
	private SendView sendView;
	private SendExtraView sendExtraView;
	private PullToRefreshView refreshView;
	ChatAdapter messageAdapter;
	/**
	 * Rows in display order, oldest at index 0; besides messages it holds the timestamp separators
	 * that prependMessages adds.
	 */
	List<ChatMessage> messages;

	String peerId;
	String peerName;
	
	ImageView backgroundView;
	/**
	 * Relation store scoped to the logged-in username; it is assigned in loadData, which is why
	 * messageHandler checks it for null.
	 */
	RelateDao chatStore;
	ChatTipsDialog giftDialog;
	static int unreadCount;
	int extraCount=0;

	/**
	 * Stored relation with peerId: its remark is the background URL, and its count is raised for
	 * each message sent in direction 1 and checked by checkCanSend.
	 */
	UserRelation conversation=null;
	/**
	 * Upper time bound for the next history page: it starts 300000 ms (five minutes) past now, and
	 * after each load it becomes the timestamp of the row at index 0.
	 */
	long cursorTime = System.currentTimeMillis()+1000*60*5;
	int pageSize=20;

	@Override
	public void finish() {
		// Undoes the listener and activeChat registration made in initView, so the service stops
		// calling into this screen once it closes.
		if (getService() != null) {
			getService().removeChatListener(this);
			getService().activeChat=null;
		}
		super.finish();
	}

	@Override
	protected boolean shouldInterceptBack() {
		// When getFaceViewState returns 0, back only closes the face panel and the screen stays
		// open; returning true means the back press is always consumed here.
		if (sendView.getFaceViewState()==0) {
			sendView.hideFaceView();
		}
		else {
			finish();
		}
		return true;
	}

	@Override
	protected String getUrlPattern() {
		return peerId;
	}

	@Override
	protected Boolean isTrackingEnabled() {
		// The admin conversation is excluded from tracking; every other peer id enables it.
		return !peerId.equals("admin") ;
	}
	
	protected void loadBackground(String url) {
		ImageLoader.getInstance(this).display(backgroundView, url, 0);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility") 
	protected void initView() {
		chatList = (ListView) this.findViewById(R.id.chatList);
		sendView = (SendView) findViewById(R.id.sendView);
		sendExtraView = (SendExtraView) findViewById(R.id.sendExtraView);
		refreshView = (PullToRefreshView) this.findViewById(R.id.freshView);
		sendView.setCallback(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				// The relation's remark holds the background image URL. loadData reads it back
				// from there. The book button's null message has no URL.
				if (msg == null) {
					return false;
				}
				loadBackground(msg.obj.toString());
				conversation.setRemark(msg.obj.toString());
				chatStore.updateRelate(peerId, conversation);
				return false;
			}
		});
		backgroundView=(ImageView)findViewById(R.id.bg_theme);
		TextView topText=(TextView) findViewById(R.id.top_title);
		topText.setText(peerName);
		findViewById(R.id.top_left_button).setOnClickListener(this);
		setTitle(peerName);
		// For this one peer name the send bar is hidden, so the conversation can only be read.
		if (peerName.equals("许出的愿望")) {
			sendView.setVisibility(View.GONE);
		}
		refreshView.setOnHeaderRefreshListener(this);

		sendView.setSendEditListener(this);
		sendView.setSendViewContext(this);

		sendExtraView.bindChat(this, chatList, peerId);
		sendExtraView.setSendExtraListener(this);

		findViewById(R.id.bt_reply).setOnClickListener(this);
		// Registration sends onResponse and onStatus to this activity and marks it as the open
		// chat; finish and onDestroy remove both.
		if (getService() != null) {
			getService().addChatListener(this);
		}
		MsApplication.getInstance().getChatHistory().refreshTaUnreadCount(peerId);
		if (getService() != null) {
			getService().activeChat = this;
		}
		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, int position, long id) {
				new ChoiceDialog(ChatActivity.this).setItems(getResources().
						getStringArray(R.array.chatLongPressarray),
						new ChoiceDialog.ChoiceListener(){
							@Override
							public void onChoice(int which, Object param) {
								// Only the first choice acts: it copies the text of the row's
								// chatcontent view to the clipboard.
								if (which==0) {
									ClipboardManager cm=(ClipboardManager)
											getSystemService(Context.CLIPBOARD_SERVICE);
									String str=((TextView)view.findViewById(
											R.id.chatcontent)).getText()+"";
									cm.setText(str);
								}
							}
				}).show();
				return true;
			}
		});
		chatList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sendView.hideFaceView();
				hideKeyboard();
				// Returning false leaves the touch to the list, so scrolling still works while the
				// panel and keyboard close.
				return false;
			}
		});
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_chat);
		// peerId and peerName must be set here before initView and loadData read them.
		peerId = getIntent().getStringExtra("user");
		peerName = getIntent().getStringExtra("name");
		MsApplication.getInstance().getChatHistory().refreshTaUnreadCount(peerId);
	}

	@Override
	protected void loadData() {
		messages = new ArrayList<ChatMessage>();
		prependMessages(MsApplication.getInstance().getChatHistory()
			.getChats(cursorTime, pageSize, peerId));
		messageAdapter = new ChatAdapter(this, messages, peerName) {
			@Override
			public void onMessageClick(View view, ChatMessage message) {
				// Exact class comparison, so a subclass of ImageView or CustomText falls through
				// to the tag branch. Direction 0 opens the peer's profile, any other direction
				// opens the user's own account.
				if (view.getClass().equals(ImageView.class)) {
					if (message.getDirection() == 0) {
						Intent intent = new Intent(ChatActivity.this,
								TaProfileActivity.class);
						intent.putExtra("user", peerId);
						intent.putExtra("name", peerName);
						ChatActivity.this.startActivity(intent);
					} else {
						Intent intent = new Intent(ChatActivity.this,
								AccountActivity.class);
						ChatActivity.this.startActivity(intent);
					}
				} else if (view.getClass().equals(CustomText.class)) {
					Intent intent = new Intent(ChatActivity.this, MsApplication
							.getInstance().getPayPackageActivityClass());
					ChatActivity.this.startActivity(intent);
				} else {
					// A tag of type 5 links to another user: tagHead is passed as the user id and
					// tagTail as the name.
					if (message.getTagType() == 5
							&& !TextUtils.isEmpty(message.getTagHead())) {
						Intent intent = new Intent(ChatActivity.this,
								TaProfileActivity.class);
						intent.putExtra("user", message.getTagHead());
						intent.putExtra("name", message.getTagTail());
						ChatActivity.this.startActivity(intent);
					}
				}
			}

			@Override
			public void onResendClick(ChatMessage message) {
				if (getService() != null) {
					// The resend reuses the failed message's local id; the old row is then removed
					// so the status reported through onStatus is added as a new row.
					getService().sendMessage(peerId, peerName, message.getContent(),
							ChatActivity.this, message.getLocalId());
				}
				// Only the first row with that local id is removed, plus the entry just above it
				// when its direction is 3. For example, [separator, failed] becomes empty.
				for (int i = 0; i < messages.size(); i++) {
					if (messages.get(i).getLocalId() != message.getLocalId()) {
						continue;
					}
					messages.remove(i);
					if (i > 0) {
						if (messages.get(i - 1).getDirection() == 3) { // 删除时间戳
							messages.remove(i - 1);
						}
					}
					messageAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
		chatList.setAdapter(messageAdapter);
		// Selecting position size scrolls the list to its newest row.
		chatList.setSelection(messages.size());
		if (messages.size() > 0) {
			cursorTime = messages.get(0).getTimestamp();
		}

		UserAccount account = new UserAccount(this);
		chatStore = new RelateDao(this, account.getUsername());
		conversation = chatStore.findRelate(peerId);
		// checkCanSend may insert the relation row, so it has to run after chatStore and
		// conversation are set.
		checkCanSend();
		if (conversation != null
				&& !TextUtils.isEmpty(conversation.getRemark())) {
			loadBackground(conversation.getRemark());
		}
		checkGiftPrompt();
	}

	public void checkGiftPrompt() {
		if (messages.size() > 0) {
			// The prompt appears only when the newest row carries tag type 2 and the app id is one
			// of the four listed.
			if (messages.get(messages.size() - 1).getTagType() == 2) {
				if (ApiConfig.APP_ID.equals("2")
						|| ApiConfig.APP_ID.equals("3")
						|| ApiConfig.APP_ID.equals("4")
						|| ApiConfig.APP_ID.equals("6")) {
					showGiftDialog();
				}
			}
		}
	}

	public void showGiftDialog() {
		giftDialog = new ChatTipsDialog(this) {
			@Override
			public void onOptionSelected(int opt) {
				// Any option starts a first request with buy set to 0.
				purchaseGift("8459BE44-1DB1-4668-A032-7A824388C0DB", "一朵玫瑰花", 0);
			}
		};
		giftDialog.show();
	}

	private void purchaseGift(String goodid, String name, int buy) {
		ResponseHandler handler = new ResponseHandler(this,
				new ResponseHandler.MessageSink() {
					@Override
					public void onMessage(int code, Object data, String tag) {
						if (tag.equals("setGift")) {
							if (code == 1) {
								// Code 1: the stored history with this peer is cleared, and rows
								// tagged 2 lose their tag so the prompt is not shown again.
								MsApplication.getInstance().getChatHistory()
										.clearChatsWith(peerId);
								if (giftDialog != null) {
									giftDialog.dismiss();
								}
								for (int i=0; i<messages.size(); i++) {
									if (messages.get(i).getTagType()==2) {
										messages.get(i).setTagType(0);
										messages.get(i).setTagMessage("");
									}
								}
								messageAdapter.notifyDataSetChanged();
							}
							else if (code == 2) {
								// Code 2 asks the user to confirm, then repeats the same request
								// with buy set to 1.
								ConfirmDialog dialog = new ConfirmDialog(
										ChatActivity.this).setDialogTitle("提示");
								dialog.setMessage("确认购买“一朵玫瑰花”并送给" + peerName);
								dialog.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												purchaseGift("8459BE44-1DB1-4668-A032-7A824388C0DB",
														"一朵玫瑰花", 1);
											}
										});
								dialog.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.dismiss();
											}
										});
								dialog.show();
							}
							else if (code == 3) {
								// Code 3 opens the pay activity instead.
								Intent intent = new Intent(ChatActivity.this,
										MsApplication.getInstance().getPayActivityClass());
								startActivity(intent);
							}
						}
					}
				},
				"setGift");
		handler.putParam("username", peerId);
		handler.putParam("name", peerName);
		handler.putParam("title", name);
		handler.putParam("goodid", goodid);
		handler.putParam("qty", 1);
		handler.putParam("buy", buy);
		ApiTaskManager.getInstance().dispatch(handler);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.bt_reply) {
			this.showTrialLimitDialog();
		}
		else if (view.getId() == R.id.top_left_button) {
			// The top-left button goes through the same path as the back key, so an open face
			// panel closes first.
			shouldInterceptBack();
		}
	}

	protected void showTrialLimitDialog() {
		// Swaps the send bar for the reply button, which reopens this dialog when tapped.
		findViewById(R.id.bt_reply).setVisibility(View.VISIBLE);
		sendView.setVisibility(View.GONE);
		DialogHelper.showConfirmDialog(this,
				"您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						ChatActivity.this
								.startActivity(new Intent(ChatActivity.this,
										MsApplication.getInstance().getPayPackageActivityClass()));
						return false;
					}
				});
	}

	public Boolean checkCanSend() {
		// The admin peer is never limited; a relation row is only created for it when none exists.
		if (peerId.equals("admin")) {
			if (conversation == null) {
				conversation = new UserRelation(peerId, ApiTaskManager.getInstance().getUserId());
				chatStore.insertRelate(conversation);
			}
			return true;
		}
		// The daily trial check comes first and shows the dialog; the per-peer check below only
		// swaps the bar, with no dialog.
		if (!FreeQuota.canSendChat(this)) {
			this.showTrialLimitDialog();
			return false;
		}
		if (conversation != null) {
			if (!FreeQuota.canChatToday(this, conversation.getCount())) {
				findViewById(R.id.bt_reply).setVisibility(View.VISIBLE);
				sendView.setVisibility(View.GONE);
				return false;
			}
		} else {
			// A missing relation is created and stored here, so the first allowed send always has
			// a row whose count messageHandler can raise.
			conversation = new UserRelation(peerId,
					ApiTaskManager.getInstance().getUserId());
			chatStore.insertRelate(conversation);
		}
		return true;
	}

	@Override
	public void sendMessage(MessageType type, Object message) {
		// ToMore and ToText only switch which input panel is visible and send nothing.
		if (type == MessageType.ToMore) {
			sendExtraView.setVisibility(View.VISIBLE);
			sendView.setVisibility(View.GONE);
			return;
		} else if (type == MessageType.ToText) {
			sendExtraView.setVisibility(View.GONE);
			sendView.setVisibility(View.VISIBLE);
			return;
		}

		if (!this.checkCanSend()) {
			return;
		}
		if (message.equals("")) {
			Toast.makeText(this, "发送信息不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// When the newest row has an option id, it is appended as markup. For example, text "hi"
		// with option id 42 becomes "hi<u opt=id::42></u>".
		String lastMessageId = "";
		if (messages.size() > 0) {
			lastMessageId = messages.get(messages.size() - 1).getOptionId();
		}

		String content = message+"";
		if (!TextUtils.isEmpty(lastMessageId)) {
			content=message
					+ ("<u opt=id::" + lastMessageId + "></u>");
		}
		if (getService() != null) {
			getService().sendMessage(peerId, peerName, content, this);
		}
	}

	@Override
	public void onStatus(ChatMessage message, Boolean isSuccess) {
		// The isSuccess flag is not passed on; every reported message is added as a new row.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = message;
		postMessage(msg);
	}

	private void prependMessages(List<ChatMessage> prepended) {
		// Rows are inserted at index 0 one by one, so the input must run newest to oldest. If the
		// top row is at 10:20 and the next is at 10:10, the 10-minute gap exceeds five minutes, so
		// a separator stamped 10:20 goes between them. On an empty list lastTime is 0, so no
		// separator is added.
		long lastTime = 0;
		if (messages.size() > 0) {
			lastTime = messages.get(0).getTimestamp();
		}
		for (ChatMessage msg : prepended) {
			long thisTime = msg.getTimestamp();
			if (lastTime - thisTime > 1000 * 60 * 5) {
				messages.add(0, ChatMessage.createWithTimestamp(lastTime));
			}
			messages.add(0, msg);
			if (msg.getDirection() != 0) {
				extraCount++;
			}
			lastTime = thisTime;
		}
	}

	@Override
	public void onResponse(ServerMessage response) {
		// Only messages from this peer with message type 0 are shown; all others are ignored here.
		if (response.getTaName().equals(peerId)) {
			if (response.getMsgType() == 0) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = new ChatMessage(response);
				this.postMessage(msg);
			}
		}
	}

	public void postMessage(Message msg) {
		messageHandler.sendMessage(msg);
	}

	/**
	 * Built without a Looper argument, it runs on the thread that created the activity, which is
	 * where list and adapter changes must happen.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ChatMessage message = (ChatMessage) msg.obj;
			switch (msg.what) {
			case 0: // 新发出的消息显示去写资料
				// Outgoing messages can get a hint tag asking the user to complete the profile.
				checkProfileHint(message);
				messages.add(message);
				// Direction 1 rows raise the stored count, which checkCanSend passes to
				// FreeQuota.canChatToday.
				if (message.getDirection()==1) {
					if (conversation!=null && chatStore!=null) {
						conversation.setCount(conversation.getCount()+1);
						chatStore.updateRelate(peerId, conversation);
					}
				}
				break;
			case 1: // 接收的消息
				// This exact content is shown with direction 4 instead of as a normal received
				// message.
				if (message.getContent().equals("振动了一下！")) {
					message.setDirection(4);
					message.setContent("振动了一下！");
				}
				messages.add(message);
				break;
			}
			messageAdapter.notifyDataSetChanged();
			chatList.setSelection(messages.size());
			// The unread count for this peer is refreshed after each new row, because the chat is
			// being viewed.
			MsApplication.getInstance().getChatHistory().refreshTaUnreadCount(peerId);
		}
	};

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Loads the page just older than cursorTime on top of the list and then moves cursorTime
		// down to the new oldest row.
		prependMessages(MsApplication.getInstance().getChatHistory()
			.getChats(cursorTime, pageSize, peerId));
		messageAdapter.notifyDataSetChanged();
		if (messages.size() > 0) {
			cursorTime = messages.get(0).getTimestamp();
		}
		refreshView.onHeaderRefreshComplete();
	}

	private void checkProfileHint(ChatMessage chatMessage) {
		UserAccount profile = new UserAccount(this);
		UserInfo userInfo = profile.loadUserInfo();
		// A missing profile takes precedence; the photo hint is used only when a profile exists
		// but has no avatar.
		if (!userInfo.hasProfile()) {
			chatMessage.setTagMessage("去完善资料吧，便于更近一步了解你！");
		} else if (!userInfo.hasAvatar()) {
			chatMessage.setTagMessage("去传个照片吧，留个好印象!");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both input views receive every result; each handles only the requests it started.
		sendView.onActivityResult(requestCode, resultCode, data);
		sendExtraView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops any playback in the adapter while the screen is not in front.
		messageAdapter.stopPlayback();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also when the system destroys the chat without finish().
		if (getService() != null) {
			getService().removeChatListener(this);
			// Cleared only if this activity is still the active chat, so a newer chat's
			// registration stays in place.
			if (getService().activeChat == this) {
				getService().activeChat = null;
			}
		}
		super.onDestroy();
	}
}
