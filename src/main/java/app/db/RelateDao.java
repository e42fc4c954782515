/*
 * Stores one relationship row per pair of username and account in m_relate, holding shield,
 * praise, attention, photo access, a message count and a remark. findRelate reads a row into a
 * UserRelation, while updateRelate and insertRelate write one through toValues. Reads and the
 * update filter by the DAO's account, but toValues writes the account held by the UserRelation
 * itself.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.UserRelation;

/**
 * 交友关系
 */
public class RelateDao extends BaseDao {
    /**表名*/
    public static String tableName = "m_relate";
    String account;

    public RelateDao(Context context,String account) {
           super(context);
           this.account = account;
    }

    /**
     * 根据会员名查询
     * @param username 用户名
     * @return 业务对象
     */
    public  UserRelation findRelate(final String username) {
        // Returns null when the pair has no row. If several rows exist for the pair, the first one
        // SQLite returns is used, since the query has no ORDER BY.
        return (UserRelation) execute(READABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public UserRelation run(SQLiteDatabase db) {
                cursor  = db.query(tableName, null, "username = ? and account = ?", new String[]{username,account},
                        null, null, null);
                if (cursor.moveToFirst()) {
                    // readRelate overwrites the constructor's username and account with the values
                    // stored in the row.
                    UserRelation relate = new UserRelation(username,account);
                    readRelate(cursor,relate);
                    return relate;
                }
                return null;
            }
        });
    }

    /**
     * 更新关系
     * @param relate 关系对象
     */
    public Integer updateRelate(final String username, final UserRelation relate) {
        return (Integer) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Integer run(SQLiteDatabase db) {
                // The row is found by the username argument and this DAO's account, but the
                // username and account written come from relate, so they can differ from the ones
                // matched. Returns the number of rows changed, which is 0 when no row matches.
                return db.update(tableName, toValues(relate), " username = ? and account = ? ", new String[]{username,account});
            }
        });
    }

    /**
     * 新增关系
     * @param relate 业务对象
     * @return long
     */
    public Long insertRelate(final UserRelation relate) {
        return (Long) execute(WRITABLE, new DbCallback() {
            @Override
            public Object doInDatabase(SQLiteDatabase db) { return run(db); }
            public Long run(SQLiteDatabase db) {
                // Returns the new row id, or -1 on failure. Nothing in this method prevents a
                // second row for the same pair.
                return db.insert(tableName, null, toValues(relate));
            }
        });
    }

    /**
     * 读取关系对象
     * @param cursor 游标
     */
    private UserRelation readRelate(Cursor cursor,UserRelation relate) {
        relate.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        relate.setAccount(cursor.getString(cursor.getColumnIndex("account")));
        relate.setShield(cursor.getString(cursor.getColumnIndex("shield")));
        relate.setPraise(cursor.getInt(cursor.getColumnIndex("praise")));
        relate.setAttention(cursor.getInt(cursor.getColumnIndex("attention")));
        relate.setObtainPhoto(cursor.getInt(cursor.getColumnIndex("obtain_photo")));
        relate.setCount(cursor.getInt(cursor.getColumnIndex("sendmsg_count")));
        // The remark is stored in the themeurl column, and toValues writes it back to that same
        // column.
        relate.setRemark(cursor.getString(cursor.getColumnIndex("themeurl")));
        return relate;
    }

    /**
     * 将关系对象转换至ContentValues
     * @param relate 业务对象
     * @return 关联信息 values
     */
    private ContentValues toValues(UserRelation relate) {
        ContentValues values = new ContentValues();
        values.put("username", relate.getUsername());
        values.put("account", relate.getAccount());
        values.put("shield", relate.getShield());
        values.put("praise", relate.getPraise());
        values.put("attention", relate.getAttention());
        values.put("obtain_photo", relate.getObtainPhoto());
        values.put("sendmsg_count",relate.getCount());
        values.put("themeurl",relate.getRemark());
        return values;
    }
}
