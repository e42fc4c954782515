/*
 * Lists ProductItem goods with a picture, an HTML-rendered title and either a description or a
 * price line, depending on APP_ID. The price line reads purchase state from an optional list of
 * OrderItem records given through setPurchases, which takes effect from the next getView call.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.ImageLoader;
import app.model.OrderItem;
import app.model.ProductItem;

import com.meta.chat.app.ApiConfig;
import com.qianshoulian.app.R;

import java.util.List;

public class GoodsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<ProductItem> goods;
	Context context;
	List<OrderItem> purchases;

	public GoodsAdapter(Context context, List<ProductItem> goods) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.goods = goods;
		this.context = context;
	}
	public void setPurchases(List<OrderItem> purchases) {
		this.purchases = purchases;
	}
	/**
	 * Scans purchases in order and decides on the first order whose good id equals goodsId: true
	 * if its quantity is above 0, otherwise false without looking further. A null purchases list,
	 * or no match, also gives false.
	 */
	public Boolean isPurchased(String goodsId){
		if(purchases!=null){
			for (int i = 0; i < purchases.size(); i++) {
				if (goodsId.equals(purchases.get(i).getGoodId())){
					if(purchases.get(i).getQty()>0){
						return true;
					}
					break;
				}
			}
		}
		return false;
	}
	public int getCount() {
		return goods.size();
	}

	public Object getItem(int position) {
		return goods.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsHolder holder;
		ProductItem item = goods.get(position);

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_goods, null);
			holder = new GoodsHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);
			holder.title = (TextView) convertView
					.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.desc = (TextView)convertView.findViewById(R.id.des);
			convertView.setTag(holder);
		} else {
			holder = (GoodsHolder) convertView.getTag();
		}
		holder.title.setText(Html.fromHtml(item.getTitle()));
		// For APP_ID 1, 5 and 8 the description is shown and the price view is left as it is;
		// other apps fill the price with "已购" (purchased) when isPurchased holds, otherwise with
		// "金币：" followed by the price.
		if(ApiConfig.APP_ID.equals("1") || ApiConfig.APP_ID.equals("5") || ApiConfig.APP_ID.equals("8")){
			holder.desc.setVisibility(View.VISIBLE);
			holder.desc.setText(item.getDescription());

		}else{
			if(isPurchased(item.getGoodId())){
				holder.price.setText("已购");
			}else{
				holder.price.setText("金币："+item.getPrice());
			}
		}



        // The picture is square at one fifth of the parent's width and is recomputed on every
        // bind; a 1000 px wide parent gives 200 x 200 px.
        int height = (parent.getWidth())/5;

		int width = height;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        holder.pic.setLayoutParams(lp);

		ImageLoader.getInstance(context).display(holder.pic,
				item.getLargeImageUrl(), 0);

		return convertView;
	}

	static class GoodsHolder {
		ImageView pic;
		TextView title;
		TextView price;
		TextView desc;
	}
}
