/*
 * Reads a tree of areas kept in one table, where each row points to its parent through the parent
 * column and top-level rows carry parent -1. Every query runs inside BaseDao.execute on a readable
 * connection. Each query stores its cursor in the inherited cursor field so execute can close it,
 * and readArea maps each row into a Category. getAreaPath climbs from one area to the top by
 * calling queryArea once per level.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区数据库操作
 * 
 */
public class AreaDao extends BaseDao {

	/**
	 * Table name used by every query in this class.
	 */
	public static String AREA_TABLE = "m_area";

	public AreaDao(Context context) {
		super(context);
	}

	/**
	 * 查询第一级地址
	 * 
	 * @return
	 */
	public List<Category> queryRootAreas() {
		return execute(READABLE,
				new DbCallback<List<Category>>() {
					@Override
					public List<Category> doInDatabase(SQLiteDatabase conn) {
						cursor = conn.query(AREA_TABLE, null,
								" parent = ?", new String[] { "-1" },
								null, null, null, null);
						List<Category> list = new ArrayList<Category>();
						while (cursor.moveToNext()) {
							Category area = new Category();
							readArea(cursor, area);
							list.add(area);
						}
						return list;
					}
				});
	}

	/**
	 * 根据父地区id查询子地区
	 * 
	 * @param parentId
	 * @return
	 */
	public List<Category> queryChildAreas(final int parentId) {
		return execute(READABLE, new DbCallback<List<Category>>() {
			@Override
			public List<Category> doInDatabase(SQLiteDatabase conn) {
				cursor = conn.query(AREA_TABLE, null, " parent = ?",
						new String[] { Integer.toString(parentId) }, null,
						null, null, null);
				List<Category> list = new ArrayList<Category>();
				while (cursor.moveToNext()) {
					Category area = new Category();
					readArea(cursor, area);
					list.add(area);
				}
				return list;
			}
		});

	}

	/**
	 * 根据地区id查询地区
	 * 
	 * @param areaId
	 * @return
	 */
	public Category queryArea(final int areaId) {
		return execute(READABLE, new DbCallback<Category>() {
			@Override
			public Category doInDatabase(SQLiteDatabase conn) {
				cursor = conn.query(AREA_TABLE, null, " id = ?",
						new String[] { Integer.toString(areaId) }, null,
						null, null, null);
				Category area = new Category();

				// When no row has this id, an unfilled Category is returned instead of null; null
				// only comes back when execute caught an exception.
				if (cursor.moveToFirst()) {
					readArea(cursor, area);
				}
				return area;
			}
		});
	}
	
	/**
	 * 地区路径,由上级到下级的地区名称依次拼接
	 * @param areaId
	 * @return
	 */
	public String getAreaPath(final int areaId){
		Category curArea =queryArea(areaId);
		if(curArea==null){
			return "";
		}
		
		// Each step puts the parent's name in front with no separator, and the climb stops at the
		// first area whose parent id is zero or negative. Example: area 3 named C under area 2
		// named B under root 1 named A (parent -1) gives C, then BC, then ABC.
		String areaPath = curArea.getCategoryName();
		
		while (curArea.getParentId()>0) {
			curArea = queryArea(curArea.getParentId());
			if(curArea!=null){
				areaPath = curArea.getCategoryName()+areaPath;
			}
		}
		return  areaPath;
	}

	/**
	 * id and parent are read as strings and parsed, so a non-numeric value throws; execute logs
	 * that and returns null to the caller.
	 */
	private void readArea(Cursor cursor, Category area) {
		area.setCategoryId(Integer.parseInt(cursor.getString(cursor
				.getColumnIndex("id"))));
		area.setCategoryName(cursor.getString(cursor.getColumnIndex("name")));
		area.setParentId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("parent"))));
	}
}
