/*
 * Base for the DAOs. Each subclass passes a DbCallback to execute, which opens a readable or
 * writable connection from this DAO's own DbHelper and runs the callback. It then closes both the
 * connection and whatever cursor the callback left in the shared cursor field. Any exception is
 * logged and turned into a null result, so a DAO method built on execute can return null on
 * failure.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import util.Logger;

/**
 * 数据库访问父类
 * 
 */
public abstract class BaseDao {

    /**
     * 只读打开数据库
     */
    protected static final int READABLE = 0;

    /**
     * 可读可写打开数据库
     */
    protected static final int WRITABLE = 1;

    protected DbHelper dbHelper;

    /**
     * A callback that queries must assign its cursor here, not to a local, because only this field
     * is closed in execute's finally block.
     */
    protected Cursor cursor;

    private static final String TAG = "BaseDao";

    /**
     * 
     * 创建db
     * 
     * @param context
     */
    public BaseDao(Context context) {
        this.dbHelper = new DbHelper(context);
    }

    /**
     * 打开数据库<br>
     * 执行回调<br>
     * 关闭数据库<br>
     * 回调完成后，数据库连接和cursor会自动释放
     * 
     * @param readWrite
     *            打开方式，READABLE 或 WRITABLE
     * @param callback
     *            执行回调
     * @return 回调返回结果，出错时返回null
     */
    protected synchronized <T> T execute(int readWrite, DbCallback<T> callback) {
        // The lock is on the DAO instance, so two callbacks on the same DAO cannot overwrite each
        // other's cursor field.
        SQLiteDatabase conn = null;
        try {
            // A mode other than READABLE or WRITABLE leaves conn null. The check below then
            // throws, so the callback never runs and null is returned.
            switch (readWrite) {
            case READABLE:
                conn = dbHelper.getReadableDatabase();
                break;
            case WRITABLE:
                conn = dbHelper.getWritableDatabase();
                break;
            default:
                break;
            }
            if (conn == null) {
                throw new NullPointerException("SQLiteDatabase conn  is null");
            }
            return callback.doInDatabase(conn);
        } catch (Exception e) {
            // 吞掉异常，只记录日志
            Logger.error(TAG, e);
        } finally {
            // 关闭数据库
            closeQuietly(conn, cursor);
        }

        return null;
    }

    public static void closeCursor(Cursor cursor) {
        closeQuietly(null, cursor);
    }

    public static void closeDatabase(SQLiteDatabase conn) {
        closeQuietly(conn, null);
    }

    /**
     * Closes the cursor before the connection. Either may be null, and errors from close are
     * printed and not rethrown.
     */
    public static void closeQuietly(SQLiteDatabase conn, Cursor cursor) {

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 关闭数据库连接
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 回调接口 <br/>
     * 在打开的数据库上执行操作
     */
    public interface DbCallback<T> {
        public abstract T doInDatabase(SQLiteDatabase conn);
    }
}
