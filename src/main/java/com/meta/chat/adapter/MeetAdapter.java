/*
 * Lists meet-up posts (UserSearchResult) with the poster's avatar, date, subject, time, fee and
 * plans. The flag field picks one of two row shapes: flag 0 shows a count and a one-row grid of
 * joined users fed by a fresh MeetUserAdapter, while any other flag shows a request button. Grid
 * users can be opened after a check on the viewer's getSex() and VIP status, and some viewers are
 * sent to the VIP pay screen instead. The adapter is the item-click listener of the nested grids,
 * and subclasses handle request taps through onRequestClick.
 */
package com.meta.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.JsonItem;
import app.model.UserInfo;
import app.model.UserSearchResult;
import util.DateFormatter;
import util.DialogHelper;
import util.Logger;
import util.BitmapUtils;

import com.meta.chat.TaProfileActivity;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public abstract class MeetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    private LayoutInflater inflater;
    List<UserSearchResult> items;
    Context context;
    UserAccount session;
    private Drawable defaultHead;
    /**
     * Passed to ImageLoader and used as the dp corner radius of the default head; it is 6, or 40
     * when APP_ID is "6".
     */
    int avatarSize = 6;

    public MeetAdapter(Context context, List<UserSearchResult> items) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
        session = new UserAccount(context);
        if(ApiConfig.APP_ID.equals("6")){
            avatarSize = 40;
        }
    }

    /**
     * Swaps the backing list without notifying; rows change only after the caller calls
     * notifyDataSetChanged().
     */
    public void setItems(List<UserSearchResult> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rounded default head built on first use and shared by every row.
     */
    private Drawable getDefaultHead(){
        if (defaultHead == null) {
            defaultHead = BitmapUtils.roundCorners(
                    (BitmapDrawable) context.getResources().getDrawable(
                            R.drawable.head),
                    DateFormatter.dpToPx(avatarSize));
        }
        return defaultHead;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserSearchResult meet = items.get(position);

        View view = null;
        MeetHolder holder;

        if (convertView == null) {

            holder = new MeetHolder();
            view = inflater.inflate(R.layout.item_meet, null);
            holder.avatar = (ImageView) view.findViewById(R.id.head);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.subjectView = (TextView) view.findViewById(R.id.tv_subject);
            holder.meetTimeView = (TextView) view.findViewById(R.id.tv_meet_time);
            holder.payView = (TextView) view.findViewById(R.id.tv_pay);
            holder.endView = (TextView) view.findViewById(R.id.tv_end);
            holder.requestButton = (TextView) view.findViewById(R.id.btn_request_meet);
            holder.usersCountView = (TextView) view.findViewById(R.id.tv_meetUsersCount);
            holder.usersGrid = (GridView) view.findViewById(R.id.meetUsersList);
            holder.lockView = view.findViewById(R.id.Lock);
            view.setTag(holder);
        } else {
            holder = (MeetHolder) convertView.getTag();
            view = convertView;
        }

        // Replaced on each bind and captures this row's meet. It reads the signed-in username at
        // tap time and opens the poster's profile with name and username, unless the poster is the
        // viewer.
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserAccount session = new UserAccount(context);
                String me = session.getUsername();
                String  toUser = meet.getUser().getString("username");
                //点击自己的头像不进行反应
                if (!me.equals(toUser)) {
                    Intent talkIntent = new Intent(context, TaProfileActivity.class);
                    talkIntent.putExtra("name", meet.getUser().getString("name"));
                    talkIntent.putExtra("user", toUser);
                    context.startActivity(talkIntent);
                }
            }

        });


        holder.timeView.setText(meet.getString("dateline"));
        holder.subjectView.setText(meet.getString("subject"));
        holder.meetTimeView.setText("时     间：" + meet.getString("time"));
        holder.payView.setText("付     款：" + meet.getString("fee"));
        holder.endView.setText("结束后：" + meet.getString("plans"));

        // load avatar

        holder.avatar.setImageDrawable(getDefaultHead());
        // The default head was set just above, so a recycled row never keeps the previous poster's
        // avatar; the real one is requested by the URL built from the poster's username.
        String url = UserInfo.buildUserUrl(meet.getUser().getString(
                "username"));

        ImageLoader.getInstance(context).display(holder.avatar, url, avatarSize);

        // Flag 0 is the joined-user mode: both bars and the count are shown and the request button
        // hidden; the count text ends with a space, as in "3 ".
        if (meet.getInt("flag") == 0) {

            holder.requestButton.setVisibility(View.GONE);
            view.findViewById(R.id.meetUsersListbar).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_meetUsersCount_bar).setVisibility(View.VISIBLE);
            holder.usersCountView.setText(meet.getUsers().size() + " ");

            if (meet.getUsers().size() > 0) {
                holder.usersGrid.setVisibility(View.VISIBLE);
                // The grid is rebound before the access check, so it always lists the current
                // meet's users.
                bindMeetUsers(view, parent, holder, meet);

                UserAccount  session = new UserAccount(context);

               // A viewer whose getSex() is 384 gets a clickable grid only when VIP; otherwise the
               // lock shows and tapping it opens the VIP pay activity. Any other viewer gets a
               // clickable grid and no lock.
               if( session.loadUserInfo().getSex() == 384) {
                   if (session.loadUserInfo().isVip()) {
                       holder.usersGrid.setOnItemClickListener(MeetAdapter.this);

                       holder.lockView.setVisibility(View.GONE);

                   } else {
                       holder.lockView.setVisibility(View.VISIBLE);

                       holder.lockView.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               Intent intent = new Intent(context, MsApplication.getInstance().getVipPayActivityClass());
                               context.startActivity(intent);
                           }
                       });

                   }
               }else{
                   holder.usersGrid.setOnItemClickListener(MeetAdapter.this);
                   holder.lockView.setVisibility(View.GONE);
               }
            } else {
                // With no users the grid and lock are hidden, while the count bar still shows 0.
                holder.usersGrid.setVisibility(View.GONE);//人数为0
                holder.lockView.setVisibility(View.GONE);
            }
        } else {

            // A non-zero flag means request mode: both user bars are hidden and the request button
            // shown.
            view.findViewById(R.id.meetUsersListbar).setVisibility(View.GONE);
            view.findViewById(R.id.tv_meetUsersCount_bar).setVisibility(View.GONE);
            holder.requestButton.setVisibility(View.VISIBLE);
            // The button is selected for any non-zero state and unselected for 0.
            if (meet.getInt("state") == 0) {
                holder.requestButton.setSelected(false);
            } else {
                holder.requestButton.setSelected(true);
            }

            // A request goes through only while state is 0 and the viewer has an avatar; otherwise
            // ensureAvatarUploaded shows its dialog and returns false, and onRequestClick is
            // skipped.
            holder.requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //没有上传头像不能约会
                    if (meet.getInt("state") == 0 && ensureAvatarUploaded() == true) {
                        Logger.log("meet.getInt(state)", meet.getInt("state") + "");
                        onRequestClick(v, meet);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Returns false right away when hasAvatar is false, without waiting for the dialog. The
     * dialog callback opens MyProfileActivity, or MainActivity with tag "Me" for APP_ID 4 or 6.
     */
    private boolean ensureAvatarUploaded() {
        if (!new UserAccount(context).loadUserInfo().hasAvatar()) {
            DialogHelper.showConfirmDialog(context, "为了体现您的约会诚意,请先上传头像!有头像的用户约会成功几率提升3倍",
                    new Handler.Callback(){
                        @Override
                        public boolean handleMessage(Message message) {
                            Intent intent = new Intent();

                            intent.setClass(context, MsApplication.getInstance().loadActivityClass("MyProfileActivity"));
                            if(ApiConfig.APP_ID.equals("4") || ApiConfig.APP_ID.equals("6")){
                                intent.setClass(context, MsApplication.getInstance().loadActivityClass("MainActivity"));
                                intent.putExtra("tag","Me");
                            }
                            context.startActivity(intent);
                            return false;
                        }
                    });

            return false;
        }
        return true;
    }

    /**
     * Copies the meet's users into a new LinkedList and gives the grid a new MeetUserAdapter on
     * each bind. Columns equal the user count so all users sit in one row, and the width is 52 dp
     * per user: 3 users give 3 columns and 156 dp.
     */
    private void bindMeetUsers(View view, ViewGroup parent, MeetHolder holder, UserSearchResult meet) {
        List<JsonItem> users = new LinkedList<JsonItem>();
        users.addAll(meet.getUsers());

        MeetUserAdapter meetUserAdapter = new MeetUserAdapter(context,users);
        holder.usersGrid.setAdapter(meetUserAdapter);
        holder.usersGrid.setNumColumns(users.size());
        holder.usersGrid.getLayoutParams().width =  DateFormatter.dpToPx(users.size() * 52);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only clicks from a meetUsersList grid are handled; the item is the JsonItem returned by
        // MeetUserAdapter.getItem, whose name and username open that user's profile.
        if(parent.getId() ==R.id.meetUsersList){
            JsonItem user =(JsonItem) parent.getItemAtPosition(position);
            Intent talkIntent = new Intent(context, TaProfileActivity.class);
            talkIntent.putExtra("name", user.getString("name"));
            talkIntent.putExtra("user", user.getString("username"));
            context.startActivity(talkIntent);
        }
    }



    public static class MeetHolder {
        ImageView avatar;
        TextView extraLabel;
        TextView timeView;
        TextView subjectView;
        TextView meetTimeView;
        TextView payView;
        TextView endView;
        TextView requestButton;
        TextView usersCountView;
        View lockView;
        GridView usersGrid;
    }
    /**
     * Receives the tapped button and its meet once the state and avatar checks pass.
     */
    public abstract void onRequestClick(View v, UserSearchResult meet);
}
