/*
 * Keeps cached text entries for each account under a string key. readCache maps rows to
 * TimedMessage, and toValues builds the values to write. All access goes through BaseDao.execute,
 * so failures give null. Lookups, deletes by key and updates are filtered by the DAO's account,
 * while deleteAll clears the whole table.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.TimedMessage;

/**
 * 缓存数据库操作
 * 
 * 
 */
public class CacheDao extends BaseDao {

	public static String CACHE_TABLE = "m_cache";
	String account;
	/**
	 * 
	 * 创建db
	 * 
	 * @param context
	 * @param account 
	 */
	public CacheDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	public void deleteByKey(final String key) {
		execute(WRITABLE,
				new DbCallback<Void>() {
					@Override
					public Void doInDatabase(SQLiteDatabase conn) {
						conn.delete(CACHE_TABLE, "account=? and key = ?",
								new String[] { account,key });

						return null;
					}

				});

	}

	/**
	 * Returns the first row the cursor yields for this key and account, or null when none matches
	 * or execute caught an error.
	 */
	public TimedMessage queryByKey(final String key) {
		return execute(READABLE, new DbCallback<TimedMessage>() {
			@Override
			public TimedMessage doInDatabase(SQLiteDatabase conn) {
				cursor = conn.query(CACHE_TABLE, null, " key = ? and account=?",
						new String[] { key,account }, null, null, null);
				if (cursor.moveToFirst()) {
					TimedMessage message = new TimedMessage();
					readCache(cursor, message);
					return message;
				}
				return null;
			}
		});

	}
	
	/**
	 * 插入
	 * 
	 * @param cache
	 * @return
	 */
	public Long insertCache(final TimedMessage cache) {
		// Returns the new row id, -1 if SQLite rejects the row, or null on a caught error.
		return execute(WRITABLE, new DbCallback<Long>() {
			@Override
			public Long doInDatabase(SQLiteDatabase conn) {
				return conn.insert(CACHE_TABLE, null, toValues(cache));
			}

		});
	} 
	/**
	 * 更新缓存
	 * 
	 * @param cache
	 * @return
	 */
	public Integer updateCache(final TimedMessage cache) {
		// Returns the number of rows changed, so 0 tells the caller that no entry existed for that
		// key and account.
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				// The message's key holds the key column, as toValues and readCache map it, so it
				// selects the row to update.
				return conn.update(CACHE_TABLE, toValues(cache), "key = ? and account=?",
						new String[] { cache.getKey(),account });
			}

		});
	}

	public Integer deleteAll() {
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				return conn.delete(CACHE_TABLE, null, null);
			}

		});
	}
	/**
	 * The text lives in the column named josn and time is read as a long. account is not read
	 * back.
	 */
	private void readCache(Cursor cursor, TimedMessage cache) {
		 //"key","josn" ,"time"
		cache.setKey(cursor.getString(cursor.getColumnIndex("key")));
		cache.setMessage(cursor.getString(cursor.getColumnIndex("josn")));
		cache.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		
	}
	private ContentValues toValues(TimedMessage cache) {
		ContentValues values = new ContentValues();
		values.put("key", cache.getKey());
		values.put("josn", cache.getMessage());
		values.put("time", cache.getTime());
		values.put("account", account);
		
		return values;
	}

}
