/*
 * Looks up enumeration options kept in m_enum, where each row holds an id, a display name and a
 * type code. The ENUM_ constants name type codes 0 to 9. loadByType returns every option of one
 * type, while findById and getNameByIdAndType resolve one id within a type to its option or to its
 * name.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.FilterOption;

import java.util.ArrayList;
import java.util.List;

public class EnumDao extends BaseDao{
	public static String tableName = "m_enum";

	/**
	 * Type codes stored in the type column and passed as the type argument of the lookups.
	 */
	public static int ENUM_UNASSIGNED=0;
	public static int ENUM_BLOOD=1;
	public static int ENUM_EDUCATION=2;
	public static int ENUM_INCOME=3;
	public static int ENUM_BODY=4;
	public static int ENUM_MARRIAGE=5;
	public static int ENUM_TRADE=6;
	public static int ENUM_TRAIT = 7;
	public static int ENUM_HOBBY = 8;
	public static int ENUM_LIVING = 9;

	public EnumDao(Context context) {
		super(context);
	}

	public List<FilterOption> loadByType(final int type) {
		return (List<FilterOption>) execute(READABLE,new DbCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public Object doInDatabase(SQLiteDatabase db) {
				// There is no ORDER BY, so options come back in whatever order SQLite returns
				// them.
				cursor = db.query(tableName, null, " type = ?" ,
						new String[]{type + ""}, null, null, null, null);

				List<FilterOption> options = new ArrayList<FilterOption>();
				while (cursor.moveToNext()) {
					FilterOption option = new FilterOption();
					readEnum(cursor,option);
					options.add(option);
				}

				return options;
			}
		});
	}
	public FilterOption findById(final int id, final int type) {
		return (FilterOption) execute(READABLE,new DbCallback() {
			@Override
			public Object doInDatabase(SQLiteDatabase db) {
				cursor = db.query(tableName, null, " id = ? and type=?", new String[]{Integer.toString(id),Integer.toString(type)},
						null, null,null, null);
				// The FilterOption is created before the lookup and returned even when no row
				// matches; in that case none of its fields are filled from the table.
				FilterOption option = new FilterOption();
					if (cursor.moveToFirst()) {
						readEnum(cursor, option);
					}
				
				return option;
			}
		});
	}
	
	private void readEnum(Cursor cursor, FilterOption option) {
		option.setOptionId(cursor.getInt(cursor.getColumnIndex("id")));
		option.setOptionName(cursor.getString(cursor.getColumnIndex("name")));
		option.setSortOrder(cursor.getInt(cursor.getColumnIndex("type")));
	}
	
	public String getNameByIdAndType(int id, int type) {
		FilterOption option = findById(id, type);
		if (option==null){
			return "";
		}
		return option.getOptionName();
	}
	
}
