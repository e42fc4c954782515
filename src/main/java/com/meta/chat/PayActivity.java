/*
 * Shows a list of recharge products and passes the chosen one to the payment-type screen. loadData
 * shows a spinner and sends a cached "getGoodSet" request with type 1. onMessage is the reply
 * sink: it hides the spinner, parses the reply into ProductGroup items and binds them to the list
 * through GoodsGroupAdapter. A row tap looks up the same list by position and starts the activity
 * class that MsApplication returns, with the price as "pay" and the id as "gid".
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
import com.meta.chat.view.UserItemView;
import com.qianshoulian.app.R;

import java.util.List;

public class PayActivity extends TitleBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseHandler.MessageSink{


	UserItemView userItemView;
    MvListView goodsListView;
    /**
     * Set only when a successful getGoodSet reply arrives; onItemClick indexes it by row position,
     * and rows exist only after the adapter is bound from it.
     */
    List<ProductGroup>goodsList;
    ProductGroup selectedGoods;

	@Override
	protected boolean shouldInterceptBack() {
		this.finish();
		return true;
	}

	@Override
	protected void initView() {

		userItemView=(UserItemView) findViewById(R.id.userSpan);
        userItemView.hideRecharge();

        goodsListView=(MvListView) findViewById(R.id.goodsList);
        goodsListView.setOnItemClickListener(this);

        showTitle("充值中心");
        // onClick is registered only for this right button, so it needs no view-id check.
        setRightButton(R.string.icon_acc,this);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_pay);
	}

	@Override
	protected void loadData() {

        showLoading();
        requestGoodsList();
	}

    private void requestGoodsList(){
        ResponseHandler task=new ResponseHandler(this,this,"getGoodSet");
        task.setCacheMode(1);
        task.putParam("type",1);
        // The template names the reply keys and the source field for each placeholder: title is
        // filled from {subject} and des from {description}.
        task.putParam("format","{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}");
        ApiTaskManager.getInstance().dispatch(task);
    }

    public void startPayment(ProductGroup product){
        Intent intent=new Intent(this, MsApplication.getInstance().getPayTypeActivityClass());
        intent.putExtra("pay", product.getPriceValue());
        intent.putExtra("gid", product.getId());
        startActivity(intent);
    }

	@Override
	public void onClick(View v) {
		Intent i=new Intent(this,AccountActivity.class);
		startActivity(i);
		// Finishing after the start keeps this list off the back stack behind the account screen.
		finish();
	}


    @Override
    public void onMessage(int status, Object message, String tag) {
        hideProgress();
        // A reply with any status other than 1 leaves the list unbound, but the spinner is still
        // hidden above.
        if(status==1){
            // Matches the tag given to the ResponseHandler in requestGoodsList, so only the goods
            // reply fills the list.
            if(tag.equals("getGoodSet")){
                goodsList=ProductGroup.parseArray(message.toString(), ProductGroup.getFactory());
                GoodsGroupAdapter adapter=new GoodsGroupAdapter(this,goodsList);
                goodsListView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startPayment(goodsList.get(position));
    }
}
