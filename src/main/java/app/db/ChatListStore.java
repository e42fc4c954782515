/*
 * Keeps a per-account list of conversation summaries in the m_ta table. Each public method hands
 * its SQL to the inherited execute as a DbCallback, marked READABLE or WRITABLE. Reads keep their
 * result in the inherited cursor field. toValues writes the same columns that fillFromCursor
 * reads, so a column added to one must be added to the other. Every read, update and remove is
 * limited to the account given at construction, but deleteAll is not.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ConversationItem;

import java.util.ArrayList;
import java.util.List;

public class ChatListStore extends BaseDao {
    public static String tableName = "m_ta";

    /**
     * Account this store is bound to; it filters reads, updates and removes and is written into
     * every row toValues builds.
     */
    String account;

    public ChatListStore(Context context, String account) {
        super(context);
        this.account = account;
    }

    public List<ConversationItem> listRecent() {
        return execute(READABLE, new DbCallback<List<ConversationItem>>() {

            @Override
            public List<ConversationItem> doInDatabase(SQLiteDatabase db) {
                // A null column list selects every column, so fillFromCursor can look each one up
                // by name; "time desc" with limit "100" returns at most the 100 newest rows of
                // this account.
                cursor = db.query(tableName, null, "account=?", new String[]{account}, null, null, " time desc", "100");
                List<ConversationItem> recentMessages = new ArrayList<>();
                // moveToNext starts before the first row, so an empty result skips the loop and
                // returns an empty list, not null.
                while (cursor.moveToNext()) {
                    ConversationItem rcm = new ConversationItem();
                    fillFromCursor(cursor, rcm);
                    recentMessages.add(rcm);
                }
                return recentMessages;
            }
        });
    }

    public void removeByUsername(String username){
        execute(WRITABLE, new DbCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                db.delete(tableName, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    public ConversationItem findByUsername(String username) {
        return execute(READABLE, new DbCallback<ConversationItem>() {
            @Override
            public ConversationItem doInDatabase(SQLiteDatabase db) {
                cursor = db.query(tableName, null, " username = ? and account=?", new String[]{username, account}, null, null, null);
                // If several rows share the username, only the first one is read; if none match,
                // the method returns null.
                if (cursor.moveToFirst()) {
                    ConversationItem recentMessages = new ConversationItem();
                    fillFromCursor(cursor, recentMessages);
                    return recentMessages;
                }
                return null;
            }
        });
    }

    public Long insertRow(final ConversationItem rcm) {
        return execute(WRITABLE, new DbCallback<Long>() {
            @Override
            public Long doInDatabase(SQLiteDatabase db) {
                // Returns the new row id, or -1 if SQLite rejects the insert; nothing here checks
                // for an existing row with the same username.
                return db.insert(tableName, null, toValues(rcm));
            }
        });
    }
    public Integer updateRow(final ConversationItem rcm) {
        return execute(WRITABLE, new DbCallback<Integer>() {
            @Override
            public Integer doInDatabase(SQLiteDatabase db) {
                // The username is the value toValues writes to the username column, so it is the
                // match key here; returns 0 when no row matches.
                return db.update(tableName, toValues(rcm), "username = ? and account=?", new String[]{rcm.getUsername(), account});
            }
        });
    }
    public Integer deleteAll() {
        return execute(WRITABLE, new DbCallback<Integer>() {

            @Override
            public Integer doInDatabase(SQLiteDatabase db) {
                // With no where clause this empties the table for every account, not just this
                // one, and returns the count removed.
                return db.delete(tableName, null, null);
            }
        });
    }
    /**
     * Columns are looked up by name, so their order in the table does not matter; time is read as
     * a long, unread and hasqa as ints, and hasqa fills the item's type.
     */
    private void fillFromCursor(Cursor cursor, ConversationItem rcm) {
        rcm.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        rcm.setName(cursor.getString(cursor.getColumnIndex("name")));
        rcm.setLastMessage(cursor.getString(cursor.getColumnIndex("lastmsg")));
        rcm.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        rcm.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
        rcm.setAge(cursor.getString(cursor.getColumnIndex("age")));
        rcm.setHeight(cursor.getString(cursor.getColumnIndex("height")));

        rcm.setArea(cursor.getString(cursor.getColumnIndex("area")));
        rcm.setType(cursor.getInt(cursor.getColumnIndex("hasqa")));
    }

    private ContentValues toValues(ConversationItem rcm) {
        ContentValues values = new ContentValues();
        values.put("username", rcm.getUsername());
        values.put("name", rcm.getName());
        values.put("lastmsg", rcm.getLastMessage());
        values.put("time", rcm.getTimestamp());
        values.put("unread", rcm.getUnreadCount());
        // The account comes from the store, not from the item, so each row written here belongs to
        // this store's account.
        values.put("account", account);
        values.put("age", rcm.getAge());
        values.put("height", rcm.getHeight());
        values.put("area", rcm.getArea());
        values.put("hasqa", rcm.getType());
        return values;
    }

}
