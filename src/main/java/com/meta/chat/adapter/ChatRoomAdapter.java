/*
 * Binds a list of ChatMessage objects to chat-room rows, each showing the sender name, a formatted
 * time, a RichText body, an avatar and an optional warning line. Rows reuse a ChatRoomHolder
 * stored as the view tag, so each bind sets the name, time, colour, avatar, body and warning state
 * again. Avatars start as a lazily built rounded default head and are then handed to ImageLoader
 * by the URL built from the message's target name. Subclasses decide what avatar taps do through
 * onAvatarClick, and the adapter registers itself as each RichText's part-click listener.
 */
package com.meta.chat.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.ChatMessage;
import app.model.UserInfo;
import util.BitmapUtils;
import util.DateFormatter;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.view.RichText;
import com.qianshoulian.app.R;

import java.util.List;

public abstract class ChatRoomAdapter extends BaseAdapter implements RichText.PartClickListener {
    private LayoutInflater inflater;
    List<ChatMessage> items;
    Context context;
    Drawable avatar;
    private Drawable defaultHead;
    UserAccount session;
    /**
     * Passed to ImageLoader and used as the dp corner radius of the default head; it is 6 unless
     * APP_ID is "6" or "1", where the constructor raises it to 40.
     */
    int avatarSize = 6;

    public ChatRoomAdapter(Context context, List<ChatMessage> msgs) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = msgs;
        this.context = context;

        session = new UserAccount(context);
        // The session avatar must be a BitmapDrawable for the cast below. Its corners are rounded
        // with a fixed 6 dp radius, not avatarSize.
        avatar = session.getAvatar();
        if (avatar != null)
            avatar = BitmapUtils.roundCorners((BitmapDrawable) avatar,
                    DateFormatter.dpToPx(6));

        if(ApiConfig.APP_ID.equals("6")||ApiConfig.APP_ID.equals("1")){
            avatarSize = 40;
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the rounded default head once per adapter and reuses it for every row; it reads
     * avatarSize on first use, so avatarSize has to be settled before the first getView, which the
     * constructor does.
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
    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatMessage message = items.get(position);
        View view = null;


        ChatRoomHolder holder;
        if (convertView == null) {
            holder = new ChatRoomHolder();

            view = inflater.inflate(R.layout.item_chatroom_receiver, null);
            holder.avatar = (ImageView) view.findViewById(R.id.head);
            holder.warningView = (TextView) view.findViewById(R.id.msgwarning);
            holder.nameView = (TextView) view.findViewById(R.id.taName);
            holder.timeView = (TextView) view.findViewById(R.id.timetxt);
            view.setTag(holder);
        } else {
            holder = (ChatRoomHolder) convertView.getTag();
            view = convertView;
        }

        holder.nameView.setText(message.getSenderName());
        holder.timeView.setText(DateFormatter.formatTime(message.getTimestamp()));
        // Name colour: a getSex() of 384 gives #0080ff whatever the name; otherwise a target name
        // of "admin" gives #ff8000 and any other name #ff8080. Every branch sets a colour, so a
        // recycled row never keeps the previous one.
        if (message.getSex() == 384) {

            holder.nameView.setTextColor(Color.parseColor("#0080ff"));
        } else {
            if (message.getTargetName().equals("admin")){
                holder.nameView.setTextColor(Color.parseColor("#ff8000"));
            }else {
                holder.nameView.setTextColor(Color.parseColor("#ff8080"));
            }
        }

        // The body view is looked up on every bind rather than kept in the holder.
        RichText text = (RichText) view.findViewById(R.id.chatcontent);

        // load avatar
        holder.avatar.setTag(UserInfo.buildUserUrl(message.getTargetName()));
        // The tag now holds the avatar URL of the message being bound, and the default head
        // replaces whatever a recycled row showed before the loader is asked for the real avatar.
        holder.avatar.setImageDrawable(getDefaultHead());
        loadAvatar(holder.avatar, message.getTargetName());

        // A new listener is made on each bind and captures this position's message, so taps on a
        // recycled row report the current message.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick(v, message);
            }
        });

        // Clicks on parts of the body go to this adapter's PartClickListener method.
        text.setOnPartClickListener(this);
        text.setText(message.getPartList());


        //warning message
        if (TextUtils.isEmpty(message.getTagMessage())) {
            // The warning line is hidden for an empty tag message; otherwise it shows only when
            // getTagType() is below 2, so type 1 with text shows it and type 2 hides it. Every
            // path sets visibility, which resets recycled rows.
            holder.warningView.setVisibility(View.GONE);
        }
        else {
            if (message.getTagType() < 2) {
                holder.warningView.setVisibility(View.VISIBLE);
                holder.warningView.setText(message.getTagMessage());
            } else {
                holder.warningView.setVisibility(View.GONE);
            }

        }

        return view;
    }

    private void loadAvatar(ImageView view, String user) {
        ImageLoader.getInstance(context).display(view, UserInfo.buildUserUrl(user), avatarSize);
    }

    /**
     * Receives the tapped avatar view and the message of the row it belongs to.
     */
    public abstract void onAvatarClick(View view, ChatMessage message);

    public static class ChatRoomHolder {
        ImageView avatar;
        TextView nameView;
        TextView extraView;
        TextView timeView;
        TextView warningView;
    }
}
