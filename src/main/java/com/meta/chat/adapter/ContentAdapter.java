/*
 * Shows ArticleItem entries as rows with a subject, a description and an optional title image. New
 * rows are inflated once and their views cached in a ContentHolder tag; recycled rows reuse them,
 * and every bind overwrites the text and the icon.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.ArticleItem;

import com.qianshoulian.app.R;

import java.util.List;

public class ContentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ArticleItem> items;
    private Context context;

    public ContentAdapter(Context context, List<ArticleItem> items) {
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

    /**
     * The position doubles as the id, so an id follows the row's place in the list rather than the
     * article.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentHolder holder;
        ArticleItem item = items.get(position);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_content, null);
            holder = new ContentHolder();
            holder.title = (TextView) convertView.findViewById(R.id.grid_title);
            holder.description = (TextView) convertView
                    .findViewById(R.id.grid_des);
            holder.icon = (ImageView) convertView.findViewById(R.id.grid_icon);
            convertView.setTag(holder);
        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        holder.title.setText(item.getSubject());
        holder.description.setText(item.getDescription());

        // Clearing the icon first means a recycled row never keeps the previous article's image.
        holder.icon.setImageDrawable(null);

        // Only a non-empty image URL starts a load; an empty or null URL hides the icon entirely.
        if (!TextUtils.isEmpty(item.getTitleImageUrl())) {
            // a recycled row may still have the icon hidden
            holder.icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(context).display(holder.icon, item.getTitleImageUrl(), 0);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ContentHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }
}
