/*
 * Shows a service menu with two entries, one opening the pay-package activity and one the VIP
 * payment activity, both classes resolved through MsApplication. Loading the data records the
 * "count3" click event.
 */
package com.meta.chat;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

public class ServerTypeActivity extends TitleBarActivity implements View.OnClickListener {

    /**
     * Read from the "pay" extra in setLayout; stays -1 when the extra is absent.
     */
    int payAmount = -1;

    /**
     * Read from the "gid" extra in setLayout; stays -1 when the extra is absent.
     */
    int goodsId = -1;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        } else if (view.getId() == R.id.server_msg) {
            startActivity(new Intent(this, MsApplication.getInstance().getPayPackageActivityClass()));
        } else if (view.getId() == R.id.server_vip) {
            startActivity(new Intent(this, MsApplication.getInstance().getVipPayActivityClass()));
        }
    }

    @Override
    protected void loadData() {
        sendClickEvent("count3");
    }

    @Override
    protected boolean shouldInterceptBack() {
        finish();
        // Finishes on back and returns true.
        return true;
    }

    @Override
    protected void initView() {

        showTitle("服务中心");
        findViewById(R.id.server_msg).setOnClickListener(this);
        findViewById(R.id.server_vip).setOnClickListener(this);
        ((TextView)findViewById(R.id.vipmsg)).setText(Html.fromHtml("<font color='#ff0000'>可以无限制跟对方畅聊</font><br/>以及会员其他尊贵特权"));
        ((TextView)findViewById(R.id.cardmsg)).setText(Html.fromHtml("可以无限制跟对方畅聊"));
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_server_type);
        payAmount = getIntent().getIntExtra("pay", -1);
        goodsId = getIntent().getIntExtra("gid", -1);
    }

}
