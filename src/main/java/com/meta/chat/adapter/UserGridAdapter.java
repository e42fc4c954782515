/*
 * Binds UserInfo entries to cells: the name, one line with age, height and region, a VIP mark, and
 * an avatar URL built from the username. The layout is a constructor argument so UserListAdapter
 * can reuse this binding with a list row that has the same ids. When the parent is a
 * ModifyGridView that reports paused loading, the avatar request is skipped and the default head
 * stays.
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
import app.model.UserInfo;

import com.meta.chat.view.ModifyGridView;
import com.qianshoulian.app.R;

import java.util.List;

/**
 * Cells of the user wall: avatar, name, age, height and region, and a VIP mark. Avatars are not loaded
 * while a ModifyGridView parent is flinging.
 */
public class UserGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<UserInfo> users;
	Context context;
	/**
	 * Any layout passed in must contain the photo, name, info and vip ids, since getView looks up
	 * all four.
	 */
	private int layout;

	public UserGridAdapter(Context context, List<UserInfo> users) {
		this(context, users, R.layout.item_user_grid);
	}

	protected UserGridAdapter(Context context, List<UserInfo> users, int layout) {
		this.layout = layout;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.users = users;
		this.context = context;
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;
		UserInfo user = users.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
			holder = new UserHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.vip = convertView.findViewById(R.id.vip);
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}
		holder.name.setText(user.getName());
		// For example, age 28, height 165 and region 上海 show as "28岁 165cm 上海".
		holder.info.setText(user.getAge() + "岁 " + user.getHeight() + "cm " + user.getRegion());
		holder.vip.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);

		// The default head stays until the avatar arrives, so a recycled cell never shows the
		// previous user.
		holder.photo.setImageResource(R.drawable.head);
		// Only a ModifyGridView can pause loading; under any other parent the avatar is always
		// requested.
		if (!(parent instanceof ModifyGridView) || !((ModifyGridView) parent).isLoadingPaused()) {
			ImageLoader.getInstance(context).display(holder.photo,
					UserInfo.buildUserUrl(user.getUsername()), 0);
		}
		return convertView;
	}

	static class UserHolder {
		ImageView photo;
		TextView name;
		TextView info;
		View vip;
	}
}
