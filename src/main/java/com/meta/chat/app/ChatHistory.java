/*
 * Keeps a user's local chat data in stores built by init for one username: one-to-one messages,
 * the conversation list with unread counts and last-message digests, visit records, chat-room
 * messages, bottle messages and meets. init must run first; the stores are static fields, so the
 * latest init call decides which user's stores every instance uses. An incoming message is usually
 * stored with saveChat and then summarised into the conversation list with saveTa, and each change
 * to the conversation or visit lists sends a broadcast so listeners can reload. The list getters
 * catch store exceptions, log them and return an empty list.
 */
package com.meta.chat.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;

import app.db.BottleDao;
import app.db.ChatDao;
import app.db.ChatListStore;
import app.db.ChatRoomDao;
import app.db.ChatRoomMsgDao;
import app.db.MeetDao;
import app.db.ShakeVisitStore;
import app.db.VisitStore;

import app.model.ChatMessage;
import app.model.ChatRecord;
import app.model.ServerMessage;
import app.model.ConversationItem;
import app.model.MessageType;
import app.model.OrderItem;
import app.model.UserInfo;
import app.model.UserSearchResult;

import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatHistory {
	Context context;
	/**
	 * Set by init together with every store below; shared by all instances because the fields are
	 * static.
	 */
	static String currentUsername;
    /**
     * Store for the conversation list rows, looked up by the other user's username.
     */
    static ChatListStore taDao;
    static ChatDao chatDao;
    static VisitStore visitDao;
    static ShakeVisitStore visitRoomDao;
    static ChatRoomMsgDao chatRoomMsgDao;
    static ChatRoomDao chatRoomDao;
    static BottleDao bottleDao;
    static MeetDao meetDao;

	public ChatHistory(){}
	
	/**
	 * Must run before any other method: it builds each store for uname and replaces the static
	 * fields, so a second call with another user switches every instance.
	 */
	public void init(Context context, String uname){
		this.context = context;
		currentUsername = uname;
		taDao = new ChatListStore(context, uname);
		chatDao = new ChatDao(context, uname);
		visitDao = new VisitStore(context, uname);
        visitRoomDao = new ShakeVisitStore(context, uname);
        chatRoomDao = new ChatRoomDao(context, uname);
        meetDao = new MeetDao(context, uname);
		chatRoomMsgDao = new ChatRoomMsgDao(context, uname);
		bottleDao = new BottleDao(context, uname);
	}
	
	
    /**
     * Uses the context from init, so calling any broadcasting method before init throws a
     * NullPointerException.
     */
    public void broadcastIntent(Intent intent){
    	context.sendBroadcast(intent);
    }

    /**
     * Parses result into order items and stops at the first one that isSpecialA and is not
     * expired: it then runs the same tag reset as clearAllChats and stores "hascard" as "true". If
     * no item matches, neither the messages nor the "hascard" value change.
     */
    public void updateCardState(String result){
        List<OrderItem> items = OrderItem.parseArray(result, OrderItem.creator());
        for(OrderItem item: items){
            if(item.isSpecialA() && !item.isExpired()){
                chatDao.resetTag("");
                UserAccount ua = new UserAccount(context);
                ua.putString("hascard", "true");
                return;
            }
        }
    }
    
    public void clearAllChats(){
        chatDao.resetTag("");
    }

    /**
     * Same reset as clearAllChats, limited to messages with this target name.
     */
    public void clearChatsWith(String targetName){
        chatDao.resetTag(targetName);
    }
    
    /**
     * Counts messages from uname with tag type 2 among at most 1000 loaded before the current
     * time, e.g. 3 such messages give newCount 3, and passes the count to the conversation row's
     * addUnread. With no row for uname nothing is stored but the broadcast is still sent; an
     * exception is logged and skips the broadcast.
     */
    public void refreshTaUnreadCount(String uname){
    	try {
    		ConversationItem item = taDao.findByUsername(uname);
    		if(item!=null){
    			long timestamp = System.currentTimeMillis();
    			List<ChatMessage> chats = chatDao.loadMessages(timestamp, 1000, uname);
    			int newCount = 0;
    			for(ChatMessage cm: chats){
    				if(cm.getTagType()==2){
    					newCount++;
    				}
    			}
                item.addUnread(0);
                item.addUnread(newCount);
    			taDao.updateRow(item);
    		}
			Intent intent = new Intent("com.meta.chat.action.ta_changed");
			broadcastIntent(intent);
		} catch (Exception e) {
			Logger.error("MsService", "updateTa() :" + e.toString());
		}
    }
    
    /**
     * Builds the digest shown in the conversation list: media types get a bracketed label,
     * prefixed with "[新信息]" when tag type is 2, so a tag-2 picture reads "[新信息][图片]"; any other
     * type shows just "[新信息]" for tag type 2, else the message content.
     */
    public void saveTa(Context context, ChatMessage c, int count){
    	String content = null;
    	MessageType mt =  c.getUserType();
    	String newTag = "";
        if(c.getTagType()==2){
            newTag  = "[新信息]";
        }
    	if(mt==MessageType.Audio){
    		content = newTag+"[语音]";
    	}else if(mt==MessageType.Picture){
    		content = newTag+"[图片]";
    	}else if(mt==MessageType.Video){
    		content = newTag+"[视频]";
    	}else if(mt==MessageType.VoiceBook){
    		content = newTag+"[分享听书]";
    	}else if(mt==MessageType.Redpack){
    		content = newTag+"[红包]";
    	}else if(c.getTagType()==2 ){
            content = "[新信息]";
        }else{
            content = c.getContent();
        }
       // With APP_ID "1" the row is written only after a server lookup of the target's profile;
       // any other app id writes it here synchronously.
       if(ApiConfig.APP_ID.equals("1")){
            saveTaWithUserInfo(context, c, count, content);
       }else{
           // When the message carries an option id that has its own conversation row, that row is
           // removed so only the row under the target name remains.
           String ouname = c.getOptionId();
           if(!TextUtils.isEmpty(ouname) && taDao.findByUsername(ouname)!=null){
               taDao.removeByUsername(ouname);
           }
           // A new row takes count from the constructor; an existing row adds count and takes the
           // message's timestamp and digest.
           ConversationItem item = taDao.findByUsername(c.getTargetName());
           if(item==null){
               item = new ConversationItem(c, count);
               item.setLastMessage(content);
               taDao.insertRow(item);
           }else{
               item.addUnread(count);
               item.setTimestamp(c.getTimestamp());
               item.setLastMessage(content);
               taDao.updateRow(item);
           }

           Intent intent = new Intent("com.meta.chat.action.ta_changed");
           broadcastIntent(intent);
       }
    }
    
	/**
	 * Requests getUserInfo for the target and writes the row only in the callback, so a caller
	 * reading the list right after saveTa may not see the change yet. The callback parses the
	 * response into UserInfo, copies age, height and region into the row, inserts new rows as type
	 * 1, and broadcasts like the synchronous path.
	 */
	public void saveTaWithUserInfo(final Context context, final ChatMessage c, final int unreadCount, final String digest){
        ResponseHandler handler = new ResponseHandler(context, new ResponseHandler.MessageSink(){
            @Override
            public void onMessage(int status, Object obj, String msg) {
                UserInfo info = new UserInfo(obj.toString());
                ConversationItem item = taDao.findByUsername(c.getTargetName());
                if(item==null){
                    item = new ConversationItem(c, unreadCount);
                    item.setLastMessage(digest);
                    // Age and height are stored as text in the age and height fields, and the
                    // region goes in area.
                    item.setAge(""+info.getAge());
                    item.setHeight(""+info.getHeight());
                    item.setArea(info.getRegion());
                    UserAccount ua = new UserAccount(context);
                    item.setType(1);
                    taDao.insertRow(item);
                }else{
                    item.addUnread(unreadCount);
                    item.setLastMessage(digest);
                    item.setTimestamp(c.getTimestamp());
                    item.setAge(""+info.getAge());
                    item.setHeight(""+info.getHeight());
                    item.setArea(info.getRegion());
                    // An existing row moves from type 0 to type 1 only when this message is a QA
                    // message; other types are left as they were.
                    if(item.getType()==0 && c.getUserType()==MessageType.QA){
                        item.setType(1);
                    }
                    taDao.updateRow(item);
                }

                Intent intent = new Intent("com.meta.chat.action.ta_changed");
                broadcastIntent(intent);
            }
        }, "getUserInfo");
        // Cache mode 1 is handed to the request handler; the template below names the profile
        // fields asked for, with birthday formatted yyyy-MM-dd.
        handler.setCacheMode(1);
        handler.putParam("username", c.getTargetName());
        handler.putParam("format", "{'username':'{username}','userid':'{userid}','name':'{name}','region':'{region}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
        ApiTaskManager.getInstance().dispatch(handler);
	}

	/**
	 * Keeps one visit row per username. isReset is a Boolean, so passing null throws on unboxing
	 * at the first check it reaches.
	 */
	public void recordVisit(String uname, String logo, Boolean isReset){
        ChatRecord visit = visitDao.findByUsername(uname);
        if(visit==null){
            // A reset for a user with no visit row returns before the broadcast. A reset clears
            // the unread count and keeps the create time. Otherwise the create time is refreshed.
            if(isReset){
                return;
            }
            // A new visit row gets the logo, an empty type and status 1.
            visit = new ChatRecord(uname, logo, "");
            visit.setStatus(1);
            visitDao.insertRow(visit);
        }else{
            if(isReset){
            	visit.setUnreadCount(0);
            }else{
            	visit.setCreateTime(System.currentTimeMillis());
            }
        	visitDao.updateRow(visit);
        }
		Intent intent = new Intent("com.meta.chat.action.visit_changed");
		broadcastIntent(intent);
	}
	
    public void saveChat(ChatMessage c){
        // A local id above 0 marks a message that is already stored. After an insert, the returned row
        // id is kept as the local id so the next save becomes an update.
        if(c.getLocalId() > 0){
            chatDao.updateMessage(c);
        }else{
            int kind = chatDao.insertMessage(c).intValue();
            c.setLocalId(kind);
        }
    }
    
    /**
     * Always inserts c as a new row and returns its row id. Before that, if c has an option id
     * with a stored message, that message is rewritten with c's target and sender names.
     */
    public int upsertChat(ChatMessage c){
    	String xname = c.getOptionId();
    	if(!TextUtils.isEmpty(xname)){
    		ChatMessage tmp = chatDao.findByUsername(xname);
    		if(tmp!=null){
    			tmp.setTargetName(c.getTargetName());
    			tmp.setSenderName(c.getSenderName());
    			chatDao.updateMessage(tmp);
    		}
    	}
        int kind = chatDao.insertMessage(c).intValue();
        c.setLocalId(kind);
        return kind;
    }
    
    /**
     * Builds a message, stores it through saveChat, then adds it to the conversation list with
     * count unread; init must have run, as saveTa broadcasts through its context.
     */
    public void addMessage(String uname, String name, String msg, int direction, int count){
        ChatMessage c = new ChatMessage(uname, name, msg);
        c.setDirection(direction);
        saveChat(c);
        saveTa(context, c, count);
    }

    public void saveBottleChat(ChatMessage c){
    	bottleDao.insertBottle(c);
    }
    
    public void deleteBottleChats(String uname){
    	bottleDao.deleteByUsername(uname);
    }
    
    /**
     * Returns an empty list if the query throws.
     */
    public List<ChatMessage> getBottleChats(long timestamp, int limit){
    	List<ChatMessage> list = new ArrayList<ChatMessage>();
        try {
            list = bottleDao.queryMessages(timestamp, limit);
        } catch (Exception e) {
            Logger.error("MsService", "bottleDao getChats() :" + e.toString());
        }
    	return list;
    }
    
    /**
     * Same local-id rule as saveChat, against the chat-room store.
     */
    public void saveChatRoomChat(ChatMessage c){
        if(c.getLocalId() > 0){
            chatRoomDao.updateMessage(c);
        }else{
            int kind = chatRoomDao.insertMessage(c).intValue();
            c.setLocalId(kind);
        }
    }
    
    /**
     * Reads the chat-room message store, the one clearAllChatRooms empties; failures yield an
     * empty list.
     */
    public List<ServerMessage> getChatRoomMessages(int limit){
    	List<ServerMessage> list = new ArrayList<ServerMessage>();
        try {
            list = chatRoomMsgDao.loadRecent(limit);
        } catch (Exception e) {
            Logger.error("MsService", "getChatRoomChats() :" + e.toString());
        }
    	return list;
    }
    
	/**
	 * Mirrors recordVisit for rooms: keyed by roomId, storing conf and type, with force acting as
	 * the reset flag and a null force throwing on unboxing.
	 */
	public void recordRoomVisit(String roomId, String conf, Boolean force, String type) {
        ChatRecord visit = visitRoomDao.findByUsername(roomId);
        if(visit==null){
            if(force){
                return;
            }
            visit = new ChatRecord(roomId, conf, type);
            visit.setStatus(1);
            visitRoomDao.insertRow(visit);
        }else{
            if(force){
            	visit.setUnreadCount(0);
            }else{
            	 visit.setCreateTime(System.currentTimeMillis());
            }
        	visitRoomDao.updateRow(visit);
        }
		Intent intent = new Intent("com.meta.chat.action.visit_changed");
		broadcastIntent(intent);
	}

    public List<ChatRecord> getRoomVisits(){
    	List<ChatRecord> result = new ArrayList<ChatRecord>();
    	try
        {
    		result = visitRoomDao.listRecent();
        }catch (Exception e)
        {
            Logger.error("MsService", "getVisits() :" + e.toString());
        }
       return result;
    }
    
    /**
     * Loads up to count messages with username before timestamp; failures yield an empty list.
     */
    public List<ChatMessage> getChats(long timestamp, int count, String username){
    	List<ChatMessage> result = new ArrayList<ChatMessage>();
    	try
        {
    		result = chatDao.loadMessages(timestamp, count, username);
        }catch (Exception e)
        {
            Logger.error("MsService", "getChats() :" + e.toString());
        }
       return result;
    }
    
    /**
     * loadTop picks the top-message query instead of the normal one; a null loadTop throws on
     * unboxing inside the try, so it is logged and an empty list is returned.
     */
    public List<ChatMessage> getChatRoomChats(long timestamp, int count, int roomId,
			Boolean loadTop) {
    	List<ChatMessage> result = new ArrayList<ChatMessage>();
    	try
        {
    		if(!loadTop){
                result = chatRoomDao.loadMessages(timestamp, count, roomId);
            }else{
                result = chatRoomDao.loadTopMessages(timestamp, count, roomId);
            }
        }catch (Exception e)
        {
            Logger.error("MsService", "getChatRoomChats() :" + e.toString());
        }
       return result;
	}
    
    /**
     * Only meetId, count and flag reach the query; uname is not used.
     */
    public List<UserSearchResult> getMeets(long meetId, int count, String uname, int flag){
    	List<UserSearchResult> result = new ArrayList<UserSearchResult>();
    	try
        {
    		result = meetDao.loadMeets(meetId, count, flag);
        }catch (Exception e)
        {
            Logger.error("MsService", "getMeets() :" + e.toString());
        }
       return result;
    }
    
    public void saveMeet(UserSearchResult user){
    	meetDao.updateMeet(user);
    }
    
    public void insertMeet(UserSearchResult user){
    	meetDao.insertMeet(user);
    }
    
    /**
     * Removes every meet stored with this flag.
     */
    public void clearMeets(int flag){
    	meetDao.deleteByFlag(flag);
    }

    public int getTotalUnreadCount(){
        int total = 0;
        // Sums unread counts across the conversation list. If that query fails, getTas returns an
        // empty list and the total is 0.
        for(ConversationItem a:this.getTas()){
            // Null entries are skipped rather than counted.
            if(a!=null){
                total +=a.getUnreadCount();
            }
        }
        return total;
    }
    
    /**
     * Removes the user's conversation row and their messages; visit, room, bottle and meet data
     * stay.
     */
    public void clearUserData(String username){
		taDao.removeByUsername(username);
		chatDao.deleteByUsername(username);
	}
	
	/**
	 * Empties only the conversation list and the message store.
	 */
	public void clearAllData(){
		taDao.deleteAll();
		chatDao.deleteAll();
	}
	
	public void clearChatRoom(String uname){
		chatRoomDao.deleteByUsername(uname);
	}
	
	/**
	 * Empties the store read by getChatRoomMessages, not the store written by saveChatRoomChat.
	 */
	public void clearAllChatRooms(){
		chatRoomMsgDao.deleteAll();
	}
	
    
    /**
     * Rows come in the order listRecent returns; failures yield an empty list.
     */
    public List<ConversationItem> getTas(){
    	List<ConversationItem> result = new ArrayList<ConversationItem>();
    	try{
            result = taDao.listRecent();
        }catch (Exception e) {
        	Logger.error("MsService", "getTas() :" + e.toString());
        }
       return result;
    }
    
	/**
	 * Failures are logged and yield an empty list.
	 */
	public List<ChatRecord> getVisits() {
    	List<ChatRecord> result = new ArrayList<ChatRecord>();
    	try
        {
    		result = visitDao.listRecent();
        }catch (Exception e)
        {
            Logger.error("MsService", "getVisits() :" + e.toString());
        }
       return result;
	}

}
