/*
 * Renders ProductItem entries as gift cells, each showing the item's quantity and its image loaded
 * through ImageLoader. Cells are inflated once with a GiftHolder tag and reused on later binds.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.ProductItem;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.List;

public class GiftAdapter extends BaseAdapter {
    /**
     * The constructor replaces this list with the caller's, so the adapter counts and shows the
     * caller's list itself.
     */
    List<ProductItem> items = new ArrayList<ProductItem>();
    LayoutInflater inflater;
    Context context;

    public GiftAdapter(Context context, List<ProductItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gift, null);
            holder = new GiftHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_img);



            // The image is made square at one sixth of the parent's width when a cell is first
            // inflated, and recycled cells keep that size; a 720 px wide parent gives 120 x 120
            // px.
            int width = (parent.getWidth())/6;
            int height = width;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            holder.image.setLayoutParams(lp);
            convertView.setTag(holder);

        } else {
            holder = (GiftHolder) convertView.getTag();
        }


        ProductItem product = items.get(position);

        // Prefixing an empty string makes the quantity a String, so the text overload of setText
        // is used.
        holder.name.setText("" + product.getQuantity());

        ImageLoader.getInstance(context).display(holder.image,
                product.getImageUrl(), 0);

        return convertView;
    }

    public class GiftHolder {
        TextView name;
        ImageView image;
    }
}
