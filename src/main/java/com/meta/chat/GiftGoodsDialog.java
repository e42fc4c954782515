/*
 * Shows a full-screen grid of gift products and sends the chosen one to a target user through the
 * API task manager. The constructor builds the grid and starts two requests, one for the product
 * list and one for the user's purchases. Their replies, and the replies to gift sends, all come
 * back through onMessage and are told apart by tag. A grid tap stores the product and sends it
 * with buy 0. Depending on the reply code, the dialog then reports to the subclass through
 * onGiftSelected and closes, or asks for confirmation and resends with buy 1.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.model.OrderItem;
import app.model.ProductItem;

import com.meta.chat.adapter.GoodsAdapter;
import com.meta.chat.view.ConfirmDialog;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public abstract class GiftGoodsDialog extends Dialog implements AdapterView.OnItemClickListener, ResponseHandler.MessageSink {

	GridView goodsGrid;
	Context context;
	List<OrderItem> userGoods;
	List<ProductItem> goods;
	GoodsAdapter goodsAdapter;
	String targetUsername;
	String targetName;
	/**
	 * Set on each grid tap and read later by the setGift reply handling and the confirm button, so
	 * a newer tap replaces the product those steps use.
	 */
	ProductItem selectedGoods;
	
	public GiftGoodsDialog(Context context, String userName, String name) {
		super(context, R.style.praise_dialog);
		this.context = context;
		this.setCancelable(true);
		this.targetUsername = userName;
		this.targetName = name;
		setContentView(R.layout.dialog_goods);
		// Runs after setContentView so findViewById finds the grid, and before the requests so the
		// lists and adapter exist when replies arrive.
		initViews();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int height = windowManager.getDefaultDisplay().getHeight();
		int width = windowManager.getDefaultDisplay().getWidth();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = width;
		params.height = height;
		getWindow().setAttributes(params);
		requestUserGoods();
		requestGoods();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	protected void initViews() {
		goodsGrid = (GridView) findViewById(R.id.goodsList);
		userGoods = new LinkedList<OrderItem>();
		goods = new LinkedList<ProductItem>();
		goodsAdapter = new GoodsAdapter(context, goods);
		goodsGrid.setAdapter(goodsAdapter);
		goodsGrid.setOnItemClickListener(this);
	}

	private void requestGoods() {
		ResponseHandler request = new ResponseHandler(context, this, "getGoods");
		request.setCacheMode(1);
		ApiTaskManager.getInstance().dispatch(request);
	}

	private void requestUserGoods() {
		ResponseHandler request = new ResponseHandler(context, this, "getUserGoods");
		request.setCacheMode(5);
		ApiTaskManager.getInstance().dispatch(request);
	}

	@Override
	public void onMessage(int cmdType, Object response, String tag) {
		if (tag.equals("getGoods")) {
			if (cmdType == 1) {
				// Appends into the same list the adapter was built with, so notifying is enough;
				// each successful reply adds its items again.
				goods.addAll(ProductItem.parseArray(response.toString(),
						ProductItem.getFactory()));
				goodsAdapter.notifyDataSetChanged();
			}
		} else if (tag.equals("getUserGoods")) {
			if (cmdType == 1) {
				// Replaces the purchase list and hands the new list to the adapter, unlike the
				// product list, which is filled in place.
				userGoods = OrderItem.parseArray(response.toString(),
						OrderItem.creator());
				goodsAdapter.setPurchases(userGoods);
				goodsAdapter.notifyDataSetChanged();
			}
		} else if (tag.equals("setGift")) {
			if (cmdType == 1) {
				onGiftSelected(1, selectedGoods);
				dismiss();
			} else if (cmdType == 2) {
				 // Reply code 2 asks the user to confirm buying the product and giving it to
				 // targetName; confirming resends with buy 1, and cancelling only closes this
				 // prompt.
				 ConfirmDialog dialog = new ConfirmDialog(context).setDialogTitle("提示");
				 dialog.setMessage("确认购买"+selectedGoods.getTitle()+"并送给"+targetName);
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
				
			} else if (cmdType == 3) {
				onGiftSelected(cmdType, selectedGoods);
				dismiss();
			}
		}
	}

	/**
	 * Always sends quantity 1; isbuy is 0 from a grid tap and 1 from the confirm button, and the
	 * reply arrives under the setGift tag.
	 */
	private void sendGift(String goodId, String goodTitle, int isbuy) {
		ResponseHandler request = new ResponseHandler(context, this, "setGift");
		request.putParam("username", targetUsername);
		request.putParam("name", targetName);
		request.putParam("title", goodTitle);
		request.putParam("goodid", goodId);
		request.putParam("qty", 1);
		request.putParam("buy", isbuy);
		ApiTaskManager.getInstance().dispatch(request);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		this.selectedGoods = goods.get(pos);
		sendGift(selectedGoods.getGoodId(), selectedGoods.getTitle(), 0);
	}
	
	public abstract void onGiftSelected(int status, ProductItem product);

}
