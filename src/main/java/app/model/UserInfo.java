/*
 * Profile model over JsonModel. Plain fields are read straight from the lowercased map. Coded
 * fields become display names through EnumDao and AreaDao, bit-mask fields (prostate, hobby,
 * trait) are tested with hasFlag, and nested JSON text (gifts, tags, counter, cond, album) is
 * parsed again on each call. Static helpers build image URLs from ApiConfig.IMAGE_URL and work out
 * age and zodiac from a yyyy-MM-dd birthday. Every construction runs field initializers that need
 * MsApplication.getInstance() to be available.
 */
package app.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;

import app.db.AreaDao;
import app.db.EnumDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class UserInfo extends JsonModel {
	public UserInfo(String json) {
		super(json);
	}

	public UserInfo(JSONObject json) {
		super(json);
	}

	public int getUserId() {
		return getInt("userid");
	}

	public int getGroupId() {
		return getInt("groupid");
	}

	public String getUsername() {
		return getString("username");
	}
	public String getName() {
		return getString("name");
	}
	public int getHeight() {
		return getInt("height");
	}

	public Boolean hasCard() {
		return getBoolean("hascard");
	}

	public Boolean isVip() {
		return getBoolean("isvip");
	}

	public List<ProductItem> getGifts() {
		// A missing gifts key gives "", which parseArray wraps as "[]", so the result is an empty
		// list.
		return ProductItem.parseArray(getString("gifts"), ProductItem
				.getFactory());
	}

	public JsonItem getTags() {
		return new JsonItem(getString("tags"));
	}

	public JsonItem getCounter() {
		return new JsonItem(getString("counter"));
	}

	public JsonItem getRelate() {
		// getString lowercases the key, so this matches "relate" in any case.
		return new JsonItem(getString("Relate"));
	}

	public Boolean hasProfile() {
		// The prostate bits are 1, 2 and 8. For example, 9 makes hasProfile and hasAvatar true and
		// hasAccount false.
		return hasFlag("prostate", 1);
	}

	public Boolean hasAccount() {
		return hasFlag("prostate", 2);
	}

	public Boolean hasAvatar() {
		return hasFlag("prostate", 8);
	}

	public int getProstate() {
		return getInt("prostate");
	}

	// 判断标识位
	private Boolean hasFlag(String key, int flag) {
		// A missing or unparseable key gives -1, which fails value >= flag for any positive flag;
		// a flag of 0 matches any non-negative value.
		int value = getInt(key);
		return value >= flag && (value & flag) == flag;
	}

	/**
	 * Keeps the ENUM_HOBBY options whose id bits are set in hobby; an id with several bits matches
	 * only when all of them are set.
	 */
	public List<FilterOption> getHobbies() {
		// The field initializer already set dictionary, so this branch runs only if it was set to
		// null later.
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());

		List<FilterOption> options = dictionary
				.loadByType(EnumDao.ENUM_HOBBY);
		List<FilterOption> selected = new LinkedList<FilterOption>();

		for (FilterOption option : options) {
			if (hasFlag("hobby", option.getOptionId())) {
				selected.add(option);
			}
		}
		return selected;
	}

	/**
	 * Same bit selection as getHobbies, over trait and ENUM_TRAIT.
	 */
	public List<FilterOption> getTraits() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());

		List<FilterOption> options = dictionary
				.loadByType(EnumDao.ENUM_TRAIT);
		List<FilterOption> selected = new LinkedList<FilterOption>();

		for (FilterOption option : options) {
			if (hasFlag("trait", option.getOptionId())) {
				selected.add(option);
			}
		}
		return selected;
	}

	public List<JsonItem> getAlbum() {
		// The text under "alum" is a comma-terminated run of single-quoted objects written by
		// addAlbum; parseDataList strips one trailing comma and adds the brackets.
		return parseDataList(getString("alum"));
	}

	public void addAlbum(String val) {
		// val should hold no comma or single quote, because entries are single-quoted and
		// removeAlbum splits on commas.
		put("alum", getString("alum") + "{'item':'" + val + "'},");
	}

	public void removeAlbum(String val) {
		// For example, "{'item':'a'},{'item':'b'}," splits into two entries (split drops the empty
		// tail), and removing b rebuilds "{'item':'a'},".
		String[] items = getString("alum").split(",");
		String album = "";
		for (String item : items) {
			// Any entry containing the quoted val is dropped, so duplicates are all removed
			// together.
			if (item.indexOf("'" + val + "'") < 0) {
				album += item + ",";
			}
		}
		put("alum", album);
	}

	public int getAge() {
		return getAgeFromBirthday(getString("birthday"));
	}
	
	public String getShareUrl() {
		return buildUserUrl(getUsername());
	}

    private static String authSuffix(String key) {
        // Only a key starting with "UVU-" gets a=0; every other key gets the app id.
        return key.startsWith("UVU-")
                ? "&a=0"
                : "&a=" + ApiConfig.APP_ID;
    }

	public static String buildUserUrl(String username) {
        // Any username containing "admin" anywhere is replaced outright, so "xadmin" and "admin"
        // give the same URL.
        if (username.contains("admin")) {
            username = "admin" + ApiConfig.APP_ID;
        }
		// authSuffix sees the U-prefixed key, so a username starting with "VU-" gets a=0.
		return ApiConfig.IMAGE_URL + "?key=U" + username + "&imgsize=0" + authSuffix("U" + username);
	}

	public static String buildKeyUrl(String username, String key) {
        // Unlike buildUserUrl, the key gets the app id appended rather than being replaced, and
        // the a= value depends on username, not on key.
        if (key.contains("admin")) {
            key = key + ApiConfig.APP_ID;
        }
		return ApiConfig.IMAGE_URL + "?key=" + key + "&imgsize=0" + authSuffix(username);
	}

    public static String buildKeyUrlNoSize(String username, String key) {
        if (key.contains("admin")) {
            key = key + ApiConfig.APP_ID;
        }
        return ApiConfig.IMAGE_URL + "?key=" + key + authSuffix(username);
    }

	public static String buildImageUrl(String key) {
		return ApiConfig.IMAGE_URL + "?key=" + key + "&imgsize=0&a=" + ApiConfig.APP_ID;
	}

	/**
	 * buildThumbUrl and buildAvatarUrl return the same URL for the same key.
	 */
	public static String buildThumbUrl(String key) {
		return ApiConfig.IMAGE_URL + "?type=1&key=" + key + "&a=" + ApiConfig.APP_ID;
	}

	public static String buildAvatarUrl(String key) {
		return ApiConfig.IMAGE_URL + "?type=1&key=" + key + "&a=" + ApiConfig.APP_ID;
	}

	public String getWatermarkUrl() {
		return ApiConfig.IMAGE_URL + "?key=W" + getUsername();
	}

	public int getBalance() {
		return getInt("balance");
	}

	public static final String[] ZODIAC_NAMES = { "水瓶座", "双鱼座", "牡羊座", "金牛座",
			"双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座" };

	/**
	 * ZODIAC_DAYS[m] is the first day of zero-based month m that maps to ZODIAC_NAMES[m]; earlier
	 * days map to the previous index.
	 */
	public static final int[] ZODIAC_DAYS = { 20, 19, 21, 21, 21, 22, 23, 23,
			23, 23, 22, 22 };

	/**
	 * One static instance serves both parsing and formatting of yyyy-MM-dd text.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static int getAgeFromBirthday(String birthday) {
		// Returned unchanged when the birthday cannot be parsed.
		int age = 20;
		try {
			// Concatenating with "" turns null into "null", which fails to parse and gives 20
			// instead of a NullPointerException.
			Date d = DATE_FORMAT.parse("" + birthday);
			// Only calendar years are subtracted, so someone born late in year Y counts as current
			// year minus Y for the whole current year, even before the birthday.
			age = new Date().getYear() - d.getYear();
		} catch (ParseException e) {
            // invalid birthday
		}
		return age;
	}

	public String getZodiac() {
		try {
			Date d = DATE_FORMAT.parse(getString("birthday"));
			int month = d.getMonth();

			// For example, day 10 of month 0 is below 20, so month becomes -1 and the fallback
			// index 11 is used; day 25 of month 2 is at least 21, so index 2 is used.
			if (d.getDate() < ZODIAC_DAYS[month]) {
				month -= 1;
			}
			if (month >= 0) {
				return ZODIAC_NAMES[month];
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Covers both parse failures and days before ZODIAC_DAYS[0] in month 0.
		return ZODIAC_NAMES[11];
	}

	public static String getZodiacFromDate(String birthday) {
		try {
			Date d = DATE_FORMAT.parse(birthday);
			int month = d.getMonth();

			if (d.getDate() < ZODIAC_DAYS[month]) {
				month -= 1;
			}
			if (month >= 0) {
				return ZODIAC_NAMES[month];
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ZODIAC_NAMES[11];
	}

	public int getSex() {
		return getInt("sex");
	}

	public String getRegion() {
		// A missing region reads -1, which is not 0, so it still goes to getAreaPath; only an
		// explicit 0 gives "".
		if (getInt("region") != 0) {
			if (areaDict == null)
				areaDict = new AreaDao(MsApplication.getInstance()
						.getApplicationContext());
			return areaDict.getAreaPath(getInt("region"));
		}
		return "";
	}

	//籍贯
	public String getNative() {
		if (getInt("native") != 0) {
			if (areaDict == null)
				areaDict = new AreaDao(MsApplication.getInstance()
						.getApplicationContext());
			return areaDict.getAreaPath(getInt("native"));
		}
		return "";
	}

	//婚姻状况
	public String getMarriage() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("mar"), EnumDao.ENUM_MARRIAGE);
	}

	//教育状况
	public String getEducation() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("edu"), EnumDao.ENUM_EDUCATION);
	}

	//行业
	public String getTrade() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("trade"), EnumDao.ENUM_TRADE);
	}

	//收入
	public String getIncome() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("incom"), EnumDao.ENUM_INCOME);
	}

	//房子
	public String getHouseText() {
		// Only 1 gives the non-empty text; 0, a missing key (-1) and every other code give "".
		int hous = getInt("hous");
		if (hous == 1) {
			return "有";
		} else if (hous == 0) {
			return "";
		}
		return "";
	}
	//车子
	public String getCarText() {
		int car = getInt("car");
		if (car == 1) {
			return "有";
		} else if (car == 0) {
			return "";
		}
		return "";
	}
	//血型
	public String getBlood() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("blood"), EnumDao.ENUM_BLOOD);
	}

	//体型
	public String getPart() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("part"), EnumDao.ENUM_BODY);
	}

	//住房
	public String getLive() {
		if (dictionary == null)
			dictionary = new EnumDao(MsApplication.getInstance()
					.getApplicationContext());
		return dictionary.getNameByIdAndType(getInt("live"), EnumDao.ENUM_LIVING);
	}

	//个人简介
	public String getProfile() {
		return getString("profile");
	}

	/**
	 * These initializers run after the JsonModel constructor, so each UserInfo, including every
	 * element built by creator(), opens both DAOs.
	 */
	AreaDao areaDict = new AreaDao(MsApplication.getInstance()
			.getApplicationContext());
	EnumDao dictionary = new EnumDao(MsApplication.getInstance()
			.getApplicationContext());
	/**
	 * A selection flag kept outside the values map, so it never shows up in toString or the
	 * getters.
	 */
	boolean checked = false;

	//照片
	public List<JsonItem> getAlbumList() {
		return parseDataList(getString("alum"));
	}

    public static String buildKeyUrlFromData(JsonItem data) {
        return ApiConfig.IMAGE_URL + "?key=" + data;
    }

	//择偶条件
	public JsonItem getCondition() {
		// The cond text is parsed again on each call, so each getCond accessor parses it anew.
		return new JsonItem(getString("cond"));
	}

	//年龄
	public String getCondAge1() {
		return getCondition().getString("age1");
	}
	public String getCondAge2() {
		return getCondition().getString("age2");
	}

	//身高
	public String getCondHei1() {
		return getCondition().getString("hei1");
	}
	public String getCondHei2() {
		return getCondition().getString("hei2");
	}

	public int getCondRegion() {
		return getCondition().getInt("region");
	}
	//籍贯
	public int getCondNative() {
		return getCondition().getInt("native");
	}
	//学历
	public String getCondEdu() {
		return getCondition().getString("edu");
	}
	//婚姻状况
	public String getCondMar() {
		return getCondition().getString("mar");
	}
	//收入
	public String getCondIncome() {
		return getCondition().getString("incom");
	}
	//行业
	public String getCondTrade() {
		return getCondition().getString("trade");
	}

	//对想要找的另一半说
	public String getCondProfile() {
		return getCondition().getString("profile");
	}

	public String getLoginDate() {
		Date d = new Date();  //默认今天
		try {
			// A missing, empty or unparseable logindate leaves today; the result is always
			// formatted back to yyyy-MM-dd.
			if (!TextUtils.isEmpty(getString("logindate"))) {  //有值取值
				d = DATE_FORMAT.parse(getString("logindate"));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return DATE_FORMAT.format(d);
	}

	public String getMobile() {
		// An empty or missing mob gives a fixed placeholder text instead of "".
		if (!TextUtils.isEmpty(getString("mob"))) {
			return getString("mob");
		} else {
			return "未填写";
		}
	}

	public Boolean isChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	/**
	 * Lets parseArray build a UserInfo for each element of a JSON array.
	 */
	public static JsonCreator<UserInfo> creator() {
		return new JsonCreator<UserInfo>() {
			@Override
			public UserInfo create(JSONObject jo) {
				return build(jo);
			}

			public UserInfo build(JSONObject jo) {
				return new UserInfo(jo);
			}
		};
	}
}
