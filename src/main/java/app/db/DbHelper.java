/*
 * Builds the SQLite schema for the chat app and seeds the area and enum lookup tables from the
 * static string arrays. The constructor binds the helper to one database file and version. The
 * framework calls onCreate on a new file and onUpgrade when the stored version is older, and
 * onUpgrade simply reruns onCreate. Every table uses CREATE TABLE IF NOT EXISTS and every seed row
 * uses INSERT OR IGNORE, so a rerun keeps existing rows and only adds what is missing.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's tables and ships the m_area province/city tree and the m_enum option lists
 * filled. Provinces have ids 1 to 34 and parent -1; a province's cities have ids province * 100 + 1,
 * + 2, ... and the province as parent. Trait (type 7) and hobby (type 8) ids are single bits.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Every instance of this helper opens this one file name.
	 */
	private static final String DB_NAME = "meta_chat.db";
	/**
	 * Raising this makes the framework call onUpgrade on existing files, which here only adds
	 * missing tables and seed rows; it never alters the columns of a table that already exists.
	 */
	private static final int DB_VERSION = 1;

	/** Each helper of a DAO may run onCreate on a fresh file, so tables and seeds tolerate a rerun. */
	private static final String[] TABLES = {
			"m_area (id INTEGER PRIMARY KEY, name TEXT, parent INTEGER)",
			"m_enum (id INTEGER, type INTEGER, name TEXT, PRIMARY KEY (type, id))",
			"m_ta (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, name TEXT, lastmsg TEXT,"
					+ " time INTEGER, unread INTEGER, age TEXT, height TEXT, area TEXT, hasqa INTEGER)",
			"m_chat (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, time INTEGER, msg TEXT,"
					+ " flag INTEGER, type INTEGER, mediastatus INTEGER, tag INTEGER, tip TEXT, option TEXT)",
			"m_chatroom (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, chatroomid INTEGER, username TEXT,"
					+ " name TEXT, time INTEGER, msg TEXT, flag INTEGER, type INTEGER, tag INTEGER, tip TEXT,"
					+ " option TEXT, sex INTEGER, parts TEXT, top INTEGER)",
			"m_chatroom_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT, msg TEXT)",
			"m_bottle (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, name TEXT, time INTEGER,"
					+ " msg TEXT, flag INTEGER, type INTEGER, tag INTEGER, tip TEXT)",
			"m_visit (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, name TEXT, time INTEGER,"
					+ " unread INTEGER, state INTEGER)",
			"m_visit_shake (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, name TEXT,"
					+ " time INTEGER, unread INTEGER, state INTEGER, josn TEXT)",
			"m_meet (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, meetid INTEGER, dateline TEXT,"
					+ " state INTEGER, flag INTEGER, json TEXT)",
			"m_relate (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, username TEXT, shield TEXT,"
					+ " praise INTEGER, attention INTEGER, obtain_photo INTEGER, sendmsg_count INTEGER, themeurl TEXT)",
			"m_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, key TEXT, josn TEXT, time INTEGER)" };

	/** Province:its main cities, in id order. */
	private static final String[] AREAS = {
			"北京:东城,西城,朝阳,海淀,丰台,石景山,通州,昌平,大兴,顺义",
			"天津:和平,河西,南开,河东,河北,红桥,滨海新区,武清",
			"上海:黄浦,徐汇,长宁,静安,普陀,虹口,杨浦,浦东新区,闵行,宝山",
			"重庆:渝中,江北,南岸,沙坪坝,九龙坡,渝北,巴南,万州,涪陵",
			"河北:石家庄,唐山,秦皇岛,邯郸,邢台,保定,张家口,承德,沧州,廊坊,衡水",
			"山西:太原,大同,阳泉,长治,晋城,朔州,晋中,运城,忻州,临汾,吕梁",
			"内蒙古:呼和浩特,包头,乌海,赤峰,通辽,鄂尔多斯,呼伦贝尔,巴彦淖尔,乌兰察布",
			"辽宁:沈阳,大连,鞍山,抚顺,本溪,丹东,锦州,营口,阜新,辽阳,盘锦,铁岭",
			"吉林:长春,吉林,四平,辽源,通化,白山,松原,白城,延边",
			"黑龙江:哈尔滨,齐齐哈尔,鸡西,鹤岗,双鸭山,大庆,伊春,佳木斯,牡丹江,黑河,绥化",
			"江苏:南京,无锡,徐州,常州,苏州,南通,连云港,淮安,盐城,扬州,镇江,泰州,宿迁",
			"浙江:杭州,宁波,温州,嘉兴,湖州,绍兴,金华,衢州,舟山,台州,丽水",
			"安徽:合肥,芜湖,蚌埠,淮南,马鞍山,淮北,铜陵,安庆,黄山,阜阳,宿州,六安,亳州",
			"福建:福州,厦门,莆田,三明,泉州,漳州,南平,龙岩,宁德",
			"江西:南昌,景德镇,萍乡,九江,新余,鹰潭,赣州,吉安,宜春,抚州,上饶",
			"山东:济南,青岛,淄博,枣庄,东营,烟台,潍坊,济宁,泰安,威海,日照,临沂,德州,聊城,滨州,菏泽",
			"河南:郑州,开封,洛阳,平顶山,安阳,鹤壁,新乡,焦作,濮阳,许昌,漯河,三门峡,南阳,商丘,信阳,周口,驻马店",
			"湖北:武汉,黄石,十堰,宜昌,襄阳,鄂州,荆门,孝感,荆州,黄冈,咸宁,随州,恩施",
			"湖南:长沙,株洲,湘潭,衡阳,邵阳,岳阳,常德,张家界,益阳,郴州,永州,怀化,娄底",
			"广东:广州,深圳,珠海,汕头,佛山,韶关,湛江,肇庆,江门,茂名,惠州,梅州,汕尾,河源,阳江,清远,东莞,中山,潮州,揭阳",
			"广西:南宁,柳州,桂林,梧州,北海,防城港,钦州,贵港,玉林,百色,贺州,河池",
			"海南:海口,三亚,三沙,儋州,琼海,文昌,万宁",
			"四川:成都,自贡,攀枝花,泸州,德阳,绵阳,广元,遂宁,内江,乐山,南充,眉山,宜宾,广安,达州,雅安",
			"贵州:贵阳,六盘水,遵义,安顺,毕节,铜仁,黔东南,黔南",
			"云南:昆明,曲靖,玉溪,保山,昭通,丽江,普洱,临沧,大理,红河,西双版纳",
			"西藏:拉萨,日喀则,昌都,林芝,山南,那曲,阿里",
			"陕西:西安,铜川,宝鸡,咸阳,渭南,延安,汉中,榆林,安康,商洛",
			"甘肃:兰州,嘉峪关,金昌,白银,天水,武威,张掖,平凉,酒泉,庆阳,定西,陇南",
			"青海:西宁,海东,海北,黄南,海南州,果洛,玉树,海西",
			"宁夏:银川,石嘴山,吴忠,固原,中卫",
			"新疆:乌鲁木齐,克拉玛依,吐鲁番,哈密,昌吉,伊犁,阿克苏,喀什,和田,巴音郭楞",
			"台湾:台北,新北,桃园,台中,台南,高雄,基隆,新竹",
			"香港:中西区,湾仔,东区,九龙城,油尖旺,沙田,荃湾",
			"澳门:澳门半岛,氹仔,路环" };

	/** Option names of enum types 1 to 9, in id order (1, 2, 3... or bits 1, 2, 4... for 7 and 8). */
	private static final String[] ENUMS = {
			"A型,B型,O型,AB型,其他",
			"初中及以下,高中/中专,大专,本科,硕士,博士及以上",
			"2000元以下,2000-3000元,3000-5000元,5000-8000元,8000-12000元,12000-20000元,20000元以上",
			"偏瘦,苗条,匀称,健壮,微胖,丰满",
			"未婚,离异,丧偶",
			"学生,计算机/互联网,金融/银行,教育/培训,医疗/卫生,制造业,商业/零售,服务业,政府/事业单位,建筑/房地产,交通/物流,文化/传媒,自由职业,其他",
			"温柔,体贴,幽默,开朗,稳重,善良,独立,浪漫,真诚,孝顺",
			"旅游,音乐,电影,读书,运动,美食,摄影,游戏,购物,宠物",
			"与父母同住,独自租房,与人合租,已购住房,单位宿舍" };

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			// IF NOT EXISTS keeps a rerun from failing on a table that is already there; a table
			// that exists with different columns is left as it is.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
		for (int p = 0; p < AREAS.length; p++) {
			// Province ids are the array position plus one, so the first entry gets id 1 and the
			// 34th and last gets 34.
			int provinceId = p + 1;
			// Each entry needs exactly one colon followed by a city list; without it parts[1]
			// would throw.
			String[] parts = AREAS[p].split(":");
			insertArea(db, provinceId, parts[0], -1);
			String[] cities = parts[1].split(",");
			for (int c = 0; c < cities.length; c++) {
				// City ids are province * 100 + position + 1, so the third city of province 11
				// gets 11 * 100 + 2 + 1 = 1103. A province can hold 99 cities before its ids run
				// into the next province's range.
				insertArea(db, provinceId * 100 + c + 1, cities[c], provinceId);
			}
		}
		for (int t = 0; t < ENUMS.length; t++) {
			int type = t + 1;
			// The types equal to EnumDao.ENUM_TRAIT and ENUM_HOBBY get single-bit ids, so their
			// tenth name gets 1 << 9 = 512. Every other type numbers its names 1, 2, 3 in order.
			boolean bits = type == EnumDao.ENUM_TRAIT || type == EnumDao.ENUM_HOBBY;
			String[] names = ENUMS[t].split(",");
			for (int i = 0; i < names.length; i++) {
				// OR IGNORE relies on the (type, id) primary key, so a rerun skips options already
				// present instead of failing.
				db.execSQL("INSERT OR IGNORE INTO m_enum (id, type, name) VALUES (?, ?, ?)",
						new Object[] { bits ? 1 << i : i + 1, type, names[i] });
			}
		}
	}

	private void insertArea(SQLiteDatabase db, int id, String name, int parent) {
		// OR IGNORE skips an id already in m_area, so a rerun keeps the existing name for that id.
		db.execSQL("INSERT OR IGNORE INTO m_area (id, name, parent) VALUES (?, ?, ?)",
				new Object[] { id, name, parent });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rerunning onCreate adds missing tables and seed rows but drops nothing and changes no
		// existing column.
		onCreate(db);
	}
}
