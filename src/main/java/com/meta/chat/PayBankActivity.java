/*
 * Collects payment details for a recharge and sends them as a "recharge" request. The caller
 * passes curMode, pay and gid extras, which setLayout reads. showMode clears contentContainer and
 * puts in one view per mode: a bank picker for paytype_bank, credit-card and phone-card forms, and
 * a bank-card form for bankGrid. Each form's submitPayment override builds the request from its
 * fields plus goodsId. onMessage then opens a returned link in WebActivity or shows a confirmation
 * dialog. Back from bankGrid returns to the bank picker, and back from any other mode closes the
 * activity.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;

import util.Logger;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.BankCardPayForm;
import com.meta.chat.view.BankSelectView;
import com.meta.chat.view.ConfirmDialog;
import com.meta.chat.view.CreditCardPayForm;
import com.meta.chat.view.PhoneCardPayForm;
import com.qianshoulian.app.R;

public class PayBankActivity extends TitleBarActivity implements View.OnClickListener,ResponseHandler.MessageSink{

    /**
     * Default for the pay and gid extras when the caller omits them; getIntExtra returns it in
     * that case.
     */
    public static final int NO_VALUE=-1;
    public static final int MODE_DEFAULT=0x00;
    public static final int MODE_BANK_GRID=0x02;

    /**
     * Holds paytype_bank, paytype_credit, paytype_phone or bankGrid. shouldInterceptBack and the
     * bank tap handler change it, and showMode renders it.
     */
    String curMode;
    /**
     * Tag of the last bank cell tapped in the picker. It is sent as the bank parameter, either
     * directly or later by the bank-card form.
     */
    String selectedBank;

    ViewGroup contentContainer;
    BankSelectView bankView;

    int payAmount=NO_VALUE;

    int goodsId=NO_VALUE;

    private String payMode="00";

	@Override
	protected boolean shouldInterceptBack() {
        Logger.info("PayBankActivity","curMode="+curMode);
        // Only the bankGrid form is entered from within this activity, so back steps to the picker
        // instead of finishing.
        if(curMode.equals("bankGrid")){
            curMode="paytype_bank";
            showMode(curMode);
        }else {
            this.finish();
        }
		return true;
	}

	@Override
	protected void initView() {
        contentContainer=(ViewGroup) findViewById(R.id.contentSpan);

        // The top-left button goes through onClick to shouldInterceptBack, so it acts exactly like
        // the back key.
        leftButton.setOnClickListener(this);

	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_pay_bank);
        // The mode and amounts come from the launching intent; showMode in loadData depends on
        // curMode having been read here.
        curMode=getIntent().getStringExtra("curMode");
        payAmount=getIntent().getIntExtra("pay",NO_VALUE);
        goodsId=getIntent().getIntExtra("gid",NO_VALUE);
	}

	@Override
	protected void loadData() {
        showMode(curMode);
	}

	@Override
	public void onClick(View v) {

        if(v.getId()==R.id.top_left_button){
            shouldInterceptBack();
        }else if(v.getId()==R.id.bankGrid){

            // The configured list is wrapped in commas so that only whole entries match: with a
            // config of "3,12", the string ",3,12," contains ",12," but not ",1,".
            String bankList=","+new UserAccount(this).getConfig("yeebank")+",";
            selectedBank=""+v.getTag();
            // A bank in the configured list is charged at once with a type 6 request carrying
            // amount, bank and goods id. Any other bank switches to the full card form in bankGrid
            // mode.
            if(bankList.indexOf(","+v.getTag()+",")>-1){
                showLoading();
                ResponseHandler task=new ResponseHandler(this,this,"recharge");
                task.putParam("type", "6");
                task.putParam("amt", payAmount);
                task.putParam("bank", selectedBank);
                task.putParam("gid", goodsId);
                ApiTaskManager.getInstance().dispatch(task);
            }else{
                curMode="bankGrid";
                showMode(curMode);
            }
        }
	}

    public void showMode(String curMode){
        // Removing the old views first makes a mode switch replace the form rather than stack a
        // second one. An unrecognised mode leaves the container empty with the title unchanged.
        contentContainer.removeAllViews();
        if(curMode.equals("paytype_bank")){
            showTitle("银行卡");
            contentContainer.addView(createBankView());
        }else if(curMode.equals("paytype_credit")){
            showTitle("信用卡");
            contentContainer.addView(createCreditView());
        }else if(curMode.equals("paytype_phone")){
            showTitle("话费充值卡");
            contentContainer.addView(createPhoneView());
        }else if(curMode.equals("bankGrid")){
            showTitle("银行卡");
            contentContainer.addView(createCardView());
        }
    }

    private View createBankView(){
        // The picker reports bank taps to this activity's onClick, which expects the cell id
        // R.id.bankGrid and the bank code in the view tag.
        bankView=new BankSelectView(this);
        bankView.setPay(payAmount);
        bankView.setOnClickListenerBank(this);
        return bankView;
    }

    private View createCardView(){
        BankCardPayForm form=new BankCardPayForm(this){
            @Override
            public void submitPayment(String payType, String cardType, String cardNo, String pass, String pay, String phone, String idNo, String userName,String month,String year) {
                showLoading();
                ResponseHandler task=new ResponseHandler(PayBankActivity.this,PayBankActivity.this,"recharge");
                task.putParam("type", payType);
                task.putParam("card", cardType);
                task.putParam("cardno", cardNo);
                task.putParam("amt", pay);
                task.putParam("idno", idNo);
                task.putParam("mobnum", phone);
                task.putParam("idname", userName);
                task.putParam("bank", selectedBank);
                task.putParam("gid",goodsId);
                ApiTaskManager.getInstance().dispatch(task);
            }
        };
        form.setPay(payAmount);
        return form;
    }

    private View createPhoneView(){
        PhoneCardPayForm form=new PhoneCardPayForm(this){
            @Override
            public void submitPayment(String payType, String cardType, String cardNo, String pass, String pay, String phone, String idNo, String userName,String month,String year) {
                showLoading();
                ResponseHandler task=new ResponseHandler(PayBankActivity.this,PayBankActivity.this,"recharge");
                task.putParam("type", payType);
                task.putParam("card", cardType);
                task.putParam("cardno", cardNo);
                task.putParam("cardpw", pass);
                task.putParam("amt", pay);
                task.putParam("gid",goodsId);
                ApiTaskManager.getInstance().dispatch(task);
            }
        };
        form.setPay(payAmount);
        return form;
    }

    private View createCreditView(){
        CreditCardPayForm form=new CreditCardPayForm(this){
            @Override
            public void submitPayment(String payType, String cardType, String cardNo, String pass, String pay, String phone, String idNo, String userName,String month,String year) {

                showLoading();
                ResponseHandler task=new ResponseHandler(PayBankActivity.this,PayBankActivity.this,"recharge");
                task.putParam("type", payType);
                task.putParam("card", cardType);
                task.putParam("cardno", cardNo);
                task.putParam("amt", pay);
                task.putParam("idno", idNo);
                task.putParam("mobnum", phone);
                task.putParam("idname", userName);
                // The credit-card form does not use a tapped bank; the bank parameter is always
                // the fixed value "999".
                task.putParam("bank","999");
                task.putParam("gid",goodsId);
                ApiTaskManager.getInstance().dispatch(task);

            }
        };
        form.setPay(payAmount);
        return form;
    }

    @Override
    public void onMessage(int status, Object message, String tag) {
        // The spinner is hidden on every reply before the status is checked.
        hideProgress();
        if(status==1){
            // The user type is updated only while the application's service exists.
            if(MsApplication.getInstance().getService()!=null){
                MsApplication.getInstance().getService().setUserType("admin");
            }
            // A reply containing "://" is opened as a page in WebActivity. A reply starting with
            // "uppay=" shows nothing. Any other successful reply shows the dialog, whose OK button
            // finishes this activity.
            if(message.toString().contains("://")){
                Intent intent=new Intent(this,WebActivity.class);
                intent.putExtra("url",message.toString());
                intent.putExtra("title","充值中心");
                this.startActivity(intent);
            }else if(!message.toString().startsWith("uppay=")){
                ConfirmDialog dialog=new ConfirmDialog(this).setDialogTitle("提示");
                if(status==1){
                    dialog.setMessage("提交成功，充值结果请注意稍后小秘书通知,或者进入“我的账户”查看“购买的商品”。");
                    dialog.setOkButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }else{
                    dialog.setMessage("提交失败，请检查后重试。");
                    dialog.setOkButton("确定",null);
                }
                dialog.show();
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent means no result was returned, so no dialog is shown.
        if (data == null) {
            return;
        }
        String str = "";
        // pay_result is compared without regard to case against success, fail and cancel. Any
        // other value leaves the message empty, but the dialog still appears.
        String payResult = data.getExtras().getString("pay_result");
        if (payResult.equalsIgnoreCase("success")) {
            str = "支付成功！";
        } else if (payResult.equalsIgnoreCase("fail")) {
            str = "支付失败！";
        } else if (payResult.equalsIgnoreCase("cancel")) {
            str = "用户取消了支付";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付结果通知");
        builder.setMessage(str);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
