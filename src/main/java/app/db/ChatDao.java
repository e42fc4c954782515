/*
 * Reads and writes one account's chat messages in the m_chat table, turning rows into ChatMessage
 * objects with readMessage and back into ContentValues with toValues. Each public method wraps its
 * SQL in an anonymous DbCallback whose doInDatabase hands off to a typed run method, and the
 * caller casts the Object that execute returns back to that type. The account passed to the
 * constructor is the shared state: it is bound into the scoped filters and written onto every row
 * that toValues builds.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-account chat history kept in m_chat. Every query except deleteById, updateMessage and
 * deleteAll is limited to the account given at construction. Reads pass READABLE to execute and
 * writes pass WRITABLE.
 */
public class ChatDao extends BaseDao {
    /**表名*/
    public static String tableName = "m_chat";
    /**
     * Account key set once by the constructor. It is bound as a query argument in the scoped
     * filters and copied into the account column by toValues.
     */
    String account;

    public ChatDao(Context context,String account) {
       super(context);
        this.account = account;
    }

    /**
     * Sets tag back to "0" and empties tip on rows whose tag is 2, and returns how many rows
     * changed. An empty username widens the reset to every conversation of the account, so
     * resetTag("") does the same as resetAllTags. A null username throws NullPointerException at
     * isEmpty before any update runs.
     */
    public Integer resetTag(final String username) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }
            public Integer run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                values.put("tip", "");
                if (username.isEmpty())
                    return db.update(tableName, values, "account=? and tag=2 ", new String[]{account});
                else
                    return db.update(tableName, values, "account=? and username=? and tag=2 ", new String[]{account,username});
            }
        });
    }

    /**
     * Does the same reset as resetTag with an empty username: every tag=2 row of this account gets
     * tag "0" and an empty tip.
     */
    public Integer resetAllTags() {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }
            public Integer run(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put("tag", "0");
                values.put("tip", "");
                return db.update(tableName, values, "account=? and tag=2 ", new String[]{account});
            }
        });
    }

    /**
     * Pages backwards through one conversation by returning only rows strictly older than
     * timestamp, newest first, and at most count of them. For example, with count 20 and timestamp
     * set to the time of the oldest message already shown, it returns the next 20 older ones; a
     * row whose time equals timestamp is not returned. count goes into the LIMIT clause as text,
     * so 0 yields an empty list, and SQLite treats a negative limit as no limit.
     */
    public List<ChatMessage> loadMessages(final long timestamp, final int count, final String username) {
        return (List<ChatMessage>) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }
            public List<ChatMessage> run(SQLiteDatabase db) {
                cursor = db.query(tableName, null, "time < ? and account=? and username=? ", new String[]{Long.toString(timestamp), account,username}, null, null, " time desc", count + "");
                // The list is created before the loop, so no matching rows gives an empty list
                // rather than null.
                List<ChatMessage> msgs = new ArrayList<ChatMessage>();
                while (cursor.moveToNext()) {
                    ChatMessage msg = new ChatMessage();
                    readMessage(cursor, msg);
                    msgs.add(msg);
                }
                return msgs;
            }
        });
    }

    /**
     * Removes the row whose id matches. Because readMessage stores the id column as the local id,
     * getLocalId of a loaded message is the value to pass here.
     */
    public void deleteById(final int id) {
        execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Void run(SQLiteDatabase db) {
                db.delete(tableName, "id = ? ", new String[]{id + ""});
                return null;
            }
        });
    }

    /**
     * Drops the whole conversation with username for this account only; rows with the same
     * username under other accounts are kept.
     */
    public void deleteByUsername(final String username) {
        execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Void run(SQLiteDatabase db) {
                db.delete(tableName, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. The id
     * is not set on the message, so its local id stays unchanged until the row is read back.
     */
    public Long insertMessage(final ChatMessage message) {
        return (Long) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Long run(SQLiteDatabase db) {
                return db.insert(tableName, null, toValues(message));
            }
        });
    }

    /**
     * Returns one message of the conversation, or null when there is none. The query has no ORDER
     * BY, so when there are several rows SQLite decides which one comes first.
     */
    public ChatMessage findByUsername(final String username) {
        return (ChatMessage) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public ChatMessage run(SQLiteDatabase db) {
                cursor = db.query(tableName, null, " username = ? and account=?", new String[]{username,account},null, null, null);
                if (cursor.moveToFirst()) {
                    ChatMessage chatmessage = new ChatMessage();
                    readMessage(cursor, chatmessage);
                    return chatmessage;
                }
                return null;
            }
        });
    }

    public Integer updateMessage(final ChatMessage message) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                // getLocalId holds the row id, because readMessage fills it from the id column. The
                // account column is rewritten with this DAO's account.
                return db.update(tableName, toValues(message), "id = ? ", new String[]{message.getLocalId() + ""});
            }
        });
    }

    /**
     * Empties the table for all accounts and returns the number of rows deleted.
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

    /**
     *查询给定游标的聊天记录
     * @param cursor 当前游标
     * @param message 聊天消息对象
     */
    private void readMessage(Cursor cursor, ChatMessage message) {
        // id is stored as the local id, and updateMessage uses it to find the row again.
        message.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
        message.setTargetName(cursor.getString(cursor.getColumnIndex("username")));
        message.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        message.setContent(cursor.getString(cursor.getColumnIndex("msg")));
        message.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
        message.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
        message.setTagType(cursor.getInt(cursor.getColumnIndex("tag")));
        // The send state lives in the mediastatus column, and toValues writes the same column, so
        // renaming a column here means renaming it there as well.
        message.setSendState(cursor.getInt(cursor.getColumnIndex("mediastatus")));
        message.setTagMessage(cursor.getString(cursor.getColumnIndex("tip")));
        message.setOptions(cursor.getString(cursor.getColumnIndex("option")));
    }

    /**
     * Builds the column set for both insert and update. id is never written, so the database
     * supplies it on insert and it stays fixed on update.
     */
    private ContentValues toValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("username", message.getTargetName());
        values.put("time", message.getTimestamp());
        values.put("msg", message.getContent());
        values.put("flag", message.getDirection());
        values.put("type", message.getMediaType());
        values.put("mediastatus", message.getSendState());
        values.put("tag", message.getTagType());
        values.put("tip", message.getTagMessage());
        values.put("option", message.getOptions());
        values.put("account", account);
        return values;
    }
}
