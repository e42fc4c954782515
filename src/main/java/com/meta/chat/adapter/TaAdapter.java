/*
 * Fills conversation rows from ConversationItem: the name, the last-message digest, the formatted
 * time, an unread badge and the partner's avatar loaded by username. Rows recycle through a holder
 * in the view tag, so each bind sets every field it uses again.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.ConversationItem;
import app.model.UserInfo;
import util.DateFormatter;

import com.meta.chat.view.CustomText;
import com.qianshoulian.app.R;

import java.util.List;

/**
 * Conversation rows: the partner's avatar and name, the digest of the last message, its time and
 * the unread count.
 */
public class TaAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<ConversationItem> items;
	Context context;

	public TaAdapter(Context context, List<ConversationItem> items) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaHolder holder;
		ConversationItem item = items.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_ta, null);
			holder = new TaHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (CustomText) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			convertView.setTag(holder);
		} else {
			holder = (TaHolder) convertView.getTag();
		}
		holder.name.setText(item.getName());
		// A null digest becomes an empty string, so a recycled row does not keep the previous
		// partner's message.
		holder.content.setText(item.getLastMessage() == null ? "" : item.getLastMessage());
		holder.time.setText(DateFormatter.formatTime(item.getTimestamp()));
		// A count of zero or below hides the badge; hiding is needed because a recycled row may
		// still show its last count.
		if (item.getUnreadCount() > 0) {
			holder.unread.setText(String.valueOf(item.getUnreadCount()));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		// The default head is set first so a recycled row shows it, not the previous partner,
		// while the avatar loads.
		holder.photo.setImageResource(R.drawable.head);
		ImageLoader.getInstance(context).display(holder.photo,
				UserInfo.buildUserUrl(item.getUsername()), 6);
		return convertView;
	}

	static class TaHolder {
		ImageView photo;
		TextView name;
		CustomText content;
		TextView time;
		TextView unread;
	}
}
