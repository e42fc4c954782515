/*
 * Shows a full-screen grid of goods to buy and reports the outcome of picking one through the
 * abstract onPurchaseResult. Construction loads the user's owned goods and the goods list through
 * ApiTaskManager. Each reply, and each later buy or gift reply, comes back to onMessage, which
 * branches on the action string given to each ResponseHandler. A grid click stores the item in
 * selectedGoods, which the later reply handlers read. It then either reports success at once for
 * an owned item or sends a BuyGoods request.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;
import app.model.OrderItem;
import app.model.ProductItem;

import com.meta.chat.adapter.GoodsAdapter;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 购买礼物用的dialog
 *
 */
public abstract class GoodsDialog extends Dialog implements AdapterView.OnItemClickListener, ResponseHandler.MessageSink {
	
	Context context;
	String username;
	String nickname;
	
	GoodsAdapter goodsAdapter;
	List<ProductItem> goodsList;
	List<OrderItem> userGoods;
	/**
	 * Set by onItemClick and read by the BuyGoods and setGift reply branches and by the confirm
	 * button, so it names the item those replies refer to.
	 */
	ProductItem selectedGoods;
	GridView goodsGrid;

	public GoodsDialog(Context context) {
		super(context, R.style.praise_dialog);
		this.context = context;
		setCancelable(true);
		this.username = username;
		this.nickname = nickname;
		setContentView(R.layout.dialog_goods);
		initViews();
		WindowManager m = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		
		int height = m.getDefaultDisplay().getHeight();
		int width = m.getDefaultDisplay().getWidth();
		android.view.WindowManager.LayoutParams lp = this.getWindow()
				.getAttributes();
		// The window is sized to the whole display, e.g. 1080 by 1920 pixels on a 1080 by 1920
		// screen.
		lp.width = width; // 宽度
		lp.height = height; 
		this.getWindow().setAttributes(lp);
		
		// Owned goods are requested first. Until their reply arrives, userGoods stays empty and
		// isOwned returns false for every item.
		requestUserGoods();
		requestGoods();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
	protected void initViews() {
		goodsGrid = (GridView)findViewById(R.id.goodsList);
		userGoods = new LinkedList<OrderItem>();
		goodsList = new LinkedList<ProductItem>();
		// The adapter is built on this same list instance, which is why the goods reply appends to
		// it instead of replacing it.
		goodsAdapter = new GoodsAdapter(context, goodsList);
		goodsGrid.setAdapter(goodsAdapter);
		goodsGrid.setOnItemClickListener(this);
		
	}

	/**
	 * 获取商品列表
	 */
	private void requestGoods() {
		ResponseHandler handler = new ResponseHandler(context, this, "getGoods");
		handler.setCacheMode(1);
		handler.putParam("cid", 18);
		api.ApiTaskManager.getInstance().dispatch(handler);
	}
	
	/**
	 * 查询已经买到哪些商品
	 */
	private void requestUserGoods() {
		ResponseHandler handler = new ResponseHandler(context, this, "getUserGoods");
		handler.setCacheMode(5);
		api.ApiTaskManager.getInstance().dispatch(handler);
	}
	
	@Override
	public void onMessage(int code, Object response, String action) {
		// Code 1 is handled as success in every branch; codes not tested below are ignored and
		// leave the dialog open.
		if (action.equals("getGoods")) {
			if (code == 1) {
				goodsList.addAll(ProductItem.parseArray(response.toString(), ProductItem.getFactory()));
				goodsAdapter.notifyDataSetChanged();
			}
		}else if (action.equals("getUserGoods")) {
			if (code == 1) {
				// userGoods is replaced by a new list here, so the adapter must be handed it again
				// through setPurchases.
				userGoods = OrderItem.parseArray(response.toString(), OrderItem.creator());
				goodsAdapter.setPurchases(userGoods);
				goodsAdapter.notifyDataSetChanged();
			}
		}else if (action.equals("BuyGoods")) {
			if (code == 1) {
				Toast.makeText(context, "购买成功", Toast.LENGTH_LONG).show();
				onPurchaseResult(1, selectedGoods);
				GoodsDialog.this.dismiss();
			}else if (code == 3) {
				// Code 3 is forwarded unchanged to the subclass, which decides how to present it.
				onPurchaseResult(code, selectedGoods);
				GoodsDialog.this.dismiss();
			}
		}else if (action.equals("setGift")) {
			if (code == 1) {
				onPurchaseResult(1, selectedGoods);
				GoodsDialog.this.dismiss();
			}else if (code == 2) {
				// Code 2 asks the user to confirm; confirming resends setGift with buy set to 1,
				// and that reply lands back in this branch.
				ConfirmDialog dialog = new ConfirmDialog(context).setDialogTitle("提示");
				dialog.setMessage("确认购买"+selectedGoods.getTitle()+"并送给"+nickname);
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendGift(selectedGoods.getGoodId(), selectedGoods.getTitle(), 1);
					}
				});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}else if (code == 3) {
				onPurchaseResult(code, selectedGoods);
				GoodsDialog.this.dismiss();
			}
		}
		
	}
	
	
	/**
	 * The action argument is sent as the buy parameter, and qty is always 1.
	 */
	private void sendGift(String goodId, String goodName, int action) {
		ResponseHandler handler = new ResponseHandler(context, this, "setGift");
		handler.putParam("username", username);
		handler.putParam("name", nickname);
		handler.putParam("title", goodName);
		handler.putParam("goodid", goodId);
		handler.putParam("qty", 1);
		handler.putParam("buy", action);
		api.ApiTaskManager.getInstance().dispatch(handler);
	}

	/**
	 * 购买商品
	 */
	public void buyGoods(ProductItem goods){
		ResponseHandler handler = new ResponseHandler(context, this, "BuyGoods");
		handler.putParam("id", goods.getGoodId());
		ApiTaskManager.getInstance().dispatch(handler);
	}
	
	
	public abstract void onPurchaseResult(int code, ProductItem goods);
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes goodsList directly because the adapter was built on that same list.
		selectedGoods = goodsList.get(position);
		
		//如果是自己已拥有的，直接返回成功，不再请求购买
		if (isOwned(selectedGoods.getGoodId())) {
			onPurchaseResult(1, selectedGoods);
			GoodsDialog.this.dismiss();
		}else {
			buyGoods(selectedGoods);
		}
	}
	
	
	/**
	 * 判断其次的礼物是否已经拥有，如果已经拥有则直接返回成功不需要在请求一次
	 */
	public Boolean isOwned(String goodId){
		// Only the first order with a matching goodId counts: a quantity of 0 or less stops the
		// search and yields false even if a later entry matches.
		if (userGoods!=null) {
			for (int i=0; i<userGoods.size(); i++) {
				if (goodId.equals(userGoods.get(i).getGoodId())) {
					if (userGoods.get(i).getQty()>0) {
						return true;
					}else break;
				}
			}
		}
		return false;
	}
}
