/*
 * Runs phone-number sign-up. The user requests a verification code for the typed number, taps a
 * gender to open an age wheel dialog, and then registration is sent with number, password, code,
 * sex and age. Requests go through ApiTaskManager, and every reply comes back to onMessage, which
 * branches on the tag given to each ResponseHandler. A background CountdownTask posts one message
 * per second to handler, which keeps the countdown field and the code button's label and selected
 * state in step; onClick and onTextChanged read countdown to block repeat requests. A successful
 * registration stores the age, broadcasts a uid change and opens the next activity.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.model.UserInfo;

import util.Logger;
import util.NumberUtils;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.WheelView;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public class RegistActivity extends BaseActivity implements TextWatcher, View.OnClickListener, ResponseHandler.MessageSink {
    public static final String TAG = "RegistActivity";

    TextView registButton;

    TextView loginButton;

    EditText phoneEdit;

    EditText passwordEdit;

    EditText codeEdit;

    TextView codeButton;

    CheckBox agreeCheckBox;

    TextView termsText;

    TextView maleButton;

    TextView femaleButton;

    /**
     * Holds the text after the "CODE:" prefix of a SendCode reply; it is set only in onMessage.
     */
    String verifyCode;

    // "384" is male, "385" is female
    String sex = "384";

    /**
     * Set only by the age wheel's onSelected, so it is still 0 if register runs before any wheel
     * selection.
     */
    int age = 0;

    /**
     * Seconds left before another code can be requested. Only handler writes it, on the main
     * thread, and while it is above 0 the code button ignores taps.
     */
    int countdown = 0;

    @Override
    public void onMessage(int code, Object obj, String tag) {

        // Code 1 is success, 2 is a wrong code and 3 an already registered number; other codes go to
        // showErrorCode. hideProgress runs after every branch.
        if (code == 1) {
            if (tag.equals("SendCode")) {
                if (obj.toString().contains("CODE")) {
                    // Keeps everything after the five-character prefix; for example "CODE:1234"
                    // gives "1234".
                    verifyCode = obj.toString().substring("CODE:".length());
                    codeEdit.requestFocus();
                }
            } else if (tag.equals("regist")) {
                UserInfo userInfo = new UserInfo(obj.toString());
                // Tells receivers of the uid_changed action that the signed-in user changed,
                // before the service is given the new username.
                sendBroadcast(new Intent("com.meta.chat.action.uid_changed"));
                if (getService() != null) {
                    getService().setUsername(userInfo.getUsername());
                }
                // Stores the chosen age locally under "age", in addition to sending it as a param
                // in register.
                new UserAccount(this).putInt("age", age);
                Intent intent = new Intent();
                intent.setClass(this, MsApplication.getInstance().getMainActivityClass());
                // When APP_ID is "1" the target is replaced with HelloActivity, so the main
                // activity opens only for other app ids.
                if (ApiConfig.APP_ID.equals("1")) {
                    intent.setClass(this, MsApplication.getInstance().loadActivityClass("HelloActivity"));
                }
                startActivity(intent);
                // Finishing removes the sign-up screen once the next activity has been started.
                finish();

            }
        } else if (code == 2) {
            showToast("验证码错误");
        } else if (code == 3) {
            showToast("该号码已注册，请登陆或者使用其他号码");
        } else {
            showErrorCode(code);
        }
        hideProgress();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Wires both watched EditTexts to this TextWatcher and all five buttons to onClick, and turns
     * the terms text into a single tappable link.
     */
    @Override
    protected void initView() {

        maleButton = (TextView) findViewById(R.id.button_male);
        femaleButton = (TextView) findViewById(R.id.button_female);


        phoneEdit = (EditText) findViewById(R.id.et_phone_num);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        codeEdit = (EditText) findViewById(R.id.et_verification_code);
        codeButton = (TextView) findViewById(R.id.btn_verification_code);
        registButton = (TextView) findViewById(R.id.btn_regist);
        loginButton = (TextView) findViewById(R.id.button_Login);

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
        phoneEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        // Starts the code button unselected; onTextChanged and handler flip this state later.
        codeButton.setSelected(false);
        agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
        termsText = (TextView) findViewById(R.id.termsAndConditon);
        SpannableString spannable = new SpannableString("使用条款和隐私政策");
        // The URLSpan covers the whole text, from 0 to its length, and the LinkMovementMethod set
        // below is what makes it respond to taps.
        spannable.setSpan(new URLSpan(ApiConfig.API_URL_TYPE1), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(spannable);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_regist);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_verification_code) {
            // Ignores taps while a countdown is running.
            if (countdown > 0) {
                return;
            }
            if (!NumberUtils.isMobileNumber(phoneEdit.getText().toString())) {
                showToast("输入手机号");
            } else {
                ResponseHandler request = new ResponseHandler(this, this, "SendCode");
                request.putParam("mob", phoneEdit.getText().toString());
                ApiTaskManager.getInstance().dispatch(request);
                // Starts the 60-second countdown at once, without waiting for the SendCode reply.
                new Thread(new CountdownTask()).start();
            }
        } else if (view.getId() == R.id.button_male || view.getId() == R.id.button_female) {
            if (view.getId() == R.id.button_male) {
                sex = "384";
            } else {
                sex = "385";
            }
            // The same dialog opens for both genders; only the sex code differs.
            final View wheelLayout = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
            WheelView wheelView = (WheelView) wheelLayout.findViewById(R.id.wheel_view_wv);

            wheelView.setOffset(2);
            List<String> items = new LinkedList<String>();
            // Builds 64 labels for ages 16 through 79, because the loop stops before 80.
            for (int i = 16; i < 80; i++) {
                items.add(String.valueOf(i) + "岁");
            }
            wheelView.setItems(items);
            wheelView.setSelection(6);
            wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                @Override
                public void onSelected(int selectedIndex, String item) {
                    // With offset 2 the first label, 16, arrives as index 2, so age = 2 + 16 - 2 =
                    // 16; index 65 gives 79.
                    Logger.info(TAG, "[Dialog]selectedIndex: " + selectedIndex
                            + ", item: " + item);
                    // the wheel index includes the offset of 2
                    age = selectedIndex + 16 - 2;
                }
            });
            // show() builds and displays the dialog first, so its window exists when the wheel
            // layout replaces the content.
            final AlertDialog dialog = new AlertDialog.Builder(this).show();
            dialog.getWindow().setContentView(wheelLayout);

            TextView okButton = (TextView) wheelLayout.findViewById(R.id.dialog_btn_ok);
            final TextView waitButton = (TextView) wheelLayout.findViewById(R.id.dialog_btn_wait);
            // The wait button is made visible only for male; for female its visibility stays as
            // the layout defines it.
            if (sex.equals("384")) {
                waitButton.setVisibility(View.VISIBLE);
            }
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirming the age reveals the registmob view and hides registSpan; it does
                    // not register.
                    findViewById(R.id.registmob).setVisibility(View.VISIBLE);// 显示手机注册按钮
                    findViewById(R.id.registSpan).setVisibility(View.GONE);
                    dialog.dismiss();
                }
            });
            waitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Registers straight away with the current field values, without calling
                    // validateInput.
                    register();
                    dialog.dismiss();
                }
            });
        } else if (view.getId() == R.id.btn_regist) {
            // register runs only when validateInput accepts the number, code and password.
            if (validateInput()) {

                register();
            }
        } else if (view.getId() == R.id.button_Login) {
            // Opens login with request code 200.
            startActivityForResult(new Intent(this, LoginActivity.class), 200);
        }
    }

    /**
     * The reply comes back to onMessage with tag "regist", which also clears the loading
     * indicator.
     */
    public void register() {

        showLoading();
        ResponseHandler request = new ResponseHandler(this, this, "regist");
        request.putParam("mob", phoneEdit.getText().toString());
        request.putParam("accpw", passwordEdit.getText().toString());
        request.putParam("code", codeEdit.getText().toString());
        // sex is "384" unless the female button was tapped.
        request.putParam("sex", sex);
        request.putParam("age", age);

        ApiTaskManager.getInstance().dispatch(request);
    }

    /**
     * Checks the fields in the order number, code, password, focusing the first bad one and
     * showing its toast. For example, a valid number with a 3-character code fails at the code
     * check, and the password is never examined.
     */
    private boolean validateInput() {

        String phone = phoneEdit.getText().toString();
        if (!NumberUtils.isMobileNumber(phone)) {
            Toast.makeText(this, "输入正确的手机号", Toast.LENGTH_SHORT).show();
            phoneEdit.requestFocus();
            return false;
        }

        String code = codeEdit.getText().toString();
        if (code.length() < 4) {
            showToast("验证码不正确");
            codeEdit.requestFocus();
            return false;
        }

        // Requires at least 6 characters; no upper bound is checked.
        if (passwordEdit.getText().toString().length() < 6) {
            Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
            passwordEdit.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only phoneEdit and codeEdit use this watcher, so when phoneEdit lacks focus the change
        // is treated as coming from codeEdit.
        if (phoneEdit.isFocused()) {
            if (NumberUtils.isMobileNumber(s.toString())) {
                // A valid number clears the code button only while no countdown runs, so typing
                // does not undo the countdown's selected state.
                if (countdown == 0) {
                    codeButton.setSelected(false);
                }
            } else {
                codeButton.setSelected(true);
            }
        } else {
            // More than 3 characters clears the register button's selected state; 3 or fewer sets
            // it.
            if (s.toString().length() > 3) {
                registButton.setSelected(false);
            } else {
                registButton.setSelected(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Counts down from 60 on its own thread, posting 59 down to 0 one second apart, then one more
     * 0 after the loop. An interrupted sleep skips that tick's decrement, and the loop sleeps
     * again.
     */
    class CountdownTask implements Runnable {

        @Override
        public void run() {
            int count = 60;
            while (count > 0) {
                try {
                    Thread.sleep(1000);
                    count--;
                    handler.sendEmptyMessage(count);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Created with the activity on the main thread, so it may touch views. A positive what shows
     * the seconds left and marks the button selected; 0 restores the label and clears countdown so
     * taps work again.
     */
    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what > 0) {
                countdown = msg.what;
                codeButton.setText(msg.what + "");
                codeButton.setSelected(true);
            } else {
                countdown = 0;
                codeButton.setText("验证码");
                codeButton.setSelected(false);
            }

        }

    };

}
