/*
 * Lists award entries, each a map shown as its "name" value, an X and its "num" value; for
 * example, name Rose and num 3 shows as RoseX3. The delete icon removes the entry from the list
 * passed in, so the caller's list changes too, and then redraws.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qianshoulian.app.R;

import java.util.List;
import java.util.Map;

public class AwardAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> awards;
	
	LayoutInflater inflater;

	public AwardAdapter(Context context, List<Map<String, Object>> awards) {
		this.inflater = LayoutInflater.from(context);
		this.awards = awards;
	}

	@Override
	public int getCount() {
		return awards.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		AwardHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_award, null);
			holder = new AwardHolder();
			holder.deleteView = (ImageView) convertView.findViewById(R.id.iv_del);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_award);
			
			convertView.setTag(holder);
		} else {
			holder = (AwardHolder) convertView.getTag();
		}
		
		// Each map needs non-null name and num entries, since toString is called on both.
		holder.nameView.setText(awards.get(position).get("name").toString()+"X"+awards.get(position).get("num").toString());
		// The listener is reset on every bind, so a recycled row deletes the position it now
		// shows; after removing index 1 of three, the old index 2 is rebound as 1.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				awards.remove(              position);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	public static class AwardHolder {
		TextView nameView;
		ImageView deleteView;
	}

}
