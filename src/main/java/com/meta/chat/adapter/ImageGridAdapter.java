/*
 * Fills a grid cell for each string in paths. Three marker strings show built-in drawables. Any
 * other string is treated as an image key whose URL is built together with the first entry of the
 * list, and that image is loaded with rounded corners only when the grid is a ModifyGridView whose
 * loading is not paused.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.UserInfo;

import com.meta.chat.view.ModifyGridView;
import com.qianshoulian.app.R;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
	
	private List<String> paths;
	
	LayoutInflater inflater;
	
	UserAccount account;
	
	Context context;
	
	int cornerRadius = 3;

	public ImageGridAdapter(Context context, List<String> paths) {
		this.inflater = LayoutInflater.from(context);
		this.paths = paths;
		this.context = context;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final String path = paths.get(position);
		
		ImageHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_alum, null);
			holder = new ImageHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_alum);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}
		
		if (path.equals("nopic")) {
			holder.image.setImageResource(R.drawable.head);
		} else if (path.equals("addimg")) {
			holder.image.setImageResource(R.drawable.add_img);
		} else if (path.equals("obtain_photo")) {
			holder.image.setImageResource(R.drawable.btn_obtain_photo);
		} else {
			// For example, with paths a and b, position 1 builds its URL from a and b, and
			// position 0 builds it from a and a.
			String imageUrl = UserInfo.buildKeyUrl(paths.get(0), path);
			// With loading paused or another parent type nothing is loaded, so a recycled cell
			// keeps its previous image.
			if (parent instanceof ModifyGridView
					&& !((ModifyGridView) parent).isLoadingPaused()) {
				ImageLoader.getInstance(context)
						.display(holder.image, imageUrl, cornerRadius);
			}		
		}
		
		return convertView;
	}
	public class ImageHolder {
		ImageView image;
		FrameLayout container;
	}

}
