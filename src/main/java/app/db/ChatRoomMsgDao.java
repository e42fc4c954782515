/*
 * Keeps a log of raw chat-room message strings in m_chatroom_msgs, one string per row in the msg
 * column, and hands them back wrapped as ServerMessage objects. insertMessage appends, loadRecent
 * reads the latest entries by id, and deleteAll clears the log. None of the queries or inserts
 * here filter or stamp rows by account.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.ServerMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室消息数据库类
 */
public class ChatRoomMsgDao extends BaseDao {
    /**表名*/
    public static String tableName = "m_chatroom_msgs";

    /**用户id*/
    String account;

    public ChatRoomMsgDao(Context context,String account) {
        super(context);
        this.account = account;
    }

    /**
     * 查询最新的若干条chatroommessage
     * @param count 数量
     * @return chatroommessage数据集合
     */
    public List<ServerMessage> loadRecent(final int count) {
        return (List<ServerMessage>) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }

            public List<ServerMessage> run(SQLiteDatabase db) {
                // id > -1 matches every row with a non-negative id. Ordering by id desc with count
                // as the LIMIT gives the last count rows inserted, newest first; a count of 0
                // returns none.
                cursor = db.query(tableName, null, "id > ? ", new String[]{"-1"}, null, null, " id desc", count + "");
                List<ServerMessage> roommsgs = new ArrayList<ServerMessage>();
                while (cursor.moveToNext()) {
                    // Only the msg column is read, and each string is passed to the ServerMessage
                    // constructor unchanged.
                    roommsgs.add(new ServerMessage(cursor.getString(cursor.getColumnIndex("msg"))));
                }
                return roommsgs;
            }
        });
    }

    /**
     * 新增聊天室消息
     * @param roommsg 消息
     * @return id
     */
    public Long insertMessage(final String roommsg) {
        return (Long) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Long run(SQLiteDatabase db) {
                // Returns the new row id, or -1 if the insert fails.
                return db.insert(tableName, null, toValues(roommsg));
            }
        });
    }

    /**
     * 清空聊天室消息
     * @return  删除的数量
     */
    public Integer deleteAll() {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                return db.delete(tableName, null, null);
            }
        });
    }

    /**聊天室消息转换*/
    private ContentValues toValues(String msg) {
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        return values;
    }
}
