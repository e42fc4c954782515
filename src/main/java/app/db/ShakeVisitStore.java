/*
 * Stores per-account shake-visit records as ChatRecord rows in the m_visit_shake table. Each
 * method passes its SQL as a DbCallback to the inherited execute, and queries hold their result in
 * the inherited cursor field. toValues and fillFromCursor share one column set, including state
 * and josn, and must change together. The account bound at construction filters every read, update
 * and remove and is stamped on each written row, while deleteAll ignores it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatRecord;

import java.util.ArrayList;
import java.util.List;

public class ShakeVisitStore extends BaseDao {
    public static String tableName = "m_visit_shake";

    String account;

    public ShakeVisitStore(Context context, String account) {
        super(context);
        this.account = account;
    }

    public List<ChatRecord> listRecent() {
        return execute(READABLE, new DbCallback<List<ChatRecord>>() {

            @Override
            public List<ChatRecord> doInDatabase(SQLiteDatabase db) {
                // At most 16 rows, newest time first, for this account only; all columns are
                // fetched so fillFromCursor can find each one by name.
                cursor = db.query(tableName, null, "account=?", new String[]{account}, null, null, " time desc", "16");
                List<ChatRecord> recentMessages = new ArrayList<>();
                // An empty result skips the loop and yields an empty list rather than null.
                while (cursor.moveToNext()) {
                    ChatRecord rcm = new ChatRecord();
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
                // Removes every row of this username under the current account; when nothing
                // matches, nothing is removed.
                db.delete(tableName, "username = ? and account=?", new String[]{username,account});
                return null;
            }
        });
    }

    public ChatRecord findByUsername(String username) {
        return execute(READABLE, new DbCallback<ChatRecord>() {
            @Override
            public ChatRecord doInDatabase(SQLiteDatabase db) {
                cursor = db.query(tableName, null, " username = ? and account=?", new String[]{username, account}, null, null, null);
                // When one username has several rows, only the first returned is read; with no
                // match the result is null.
                if (cursor.moveToFirst()) {
                    ChatRecord recentMessages = new ChatRecord();
                    fillFromCursor(cursor, recentMessages);
                    return recentMessages;
                }
                return null;
            }
        });
    }

    public Long insertRow(final ChatRecord rcm) {
        return execute(WRITABLE, new DbCallback<Long>() {
            @Override
            public Long doInDatabase(SQLiteDatabase db) {
                // Returns the new row id or -1 on failure; no lookup is made for an existing row
                // with the same username first.
                return db.insert(tableName, null, toValues(rcm));
            }
        });
    }
    public Integer updateRow(final ChatRecord rcm) {
        return execute(WRITABLE, new DbCallback<Integer>() {
            @Override
            public Integer doInDatabase(SQLiteDatabase db) {
                // The match key is getUsername, the value toValues writes to username; if nothing
                // matches, no row changes and 0 is returned.
                return db.update(tableName, toValues(rcm), "username = ? and account=?", new String[]{rcm.getUsername(), account});
            }
        });
    }
    public Integer deleteAll() {
        return execute(WRITABLE, new DbCallback<Integer>() {

            @Override
            public Integer doInDatabase(SQLiteDatabase db) {
                // No where clause is given, so rows of every account are deleted; the return value
                // is how many were removed.
                return db.delete(tableName, null, null);
            }
        });
    }
    /**
     * The josn column fills the extra field as a string and state fills the status; time comes
     * back as a long to match createTime.
     */
    private void fillFromCursor(Cursor cursor, ChatRecord rcm) {
        rcm.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        rcm.setPeerName(cursor.getString(cursor.getColumnIndex("name")));
        rcm.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
        rcm.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
        rcm.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
        rcm.setExtra(cursor.getString(cursor.getColumnIndex("josn")));
    }

    private ContentValues toValues(ChatRecord rcm) {
        ContentValues values = new ContentValues();
        values.put("username", rcm.getUsername());
        values.put("name", rcm.getPeerName());
        values.put("time", rcm.getCreateTime());

        values.put("unread", rcm.getUnreadCount());
        values.put("state", rcm.getStatus());
        values.put("account", account);
        // The extra value is stored as given in the josn column; this class does not parse or
        // check it.
        values.put("josn", rcm.getExtra());
        return values;
    }

}
