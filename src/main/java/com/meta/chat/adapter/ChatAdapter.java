/*
 * Renders a chat conversation as list rows, all built from one shared row layout, and switches
 * each row on the message's direction. Direction 0 fills the incoming half, 3 shows a timestamp
 * line, 4 shows a notice line, and any other value fills the outgoing half. getView caches a
 * ViewHolder per inflated row, clears old click handlers and hands the row to one bind method.
 * That method hides the views other message kinds use and wires taps for voice, picture, video,
 * red-packet and shared-audio content. Voice and video files are fetched with FileLoader, then
 * played from the FileCache directory. Voice state is shared through voicePlayer, playingVoiceKey
 * and playingAnimation, and subclasses decide what avatar and resend taps do.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.account.FileCache;
import app.account.FileLoader;
import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.ChatMessage;
import app.model.MessageType;
import app.model.RedPacket;
import app.model.UserInfo;

import util.DateFormatter;
import util.Logger;
import util.VoicePlayer;

import com.meta.chat.VideoViewActivity;
import com.meta.chat.ViewPagerActivity;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.app.VoiceService;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.CustomText;
import com.meta.chat.view.RedPackOpenDialog;
import com.qianshoulian.app.R;

import java.net.URLDecoder;
import java.util.List;

/**
 * Abstract so the hosting screen supplies the avatar-tap and resend-tap behaviour. The message
 * list is kept by reference, so later changes to it show up once notifyDataSetChanged runs.
 */
public abstract class ChatAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	List<ChatMessage> messages;
	Context context;
	String peerId;
	/**
	 * Passed as the third argument to ImageLoader.display for both avatars. It starts at 6 and the
	 * constructor raises it to 40 for two app ids; picture thumbnails pass 0 instead.
	 */
	int avatarSize = 6;
	/**
	 * Holds whatever the first display call returned for the user's own avatar. Once it is
	 * non-null, later sent rows set this bitmap directly and skip the loader.
	 */
	Bitmap sentAvatar;
	Bitmap receivedAvatar;
	/**
	 * Key of the voice clip last started. It is static, so all adapter instances share it. Binding
	 * compares each audio row's key against it, and playVoice clears it when the same clip is
	 * tapped again to stop it.
	 */
	static String playingVoiceKey;
	/**
	 * Frame animation of the audio row tapped last. It is stopped and reset to frame 0 before
	 * another row's animation replaces it, and by stopPlayback.
	 */
	AnimationDrawable playingAnimation;
	/**
	 * Created lazily on the first voice tap, with the animation that is current at that moment.
	 * Later taps hand it each new animation through setAnimation.
	 */
	private VoicePlayer voicePlayer;
	/**
	 * Used only to read the username whose avatar sent rows display.
	 */
	UserAccount avatarSource;
	
	public ChatAdapter(Context context, List<ChatMessage> messages,
			String peerId) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messages = messages;
		this.context = context;
		this.peerId = peerId;
		avatarSource = new UserAccount(context);
		// Only these two app ids get the larger avatar argument; every other id keeps 6.
		if(ApiConfig.APP_ID.equals("6") ||ApiConfig.APP_ID.equals("1"))
			avatarSize = 40;	
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a message's id shifts whenever messages are inserted before
		// it.
		return position;
	}

	/**
	 * Caches the row's child views, found once per inflated row, so a recycled row skips
	 * findViewById. playing belongs to the row rather than the message: it marks a voice download
	 * started from this row that has not finished yet.
	 */
	private static class ViewHolder {
		ImageView recHead, sendHead;
		TextView  warning, sendAudioLoading, recAudioLoading, sendVideoDuration, 
				  recVideoDuration, recRedpackTip, recRedpackTitle, sendRedpackTitle;
		
		CustomText recText;
		RelativeLayout sendText, recVideoLayout, sendVideoLayout, recRedpackLayout; 
		LinearLayout recContent, sendContent, sendRedpackLayout;
		View recRedpackCover;
			
		ImageView resend, recImage, recAudio, sendImage,sendAudio;
		ImageView sendVideo, recVideo;
		CircleProgress sendVideoLoading, recVideoLoading;
		
		boolean playing;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ChatMessage message = messages.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_chat_letter, null);
			holder.recHead = (ImageView) convertView
					.findViewById(R.id.head_ta);
			holder.sendHead = (ImageView) convertView
					.findViewById(R.id.head_me);
			holder.warning = (TextView) convertView
					.findViewById(R.id.msgwarning);
			holder.recContent = (LinearLayout) convertView
					.findViewById(R.id.lay_rec_chatcontent);
			holder.sendContent = (LinearLayout) convertView
					.findViewById(R.id.lay_send_chatcontent);
			holder.recText = (CustomText) convertView.findViewById(R.id.chatcontent);
			holder.sendText = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.resend = (ImageView) convertView.findViewById(R.id.reSend);
			holder.recImage = (ImageView) convertView.findViewById(R.id.rec_img);
			holder.recAudio = (ImageView) convertView.findViewById(R.id.rec_audio);
			holder.recAudioLoading = (TextView) convertView.findViewById(R.id.rec_audio_loading);
			holder.sendImage = (ImageView) convertView.findViewById(R.id.send_img);
			holder.sendAudio = (ImageView) convertView.findViewById(R.id.send_audio);
			holder.sendAudioLoading = (TextView) convertView.findViewById(R.id.send_audio_loading);		
			holder.recVideoLayout = (RelativeLayout) convertView.findViewById(R.id.rec_video_layout_data);
			holder.recVideo = (ImageView) convertView.findViewById(R.id.rec_video);
			holder.recVideoLoading = (CircleProgress) convertView.findViewById(R.id.rec_video_loading);
			holder.recVideoDuration = (TextView) convertView.findViewById(R.id.rec_video_duration);
			holder.sendVideoLayout = (RelativeLayout) convertView.findViewById(R.id.send_video_layout_data);
			holder.sendVideo = (ImageView) convertView.findViewById(R.id.send_video);
			holder.sendVideoLoading = (CircleProgress) convertView.findViewById(R.id.send_video_loading);
			holder.sendVideoDuration = (TextView) convertView.findViewById(R.id.send_video_duration);
			holder.recRedpackLayout = (RelativeLayout) convertView.findViewById(R.id.rec_redpack_layout);
			holder.recRedpackTitle = (TextView) convertView.findViewById(R.id.rec_redpack_title);
			holder.recRedpackTip = (TextView) convertView.findViewById(R.id.rec_redpack_tip);
			holder.recRedpackCover = convertView.findViewById(R.id.rec_redpack_transparent_layer);
			holder.sendRedpackLayout = (LinearLayout) convertView.findViewById(R.id.send_redpack_layout);
			holder.sendRedpackTitle = (TextView) convertView.findViewById(R.id.send_redpack_title);
			// A fresh row has no voice download running; playVoice sets this flag and the load
			// callback clears it.
			holder.playing = false;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row keeps the click handlers of the message it showed before; each bind
		// below sets only its own.
		holder.recContent.setOnClickListener(null);
		holder.recContent.setClickable(false);
		holder.recText.setOnClickListener(null);
		holder.recText.setClickable(false);
		holder.sendText.setOnClickListener(null);
		holder.sendText.setClickable(false);
		holder.warning.setOnClickListener(null);
		holder.warning.setClickable(false);
		// Direction selects the bind method. Values other than 0, 3 and 4 all go to the sent
		// branch, including 2, which that branch shows with a resend button.
		if (message.getDirection() == 0) {
			bindReceivedRow(message, convertView, holder);
			return convertView;
		} else if (message.getDirection() == 3) {
			bindTimeRow(message, convertView, holder);
			return convertView;

		} else if (message.getDirection() == 4) {
			bindWarningRow(message, convertView, holder);
			return convertView;

		} else {
			bindSentRow(message, convertView, holder);
			return convertView;
		}

	}
	
	/**
	 * Shows only the time line: the message body and notice are hidden, and the timestamp is
	 * rendered as month, day, hour and minute. The time view is looked up on each call because it
	 * is not kept in the holder.
	 */
	private View bindTimeRow(ChatMessage message, View convertView, ViewHolder holder) {

		TextView textView = (TextView) convertView.findViewById(R.id.time);
		textView.setVisibility(View.VISIBLE);
		holder.warning.setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.GONE);
		
		textView.setText(DateFormatter.format(message
				.getTimestamp(), "MM月dd日 HH:mm"));
		
		return convertView;

	}
	
	/**
	 * Shows the message content in the notice view and hides the message body.
	 */
	private View bindWarningRow(ChatMessage message, View convertView, ViewHolder holder) {
		TextView textView = (TextView) convertView.findViewById(R.id.time);
		textView.setVisibility(View.VISIBLE);
		
		holder.warning.setVisibility(View.VISIBLE);
		holder.warning.setText(message.getContent());
		convertView.findViewById(R.id.msg_content).setVisibility(View.GONE);
		
		return convertView;

	}

	/**
	 * Fills the incoming half of the row. Tag type 2 replaces the body with a locked bubble that
	 * shows the tag message. Otherwise a non-empty tag message with a tag type below 2 shows as a
	 * notice, and media type 0 picks the body by user type. Afterwards, a sharebook option makes
	 * the text start background playback. pay set to 1 on a message younger than a fixed age makes
	 * the text open the app's target screen.
	 */
	private View bindReceivedRow(final ChatMessage message, final View convertView, final ViewHolder holder) {

		convertView.findViewById(R.id.time).setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);	
		convertView.findViewById(R.id.item_chat_letter_receiver).setVisibility(
				View.VISIBLE);
		convertView.findViewById(R.id.item_chat_letter_send)
		.setVisibility(View.GONE);
	
		// All received rows share one cached avatar bitmap once it has loaded, so later rows
		// ignore the target name.
		loadReceivedAvatar(holder.recHead,message.getTargetName());//对方头像
		holder.recHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onMessageClick(v,message);
			}
		});
		
		// Locked bubble: a tap plays the shake animation, and only when that animation ends does
		// the pay-package screen open.
		if (message.getTagType() == 2) {				
			holder.recText.setVisibility(View.VISIBLE);
			holder.recContent.setBackgroundResource(R.drawable.msg_ta_lock);
			holder.recText.setText(message.getTagMessage());
			holder.warning.setVisibility(View.GONE);
			holder.recAudio.setVisibility(View.GONE);
			holder.recImage.setVisibility(View.GONE);
			holder.recVideoLayout.setVisibility(View.GONE);
			holder.recRedpackLayout.setVisibility(View.GONE);
		
			holder.recContent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
					holder.recContent.startAnimation(shake);
					
					shake.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							context.startActivity(new Intent(context, MsApplication.getInstance().getPayPackageActivityClass()));
						}
					});
				}
			});				
			
		} else {
			// An empty tag message always hides the notice. A non-empty one shows only for tag
			// types below 2; types above 2 leave the notice view as it was.
			if(TextUtils.isEmpty(message.getTagMessage())) {
				holder.warning.setVisibility(View.GONE);
			} else if (message.getTagType() < 2) {
				holder.warning.setVisibility(View.VISIBLE);
				holder.warning.setText(message.getTagMessage());
			}
			
			holder.recText.setGravity(Gravity.LEFT);
			
			// Only media type 0 rebinds the body views. For any other media type the body keeps
			// what the recycled row last showed.
			if (message.getMediaType() == 0){
						MessageType msgType = message.getUserType();
						// Pictures, videos and red packets are drawn without a bubble background;
						// every other type uses the incoming bubble.
						if (msgType == MessageType.Picture || msgType == MessageType.Video || msgType == MessageType.Redpack) {
							holder.recContent.setBackgroundResource(R.color.transparent);
						} else {
							holder.recContent.setBackgroundResource(R.drawable.msg_ta);
						}
						
						
						
						if (msgType == MessageType.Audio) {//语音消息
							convertView.findViewById(R.id.rec_audio_layout_data).setVisibility(View.VISIBLE);
							holder.recAudio.setVisibility(View.VISIBLE);
							holder.recImage.setVisibility(View.GONE);
							holder.recVideoLayout.setVisibility(View.GONE);
							holder.recRedpackLayout.setVisibility(View.GONE);
							holder.recText.setVisibility(View.GONE);
							
							final String keyId = message.getOptionsJson().getString("keyid");
							final AnimationDrawable background = (AnimationDrawable) holder.recAudio.getBackground();
							// A recycled row can still run the animation of another clip. Unless
							// this row's key ends with the playing key, the animation is stopped
							// and reset to its first frame. When nothing has been started (null
							// key) the animation is left alone.
							if (playingVoiceKey != null && keyId.endsWith(playingVoiceKey) == false) {
								background.stop();
								background.selectDrawable(0);
							}
							
							holder.recAudio.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Stops the previously tapped row's animation before
									// switching. It also points an existing player at this row's
									// animation, because the player was built with whatever
									// animation was current at its first use.
									if (playingAnimation != null) {
										playingAnimation.stop();
										playingAnimation.selectDrawable(0);
									}
									playingAnimation = background;
									
									if (voicePlayer != null) {
										voicePlayer.setAnimation(background);
									}
									
									playVoice(message.getTargetName(), holder, holder.recAudioLoading, keyId);
								}
							});
						} else if (msgType == MessageType.Picture) {//图片

							holder.recImage.setVisibility(View.VISIBLE);
							holder.recAudio.setVisibility(View.GONE);
							holder.recVideoLayout.setVisibility(View.GONE);
							holder.recRedpackLayout.setVisibility(View.GONE);
							holder.recText.setVisibility(View.GONE);
							final String imageKey = message.getOptionsJson().getString("keyid");
							if (TextUtils.isEmpty(imageKey) == false) {
								loadImage(holder.recImage, imageKey);
							}
							holder.recImage.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, ViewPagerActivity.class);
									// The album extra is a one-entry literal built from the key;
									// for example key abc gives {'item':'abc'},. The user extra is
									// the target name prefixed with U, and index 0 opens that
									// single image.
									intent.putExtra("alum", "{'item':'" + imageKey + "'}," );
									intent.putExtra("user", "U" + message.getTargetName());
									intent.putExtra("index", 0);
									context.startActivity(intent);
								}
							});
						} else if (msgType == MessageType.Video) {//视频
							holder.recVideoLayout.setVisibility(View.VISIBLE);
							holder.recAudio.setVisibility(View.GONE);
							holder.recImage.setVisibility(View.GONE);
							holder.recRedpackLayout.setVisibility(View.GONE);
							holder.recText.setVisibility(View.GONE);
							
							final String videoKey = message.getOptionsJson().getString("videokeyid");
							final String coverKey = message.getOptionsJson().getString("coverkeyid");
							// The stored duration is in milliseconds and is cut to whole seconds
							// by integer division, for example 9500 becomes 9 and then "09". The
							// duration view itself stays hidden unless playVideo reports an
							// expired file.
							int duration = (message.getOptionsJson().getInt("duration") / 1000);
							String s =  "" + duration;
							if(duration<10) {
								s = "0" + duration;
							}
							holder.recVideoDuration.setVisibility(View.GONE);
							
							if(TextUtils.isEmpty(coverKey) == false) {
								loadImage(holder.recVideo, coverKey);
							}
							holder.recVideoLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									playVideo(message,holder.recVideoDuration,holder.recVideoLoading,videoKey);
								}
							});
						} else if (msgType == MessageType.Redpack) {//红包
							holder.recImage.setVisibility(View.GONE);
							holder.recAudio.setVisibility(View.GONE);
							holder.recVideoLayout.setVisibility(View.GONE);
							holder.recRedpackLayout.setVisibility(View.VISIBLE);
							holder.recText.setVisibility(View.GONE);
							
							// The packet is parsed from the redpackobj option. State 0 shows the
							// view tip with no cover, and states 1 and 2 show their tip under the
							// grey cover. Any other state leaves the tip and cover as the recycled
							// row had them.
							String redpackJson = message.getOptionsJson().getString("redpackobj");
							
							final RedPacket redPack = new RedPacket(redpackJson);
							holder.recRedpackTitle.setText(redPack.getTitle());//红包标题
							if (redPack.getState() == 0) {//接收红包,状态
								holder.recRedpackTip.setText("查看红包");
								holder.recRedpackCover.setVisibility(View.GONE);
							} else if (redPack.getState() == 1) {
								holder.recRedpackTip.setText("红包已被领取");
								holder.recRedpackCover.setVisibility(View.VISIBLE);
							} else if (redPack.getState() == 2) {
								holder.recRedpackTip.setText("红包已过期");
								holder.recRedpackCover.setVisibility(View.VISIBLE);
							}
							
							holder.recRedpackLayout.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									showRedPackDialog(context, message);
								}
							});
						} else {						
							 holder.recText.setVisibility(View.VISIBLE);
							 holder.recAudio.setVisibility(View.GONE);
							 holder.recVideoLayout.setVisibility(View.GONE);
							 holder.recImage.setVisibility(View.GONE);
							 holder.recRedpackLayout.setVisibility(View.GONE);
							 convertView.findViewById(R.id.rec_audio_layout_data).setVisibility(View.GONE);
							
							// Only plain text shows its content here; every other remaining type
							// gets the fixed unsupported-type text.
							if (msgType == MessageType.Text) { 
								holder.recText.setText(message.getContent());
							} else {
								holder.recText.setText("不支持的消息类型");
							}
						}
			}
			
			// Checked for every received message that is not locked, whatever its media or user
			// type. The text is then tapped to hand the option's url and name to the playback
			// service.
			if(message.getOptionsJson().getString("utype").equals("sharebook")){
				holder.recText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startPlaybackService(message.getOptionsJson().getString("url"),
								message.getOptionsJson().getString("name"));
					}
				});
			}
			
			// The age is the current time minus the message timestamp, in milliseconds, and must
			// be below the fixed limit. createTargetIntent may return null, and then no handler is
			// attached.
			if (message.getOptionsJson().getInt("pay")==1) {
				if((System.currentTimeMillis() - message.getTimestamp()) < 432500000L) {
				final Intent intent = MsApplication.getInstance().createTargetIntent(context);
				if(intent!=null){
					holder.recText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							context.startActivity(intent);
						}
					});
				}
				}
			}
		}

		return convertView;
	}


	/**
	 * Fills the outgoing half of the row: own avatar, an optional resend button, a body chosen by
	 * user type when the media type is 0, and sharebook playback on the text container. A
	 * non-empty tag message is URL-decoded, drawn as HTML and made tappable.
	 */
	private View bindSentRow(final ChatMessage message, View convertView, final ViewHolder holder) {

		convertView.findViewById(R.id.time).setVisibility(View.GONE);
		convertView.findViewById(R.id.msg_content).setVisibility(View.VISIBLE);	
		convertView.findViewById(R.id.item_chat_letter_receiver).setVisibility(
				View.GONE);
		convertView.findViewById(R.id.item_chat_letter_send)
				.setVisibility(View.VISIBLE);
		
		loadSentAvatar(holder.sendHead);//我的头像
		holder.sendHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onMessageClick(v,message);
			}
		});
		
		// Only direction 2 shows the resend button, and its tap goes to the subclass through
		// onResendClick.
		if (message.getDirection() == 2) {
			holder.resend.setVisibility(View.VISIBLE);

			holder.resend.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onResendClick(message);
				}
			});
		} else {
			holder.resend.setVisibility(View.GONE);
		}
		
		if (message.getMediaType() == 0) {
			MessageType msgType = message.getUserType();
			if (msgType == MessageType.Picture || msgType == MessageType.Video || msgType == MessageType.Redpack) {
				holder.sendContent.setBackgroundResource(R.color.transparent);
			} else {
				holder.sendContent.setBackgroundResource(R.drawable.msg_me);
			}
				
			if (msgType == MessageType.Audio) {//语音
				holder.sendAudio.setVisibility(View.VISIBLE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);				
				holder.sendText.setVisibility(View.GONE);
				
				final String keyId = message.getOptionsJson().getString("keyid");
				final AnimationDrawable background = (AnimationDrawable) holder.sendAudio.getBackground();
				if (playingVoiceKey != null && keyId.endsWith(playingVoiceKey) == false) {
					background.stop();
					background.selectDrawable(0);
				}
				
				holder.sendAudio.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (playingAnimation != null) {
							playingAnimation.stop();
							playingAnimation.selectDrawable(0);
						}
						playingAnimation = background;
						
						if (voicePlayer != null) {
							voicePlayer.setAnimation(background);
						}
						playVoice(message.getTargetName(), holder, holder.sendAudioLoading, keyId);
					}
				});
			} else if (msgType == MessageType.Video) {//视频
				
				holder.sendVideoLayout.setVisibility(View.VISIBLE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				holder.sendText.setVisibility(View.GONE);
				
				final String videoKey = message.getOptionsJson().getString("videokeyid");
				final String coverKey = message.getOptionsJson().getString("coverkeyid");
				int duration = (message.getOptionsJson().getInt("duration") / 1000);
				String s =  "" + duration;
				if(duration<10) {
					s = "0" + duration;
				}
				holder.sendVideoDuration.setVisibility(View.GONE);
				
				if(TextUtils.isEmpty(coverKey) == false) {
					loadImage(holder.sendVideo, coverKey);
				}
				holder.sendVideoLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playVideo(message,holder.sendVideoDuration,holder.sendVideoLoading,videoKey);
					}
				});
			} else if (msgType == MessageType.Picture) {//图片
				
				holder.sendImage.setVisibility(View.VISIBLE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				holder.sendText.setVisibility(View.GONE);
				
				final String imageKey = message.getOptionsJson().getString("keyid");
				
				if (TextUtils.isEmpty(imageKey) == false) {
					loadImage(holder.sendImage, imageKey);
				}
			
				holder.sendImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ViewPagerActivity.class);
						intent.putExtra("alum", "{'item':'" + imageKey + "'}," );
						intent.putExtra("user", "U" + message.getTargetName());
						intent.putExtra("index", 0);
						context.startActivity(intent);
					}
				});
			} else if (msgType == MessageType.Redpack) {//红包
				holder.sendImage.setVisibility(View.GONE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.VISIBLE);
				holder.sendText.setVisibility(View.GONE);
				
				String redpackJson = message.getOptionsJson().getString("redpackobj");
				RedPacket redPack = new RedPacket(redpackJson);
				holder.sendRedpackTitle.setText(redPack.getTitle());//红包标题
			}  else {
				holder.sendText.setVisibility(View.VISIBLE);
				holder.sendImage.setVisibility(View.GONE);
				holder.sendAudio.setVisibility(View.GONE);
				holder.sendVideoLayout.setVisibility(View.GONE);
				holder.sendRedpackLayout.setVisibility(View.GONE);
				
				// A fresh CustomText is built on every bind and replaces all children of the
				// container, so the container holds exactly one text view. It takes the
				// chatcontent id so lookups by that id find it.
				CustomText contentText = new CustomText(context);
				contentText.setTextColor(Color.parseColor("#303030"));
				contentText.setId(R.id.chatcontent);
				// The app's own sharebook message carries markup that is drawn; other text shows as
				// typed.
				contentText.setText(msgType == MessageType.VoiceBook ? Html.fromHtml(message.getContent()) : message.getContent());
				holder.sendText.removeAllViews();
				holder.sendText.addView(contentText);				
			}
		}
		
		if(message.getOptionsJson().getString("utype").equals("sharebook")){
			holder.sendText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startPlaybackService(message.getOptionsJson().getString("url"),
							message.getOptionsJson().getString("name"));
				}
			});
		}
		
		// The tag message is URL-decoded before HTML parsing. For example %3Cb%3Ehi%3C%2Fb%3E
		// becomes <b>hi</b> and shows hi in bold.
		if (TextUtils.isEmpty(message.getTagMessage()) == false) {	
			holder.warning.setVisibility(View.VISIBLE);
			Spanned ss = Html.fromHtml(URLDecoder.decode(message.getTagMessage()));
			holder.warning.setText(ss);
			
			holder.warning.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, MsApplication.getInstance().loadActivityClass("MyProfileActivity"));
					// For these two app ids the profile screen is replaced by the main screen,
					// with tag Me passed along.
					if(ApiConfig.APP_ID.equals("6") ||ApiConfig.APP_ID.equals("1")){
							intent.setClass(context, MsApplication.getInstance().loadActivityClass("MainActivity"));
							intent.putExtra("tag", "Me");
					}
					context.startActivity(intent);
				}
			});
		} else {
			holder.warning.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * When the dialog reports an updated packet, the message content is rebuilt as a u tag
	 * carrying the packet text, and the options are cleared. The state value is flipped from "0"
	 * to "1", the message is saved to chat history, and the list is redrawn. The replace matches
	 * only that exact quoting, "state":"0".
	 */
	private void showRedPackDialog(Context context, final ChatMessage message) {
		new RedPackOpenDialog(context, message) {
			
			@Override
			public void onPacketUpdated(final RedPacket packet) {
				String content = "<u opt=utype::redpack;redpackobj::" + packet.toString() + "></u>";
				message.setOptions("");
				
				/*	mark the packet as opened */
				content = content.replace("\"state\":\"0\"", "\"state\":\"1\"");			
				message.setContent(content);				
				MsApplication.getInstance().getChatHistory().saveChat(message);
				
				ChatAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onOpenRequested() {

			}
		}.show();	
	}	
	
	/**
	 * Toggles voice playback. If a clip is playing it is stopped; when that clip has the same key,
	 * the key is cleared and nothing restarts, so a second tap on a playing clip stops it. A tap
	 * on another clip stops the first and starts this one. A row whose download is still running
	 * ignores further taps. Otherwise the clip is fetched from the URL built from the key and
	 * played from the cache once loaded.
	 */
	private void playVoice(String peerId, final ViewHolder holder, final TextView loadingView, final String key) {
		if (voicePlayer == null) {
			voicePlayer = new VoicePlayer(playingAnimation);
		}
		if (voicePlayer.isPlaying()) {
			voicePlayer.stop();
			if (key.equals(playingVoiceKey)) {
				playingVoiceKey = null;
				return;
			}
		}
		if (holder.playing) {
			return;
		}
		
		holder.playing = true;
		playingVoiceKey = key;
		loadingView.setVisibility(View.VISIBLE);
		FileLoader.FileLoadCallback callback = new FileLoader.FileLoadCallback() {
			
			@Override
			public void onProgress(int progress) {
			}
			
			@Override
			public void onLoaded(byte[] data, String id) {
				// On a failed load nothing plays, but the row flag and spinner are still reset so
				// the row can be tapped again.
				if (data != null) {
					Logger.log("getVoiceUrl", UserInfo.buildThumbUrl(key));
					String name = FileLoader.toFileName(UserInfo.buildThumbUrl(key));
					// Plays from the cache directory rather than from the returned bytes. The file
					// name comes from toFileName applied to the same URL that was loaded.
					voicePlayer.play(0, FileCache.getInstance(context).getCachePath() + "/" + name);
					playingAnimation.start();
					notifyDataSetChanged();
				}
				holder.playing = false;
				loadingView.setVisibility(View.GONE);
			}
		};
		
		FileLoader.getInstance(context).load(UserInfo.buildThumbUrl(key), callback);
	}
	
	/**
	 * Stops the player only if it is playing and resets the current animation to frame 0.
	 * playingVoiceKey is left unchanged.
	 */
	public void stopPlayback() {
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.stop();
		}
		if (playingAnimation != null) {
			playingAnimation.stop();
			playingAnimation.selectDrawable(0);
		}
	}
	
	/**
	 * Starts the voice service in play mode, passing the URL and the title under the key tit, then
	 * shows a long toast about the notification controls.
	 */
	private void startPlaybackService(String url, String name){
		Intent intent = new Intent(context, VoiceService.class);
		intent.putExtra("url", url);
		intent.putExtra("tit", name);
		intent.putExtra("MSG", VoiceService.MSG_PLAY);
		context.startService(intent); 
		Toast.makeText(context, "进入后台播放，(停止或播放)可以在通知栏操作", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Picture and video-cover thumbnails pass 0 as the display argument, unlike avatars, which
	 * pass avatarSize.
	 */
	private void loadImage(ImageView view, String key) {
		String imageUrl = UserInfo.buildImageUrl(key);
		ImageLoader.getInstance(context).display(view, imageUrl, 0);
	}
	
	/**
	 * After the first non-null result the cached bitmap is reused and the id is no longer read.
	 */
	private void loadReceivedAvatar(ImageView view, String id) {
		if (receivedAvatar != null) {
			view.setImageBitmap(receivedAvatar);
		} else {
			receivedAvatar = ImageLoader.getInstance(context).display(view, UserInfo.buildUserUrl(id), avatarSize);
		}
	}
	
	private void loadSentAvatar(ImageView view) {
		if (sentAvatar != null) {
			view.setImageBitmap(sentAvatar);
		} else {
			String id = avatarSource.getUsername();
			sentAvatar = ImageLoader.getInstance(context).display(view, UserInfo.buildUserUrl(id), avatarSize);
		}
	}
	
	public abstract void onMessageClick(View view, ChatMessage message);

	public   abstract void onResendClick(ChatMessage message);
	
	/**
	 * Downloads the video from the URL built from the key and feeds progress into the ring. On
	 * success it opens the player on the cached file. On failure it shows the expiry text in the
	 * duration view, sets the message's send state to 1 and saves it. The ring is hidden in both
	 * cases.
	 */
	private void playVideo(final ChatMessage message, final TextView videoDuration, final CircleProgress loadingView, String key) {
		final String videoUrl = UserInfo.buildAvatarUrl(key);
		
		loadingView.setVisibility(View.VISIBLE);
		FileLoader.FileLoadCallback callback = new FileLoader.FileLoadCallback() {
			
			@Override
			public void onProgress(int progress) {
				loadingView.setMainProgress(progress);
			}
			
			@Override
			public void onLoaded(byte[] data, String id) {
				if (data != null) {
					Logger.log("videoUrl", videoUrl);
					String name = FileLoader.toFileName(videoUrl);
					notifyDataSetChanged();
					
					Intent intent = new Intent(context, VideoViewActivity.class);
					intent.putExtra("dataPath", FileCache.getInstance(context).getCachePath() + "/" + name);
					context.startActivity(intent);	
				} else {
					videoDuration.setText("文件已过期");
					videoDuration.setVisibility(View.VISIBLE);
					message.setSendState(1);
					MsApplication.getInstance().getChatHistory().saveChat(message);
				}
				loadingView.setVisibility(View.GONE);
			}
		};
		
		FileLoader.getInstance(context).load(videoUrl, callback);
	}
}
