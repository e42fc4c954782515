/*
 * Feeds the nested grid of joined users in a meet row: each cell is one JsonItem shown as a photo
 * loaded from the URL built from its username.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.account.ImageLoader;
import app.model.JsonItem;
import app.model.UserInfo;

import com.qianshoulian.app.R;

import java.util.List;

public class MeetUserAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<JsonItem> items;
	Context context;

	public MeetUserAdapter(Context context, List<JsonItem> items) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the JsonItem itself, which MeetAdapter's item-click handler reads for name and
	 * username.
	 */
	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetUserHolder holder;
		JsonItem user = items.get(position);

		View view;
		if (convertView == null) {
			holder = new MeetUserHolder();

			view = inflater.inflate(R.layout.item_meet_user, null);
			holder.photo = (ImageView) view.findViewById(R.id.photo);
			view.setTag(holder);
		} else {
			holder = (MeetUserHolder) convertView.getTag();
			view = convertView;
		}
		// The placeholder head is set before every load so a recycled cell never keeps the
		// previous user's photo.
		holder.photo.setImageResource(R.drawable.head);
		ImageLoader.getInstance(context).display(holder.photo,
				UserInfo.buildUserUrl(user.getString("username")), 6);

		return view;
	}
    public static class MeetUserHolder {
    	ImageView photo;
    }
}
