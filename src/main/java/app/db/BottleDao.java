/*
 * Stores chat messages for one local account in a single table, and every read and most writes are
 * limited to the account given to the constructor. All access goes through BaseDao.execute.
 * readBottle maps rows to ChatMessage, and toValues builds the column values for insert and
 * update, always stamping the DAO's account. Rows with tag 2 carry a tip string, which the two
 * clear methods reset together with the tag.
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
 * 表白瓶数据库操作
 * 
 */
public class BottleDao extends BaseDao {

	public static String BOTTLE_TABLE = "m_bottle";
	/**
	 * Owner of the rows this instance works on; it fills every account filter and the account
	 * column of each inserted or updated row.
	 */
	String account;
	
	/**
	 * 
	 * 创建db
	 * 
	 * @param context
	 * @param account 
	 */
	public BottleDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	/**
	 * 清除消息的提示状态
	 * @param username
	 * @return
	 */
	public Integer clearTipByUsername(final String username) {
		// Only rows for this account and username whose tag is 2 change. The result is the number
		// of rows updated, or null if execute caught an error.
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				ContentValues values = new ContentValues();
				values.put("tag", "0");
				values.put("tip", "");
				return conn.update(BOTTLE_TABLE, values,
						"account=? and username = ? and tag=2 ",
						new String[] { account, username });
			}

		});

	}
	
	
	/**
	 * 清除所有消息的提示信息
	 * @return
	 */
	public Integer clearTips() {
		// Same reset as clearTipByUsername, but across every username of this account.
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				ContentValues values = new ContentValues();
				values.put("tag", "0");
				values.put("tip", "");
				return conn.update(BOTTLE_TABLE, values,
						"account=? and tag=2 ",
						new String[] { account });
			}

		});

	}
	

	/**
	 * Pages backwards through time: only rows strictly older than uptime come back, newest first,
	 * at most size of them. Passing the oldest time of one page as the next uptime gives the
	 * following page. For example, size 20 with the current time as uptime returns the 20 newest
	 * messages.
	 */
	public List<ChatMessage>  queryMessages(final long uptime, final int size) {
		return execute(READABLE,
					new DbCallback<List<ChatMessage>>() {
						@Override
						public List<ChatMessage> doInDatabase(SQLiteDatabase conn) {
							cursor = conn.query(BOTTLE_TABLE, null, "time < ? and account=?",
									new String[] { Long.toString(uptime),account },
									null, null, " time desc","" + size);
							List<ChatMessage> list = new ArrayList<ChatMessage>();
							while (cursor.moveToNext()) {
								ChatMessage message = new ChatMessage();
								readBottle(cursor, message);
								list.add(message);
							}
							return list;
						}
					});
	}
	
	public void deleteById(final int id) {
		// Matches on the row id alone, with no account filter.
		execute(WRITABLE,
				new DbCallback<Void>() {
					@Override
					public Void doInDatabase(SQLiteDatabase conn) {
						conn.delete(BOTTLE_TABLE, "id = ? ",
								new String[] { id+"" });

						return null;
					}

				});

	}

	public void deleteByUsername(final String username) {
		execute(WRITABLE,
				new DbCallback<Void>() {
					@Override
					public Void doInDatabase(SQLiteDatabase conn) {
						conn.delete(BOTTLE_TABLE, "username = ? and account=?",
								new String[] { username,account });

						return null;
					}

				});

	}
	
	/**
	 * 插入
	 * 
	 * @param message
	 * @return
	 */
	public Long insertBottle(final ChatMessage message) {
		// Returns the new row id, -1 when SQLite rejects the row, or null if execute caught an
		// exception. Repeated calls with the same message add more rows.
		return execute(WRITABLE, new DbCallback<Long>() {
			@Override
			public Long doInDatabase(SQLiteDatabase conn) {

				return conn.insert(BOTTLE_TABLE, null, toValues(message));

			}
		});
	}

	public ChatMessage queryByUsername(final String username) {
		return execute(READABLE, new DbCallback<ChatMessage>() {
			@Override
			public ChatMessage doInDatabase(SQLiteDatabase conn) {
				// No order is given, so when several rows match, the result is whichever row the
				// cursor yields first. Null means either no match or a caught error.
				cursor = conn.query(BOTTLE_TABLE, null, " username = ? and account=?",
						new String[] { username,account }, null, null, null);
				if (cursor.moveToFirst()) {
					ChatMessage message = new ChatMessage();
					readBottle(cursor, message);
					return message;
				}
				return null;
			}
		});

	}
	/**
	 * 更新消息
	 * 
	 * @param message
	 * @return
	 */
	public Integer updateBottle(final ChatMessage message) {
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				// The row id travels in the message's local id, since readBottle fills it from the
				// id column. toValues writes no id, so the id itself never changes.
				return conn.update(BOTTLE_TABLE, toValues(message), "id = ? ",
						new String[] { message.getLocalId() + ""});
			}

		});
	}

	public Integer deleteAll() {
		// With no where clause this removes the rows of every account, not just this one.
		return execute(WRITABLE, new DbCallback<Integer>() {
			@Override
			public Integer doInDatabase(SQLiteDatabase conn) {
				return conn.delete(BOTTLE_TABLE, null, null);
			}

		});
	}

	/**
	 * Column indexes are looked up by name on each call, so the table's column order does not
	 * matter here. The account column is not read back.
	 */
	private void readBottle(Cursor cursor, ChatMessage message) {
		// "id", "username", "name","time","msg","flag","type","tag","tip"
		message.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
		message.setTargetName(cursor.getString(cursor.getColumnIndex("username")));
		message.setSenderName(cursor.getString(cursor.getColumnIndex("name")));
		message.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
		message.setContent(cursor.getString(cursor.getColumnIndex("msg")));
		message.setDirection(cursor.getInt(cursor.getColumnIndex("flag")));
		message.setMediaType(cursor.getInt(cursor.getColumnIndex("type")));
		message.setTagType(cursor.getInt(cursor.getColumnIndex("tag")));
		message.setTagMessage(cursor.getString(cursor.getColumnIndex("tip")));
	}

	/**
	 * Leaves out id so that insert lets the table assign it. Because account is always set here,
	 * updating a row through updateBottle also sets its account to this DAO's account.
	 */
	private ContentValues toValues(ChatMessage message) {
		ContentValues values = new ContentValues();
		// "username", "name","time","msg","flag","type","tag","tip","account"
		values.put("username", message.getTargetName());
		values.put("name", message.getSenderName());
		values.put("time", message.getTimestamp());
		values.put("msg", message.getContent());
		values.put("flag", message.getDirection());
		values.put("type", message.getMediaType());
		values.put("tag", message.getTagType());
		values.put("tip", message.getTagMessage());
		values.put("account", account);
		
		return values;
	}

}
