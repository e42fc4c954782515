/*
 * Shows one avatar per visit record, loaded by the record's username, plus a new-visit mark when
 * the record's status is 1. Rows recycle through a holder in the view tag.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.account.ImageLoader;
import app.model.ChatRecord;
import app.model.UserInfo;

import com.qianshoulian.app.R;

import java.util.List;

/**
 * Avatars of recent visitors, one 56dp cell each. The content holds the visitor's username; a
 * record with status 1 has not been looked at yet and carries a new-visit mark.
 */
public class VisitAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<ChatRecord> visits;
	Context context;

	public VisitAdapter(Context context, List<ChatRecord> visits) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.visits = visits;
		this.context = context;
	}

	public int getCount() {
		return visits.size();
	}

	public Object getItem(int position) {
		return visits.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VisitHolder holder;
		ChatRecord visit = visits.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_visit, null);
			holder = new VisitHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.newMark = convertView.findViewById(R.id.newMark);
			convertView.setTag(holder);
		} else {
			holder = (VisitHolder) convertView.getTag();
		}
		// Any status other than 1 hides the mark, which a recycled cell needs so an old mark does
		// not carry over.
		holder.newMark.setVisibility(visit.getStatus() == 1 ? View.VISIBLE : View.GONE);

		// The default head covers the cell until the avatar loads, so a reused cell never shows
		// another visitor.
		holder.photo.setImageResource(R.drawable.head);
		ImageLoader.getInstance(context).display(holder.photo,
				UserInfo.buildUserUrl(visit.getUsername()), 6);
		return convertView;
	}

	static class VisitHolder {
		ImageView photo;
		View newMark;
	}
}
