/*
 * Pages through chat messages, one page per message, each showing the head image, sender name,
 * time and two lines of rich content. Page views are cached by position and never dropped from the
 * cache, so instantiateItem reuses a view and rebinds it to the message now at that position;
 * destroyItem only detaches it from the pager. Because getItemPosition always returns
 * POSITION_NONE, notifyDataSetChanged makes the pager recreate every page, which rebinds cached
 * views with current data. Head taps go to the subclass through onChatItemClick.
 */
package com.meta.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.ChatMessage;
import app.model.UserInfo;

import util.DateFormatter;
import util.Logger;

import com.meta.chat.view.RichText;
import com.qianshoulian.app.R;

import java.util.HashMap;
import java.util.List;

public abstract class ChatRoomTopAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener, RichText.PartClickListener {

	/** 上下文 */
	Context context;
	List<ChatMessage> items;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
	private LayoutInflater inflater;

	public ChatRoomTopAdapter(Context context, List<ChatMessage> chats) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = chats;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(View container, final int position) {
		View view = viewCache.get(position);
		if (view == null) {
			Logger.log("ChatRoomTopAdapter", "instantiateItem view == null");
			view = inflater.inflate(R.layout.item_chatroom_receiver,
					null);
			viewCache.put(position, view);
		}
		view = bindItem(view, position);
		((ViewPager) container).addView(view);

		return view;
	}

	private View bindItem(View view, int position) {
		ImageView headImageView = (ImageView) view.findViewById(R.id.head);
		// The picture comes from the message's target name, while the name text shows its sender
		// name.
		loadHeadImage(headImageView, items.get(position).getTargetName());

		((TextView) view.findViewById(R.id.msgwarning)).setVisibility(View.GONE);

		TextView targetNameView = (TextView) view.findViewById(R.id.taName);
		TextView timeView = (TextView) view.findViewById(R.id.timetxt);
		targetNameView.setText(items.get(position).getSenderName());
		timeView.setText(DateFormatter.formatTime(items.get(position).getTimestamp()));

		// Sex value 384 gets a translucent blue name (alpha 0xAA), and any other value gets a
		// translucent red one.
		if (items.get(position).getSex() == 384) {
			targetNameView.setTextColor(0xAA0000FF);
		} else {
			targetNameView.setTextColor(0xAAFF0000);
		}

		RichText contentView = (RichText) view.findViewById(R.id.chatcontent);
        contentView.setText(items.get(position).getPartList());
        // Clicks on rich-text parts go to this adapter's part-click handler, which the subclass
        // supplies.
        contentView.setOnPartClickListener(this);
        contentView.setLines(2);
		
		// Captured per bind, so a cached view's click reports the message it was last bound to.
		final ChatMessage item = items.get(position);
		//头像点击查看资料
		headImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				onChatItemClick(clickedView, item);
			}
		});
		
		return view;
	}
	
	//加载头像
	private void loadHeadImage(ImageView headView, String userName) {
		ImageLoader imageLoader = ImageLoader.getInstance(context);
		String imageUrl = UserInfo.buildUserUrl(userName);
		imageLoader.display(headView, imageUrl, 6);
	}

	public abstract void onChatItemClick(View view, ChatMessage message);

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

}
