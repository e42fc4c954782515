/*
 * Reuses UserGridAdapter's binding with the list-row layout and adds the user's profile text to
 * each row.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.UserInfo;

import com.qianshoulian.app.R;

import java.util.List;

/**
 * Rows of the user list: the wall's cell with the self-introduction below it.
 */
public class UserListAdapter extends UserGridAdapter {

	public UserListAdapter(Context context, List<UserInfo> users) {
		super(context, users, R.layout.item_user_list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent binds the shared fields and recycles the view; item_user_list must also
		// contain the profile id.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.profile)).setText(users.get(position).getProfile());
		return view;
	}
}
