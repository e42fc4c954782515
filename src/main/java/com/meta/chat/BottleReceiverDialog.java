/*
 * Shows a received bottle message in a dialog with the sender's photo and name, plus one content
 * view chosen by message type: text, picture or voice. The constructor sets the layout, wires the
 * buttons and binds the message, then sizes the window to wrap its content. Voice playback goes
 * through one VoicePlayer per dialog, created on the first tap. The static lastPlayingUrl
 * remembers which key is playing across dialog instances. Accept and cancel call the subclass
 * hooks before dismissing, and dismiss stops playback and resets the animation first.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ChatMessage;
import app.model.MessageType;
import app.model.UserInfo;

import util.Logger;
import util.VoicePlayer;

import app.account.FileCache;
import app.account.FileLoader;
import app.account.ImageLoader;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CustomText;
import com.qianshoulian.app.R;

public abstract class BottleReceiverDialog extends Dialog {

	ImageView photo;
	TextView age;
	TextView vipIcon;
	TextView taName;
	TextView profile;
	Button okButton;
	Button cancelButton;
	AnimationDrawable voiceAnimation;
	private VoicePlayer voicePlayer;
	/**
	 * Static, so all instances share it. It holds the key of the clip last started, and it is
	 * cleared when that same clip is tapped again while playing.
	 */
	static String lastPlayingUrl;
	
	/**
	 * Groups the content views with a loading flag that stops a second tap from starting another
	 * download while one is pending.
	 */
	ReceiverViews receiverViews = new ReceiverViews();

	Context context;
	
	public BottleReceiverDialog(Context context, final ChatMessage message) {
		super(context, R.style.mian_dialog);
		this.context = context;
		
		setCancelable(true);
		
		setContentView(R.layout.dialog_bottle_receiver);
		initViews();
		bindData(message);
		
		// Window params are set after setContentView, so the dialog wraps its content instead of
		// using the style's size.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}
	
	private void initViews() {
		photo = (ImageView) findViewById(R.id.photo);
		age = (TextView)findViewById(R.id.age);
		vipIcon = (TextView)findViewById(R.id.vip_icon);
		taName = (TextView) findViewById(R.id.taname);
		profile = (TextView) findViewById(R.id.profile);

		receiverViews.text = (CustomText) findViewById(R.id.chatcontent);
		receiverViews.image = (ImageView) findViewById(R.id.rec_img);
		receiverViews.audioIcon = (ImageView) findViewById(R.id.rec_audio);
		receiverViews.audioLoading = (TextView) findViewById(R.id.rec_audio_loading);
		receiverViews.loading = false;
		okButton = (Button)findViewById(R.id.btn_ok);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
	
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The hook runs before dismiss, so it sees the dialog still showing.
				onAccept();
				dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
				dismiss();
			}
		});
	}
	@Override
	public void dismiss() {
		// Stopping first means no clip keeps playing after the dialog is gone.
		stopPlayback();
		super.dismiss();
	}
	private void bindData(final ChatMessage message) {

		ImageLoader loader = ImageLoader.getInstance(context);
		// The avatar is looked up by the message's target name, while the caption uses the sender
		// name.
		loader.display(photo, UserInfo.buildUserUrl(message.getTargetName()), 6);
	
		taName.setText(message.getSenderName());
		
		bindContent(message);
		
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the target user's profile, with the nochat extra passed as "1".
				Intent i = new Intent(context, TaProfileActivity.class);
				i.putExtra("user", message.getTargetName());
				i.putExtra("name", message.getSenderName());
				
				i.putExtra("nochat", "1");
				context.startActivity(i);
			}
		});
	}
	

	
	private void bindContent(final ChatMessage message) {
		
		// Tag type 2 shows the tag message as text, and tapping it opens the application's pay
		// package activity. Every other message is handled by media type and user type below.
		if (message.getTagType() == 2) {
			receiverViews.text.setVisibility(View.VISIBLE);
			receiverViews.text.setText(message.getTagMessage());
			receiverViews.audioIcon.setVisibility(View.GONE);
			receiverViews.image.setVisibility(View.GONE);
			receiverViews.text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, MsApplication.getInstance().getPayPackageActivityClass()));
				}
			});
		} else {
			receiverViews.text.setGravity(Gravity.LEFT);
			// Only media type 0 picks a view by MessageType. For any other media type, the
			// visibility set by the layout is kept.
			if (message.getMediaType() == 0) {
				MessageType msgType = message.getUserType();
				if (msgType == MessageType.Audio) {
					receiverViews.audioIcon.setVisibility(View.VISIBLE);
					receiverViews.image.setVisibility(View.GONE);
					receiverViews.text.setVisibility(View.GONE);
					final String keyId = message.getOptionsJson().getString(
							"keyid");
					final AnimationDrawable animation = (AnimationDrawable) receiverViews.audioIcon
							.getBackground();
					// If a different clip is recorded as playing, this icon's animation is reset
					// to its first frame so it does not look active.
					if (lastPlayingUrl != null
							&& !keyId.endsWith(lastPlayingUrl)) {
						animation.stop();
						animation.selectDrawable(0);
					}
					/**
					 * 根据播放状态显示不同的动画效果
					 */
					receiverViews.audioIcon
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Stops the previously tapped icon's animation before this
									// icon's animation becomes the player's.
									if (voiceAnimation != null) {
										voiceAnimation.stop();
										voiceAnimation.selectDrawable(0);
									}

									voiceAnimation = animation;
									// voicePlayer is null until the first tap. In that case
									// playVoice creates it with the current voiceAnimation.
									if (voicePlayer != null) {
										voicePlayer.setAnimation(voiceAnimation);
									}
									playVoice(message.getTargetName(),
											receiverViews,
											receiverViews.audioLoading, keyId);

								}
							});
				} else if (msgType == MessageType.Picture) {
					receiverViews.image.setVisibility(View.VISIBLE);
					receiverViews.audioIcon.setVisibility(View.GONE);
					receiverViews.text.setVisibility(View.GONE);
					final String keyId = message.getOptionsJson().getString(
							"keyid");
					if (!TextUtils.isEmpty(keyId)) {
						loadPhoto(receiverViews.image, keyId);
					}
					receiverViews.image
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent it = new Intent(context,
											ViewPagerActivity.class);
									// The album extra is a one-item string holding this key, and
									// the viewer opens at index 0.
									it.putExtra("alum", "{'item':'" + keyId
											+ "'},");
									it.putExtra("user", ""
											+ message.getTargetName());
									it.putExtra("index", 0);
									context.startActivity(it);
								}
							});
				} else {
					receiverViews.text.setVisibility(View.VISIBLE);
					receiverViews.image.setVisibility(View.GONE);
					findViewById(R.id.rec_audio_layout_data).setVisibility(
							View.GONE);
					receiverViews.text.setText(message.getContent());
				}
			}
			// For utype sharebook, tapping the text hands the url and name to VoiceService for
			// background play. The pay listener below may replace this listener.
			if (message.getOptionsJson().getString("utype").equals("sharebook")) {
				receiverViews.text
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						playBackgroundAudio(message.getOptionsJson().getString("url"),message.getOptionsJson().getString("name"));
					}
				});
			}
			// If a pay message is younger than this limit, measured in milliseconds from its
			// timestamp, tapping the text opens the application's target intent, provided one is
			// returned.
			if (message.getOptionsJson().getInt("pay") == 1
					&& System.currentTimeMillis() - message.getTimestamp() < 432500000L) {
				final Intent targetIntent = MsApplication.getInstance()
						.createTargetIntent(context);
				if (targetIntent != null) {
					receiverViews.text
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									context.startActivity(targetIntent);
								}
							});
				}
			}
		
		}
	}
	
	private void loadPhoto(ImageView image, String keyId) {
		ImageLoader loader = ImageLoader.getInstance(context);
		loader.display(image, UserInfo.buildImageUrl(keyId), 0);
	}

	/**
	 * 根据播放状态切换动画效果
	 */
	private void playVoice(String toUid, ReceiverViews views,
			final TextView loading, final String keyId) {
		// Acts as a toggle. Tapping the clip that is playing stops it, clears lastPlayingUrl and
		// returns. Tapping another clip stops the current one and goes on to load the new one.
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(voiceAnimation);
		}
		if (voicePlayer.isPlaying()) {
			voicePlayer.stop();
			if (keyId.equals(lastPlayingUrl)) {
				lastPlayingUrl = null;
				return;
			}
		}

		// While a download is pending, further taps do nothing. lastPlayingUrl is set now, so a
		// later tap on the same clip while it plays counts as a stop.
		if (views.loading == false) {
			views.loading = true;
			lastPlayingUrl = keyId;
			loading.setVisibility(View.VISIBLE);

			FileLoader fLoader = FileLoader.getInstance(context);
			// The clip is fetched from the thumb URL for the key. It is then played from the cache
			// directory under the file name derived from that same URL.
			fLoader.load(UserInfo.buildThumbUrl(keyId),
					new FileLoader.FileLoadCallback() {
						@Override
						public void onProgress(int percent) {

						}

						@Override
						public void onLoaded(byte[] raw, String path) {
							// A null raw means nothing plays, but the loading flag and the
							// indicator are still reset below.
							if (raw != null) {
								Logger.log("getVoiceUrl",
										UserInfo.buildThumbUrl(keyId));
								String name = FileLoader
										.toFileName(UserInfo
												.buildThumbUrl(keyId));
								voicePlayer.play(
										0,
										FileCache.getInstance(context)
												.getCachePath() + "/" + name);
								voiceAnimation.start();

							}
							views.loading = false;
							loading.setVisibility(View.GONE);
						}
					});
		}
	}

	public abstract void onAccept();
	public abstract void onCancel();
	
	private static class ReceiverViews {
		CustomText text;
		ImageView image;
		ImageView audioIcon;
		TextView audioLoading;
		boolean loading;
	}
	
	
	/**
	 * Can be called before any playback: each step is skipped when its object is null. The
	 * animation goes back to its first frame.
	 */
	public void stopPlayback() {
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.stop();
		}
		if (voiceAnimation != null) {
			voiceAnimation.stop();
			voiceAnimation.selectDrawable(0);
		}
	}
	/**
	 * Starts VoiceService with the play message and the url, then shows a toast saying playback
	 * continues in the background and can be controlled from the notification bar.
	 */
	private void playBackgroundAudio(String url,String name) {
		Intent intent = new Intent(context,VoiceService.class);
		intent.putExtra("url",url);
		intent.putExtra("",name);
		intent.putExtra("MSG", VoiceService.MSG_PLAY);
		context.startService(intent);
		Toast.makeText(context, "进入后台播放，(停止或播放)可以在通知栏操作", Toast.LENGTH_LONG).show();
	}

}
