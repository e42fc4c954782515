/*
 * Supplies a fixed list of praise strings, one label per row, taken from a string array chosen
 * once in the constructor.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.account.UserAccount;

import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

public class PraiseAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    UserAccount session;

    String[] praiseItems;

    public PraiseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        session = new UserAccount(context);

        // A getSex() of 384 for the signed-in user picks arr_women and any other value arr_man;
        // the choice holds for this adapter's lifetime, so a later change takes a new adapter.
        if (session.loadUserInfo().getSex() == 384) {
            praiseItems = MsApplication.getInstance().getResources().getStringArray(R.array.arr_women);
        } else {
            praiseItems = MsApplication.getInstance().getResources().getStringArray(R.array.arr_man);
        }
    }

    @Override
    public int getCount() {
        return praiseItems.length;
    }

    @Override
    public Object getItem(int position) {
        // Items are the strings themselves, and positions serve as their ids.
        return praiseItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PraiseHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_praise, null);

            holder = new PraiseHolder();
            holder.label = (TextView) convertView
                    .findViewById(R.id.tv_praise);
            convertView.setTag(holder);
        } else {
            holder = (PraiseHolder) convertView.getTag();
        }

        holder.label.setText(praiseItems[position]);

        return convertView;
    }

    class PraiseHolder {
        TextView label;

    }
}
