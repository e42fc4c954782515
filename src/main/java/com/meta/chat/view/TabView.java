/*
 * A two-tab bar that broadcasts a tab-click intent instead of switching content itself. Each tap
 * sends the same action with a "tag" extra naming the chosen tab, and the receiver decides what to
 * show.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

public class TabView extends LinearLayout implements View.OnClickListener {

    Context context;

    public View leftTab, rightTab;

    public TabView(Context context) {
        super(context);
        initContext(context);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    private void initContext(Context context) {

        this.context = context;
        // Inflates view_tab into this layout, so it must contain tab_left and tab_right before
        // initViews looks them up.
        LayoutInflater.from(context).inflate(R.layout.view_tab, this);

        //init view
        initViews();
    }

    private void initViews() {

        //get fields
        leftTab = findViewById(R.id.tab_left);
        rightTab = findViewById(R.id.tab_right);

        leftTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // This action string is the contract with whichever receiver handles tab changes.
        Intent i = new Intent("com.meta.chat.action.tabclick");

        if(v.getId() == R.id.tab_left){

            // The left tab's tag comes from the application's configured wall activity name, while
            // the right tab uses the fixed string "Hall".
            i.putExtra("tag", MsApplication.getInstance().getWallActivityName());
        }
        else if(v.getId() == R.id.tab_right){

            i.putExtra("tag", "Hall");
        }

        //do operation
        context.sendBroadcast(i);
    }
}
