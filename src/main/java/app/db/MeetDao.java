/*
 * Caches meet records for one account in m_meet. Each row holds the record's JSON text plus
 * columns pulled out for filtering: meetid, account, dateline, state and flag. toValues derives
 * state and flag by comparing the record's users with the account, and readMeet rebuilds a
 * UserSearchResult from the JSON and puts the stored state and flag back into it. loadMeets pages
 * by flag, updateMeet matches on meetid within the account, and deleteAll clears rows for every
 * account.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.JsonItem;
import app.model.UserSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 相约数据库
 */
public class MeetDao extends BaseDao {
    /**表名*/
    public static String tableName = "m_meet";
    /**
     * Compared with usernames in toValues to derive state and flag, and bound in every query
     * except deleteAll.
     */
    String account;

    public MeetDao(Context context,String account) { super(context);this.account = account; }

    /**
     * 查询给定标识的相约
     * @param meetid 未使用
     * @param count 查找的数量
     * @param flag 标识
     * @return 相约集合
     */
    public List<UserSearchResult> loadMeets(final long meetid, final int count, final int flag) {
        return (List<UserSearchResult>) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) {
                return run(db);
            }
            public List<UserSearchResult> run(SQLiteDatabase db) {
                // Returns at most count rows of the given flag, highest meetid first. Following
                // toValues, flag 0 holds records whose getUser username is this account and flag 1
                // holds all other records.
                cursor = db.query(tableName, null, "account=? and flag = ?" , new String[]{account,flag + ""}, null, null, " meetid desc", count + "");
                List<UserSearchResult> meets = new ArrayList<UserSearchResult>();
                while (cursor.moveToNext()) {
                    UserSearchResult meet = readMeet(cursor);
                    meets.add(meet);
                }
                return meets;
            }
        });
    }

    /**
     * 根据给定Flag删除相约
     * @param flag 标识
     */
    public void deleteByFlag(final int flag) {
        execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Void run(SQLiteDatabase db) {
                // Deletes this account's rows with this flag.
                db.delete(tableName, "flag = ? and account=?", new String[]{flag + "", account});
                return null;
            }
        });
    }

    /**
     * 邀请插入数据库
     * @param meet 邀请对象
     * @return Long
     */
    public Long insertMeet(final UserSearchResult meet) {
        return (Long) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Long run(SQLiteDatabase db) {
                return db.insert(tableName, null, toValues(meet));
            }
        });
    }

    /**
     * 根据相约id更新消息
     * @param meet 相约
     */
    public Integer updateMeet(final UserSearchResult meet) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                // Matches this account's row of the meetid.
                return db.update(tableName, toValues(meet), "meetid = ? and account=?", new String[]{meet.getString("id"), account});
            }
        });
    }

    /**
     * 删除所有的相约
     * @return 删除的数量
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
     * 获取相约对象
     * @param cursor 游标
     */
    private UserSearchResult readMeet(Cursor cursor) {
        // state and flag are put into the object after the JSON is parsed, so the column values
        // replace whatever the stored JSON held under those keys.
        UserSearchResult meet = new UserSearchResult(cursor.getString(cursor.getColumnIndex("json")));
        meet.put("state", cursor.getInt(cursor.getColumnIndex("state")));
        meet.put("flag", cursor.getInt(cursor.getColumnIndex("flag")));
        return meet;
    }

    /**
     * 将相约对象转换至ContentValues
     * @param meet 相约
     */
    private ContentValues toValues(UserSearchResult meet) {
        // state starts from the record's own value and is forced to 1 when the account appears
        // among getUsers. Example: with account "a", users "a" and "b" turn a state of 0 into 1,
        // while users "b" and "c" leave it at 0.
        int state = meet.getInt("state");
        ContentValues values = new ContentValues();
        values.put("meetid", meet.getInt("id"));

        values.put("account", account);
        values.put("dateline", meet.getString("dateline"));

        for(JsonItem user : meet.getUsers() ){
            if(user.getString("username").equals(account)){
                state = 1;
            }
        }
        values.put("state",state );
        // flag is 0 when the username from getUser equals the account, and 1 otherwise.
        values.put("flag", meet.getUser().getString("username").equals(account) ? 0 : 1);

        // The whole record is kept as JSON so that readMeet can rebuild it. meetid is taken with
        // getInt here, while updateMeet binds getString of the same "id" key.
        values.put("json", meet.toString());
        return values;
    }
}
