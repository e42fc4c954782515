/*
 * A strip showing the user's remaining gold balance, with a recharge button. Building the view
 * inflates item_userspan, binds the two text views, and immediately dispatches a "fee" request
 * through ApiTaskManager with this view as the response sink. When the response arrives, onMessage
 * writes the value into goldRemains, using "0" when the value is not numeric. The recharge button
 * opens whichever pay activity the application supplies.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;
import com.meta.chat.app.MsApplication;
import app.account.UserAccount;
import com.qianshoulian.app.R;
import util.NumberUtils;

public class UserItemView extends LinearLayout implements ResponseHandler.MessageSink {

    private Context context;

    TextView rechargeButton, goldRemains;

    /**
     * Created only by the XML constructor; the one-argument constructor leaves it null.
     */
    UserAccount feeManager;

    public UserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        feeManager = new UserAccount(context);
        setupContext(context);
    }

    public UserItemView(Context context) {
        super(context);
        setupContext(context);
    }

    private void setupContext(Context context) {

        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_userspan, this);

        //init views
        initViews();

        //get the user's fee
        getFee();
    }

    public void hideRecharge(){
        rechargeButton.setVisibility(GONE);
    }

    /**
     * get the fee
     */
    public void getFee() {

        //response handler call back
        ResponseHandler handler = new ResponseHandler(context, this, "fee");
        // The request is asynchronous, and the balance text stays as the layout's default until
        // onMessage runs; calling getFee again refreshes it.
        ApiTaskManager.getInstance().dispatch(handler);
    }

    private void initViews() {

        goldRemains = (TextView) findViewById(R.id.goldRemains);

        rechargeButton = (TextView) findViewById(R.id.recharge);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //click recharge
                Intent intent = new Intent(context, MsApplication.getInstance().getPayActivityClass());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onMessage(int what, Object object, String meta) {

        // A null result leaves the previous balance on screen.
        if (object == null) return;

        // For example, "120" is shown as is, while "abc" is shown as "0".
        String fee = NumberUtils.isNumeric(object.toString()) ? object.toString() : "0";
        goldRemains.setText(fee);
    }
}
