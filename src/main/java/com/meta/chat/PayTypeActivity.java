/*
 * Lets the user choose how to pay for the amount and goods id passed in as "pay" and "gid". The
 * bank, credit and phone choices open PayBankActivity in the matching mode. The exception is bank,
 * which sends a type 6 recharge request at once when hasBankList is true. The two wallet buttons
 * send type 7 or type 9 requests. onMessage routes each reply by its content, not by which button
 * sent it: text containing "http" goes to the Alipay SDK on a worker thread, JSON goes to
 * WxPayHelper, and other text shows a failure dialog. The SDK result returns to the main thread
 * through a Handler and appears as a toast.
 */
package com.meta.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import model.AliPayResult;
import app.model.JsonItem;

import util.Logger;

import com.alipay.sdk.app.PayTask;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ConfirmDialog;
import com.qianshoulian.app.R;
import com.qianshoulian.app.wxapi.WxPayHelper;

import java.util.Map;

public class PayTypeActivity extends TitleBarActivity implements View.OnClickListener,ResponseHandler.MessageSink{

    /**
     * Both stay -1 when the caller omits the extra, and are sent unchanged as amt and gid.
     */
    int payAmount=-1;
    int goodsId=-1;
    /**
     * Splits the yeebank config on commas and returns true only when there are more than 16
     * entries. For example, 17 banks gives true and 16 gives false. initView and the bank button
     * both call it, so the credit option is hidden exactly when bank payment skips the picker.
     */
    protected Boolean hasBankList(){
        String bankList=new UserAccount(this).getConfig("yeebank");
        String[] banks=bankList.split(",");
        if(banks.length>16){
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    	if(v.getId()==R.id.paytype_bank){
            // With a long bank list, the request goes out without a bank parameter instead of
            // opening the picker.
            if(hasBankList()){

                showLoading();
                ResponseHandler task=new ResponseHandler(this,this,"recharge");
                task.putParam("type", "6");
                task.putParam("amt", payAmount);
                task.putParam("gid", goodsId);
                ApiTaskManager.getInstance().dispatch(task);
            }else{
                Intent intent=new Intent(this,PayBankActivity.class);
                intent.putExtra("curMode","paytype_bank");
                intent.putExtra("pay",payAmount);
                intent.putExtra("gid",goodsId);
                startActivity(intent);
            }
        }else if (v.getId()==R.id.paytype_credit){
            Intent intent=new Intent(this,PayBankActivity.class);
            intent.putExtra("curMode","paytype_credit");
            intent.putExtra("pay",payAmount);
            intent.putExtra("gid",goodsId);
            startActivity(intent);
        }else if(v.getId()==R.id.paytype_phone){
            Intent intent=new Intent(this,PayBankActivity.class);
            intent.putExtra("curMode","paytype_phone");
            intent.putExtra("pay",payAmount);
            intent.putExtra("gid",goodsId);
            startActivity(intent);
        }else if(v.getId()==R.id.paytype_weixin){
        	showLoading();
            ResponseHandler task=new ResponseHandler(this,this,"recharge");
            task.putParam("type", "7");
            task.putParam("amt", payAmount);
            task.putParam("bank", "weixin");
            task.putParam("gid", goodsId);
            ApiTaskManager.getInstance().dispatch(task);
		}else if(v.getId() == R.id.paytype_alipay) {
			showLoading();
			ResponseHandler task = new ResponseHandler(this, this, "recharge");
			task.putParam("type", "9");
			task.putParam("amt", payAmount);
			task.putParam("bank", "alipay");
			task.putParam("gid", goodsId);
			ApiTaskManager.getInstance().dispatch(task);
		}
    }

    @Override
    protected boolean shouldInterceptBack() {
        this.finish();
        return true;
    }

    @Override
    protected void initView() {

        showTitle("支付方式");

        findViewById(R.id.paytype_bank).setOnClickListener(this);
        findViewById(R.id.paytype_credit).setOnClickListener(this);
        findViewById(R.id.paytype_phone).setOnClickListener(this);
        findViewById(R.id.paytype_weixin).setOnClickListener(this);
        findViewById(R.id.paytype_alipay).setOnClickListener(this);

        // Hiding the credit row depends on the same check the bank button uses.
        if(hasBankList()){
            findViewById(R.id.paytype_credit).setVisibility(View.GONE);
        }
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_pay_type);
        // The extras are read here because the click handlers send these fields as they are.
        payAmount=getIntent().getIntExtra("pay",-1);
        goodsId=getIntent().getIntExtra("gid",-1);
    }

    @Override
    protected void loadData() {
        sendClickEvent("count2");
    }

    @Override
    protected void onResume() {
        // The WeChat branch in onMessage leaves the spinner showing after a successful hand-off,
        // so it is cleared when this screen returns to the front.
        hideProgress();
        super.onResume();
    }
    
    @Override
    public void onMessage(int status, Object message, String tag) {
        // status is not checked here. Replies with other tags or starting with "uppay=" do
        // nothing, and their spinner stays until onResume.
        if(tag.equals("recharge") && !message.toString().startsWith("uppay=")){
            if(message.toString().contains("http")){
                hideProgress();
                // payOrderInfo must be set before the thread starts, because the runnable reads
                // the field rather than taking a parameter.
                payOrderInfo = message.toString();
                // payV2 blocks until the payment flow ends, so it runs on a new thread instead of
                // the UI thread.
                new Thread(aliPayTask).start();
                if(MsApplication.getInstance().getService()!=null){
                    MsApplication.getInstance().getService().setUserType("admin");
                }
            }else if(message.toString().startsWith("{")){
                JsonItem param=new JsonItem(message.toString());
                WxPayHelper helper=new WxPayHelper(this);
                // pay returns -1 or 0 for the two failures toasted below. Any other code counts as
                // started and marks the user type admin while the service exists.
                int code=helper.pay(param);
                if(code==-1){
                    hideProgress();
                    showToast("你还没有安装微信,请使用其他方式支付");
                }else if(code==0){
                    hideProgress();
                    showToast("支付失败");
                }else{
                    if(MsApplication.getInstance().getService()!=null){
                        MsApplication.getInstance().getService().setUserType("admin");
                    }
                }
            }else {
                hideProgress();
            	ConfirmDialog dialog=new ConfirmDialog(this).setDialogTitle("提示");
                dialog.setMessage("提交失败，请检查后重试。");
                dialog.setOkButton("确定",null);
                dialog.show();
            }
        }
    }

    /**
     * Written on the UI thread in onMessage just before aliPayTask's worker thread starts and
     * reads it.
     */
    String payOrderInfo = "";
    private static final int MSG_PAY_RESULT = 1;
    Runnable aliPayTask = new Runnable() {

        // Created with the no-argument constructor when the activity builds this runnable, so it
        // posts to that thread's looper. handleMessage therefore runs where the toast can be
        // shown.
        private Handler resultHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                AliPayResult payRet=new AliPayResult((Map<String,String>)msg.obj);
                String rawResult=payRet.getResultString();
                JsonItem obj=new JsonItem(rawResult);
                // The SDK's result string is JSON. The msg inside alipay_trade_app_pay_response
                // must equal exactly "Success" for the success toast; any other value is reported
                // as failure.
                String result=obj.getString("alipay_trade_app_pay_response");
                JsonItem resultObj=new JsonItem(result);
                String resultText=resultObj.getString("msg");
                if(resultText.equals("Success")){
                    resultText="支付成功";
                }else{
                    resultText="支付失败";
                }
                Toast.makeText(PayTypeActivity.this,resultText , Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void run() {
            PayTask aliPay = new PayTask(PayTypeActivity.this);
            Map<String, String> result = aliPay.payV2(payOrderInfo, true);
            // The full result map is logged before it is handed to the main thread.
            Logger.error("PayResultAli",("result="+result.toString()));

            Message msg = new Message();
            msg.what = MSG_PAY_RESULT;
            msg.obj = result;
            resultHandler.sendMessage(msg);

        }
    };

}
