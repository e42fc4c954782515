/*
 * Offers a full-screen set of praise phrases laid out in a FlowView and reports which one the user
 * tapped. The phrases come from one of two string arrays, chosen by the account's stored sex
 * value. Each phrase becomes a tappable TextView tagged with its index; a tap reports that index
 * through onPraiseSelected and closes the dialog. The FlowView sends its content height back
 * through a Handler callback, and that height is used to resize the surrounding container.
 */
package com.meta.chat.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import app.account.UserAccount;
import util.DateFormatter;
import util.Logger;
import util.NumberUtils;

public abstract class PraiseDialog extends Dialog implements View.OnClickListener ,
                                                             AdapterView.OnItemClickListener{

    private Context context;
    private TextView cancelButton;
    FlowView flowView;

    public PraiseDialog(Context context) {
        super(context, R.style.praise_dialog);
        this.context = context;
        setCancelable(true);
        setContentView(R.layout.dialog_praise);
        initViews();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenHeight = display.getHeight();
        int screenWidth = display.getWidth();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        getWindow().setAttributes(layoutParams);
    }


    private void initViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        flowView = (FlowView) findViewById(R.id.gv_praise);
        flowView.setSpacing(15,15);
        flowView.setAlignStyle(FlowView.AlignStyle.center);
        flowView.setCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.obj carries the content height. A value that does not parse becomes 0, which
                // leaves only the 20dp margin; a total of 300 gives 300 plus 20dp converted to
                // pixels.
                int total = NumberUtils.parseIntOrDefault(msg.obj.toString(),0);

                ((RelativeLayout)findViewById(R.id.wordsflow)).setLayoutParams(
                        new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,
                                 total + DateFormatter.dpToPx(20)));
                return false;
            }
        });
        cancelButton.setOnClickListener(this);

        try {
            String[] data;
            UserAccount account = new UserAccount(context);
            // A sex value of 384 selects arr_women, and any other value selects arr_man. If
            // loading the account throws, the catch below logs it and no phrases are added.
            if (account.loadUserInfo().getSex() == 384) {
                data = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
            } else {
                data = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
            }
            flowView.removeAllViews();
            int i = 0;
            for(String praise : data){
                TextView praiseValue = new TextView(context);
                praiseValue.setBackgroundResource(R.drawable.dialog_gift);
                praiseValue.setPadding(15,5,15,5);
                praiseValue.setText(praise);
                praiseValue.setTextColor(Color.parseColor("#ffffff"));
                praiseValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                praiseValue.setOnClickListener(this);
                // The tag holds the phrase's position in the array, and onClick reads it back as
                // the index; the third phrase reports 2.
                praiseValue.setTag(i);
                i++;
                flowView.addView(praiseValue);
            }

        }catch (Exception e){
            Logger.error("ProfileView",e.toString());
        }

    }


    @Override
    public void onClick(View v) {
        // The cancel button has no tag, so it only closes the dialog. Tagged phrase views report
        // their index first.
        if(v.getTag() != null){
            onPraiseSelected(NumberUtils.parseIntOrDefault(v.getTag().toString(),0));
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public abstract void onPraiseSelected(int index);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An adapter click reports its position directly as the index, which matches the tag
        // numbering.
        onPraiseSelected(position);
        dismiss();
    }
}
