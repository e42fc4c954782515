/*
 * Public chat room screen showing a live message list and a pager of pinned "top" messages.
 * History pages come from the local chat store and are pulled further back by pull-to-refresh,
 * with lastTime as the cursor. New messages arrive through the service callback registered in
 * initView and pass through handleIncoming. Sending goes straight through the service for APP_ID
 * "1" or "5" (VIP only). Otherwise it first goes through a "sendMsg" HTTP request, and the service
 * is used only after that succeeds. The pinned pager cycles every three seconds between onResume
 * and onPause, and finish clears the unread count, unregisters callbacks and reopens MainActivity.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.callback.ResultCallback;
import app.callback.StatusCallback;
import app.model.ChatMessage;
import app.model.JsonItem;
import app.model.MessageType;
import app.model.ServerMessage;
import app.model.UserInfo;

import com.meta.chat.adapter.ChatRoomAdapter;
import com.meta.chat.adapter.ChatRoomTopAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.DotView;
import com.meta.chat.view.PullToRefreshView;
import com.meta.chat.view.SendView;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public class HallActivity extends TitleBarActivity implements CompoundButton.OnCheckedChangeListener,ResponseHandler.MessageSink,ResultCallback,StatusCallback,PullToRefreshView.OnHeaderRefreshListener,SendView.OnSendListener{
    ChatRoomAdapter messageAdapter;
    ChatRoomTopAdapter topAdapter;
    
    private View moneyBar;
    private View topBar;
    private CheckBox topCheck;
    private TextView moneyTips;
    private ListView chatList;
    private SendView sendView;
    private PullToRefreshView refreshView;

    List<ChatMessage> messages;
    List<ChatMessage> topMessages;

    UserInfo currentUser;
    String myId,myNick;
    String pendingText;
    
    private DotView dotView;
    private ViewPager guidePager; 

    int pageCount;
    /**
     * Paging cursor: it starts at now and is moved to the timestamp of the front message after
     * each history load.
     */
    long lastTime = System.currentTimeMillis() ;
    int pageSize = 20;
    /**
     * Stays false until the task's first run, so the first run after start only schedules the next
     * tick without changing pages.
     */
    boolean autoScroll = false;
    /**
     * Index of the pinned page to show next; the auto-scroll task and PageChangeListener both
     * update it so manual swipes and the timer stay in step.
     */
    int currentPage=0;
    
    Handler handler = new Handler();
    private Runnable autoScrollTask = new Runnable(){
        @Override
        public void run(){
            if(autoScroll){
                guidePager.setCurrentItem(currentPage);
                if(currentPage>=pageCount-1){
                    currentPage = 0;
                }else{
                    currentPage++;
                }
            }
            autoScroll = true;
            handler.postDelayed(autoScrollTask, 3000);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler incomingHandler = new Handler(){
        @Override
        public void handleMessage(Message message){
            // The message object is cast straight to ServerMessage, so anything posted here must
            // carry one.
            ServerMessage msg = (ServerMessage) message.obj;
            handleIncoming(msg);
        }
    };
    
    @Override
    protected boolean shouldInterceptBack() {
        // A face-panel state of 0 means the emoji panel is open: back closes it first, and only a
        // second back leaves. True is returned in both cases.
        if(sendView.getFaceViewState() == 0){
            sendView.hideFaceView();
        }else{
            finish();
        }
        return true;
    }
    
    @Override
    protected Boolean isTrackingEnabled() {
        return true;
    }
    
    @Override
    public void finish() {
        // Order matters: the unread count is reset, the pager timer and the service callback are
        // removed, and only then does the activity finish. The main screen is opened afterwards on
        // the wall tab.
        new UserAccount(this).putInt("hall_unread", 0);
        handler.removeCallbacks(autoScrollTask);
        
        if (getService() != null) {
            getService().removeCallback(this);
        }
        super.finish();
        
        Intent intent = new Intent(this,MsApplication.getInstance().loadActivityClass("MainActivity"));
        intent.putExtra("tag", MsApplication.getInstance().getWallActivityName());
        startActivity(intent);
    }

    @Override
    protected void initView() {
        currentUser = new UserAccount(this).loadUserInfo();

        moneyBar = findViewById(R.id.moneyTipsBar);
        topBar = findViewById(R.id.chatTop);
        chatList = (ListView) findViewById(R.id.chatList);
        sendView = (SendView) findViewById(R.id.sendView);
        refreshView = (PullToRefreshView) findViewById(R.id.freshView);
        topCheck = (CheckBox) findViewById(R.id.btn_msgTop);
        moneyTips = (TextView) findViewById(R.id.moneyTips);
        
        // Users with sex 384 see a cost tip, and other users see none. For APP_ID "1" or "5" the
        // same users instead get a red VIP notice.
        if(currentUser.getSex()==384){
            moneyTips.setText("消耗1个小喇叭=15金币");
            if(ApiConfig.APP_ID.equals("1")||ApiConfig.APP_ID.equals("5")){
                if(currentUser.getSex()==384){
                    moneyTips.setText("【发言、置顶】需开通vip会员");
                    moneyTips.setTextColor(Color.parseColor("#ff0000"));
                }
            }
        }else{
            moneyTips.setText("");
        }


        topCheck.setOnCheckedChangeListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        sendView.setSendEditListener(this);
        // The activity is registered with the service so onResponse receives room traffic; finish
        // and onDestroy unregister it.
        sendView.setCallback(null);

        if (getService() != null) {
            getService().addCallback(this);
        }

        // Touching the list closes the emoji panel and keyboard, and returning false lets the list
        // still scroll.
        chatList.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sendView.hideFaceView();
                hideKeyboard();
                return false;
            }
        });
        showTitle("广场");
        setRightButton(R.string.icon_cart, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HallActivity.this,
                        MsApplication.getInstance().getPayActivityClass()));
            }});
    }
    
    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_chat_room);
        UserAccount account = new UserAccount(this);
        myId = account.getUsername();
        myNick = account.loadUserInfo().getName();
    }

    public void onAvatarClick(final View view, final ChatMessage message) {
        UserAccount account = new UserAccount(this);
        // Profiles open only for users of the other sex; for the current user's own sex the tap
        // does nothing.
        if(message.getSex() != account.loadUserInfo().getSex()){
            Intent intent = new Intent(this,TaProfileActivity.class);
            intent.putExtra("user", message.getTargetName());
            intent.putExtra("name", message.getSenderName());
            startActivity(intent);
        }
    }


    public void onUserClick(final JsonItem item){
        String type = item.getString("type");
        UserAccount account = new UserAccount(this);
        // Only parts typed "user" and of the other sex open a profile; the extras come from the
        // part's username and name.
        if(type.equals("user") && item.getInt("sex") != account.loadUserInfo().getSex()){
            Intent intent = new Intent(this,TaProfileActivity.class);
            intent.putExtra("user", item.getString("username"));
            intent.putExtra("name", item.getString("name"));
            startActivity(intent);
        }
    }

    public int getNameColor(JsonItem item){
        UserAccount account = new UserAccount(this);
        // Same-sex names are grey; otherwise sex 384 is blue and any other value is light red.
        if(item.getInt("sex") == account.loadUserInfo().getSex()){
            return Color.parseColor("#999999");
        }else if(item.getInt("sex") == 384){
            return Color.parseColor("#0080ff");
        }else{
            return Color.parseColor("#ff8080");
        }
    }

    @Override
    protected void loadData() {//获取并显示聊天记录
        messages = new LinkedList<ChatMessage>();
        // addHistory puts each returned message at the front, which reverses the order the store
        // returned them in.
        addHistory(MsApplication.getInstance().getChatHistory().getChatRoomChats(lastTime, pageSize, 0, false));

        messageAdapter = new ChatRoomAdapter(this,messages) {

            @Override
            public void onAvatarClick(View v,ChatMessage message) {
                HallActivity.this.onAvatarClick(v,message);
            }

            @Override
            public void onPartClick(JsonItem item) {
                HallActivity.this.onUserClick(item);
            }

            @Override
            public int getPartColor(JsonItem item) {
                return HallActivity.this.getNameColor(item);
            }};
        chatList.setAdapter(messageAdapter);
        // Selecting index size scrolls the list to its last row.
        chatList.setSelection(messages.size());
        if(messages.size()>0){
            // The front entry is the oldest loaded, so its timestamp becomes the cursor for the
            // next pull-to-refresh page.
            lastTime = messages.get(0).getTimestamp();
        }
        
        // Pinned messages are fetched with a limit of 5, using the cursor that was just updated.
        topMessages = MsApplication.getInstance().getChatHistory().getChatRoomChats(lastTime, 5, 0, true);

        topAdapter = new ChatRoomTopAdapter(this, topMessages) {

            @Override
            public void onChatItemClick(View v,ChatMessage message) {
                HallActivity.this.onAvatarClick(v,message);
            }

            @Override
            public void onPartClick(JsonItem item) {
                HallActivity.this.onUserClick(item);
            }

            @Override
            public int getPartColor(JsonItem item) {
                return HallActivity.this.getNameColor(item);
            }};
            
        
        guidePager = (ViewPager) findViewById(R.id.guidePages);
        // An offscreen limit of 5 keeps every pinned page built, since at most five are fetched.
        guidePager.setOffscreenPageLimit(5);
        guidePager.setOnPageChangeListener(new PageChangeListener());
        guidePager.setAdapter(topAdapter);
        pageCount = topAdapter.getCount();

        dotView = (DotView) findViewById(R.id.dot);
        dotView.setCount(pageCount);

        if(topMessages.size()>0){
            topBar.setVisibility(View.VISIBLE);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int state) {
            
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            
        }

        @Override
        public void onPageSelected(int index) {
            // Out-of-range indexes wrap to the other end without animation; any valid index just
            // becomes the current page. Either way the dots follow.
            if(index > pageCount-1){
                currentPage = 0;
                guidePager.setCurrentItem(currentPage,false);
            }else if(index < 0){
                currentPage = pageCount-1;
                guidePager.setCurrentItem(currentPage,false);
            }else{
                currentPage = index;
            }
            dotView.setPos(currentPage);
        }
    }

    @Override
    public void sendMessage(MessageType type,Object message){
        // Only text and face messages are sent; other types are ignored silently.
        if(type != MessageType.Text && type != MessageType.Face) {
            return;
        }
        if(message.equals("")){
            Toast.makeText(HallActivity.this, "发送信息不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(topCheck.isChecked()){
            sendMessage(0,message.toString(),1);
        }else{
            sendMessage(0,message.toString(),0);
        }
        
        // Kept so that a successful "sendMsg" reply in onMessage can resend the same text through
        // the service.
        pendingText = message.toString();
    }

    private void sendMessage(int target,String message,int top){
        // For APP_ID "1" or "5" no HTTP request is made. VIP users send through the service, with
        // the top flag taken from the checkbox, not from the top argument, and others are sent to
        // the VIP payment screen.
        if(ApiConfig.APP_ID.equals("1")||ApiConfig.APP_ID.equals("5")){
            if(new UserAccount(this).loadUserInfo().isVip()){
                if(getService()!=null){
                    onStatus(getService().sendRoomMessage(message,0,topCheck.isChecked()?1:0),true);
                }
            }else{
                startActivity(new Intent(HallActivity.this,
                        MsApplication.getInstance().getVipPayActivityClass()));
            }
        }else{
            ResponseHandler request = new ResponseHandler(HallActivity.this, HallActivity.this, "sendMsg");
            // The target is sent as "#" followed by the number, so target 0 gives "#0".
            request.putParam("target", "#" + target);
            request.putParam("msg", message);
            request.putParam("top", top);
            ApiTaskManager.getInstance().dispatch(request);
            showLoading();
        }
    }

    @Override
    public void onMessage(int type, Object object, String tag) {
        hideProgress();
        if(type == 1){
            // After the server accepts a "sendMsg", the pending text is also sent through the
            // service and added locally through onStatus.
            if(tag.equals("sendMsg")){
                showToast("已发送");
                if(getService()!=null){
                    onStatus(getService().sendRoomMessage(pendingText,0,topCheck.isChecked()?1:0),true);
                }
            }
        }else if(type == 2) {
            startActivity(new Intent(HallActivity.this,
                    MsApplication.getInstance().getPayActivityClass()));
        }else{
            showToast("发送失败");
        }
    }
    @Override
    public void onStatus(ChatMessage message, Boolean local) {
        // The profile or avatar tip is attached before the message is added to the list.
        showTip(message);
        addMessage(message);
    }

    public void addMessage(ChatMessage message) {
        // Pinned messages go to the pager, which keeps at most four here. With four already shown,
        // adding a fifth makes five, and the oldest is then removed.
        if(message.getOptionTop() == 1){
            topMessages.add(message);
            if(topMessages.size()>4){
                topMessages.remove(0);
            }
            if(topMessages.size()>0){
                topBar.setVisibility(View.VISIBLE);
            }
            topAdapter.notifyDataSetChanged();
            pageCount = topAdapter.getCount();
            dotView.setCount(pageCount);
        }else{
            messages.add(message);
            messageAdapter.notifyDataSetChanged();
            chatList.setSelection(messages.size());
        }
    }

    /**
     * Inserting each at index 0 puts later list entries before earlier ones.
     */
    private void addHistory(List<ChatMessage> list){
        for(ChatMessage m:list){
            messages.add(0,m);
        }
    }

    @Override
    public void onResponse(ServerMessage msg) {
        handleIncoming(msg);
    }

    private void handleIncoming(ServerMessage msg) {
        // Only message types 7, and type 6 with room 0, enter the lists. The adapters and pager
        // are refreshed for every incoming message.
        if(msg.getMsgType() == 7 || 
                (msg.getMsgType() == 6 && msg.getRoom()==0)){
            messages.add(new ChatMessage(msg));
            // The live list is capped at 50 by dropping the oldest entry.
            if (messages.size() > 50) {
                messages.remove(0);
            }
            if (msg.getOptions().getInt("top") == 1) {
                // Here the oldest is removed before the add, so the pager can hold five. With five
                // present the count goes to four and then back to five, while with four it simply
                // becomes five.
                if (topMessages.size() > 4) {
                    topMessages.remove(0);
                }
                topMessages.add(new ChatMessage(msg));
            }
            if (topMessages.size() > 0) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
        messageAdapter.notifyDataSetChanged();
        chatList.setSelection(messages.size());
        topAdapter.notifyDataSetChanged();
        pageCount = topAdapter.getCount();
        dotView.setCount(pageCount);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Running the task directly restarts the three-second cycle. After a pause, autoScroll is
        // already true, so the page changes immediately.
        autoScrollTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    protected void onDestroy() {
        if (getService() != null) {
            getService().removeCallback(this);
        }
        super.onDestroy();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Loads the page older than the cursor, puts it in front of the list, and then moves the
        // cursor to the new front entry.
        addHistory(MsApplication.getInstance().getChatHistory().getChatRoomChats(lastTime, pageSize, 0, false));
        messageAdapter.notifyDataSetChanged();
        if(messages.size()>0){
            lastTime = messages.get(0).getTimestamp();
        }
        refreshView.onHeaderRefreshComplete();
    }

    private void showTip(final ChatMessage message){
        if (!currentUser.hasProfile()) {
            // The tip text is underlined markup and holds "%25", the URL-encoded form of a percent
            // sign.
            message.setTagMessage("<u>完整的资料会提高300%25的牵手成功率哦，去完善吧！</u>");
        }else if(!currentUser.hasAvatar()){
            message.setTagMessage("<u>有头像会提高500%25的关注度哦，去上传吧！</u>");
        }
    }

    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the pin box shows the higher cost, and unchecking restores the sex-based tip.
        // For APP_ID "1" or "5", sex 384 then overrides both with the red VIP notice.
        if(isChecked){
            moneyTips.setText("消耗1个大喇叭=300金币");
        }else{
            if(currentUser.getSex()==384){
                moneyTips.setText("消耗1个小喇叭=15金币");
            }else{
                moneyTips.setText("");
            }
        }
        if(ApiConfig.APP_ID.equals("1")||ApiConfig.APP_ID.equals("5")){
            if(currentUser.getSex()==384){
                moneyTips.setText("【发言、置顶】需开通vip会员");
                moneyTips.setTextColor(Color.parseColor("#ff0000"));
            }
        }
    }
}
