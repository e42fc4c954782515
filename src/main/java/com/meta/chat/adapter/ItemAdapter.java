/*
 * Lists a book's chapters by title and shows a bought mark on each one whose position appears in
 * the purchased-id string. Rows reuse a holder stored in the view tag.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.JsonItem;

import com.qianshoulian.app.R;

import java.util.List;

/**
 * Chapters of a book: the title ("tit") of each attachment, marked as bought when its position
 * is in the comma-wrapped purchased list, e.g. ",0,3,".
 */
public class ItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<JsonItem> items;
	Context context;
	String purchasedIds;

	public ItemAdapter(Context context, List<JsonItem> items, String purchasedIds) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
		this.purchasedIds = purchasedIds;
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
		ItemHolder holder;
		JsonItem item = items.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_attach, null);
			holder = new ItemHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.mark = (TextView) convertView.findViewById(R.id.mark);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		holder.title.setText(item.getString("tit"));
		// Wrapping the position in commas prevents partial matches: in ",10," position 1 searches
		// for ",1," and is not found. The string must therefore start and end with a comma, or its
		// first and last ids never match; a null string marks nothing.
		boolean purchased = purchasedIds != null
				&& purchasedIds.indexOf("," + position + ",") > -1;
		holder.mark.setVisibility(purchased ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ItemHolder {
		TextView title;
		TextView mark;
	}
}
