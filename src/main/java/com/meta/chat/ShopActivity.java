/*
 * Lists monthly private-message packages. loadData shows a loading view and sends a "getGoodSet"
 * request; onMessage parses the reply into ProductGroup items and binds them to the list. Tapping
 * an item opens the pay-type screen with that item's price and id, and the right title button
 * switches to the account screen.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.model.ProductGroup;

import com.meta.chat.adapter.GoodsGroupAdapter;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.MvListView;
import com.qianshoulian.app.R;

import java.util.List;

public class ShopActivity extends TitleBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ResponseHandler.MessageSink {

    ProductGroup selectedGoods;

    MvListView goodsList;

    List<ProductGroup> goods;


    /**
     * Back finishes this activity directly, and returning true reports the press as handled.
     */
    @Override
    protected boolean shouldInterceptBack() {
        finish();
        return true;
    }

    @Override
    protected void initView() {
        goodsList = (MvListView) findViewById(R.id.goodsList);
        goodsList.setOnItemClickListener(this);

        showTitle("私信包月服务");
        setRightButton(R.string.icon_acc, this);
    }

    protected Boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_shop);
    }

    @Override
    protected void loadData() {
        showLoading();
        loadGoods();
    }

    private void loadGoods(){
        ResponseHandler handler = new ResponseHandler(this, this, "getGoodSet");
        handler.setCacheMode(1);
        handler.putParam("type", 0);
        // The template maps server fields into each item's JSON keys: subject becomes title and
        // description becomes des, while id, price and pic keep their names.
        handler.putParam("format","{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}");

        ApiTaskManager.getInstance().dispatch(handler);
    }


    public void startPayActivity(ProductGroup group) {
        Intent intent = new Intent(this, MsApplication.getInstance().getPayTypeActivityClass());
        // The price travels as "pay" and the group id as "gid" for the pay-type screen.
        intent.putExtra("pay", group.getPriceValue() );
        intent.putExtra("gid", group.getId());
        startActivity(intent);
    }

    /**
     * Called after a successful "buy" reply to request the user's goods again, with cache mode 3
     * instead of the goods list's 1.
     */
    public void loadUserGoods(){
        ResponseHandler h = new ResponseHandler(this, this, "getUserGoods");
        h.setCacheMode(3);
        ApiTaskManager.getInstance().dispatch(h);
    }

    @Override
    public void onClick(View v) {
        // In this class only the right title button is given this listener, so every click here
        // opens the account screen and closes the shop.
        startActivity( new Intent(this, AccountActivity.class));
        finish();
    }

    @Override
    public void onMessage(int code, Object data, String tag) {
        // Any code other than 1 only hides the progress view; no error message is shown.
        hideProgress();
        if (code == 1) {
            if(tag.equals("getGoodSet")){
                // The parsed list is kept in goods because onItemClick indexes it by the clicked
                // position, and the adapter is built from this same list.
                goods = ProductGroup.parseArray(data.toString(), ProductGroup.getFactory());
                GoodsGroupAdapter adapter = new GoodsGroupAdapter(this, goods);
                goodsList.setAdapter(adapter);
            } else if(tag.equals("buy")){
                showToast("购买成功");
                loadUserGoods();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startPayActivity(goods.get(position));
    }
}
