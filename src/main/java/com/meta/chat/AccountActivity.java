/*
 * Shows the user's membership and chat-card state and the list of goods bought. loadData paints
 * the states from the locally saved user info. onResume asks the server for the orders each time
 * the screen shows, and onMessage rebuilds the goods rows and repaints the states, marking the
 * card as active when any order is an unexpired special item. Either buy button opens a pay screen
 * class supplied by the application, and the list is fetched again when the user comes back.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.JsonModel;
import app.model.OrderItem;
import app.model.UserInfo;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.util.List;

/**
 * "My account": the coin balance (UserItemView asks "fee" itself), the VIP and chat-card state
 * with a button to buy each, and the goods bought, listed from "getUserGoods" each time the
 * screen shows.
 */
public class AccountActivity extends TitleBarActivity implements View.OnClickListener,
		ResponseHandler.MessageSink {

	/**
	 * These fields are filled once in initView; showStates and onMessage use them, so initView
	 * must run before either.
	 */
	TextView vipState, cardState;
	TextView vipButton, cardButton;
	LinearLayout goodsSpan;
	TextView goodsEmpty;

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_account);
	}

	@Override
	protected void initView() {
		showTitle("我的账户");
		vipState = (TextView) findViewById(R.id.vipState);
		cardState = (TextView) findViewById(R.id.cardState);
		vipButton = (TextView) findViewById(R.id.vipButton);
		cardButton = (TextView) findViewById(R.id.cardButton);
		goodsSpan = (LinearLayout) findViewById(R.id.goodsSpan);
		goodsEmpty = (TextView) findViewById(R.id.goodsEmpty);
		vipButton.setOnClickListener(this);
		cardButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		UserInfo user = new UserAccount(this).loadUserInfo();
		showStates(user.isVip(), user.hasCard());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This activity is the sink, so the reply arrives in onMessage with its status code.
		ResponseHandler request = new ResponseHandler(this, this, "getUserGoods");
		request.setCacheMode(3);
		ApiTaskManager.getInstance().dispatch(request);
	}

	@Override
	protected boolean shouldInterceptBack() {
		return false;
	}

	/**
	 * A state that is already active hides its buy button, so only a missing item can be bought
	 * from here.
	 */
	private void showStates(boolean vip, boolean card) {
		vipState.setText(vip ? "VIP会员" : "普通会员");
		vipButton.setVisibility(vip ? View.GONE : View.VISIBLE);
		cardState.setText(card ? "已开通" : "未开通");
		cardButton.setVisibility(card ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.vipButton) {
			startActivity(new Intent(this, MsApplication.getInstance().getVipPayActivityClass()));
		} else if (v.getId() == R.id.cardButton) {
			startActivity(new Intent(this, MsApplication.getInstance()
					.getPayPackageActivityClass()));
		}
	}

	@Override
	public void onMessage(int code, Object data, String tag) {
		// A failure or an empty answer leaves the existing rows and states as they are; only the
		// empty text is toggled.
		if (code != 1) {
			// 4 is an empty answer: nothing bought yet
			goodsEmpty.setVisibility(code == 4 ? View.VISIBLE : View.GONE);
			if (code != 4)
				showErrorCode(code);
			return;
		}
		List<OrderItem> orders = JsonModel.parseArray(data.toString(), OrderItem.creator());
		UserInfo user = new UserAccount(this).loadUserInfo();
		// The card starts from the saved flag, so a card recorded locally stays shown even when no
		// current order proves it.
		boolean card = user.hasCard();
		LayoutInflater inflater = LayoutInflater.from(this);
		// Clearing first keeps repeated onResume calls from stacking duplicate rows.
		goodsSpan.removeAllViews();
		for (OrderItem order : orders) {
			// the unexpired chat card, as ChatHistory.updateCardState counts it
			if (order.isSpecialA() && !order.isExpired())
				card = true;
			// Inflating with goodsSpan as parent but without attaching gives the row its layout
			// params; addView below attaches it.
			View row = inflater.inflate(R.layout.item_account_goods, goodsSpan, false);
			((TextView) row.findViewById(R.id.title)).setText(order.getTitle());
			((TextView) row.findViewById(R.id.des)).setText(order.getDescription());
			((TextView) row.findViewById(R.id.qty)).setText("数量：" + order.getQty());
			((TextView) row.findViewById(R.id.date)).setText("有效期至：" + order.getString("date"));
			ImageLoader.getInstance(this).display((ImageView) row.findViewById(R.id.pic),
					order.getImage(), 0);
			goodsSpan.addView(row);
		}
		goodsEmpty.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
		// The VIP state still comes from the saved info; only the card state can change because of
		// the orders.
		showStates(user.isVip(), card);
	}
}
