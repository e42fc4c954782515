/*
 * Shows package contents held as JsonItem entries, each with a quantity label and a picture.
 * Pictures are fetched with ImageLoader.loadImage and applied in a callback only if the cell's tag
 * still holds the requested URL, so a recycled cell does not take a picture meant for another
 * item.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.JsonItem;
import util.NumberUtils;

import com.meta.chat.app.ApiConfig;
import com.qianshoulian.app.R;

import java.util.List;

public class GoodsPackageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<JsonItem> items;
    Context context;


    public GoodsPackageAdapter(Context context, List<JsonItem> items) {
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
        GoodsPackageHolder holder;
        JsonItem item = items.get(position);


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_goods_package, null);

            holder = new GoodsPackageHolder();

            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_img);
            convertView.setTag(holder);
        } else {
            holder = (GoodsPackageHolder) convertView.getTag();
        }

        // The item with this fixed id shows its quantity in thousands by integer division: a qty
        // of "25000" shows "x25千", "2500" shows "x2千", and an unparseable qty counts as 0.
        String id = item.getString("id");
        if (id.equals("d98d3ce9-82c4-4e91-b9c0-d1344ccb3657")) {
            int qty = NumberUtils.parseIntOrDefault(item.getString("qty"), 0) / 1000;
            holder.name.setText("x" + qty + "千");
        } else {
            // For other items a parsed quantity above 1000 shows "永久", so "1001" does and "1000"
            // does not; otherwise the raw qty string follows "x", even when it failed to parse.
            if (NumberUtils.parseIntOrDefault(item.getString("qty"), 0) > 1000) {
                holder.name.setText("永久");
            } else {
                holder.name.setText("x" + item.getString("qty"));
            }
        }

        String imageUrl = item.getString("pic");
        if (imageUrl.length() > 0 && !imageUrl.startsWith("http://"))
            imageUrl = ApiConfig.SERVER_BASE_URL
                    + imageUrl;
        // Tagging the view with the URL before the request lets the callback compare it with the
        // URL it loaded.
        holder.image.setTag(imageUrl);
        final ImageView image = holder.image;
        ImageLoader.getInstance(context).loadImage(imageUrl, 500, 500, 0, new ImageLoader.ImageCallback() {

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onLoaded(Bitmap bitmap, String url) {
                if (bitmap != null && image.getTag().toString().equals(url)) {
                    image.setImageBitmap(bitmap);
                }
            }
        });

        return convertView;
    }

    public static class GoodsPackageHolder {
        TextView name;
        ImageView image;
    }


}
