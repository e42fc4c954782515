/*
 * Stores chat-room messages for one account in m_chatroom, keyed by chat-room id rather than by
 * conversation. readMessage maps a row to a ChatMessage and toValues maps it back, with extra
 * columns for sender name, sex, parts and room, plus a top column that loadTopMessages selects as
 * pinned. The constructor's account filters the tag, load and username queries and is written into
 * each row on insert and update; deleteById, updateMessage and deleteAll match rows without it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomDao extends BaseDao {
    /**表名*/
    public static String tableName = "m_chatroom";
    /**用户id*/
    String account;
    public ChatRoomDao(Context context,String account) {
         super(context);
        this.account = account;
    }

    /**
     *设置聊天室消息的tag值为"0"
     * @param username 会员名
     * @return 更新的记录数
     */
    public Integer resetTag(final String username) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }

            /**
             * 执行更新
             * @param db 操作sql的db对象
             * @return 更新的记录数
             */
            public Integer run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                values.put("tip", "");
                // There is no empty-username branch here: username is always part of the filter,
                // so "" only matches rows stored with an empty username. Only rows whose tag is 2
                // change; tag becomes "0" and tip becomes empty.
                return db.update(tableName, values, "account=? and username = ? and tag=2 ", new String[]{account,username});
            }
        });
    }

    /**
     *修改给定的tag为0
     * @return 更新的记录数
     */
    public Integer resetAllTags() {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }

            /**
             * 执行更新sql
             * @param db db对象
             * @return 更新的记录数
             */
            public Integer run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                values.put("tip", "");
                // Resets every tag=2 row of the account across all rooms, not only one room.
                return db.update(tableName, values, "account=? and tag=2 ", new String[]{account});
            }
        });
    }

    /**
     *查询给定聊天室时间的聊天记录
     * @param timestamp 给定的时间戳
     * @param count 查找的数量
     * @param chatroomid 聊天室房间id
     * @return 一个业务数据集合
     */
    public List<ChatMessage> loadMessages(final long timestamp, final int count, final int chatroomid) {
        return (List<ChatMessage>) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }

            /**
             * 执行select操作，并把查询result封装数据列表返回
             * @param db db对象
             * @return 一个业务数据集合
             */
            public List<ChatMessage> run(SQLiteDatabase db) {
                // Selects rows strictly older than timestamp in this room, newest first, at most
                // count, with chatroomid bound as text. Example: timestamp 5000 and count 30
                // return the 30 latest messages whose time is below 5000, starting just below 5000
                // and going down. A count of 0 gives an empty list, and a negative count means no
                // limit in SQLite.
                cursor = db.query(tableName, null, "time < ? and account=? and chatroomid=? ", new String[]{Long.toString(timestamp), account, chatroomid+""}, null, null, " time desc", count + "");
                List<ChatMessage> resultList = new ArrayList<ChatMessage>();
                ChatMessage chatmessage;
                while (cursor.moveToNext()) {
                    chatmessage = new ChatMessage();
                    readMessage(cursor, chatmessage);
                    resultList.add(chatmessage);
                }
                return resultList;
            }
        });
    }

    /**
     * 查找置顶消息
     * @param timestamp 未使用
     * @param count 查找的数量
     * @param chatroomid 聊天室房间id
     * @return 一个业务数据集合
     */
    public List<ChatMessage> loadTopMessages(final long timestamp, final int count, final int chatroomid) {
        return (List<ChatMessage>) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }

            /**
             * 执行select操作，并把查询result封装数据列表返回
             * @param db db对象
             * @return 一个业务数据集合
             */
            public List<ChatMessage> run(SQLiteDatabase db) {
                // Pinned messages are the rows with top=1, the value toValues takes from
                // getOptionTop. They come newest first, capped by count, with no time bound.
                cursor = db.query(tableName, null, "account=? and chatroomid=? and top=1 ", new String[]{ account, chatroomid+""}, null, null, " time desc", count + "");
                List<ChatMessage> resultList = new ArrayList<ChatMessage>();
                ChatMessage chatmessage;
                while (cursor.moveToNext()) {
                    chatmessage = new ChatMessage();
                    readMessage(cursor, chatmessage);
                    resultList.add(chatmessage);
                }
                return resultList;
            }
        });
    }

    /**
     *删除给定id的聊天室信息
     * @param id id
     */
    public void deleteById(final int id) {
        execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Void run(SQLiteDatabase db) {
                // Deletes by row id alone, whatever the account or room.
                db.delete(tableName, "id = ? ", new String[]{id + ""});
                return null;
            }
        });
    }

    /**
     *删除给定会员名的聊天室信息
     * @param username 会员名
     */
    public void deleteByUsername(final String username) {
        execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Void run(SQLiteDatabase db) {
                // Matches username across every room of this account.
                db.delete(tableName, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    /**
     *新增聊天室消息
     * @param message 业务对象
     * @return 插入的id
     */
    public Long insertMessage(final ChatMessage message) {
        return (Long) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Long run(SQLiteDatabase db) {
                // Returns the new row id, or -1 when SQLiteDatabase.insert fails; the id is not
                // set on the message object.
                return db.insert(tableName, null, toValues(message));
            }
        });
    }

    /**
     *更新给定id的聊天室消息
     * @return 更新的记录数
     */
    public Integer updateMessage(final ChatMessage message) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                // getLocalId holds the row id read from the id column. Every column from toValues is
                // rewritten, including account, chatroomid and top.
                return db.update(tableName, toValues(message), "id = ? ", new String[]{message.getLocalId() + ""});
            }
        });
    }

    /**
     *删除全部聊天室消息
     * @return 删除的数量
     */
    public Integer deleteAll() {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                // Clears the table for every account and room and returns the number of rows
                // removed.
                return db.delete(tableName, null, null);
            }
        });
    }

    /**
     *查询给定聊天室消息
     * @param cursor 游标
     * @param message 业务对象
     */
    private void readMessage(Cursor cursor, ChatMessage message) {

        // Room, top and send state are not set from the row here. A message loaded through this
        // DAO and passed to updateMessage therefore writes whatever getRoom and getOptionTop
        // return on that object.
        message.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
        message.setTargetName(cursor.getString(cursor.getColumnIndex("username")));
        message.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        message.setContent(cursor.getString(cursor.getColumnIndex("msg")));
        message.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
        message.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
        message.setTagType(cursor.getInt(cursor.getColumnIndex("tag")));
        message.setTagMessage(cursor.getString(cursor.getColumnIndex("tip")));
        message.setSenderName(cursor.getString(cursor.getColumnIndex("name")));
        message.setOptions(cursor.getString(cursor.getColumnIndex("option")));
        message.setParts(cursor.getString(cursor.getColumnIndex("parts")));
        message.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
    }

    /**
     *聊天室消息对象转化
     * @param message 业务对象
     * @return 设置好值的ContentValues对象
     */
    private ContentValues toValues(ChatMessage message) {
        // Unlike readMessage, this writes chatroomid and top. It leaves out mediastatus, so send
        // state is not stored for room messages by this DAO. id is left for the database to
        // assign.
        ContentValues values = new ContentValues();
        values.put("username", message.getTargetName());
        values.put("time", message.getTimestamp());
        values.put("msg", message.getContent());
        values.put("flag", message.getDirection());
        values.put("type", message.getMediaType());
        values.put("tag", message.getTagType());
        values.put("tip", message.getTagMessage());
        // account always comes from this DAO, never from the message.
        values.put("account", account);
        values.put("name", message.getSenderName());
        values.put("chatroomid", message.getRoom());
        values.put("option", message.getOptions());
        values.put("sex", message.getSex());
        values.put("parts", message.getParts());
        values.put("top", message.getOptionTop());
        return values;
    }

}
