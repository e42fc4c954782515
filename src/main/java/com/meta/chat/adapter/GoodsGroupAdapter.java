/*
 * Adapter for the product groups on pay screens: each row shows a picture, an HTML title, the
 * description and the price. When the group has items, a nested grid is backed by a fresh
 * GoodsPackageAdapter. Rows are recycled through a holder kept in the view's tag.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.JsonItem;
import app.model.ProductGroup;

import com.qianshoulian.app.R;

import java.util.List;

/**
 * Product group rows of the pay screens: picture, title, description and price. A group that
 * lists package items shows them in a grid under the text through GoodsPackageAdapter.
 */
public class GoodsGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<ProductGroup> groups;
	Context context;

	public GoodsGroupAdapter(Context context, List<ProductGroup> groups) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.groups = groups;
		this.context = context;
	}

	public int getCount() {
		return groups.size();
	}

	public Object getItem(int position) {
		return groups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupHolder holder;
		ProductGroup group = groups.get(position);

		if (convertView == null) {
			// Inflating with a null parent drops the root layout params of item_goods_group, so
			// the list applies its defaults.
			convertView = inflater.inflate(R.layout.item_goods_group, null);
			holder = new GroupHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.desc = (TextView) convertView.findViewById(R.id.des);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.items = (GridView) convertView.findViewById(R.id.packageGrid);
			// The grid only shows the items; taps go to the row.
			holder.items.setEnabled(false);
			holder.items.setClickable(false);
			holder.items.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		// The title may carry HTML markup, which Html.fromHtml turns into styled text.
		holder.title.setText(Html.fromHtml(group.getTitle()));
		holder.desc.setText(group.getDescription());
		// The price is shown after a yuan sign exactly as getPrice returns it, with no formatting.
		holder.price.setText("￥" + group.getPrice());

		List<JsonItem> items = group.getItems();
		// A new adapter is set on every bind because the row may be recycled from another group;
		// the else branch clears a stale grid for a group with no items.
		if (items.size() > 0) {
			holder.items.setAdapter(new GoodsPackageAdapter(context, items));
			holder.items.setVisibility(View.VISIBLE);
		} else {
			holder.items.setAdapter(null);
			holder.items.setVisibility(View.GONE);
		}

		ImageLoader.getInstance(context).display(holder.pic, group.getImageUrl(), 0);
		return convertView;
	}

	static class GroupHolder {
		ImageView pic;
		TextView title;
		TextView desc;
		TextView price;
		GridView items;
	}
}
