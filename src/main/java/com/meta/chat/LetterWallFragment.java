/*
 * Shows a wall of paper images, each standing for a stored or not-yet-fetched bottle message, and
 * lets the user open them or throw a new wish. initData places the stored bottle chats at random
 * 200 px grid cells and starts a 30-second timer that tops the wall up with blank papers, up to
 * the size of paperResIds. Tapping a paper with a target name opens it in a BottleReceiverDialog
 * and removes it from history and the wall. Tapping a blank paper pulses it, then asks the server
 * for a bottle with "getBottle". The flags picking and pickCount, and lastMessage with
 * lastSendTime, are shared across these callbacks so that only one pick runs at a time and
 * repeated wishes are held back.
 */
package com.meta.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.model.ChatMessage;
import app.model.ServerMessage;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.util.List;
import java.util.Random;

import util.DialogHelper;
import util.Logger;

public class LetterWallFragment extends BaseFragment implements View.OnClickListener {

	UserAccount bottleStore;
	/**
	 * Fixed once, when the fragment object is built, at five minutes past that moment; every
	 * initData call passes this same value to getBottleChats.
	 */
	long timeoutTime = System.currentTimeMillis() + 5 * 60 * 1000;
	int pageSize = 20; // 默认返回的信件数量为20个

	/**
	 * Created in addBottles, so onDestroyView relies on initData having run for this view.
	 */
	private Handler		refreshHandler;
	/**
	 * Reposts itself every 30 s, so the wall is topped up while the view lives; onDestroyView
	 * removes it, and initData starts it again with a new view.
	 */
	private Runnable	refreshTask	= new Runnable() {
										@Override
										public void run() {
											refillWall();
											refreshHandler.postDelayed(refreshTask, 30 * 1000);
										}
									};

	/**
	 * Holds one ImageView per paper; its child count is what refillWall compares against the wall
	 * capacity.
	 */
	private RelativeLayout	bottleGroup;
	/**
	 * Visible only while the throw animation plays; throwBottle treats its visibility as a busy
	 * flag.
	 */
	private ImageView		sendingImage;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_letter_wall, container, false);
	}

	@Override
	protected void initViewsAndListeners() {
		sendingImage = (ImageView) findView(R.id.bottle_sending);
		this.bottleGroup = (RelativeLayout) findView(R.id.bottle_Group);
		this.bottleStore = new UserAccount(context);
		findView(R.id.btn_wish).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// addBottles also creates refreshHandler and starts the refresh loop, so this call is what
		// makes the wall self-refilling.
		addBottles(MsApplication.getInstance().getChatHistory().getBottleChats(timeoutTime, pageSize));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the self-reposting task so it no longer adds views to a destroyed layout.
		refreshHandler.removeCallbacks(refreshTask);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// 扔瓶子
			case R.id.btn_wish:
				throwBottle();
				break;
			default:
				break;
		}
	}

	public void addBottle(final ChatMessage message) {
		// Picks one of the first six paper images (indices 0..5) at random rather than cycling.
		addBottleView(message, new Random().nextInt(6));
	}

	// 依次循环使用各个纸条图片
	private void addBottles(List<ChatMessage> messages) {
		// With 12 images, 14 messages get indices 0..11 and then 0 and 1 again.
		int paperId = 0;
		for (ChatMessage m : messages) {
			addBottleView(m, paperId);
			if (paperId == paperResIds.length - 1) {
				paperId = 0;
			} else {
				paperId++;
			}
		}
		refreshHandler = new Handler();
		// Runs the first refill at once, on this thread; the run then schedules the next one 30 s
		// later.
		refreshTask.run();
	}

	private void refillWall() {
		// Fills only the missing slots. For example, with 8 papers shown, slots 8..11 get blank
		// messages; at 12 or more papers nothing is added.
		if (bottleGroup.getChildCount() < paperResIds.length) {
			for (int k = bottleGroup.getChildCount(); k < paperResIds.length; k++) {
				addBottleView(new ChatMessage(), k);
			}
		}
	}

	/**
	 * Each call adds exactly one 200×200 paper. Positions are drawn independently, so two papers
	 * can land on the same cell and overlap.
	 */
	public void addBottleView(final ChatMessage message, int paperId) {
		final ImageView imageView = new ImageView(context);
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
		imageView.setImageResource(paperResIds[paperId]);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Screen is split into 200 px cells. For example, 1080 × 1920 gives width 5 and height 9.
		// Then left is 0..4, giving a left margin of 10..810, and top is 0..7, giving a top margin
		// of 20..1420.
		int height = wm.getDefaultDisplay().getHeight() / 200;
		int width = wm.getDefaultDisplay().getWidth() / 200;
		int left = new Random().nextInt(width);
		// nextInt(height - 1) leaves the lowest cell row unused. Random.nextInt throws
		// IllegalArgumentException for a bound of 0, so this needs a display at least 400 px tall
		// and 200 px wide.
		int top = new Random().nextInt(height - 1);
		left = left * 200 + 10;
		top = top * 200 + 20;
		Logger.log("newImageView", left + " " + top + " 0 0");
		lp.setMargins(left, top, 0, 0);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (message.getTargetName() == null) // 没有内容的瓶子
				{
					pulseBottle(imageView);
				} else {
					// The bottle's stored chats are deleted by target name and its view is
					// removed, so it does not reappear on the next initData.
					openBottle(message);
					MsApplication.getInstance().getChatHistory().deleteBottleChats(message.getTargetName());
					LetterWallFragment.this.bottleGroup.removeView(imageView);
				}
			}
		});

		// The tag is the target name, which is null for papers that take the pulse branch.
		imageView.setTag(message.getTargetName());
		LetterWallFragment.this.bottleGroup.addView(imageView, lp);
	}

	/**
	 * Twelve entries, some repeated. The array length is both the wall capacity used by refillWall
	 * and the cycle length used by addBottles.
	 */
	int[]	paperResIds	= { R.drawable.paper_bai1, R.drawable.paper_bai2, R.drawable.paper_chen, R.drawable.paper_fen, R.drawable.paper_huang,
				R.drawable.paper_lan, R.drawable.paper_lv, R.drawable.paper_chen, R.drawable.paper_fen, R.drawable.paper_huang, R.drawable.paper_lan,
				R.drawable.paper_lv };

	/**
	 * Used with lastSendTime to hold back a wish that repeats the previous text.
	 */
	String	lastMessage		= "";
	long	lastSendTime	= 0L;
	/**
	 * Counts pulse attempts; it is reset to 0 after a successful pick and in showEmptyPaperHint.
	 */
	int		retryCount		= 0;
	/**
	 * Repeats counted in the current pulse; see pulseBottle.
	 */
	int		pickCount		= 0;
	/**
	 * One flag for the whole wall, so while any paper is being picked, taps on other blank papers
	 * are ignored.
	 */
	boolean	picking			= false;

	public void throwBottle() {
		if (sendingImage.isShown()) { // 发送等待期间，禁止重复发送
			return;
		}
		new TemplateSendDialog(getActivity()) {
			@Override
			public void onSend(final String message, int type) {
				// A different text is always sent. The same text is sent only after 30 s: "hi" at
				// 0 s is sent, at 10 s it is dropped silently, and at 31 s it is sent again. Both
				// fields update before the reply arrives, so a failed send also starts the 30 s
				// wait.
				if (!lastMessage.equals(message) || (System.currentTimeMillis() - lastSendTime) >= 30 * 1000) {
					lastMessage = message;
					lastSendTime = System.currentTimeMillis();
					ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.MessageSink() {
						@Override
						public void onMessage(int code, Object result, String what) {
							// B0 and B-1 are failure replies; any other result is taken as the new
							// bottle id. This sink does nothing for codes other than 1.
							if (what.equals("sendBottle") && code == 1) {
								String bottleId = result.toString();
								if (bottleId.equals("B0")) {
									LetterWallFragment.this.showToast("发送失败");
								} else if (bottleId.equals("B-1")) {
									LetterWallFragment.this.showToast("愿望包含违规信息");
								} else {
									LetterWallFragment.this.playThrowAnimation();
									// Records the thrown wish in chat history under the returned
									// bottle id.
									MsApplication.getInstance().getChatHistory().addMessage(bottleId, "许出的愿望", message, 1, 0);
								}
							}
						}
					}, "sendBottle");
					handler.putParam("msg", message);
					handler.putParam("v", "2");
					ApiTaskManager.getInstance().dispatch(handler);
				}
			}

			@Override
			public void onCancel() {
			}
		}.show();
	}

	public void openBottle(final ChatMessage message) {
		final String tagMessage = message.getTagMessage();
		final String targetName = message.getTargetName();
		BottleReceiverDialog dlg = new BottleReceiverDialog(getActivity(), message) {
			@Override
			public void onAccept() {
				// Saves the sender, then drops the bottle's stored chats, before the chat screen
				// opens.
				MsApplication.getInstance().getChatHistory().saveTa(context, message, 1);
				MsApplication.getInstance().getChatHistory().deleteBottleChats(message.getTargetName());
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("name", tagMessage);
				intent.putExtra("user", targetName);
				LetterWallFragment.this.startActivity(intent);
				String id = message.getOptionsJson().getString("id");
				if (!TextUtils.isEmpty(id)) {
					ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.MessageSink() {
						@Override
						public void onMessage(int code, Object result, String what) {
							what.equals("setBottle");
						}
					}, "setBottle");
					// Strips one leading "B": "B123" is sent as "123". An empty id sends no
					// request at all.
					if (id.startsWith("B")) {
						id = id.substring(1);
					}
					handler.putParam("id", id);
					ApiTaskManager.getInstance().dispatch(handler);
				}
			}

			@Override
			public void onCancel() {
				// Cancelling replays the throw animation, so the sending image and the "sent"
				// toast appear as if a wish had been thrown.
				LetterWallFragment.this.playThrowAnimation();
			}
		};
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	public void playThrowAnimation() {
		// While the animation runs, sendingImage stays visible and throwBottle refuses to open its
		// dialog; onAnimationEnd hides it again.
		AnimationSet set = new AnimationSet(false);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_throw_bottle);
		set.addAnimation(anim);
		sendingImage.setVisibility(View.VISIBLE);
		sendingImage.setAnimation(set);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showToast("愿望已发出");
				sendingImage.setVisibility(View.GONE);
			}
		});
	}

	// 空纸条先闪动若干次，再向服务器抽取一个瓶子
	public void pulseBottle(final ImageView bottle) {
		if (picking) {
			return;
		}
		retryCount++;
		picking = true;
		// The paper grows from 0.2 to 1.4 times its size around its centre, 1 s each way. It
		// reverses forever and only stops when the server reply clears it.
		Animation pulse = new ScaleAnimation(0.2f, 1.4f, 0.2f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(1000);
		// limit is 0..4. The request goes out once, on repeat limit + 1: for example, limit 2
		// dispatches on the third repeat, about 3 s in.
		final int limit = new Random().nextInt(5);
		pulse.setRepeatCount(Animation.INFINITE);
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setFillAfter(true);
		bottle.startAnimation(pulse);
		pulse.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// pickCount climbs to limit + 1 and is then bumped past it, so the equality below
				// holds on exactly one repeat. For example, with limit 0, the first repeat takes
				// pickCount from 0 to 1, dispatches, and leaves it at 2.
				if (pickCount <= limit) {
					pickCount++;
				}
				if (pickCount == limit + 1) {
					pickCount++;
					ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.MessageSink() {
						@Override
						public void onMessage(int code, Object result, String what) {
							// Any reply, success or not, ends this pick: the paper stops, leaves
							// the wall, and the shared flags are reset so another blank paper can
							// be tapped. refillWall later replaces the removed slot.
							bottle.clearAnimation();
							picking = false;
							bottleGroup.removeView(bottle);
							pickCount = 0;
							if (what.equals("getBottle")) {
								if (code == 1) {
									// The raw reply text becomes a ServerMessage and then a
									// ChatMessage, which opens in the same dialog as wall bottles.
									ServerMessage reply = new ServerMessage(result.toString());
									ChatMessage picked = new ChatMessage(reply);
									openBottle(picked);
									retryCount = 0;
								} else if (code == 4) {
									showToast("不好，纸条已被别人抢走了");
								} else {
									showErrorCode(code);
								}
							}
						}
					}, "getBottle");
					ApiTaskManager.getInstance().dispatch(handler);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	private void showEmptyPaperHint() {
		// Confirming resets retryCount and goes straight into the throw dialog.
		DialogHelper.showConfirmDialog(getActivity(), "纸条上什么也没有，去写点什么吧！", new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				retryCount = 0;
				throwBottle();
				return false;
			}
		});
	}

}
