/*
 * Shows a paged list of meets of one type, reading rows from the app's local chat-history store
 * and refreshing that store from the server. init fills the list from the store, wires the
 * adapter's request and unlock buttons, and sends the first GetMeets request; refresh and loadMore
 * then change pageIndex and send it again. Replies return through onMessage, which saves results
 * into the store and calls reloadMeets, so after each successful reply the shown list is rebuilt
 * from the store, not from the reply. The owning MeetFragment supplies the loading indicator,
 * toasts and list refreshes, so init must run before any other method.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.meta.chat.MeetFragment;
import com.meta.chat.adapter.MeetAdapter;
import api.ApiTaskManager;
import api.ResponseHandler;
import com.meta.chat.app.MsApplication;
import app.model.JsonModel;
import app.model.UserSearchResult;
import com.qianshoulian.app.R;
import app.account.UserAccount;
import util.DialogHelper;

import java.util.LinkedList;
import java.util.List;

public class MeetListView extends ListView implements ResponseHandler.MessageSink {

    /**
     * Rows per server page and per local read; pageIndex is 1-based and counts the pages currently
     * shown, so it also sets how many stored rows reloadMeets reads.
     */
    int pageSize = 10;
    int pageIndex = 1;

    MeetFragment mf;
    List<UserSearchResult> items;
    MeetAdapter adapter;
    /**
     * Stays -1 until init runs, which is how init detects a second call; after that it holds the
     * meet type used for store reads and clears.
     */
    int type = -1;

    private Context context;

    public MeetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void init(MeetFragment mf, int type) {
        // Only the first call takes effect; later calls return without changing the fragment, the
        // type or the adapter.
        if (this.type > -1) {
            return;
        }

        this.mf = mf;
        this.type = type;
        items = new LinkedList<UserSearchResult>();
        // 本地对象直接加载
        items.addAll(MsApplication.getInstance().getChatHistory().getMeets(0L, pageSize, "", type));
        // The adapter reports button clicks here: the request button asks to join the meet and
        // deselects itself, and the Lock button asks for confirmation before buying access.
        adapter = new MeetAdapter(context, items) {
            @Override
            public void onRequestClick(View v, UserSearchResult item) {
                if (v.getId() == R.id.btn_request_meet) {
                    requestAddToMeet(item.getString("id"));
                    v.setSelected(false);
                } else if (v.getId() == R.id.Lock) {
                    UserAccount acct = new UserAccount(MeetListView.this.context);
                    String meetfee = acct.getConfig("meetfee");
                    // A missing or "-1" meetfee config falls back to 200, which is used only in
                    // the dialog text and is not sent with the request.
                    if (TextUtils.isEmpty(meetfee) || meetfee.equals("-1"))
                        meetfee = "200";
                    DialogHelper.showConfirmDialog(MeetListView.this.context, "解锁约会对象需" + meetfee + "金币，或者开通VIP会员服务解锁所有约会。", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Runs when the confirm dialog calls back, sending the buy request for
                            // this row's meet id.
                            requestBuyMeet(item.getString("id"));
                            return false;
                        }
                    });
                }
            }
        };
        this.setAdapter(adapter);

        // The first network page is requested after the stored rows are already on screen.
        requestMeets(type);
    }

    public void refresh(int type) {
        // Going back to page 1 makes a successful reply clear the stored meets of this type before
        // the new ones are saved.
        pageIndex = 1;
        requestMeets(type);
    }

    public void loadMore(int type) {
        // The page advances before the request (onMessage takes it back if the request fails),
        // and reloadMeets reads pageSize * pageIndex rows from the store.
        pageIndex++;
        requestMeets(type);
    }

    /**
     * Only the in-memory list changes and the store is untouched, so the next reloadMeets drops
     * this entry unless it was also saved there.
     */
    public void addMeetToTop(UserSearchResult meet) {
        items.add(0, meet);
        adapter.notifyDataSetChanged();
    }

    /**
     * 请求最新约会
     */
    private void requestMeets(int type) {
        mf.showLoading();
        ResponseHandler handler = new ResponseHandler(context, this, "GetMeets");
        handler.putParam("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}',"
                + "'user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}',"
                + "'users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
        // The type argument goes to the server, while onMessage clears and reloads stored rows by
        // the type field set in init.
        handler.putParam("type", "" + type);
        handler.putParam("pageindex", "" + pageIndex);
        handler.putParam("pagesize", pageSize);
        handler.setCacheMode(5);
        ApiTaskManager.getInstance().dispatch(handler);
    }

    /**
     * 请求加入约会
     */
    private void requestAddToMeet(String id) {
        mf.showLoading();
        ResponseHandler handler = new ResponseHandler(context, this, "addToMeet");
        handler.putParam("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}',"
                + "'user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}',"
                + "'users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
        handler.putParam("id", id);
        handler.setCacheMode(5);
        ApiTaskManager.getInstance().dispatch(handler);
    }

    /**
     * 解锁约会对象
     */
    private void requestBuyMeet(String id) {
        mf.showLoading();
        ResponseHandler handler = new ResponseHandler(context, this, "buyMeet");
        handler.putParam("format", "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}',"
                + "'user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}',"
                + "'users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");
        handler.putParam("id", id);
        handler.setCacheMode(5);
        ApiTaskManager.getInstance().dispatch(handler);
    }

    @Override
    public void onMessage(int status, Object body, String tag) {
        // Every reply hides the loading indicator first and, successful or not, ends with
        // mf.refreshLists.
        mf.hideLoading();
        if (tag.equals("GetMeets")) {
            if (status == 1) {
                List<UserSearchResult> list = JsonModel.parseArray(String.valueOf(body), UserSearchResult.getFactory());
                // An empty page leaves both the store and the shown list as they were, so an empty
                // refresh does not wipe the stored meets.
                if (list.size() > 0) {
                    if (pageIndex == 1) {// 刷新时清空已有约会对象
                        MsApplication.getInstance().getChatHistory().clearMeets(type);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        // 保存本地
                        MsApplication.getInstance().getChatHistory().insertMeet(list.get(i));
                    }
                    reloadMeets();
                }
                // Type 0 marks meets as seen on any successful reply, even an empty one: the
                // unread counter goes to 0 and a meet_changed broadcast informs listeners.
                if (type == 0) {
                    // 清零未读数
                    new UserAccount(context).putInt("meet_unread", 0);
                    mf.getActivity().sendBroadcast(new Intent("com.meta.chat.action.meet_changed"));
                }
            } else if (pageIndex > 1) {
                // A failed load-more takes the page back, so the next one asks for it again.
                pageIndex--;
            }
        } else if (tag.equals("addToMeet")) {
            // The reply body is parsed as the single updated meet and stored, then the list is
            // rebuilt from the store so the change shows.
            if (status == 1) {
                mf.showToast("求约会成功，等待Ta响应");
                // 保存本地
                MsApplication.getInstance().getChatHistory().saveMeet(new UserSearchResult(body.toString()));
                reloadMeets();
            }
        } else if (tag.equals("buyMeet")) {
            if (status == 1) {
                mf.showToast("您已开通此次约会，快去看看有谁响应了");
                // 保存本地
                MsApplication.getInstance().getChatHistory().saveMeet(new UserSearchResult(body.toString()));
                reloadMeets();
            } else if (status == 2) {
                mf.startActivity(new Intent(context, MsApplication.getInstance().getPayActivityClass()));
            }
        }
        mf.refreshLists();
    }

    /**
     * 从本地重新加载约会对象
     */
    private void reloadMeets() {
        items.clear();
        // Reading pageSize * pageIndex rows keeps all loaded pages visible: with pageSize 10 and
        // pageIndex 3 the first 30 stored rows are shown.
        items.addAll(MsApplication.getInstance().getChatHistory().getMeets(0L, pageSize * pageIndex, "", type));
        adapter.notifyDataSetChanged();
    }

}
