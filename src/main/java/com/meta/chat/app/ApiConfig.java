/*
 * Holds the app's server addresses, API method names, response templates, broadcast action names
 * and fixed codes as static fields. Most fields are compile-time constants. The base URL and the
 * four URLs built from it are mutable, and only setServerBaseUrl keeps them in step with each
 * other. Class initialization reads the app id from MsApplication's meta-data, so the application
 * instance must exist before this class is first touched.
 */
package com.meta.chat.app;

public class ApiConfig {
    public static final String API_VERSION = "appv2";
    /**
     * Read once, when the class initializes, from the "MPC_APPID" meta-data entry through
     * MsApplication.getInstance(). Unlike the literal constants, this is not a compile-time
     * constant, so every read goes through this class and triggers its initialization.
     */
    public static final String APP_ID = MsApplication.getInstance().getMetaDataString("MPC_APPID");
    public static final int PORT_NUMBER = 30463;
    public static final String API_LOGIN = "login";
    public static final String API_GET_CONFIG = "getConfig";
    public static final String API_REGISTER = "regist";
    public static final String API_LOGOFF = "logoff";
    public static final String API_SEND_CODE = "SendCode";
    public static final String API_GET_USERS = "getUsers";
    public static final String API_GET_USER_INFO = "getUserInfo";
    public static final String API_SET_MSG = "setMsg";
    public static final String API_SET_USER_INFO = "setUserinfo";
    public static final String API_SET_COND = "setCond";
    public static final String API_GET_UPDATE = "getUpdate";
    public static final String API_SET_USER = "setUser";
    public static final String API_UPLOAD = "upload";
    public static final String API_DEL_FILE = "delFile";
    public static final String API_SET_ACC = "setAcc";
    public static final String API_GET_SHAKER = "GetShaker";
    public static final String API_SET_SHAKER = "setShaker";
    public static final String API_GET_SHARE = "GetShare";

    public static final String API_GET_BOTTLE_WORDS = "GetBottleWords";
    /**
     * Candidate base URLs, each ending in a slash. Nothing in this class copies one of them into
     * SERVER_BASE_URL.
     */
    public static String[] SERVER_HOSTS = new String[]{
            "http://mpc7.alpha.example/",
            "http://mpc7.beta.example/",
            "http://mpc7.gamma.example/",
    };
    /**
     * Default base URL; it equals the second entry of SERVER_HOSTS. It must end with a slash,
     * because the derived URLs below append paths to it with no separator.
     */
    public static String SERVER_BASE_URL = "http://mpc7.beta.example/";
    /**
     * Bare host name with no scheme or slash. setServerBaseUrl does not change it, so it stays on
     * this host after the base URL is switched.
     */
    public static String SERVER_HOST = "mpc7.beta.example";

    /**
     * Concatenated once, during static initialization. Assigning SERVER_BASE_URL directly leaves
     * this field and the three after it pointing at the old server, so changes have to go through
     * setServerBaseUrl.
     */
    public static String IMAGE_URL = SERVER_BASE_URL + "img.ashx";
    public static String API_URL_TYPE2 = SERVER_BASE_URL + "web/api.aspx?type=2";
    public static String SERVER_ROOT_URL = SERVER_BASE_URL;
    public static String API_URL_TYPE1 = SERVER_BASE_URL + "web/api.aspx?type=1";
    /**
     * Separate host, fixed here and not derived from SERVER_BASE_URL, so setServerBaseUrl leaves
     * it unchanged.
     */
    public static String UPLOAD_URL = "http://app2.alpha.example/upload/";
    public static final String PROTOCOL_VERSION = "7";
    public static final int ERROR_UNKNOWN = -3;
    /**
     * Starts empty and is mutable; no code in this class assigns it.
     */
    public static String SESSION_TOKEN = "";
    /**
     * Each template is a single-quoted, JSON-like pattern of {field} placeholders. Text after t=
     * inside a placeholder carries a format, as with the yyyy-MM-dd date pattern for birthday
     * here.
     */
    public static final String USER_INFO_TEMPLATE = "{'username':'{username}','userid':'{userid}','name':'{name}','region':'{region}',"
            + "'appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}";
    public static final String USER_PROFILE_TEMPLATE = "{'username':'{username}','userid':'{userid}','name':'{name}',"
            + "'appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','incom':'{incom}',"
            + "'region':'{region}','isvip':'{isvip}','prostate':'{prostate}'}";
    /**
     * The fullest user pattern. It nests sections between <cond>, <tags>, <gifts>, <alum>,
     * <Relate> and <counter> markers. Sections that end in "}," such as gifts and alum describe
     * one entry that repeats.
     */
    public static final String USER_FULL_TEMPLATE = "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}',"
            + "'appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}',"
            + "'height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}',"
            + "'trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}',"
            + "'part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}',"
            + "'logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}',"
            + "'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}',"
            + "'native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\","
            + "'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}',"
            + "'tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}',"
            + "'tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}',"
            + "'tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}',"
            + "'tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
            + "'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}',"
            + "'pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\","
            + "'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},"
            + "'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}";
    /**
     * Plain goods pattern. GOOD_WITH_ITEMS_TEMPLATE adds a repeating <items> section whose entries
     * reuse the id, description and pic placeholders.
     */
    public static final String GOOD_TEMPLATE = "{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}";
    public static final String GOOD_WITH_ITEMS_TEMPLATE = "{'id':'{id}','price':'{price}',"
            + "'title':'{subject}','des':'{description}','pic':'{pic}',"
            + "items:\"<items>{'id':'{id}','name':'{name}','qty':'{qty}','des':'{description}','pic':'{pic}'},</items>\" }";
    /**
     * Goods-order pattern. The qty key is filled from {deposit} and the date key from
     * {expiredate}, so output keys and placeholder names differ here.
     */
    public static final String GOOD_ORDER_TEMPLATE = "{'goodid':'{goodid}',"
            + "'good':\"<good>{'id':'{id}','title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>','des':'{description}'}</good>\",'qty':'{deposit}','date':'{expiredate}'}";
    /**
     * Shop-item pattern. goodid comes from {contentid}, and price uses the t=0 format on
     * {shopprice}.
     */
    public static final String SHOP_ITEM_TEMPLATE = "{'id':'{id}',"
            + "'goodid':'{contentid}',"
            + "'title':'{subject}',"
            + "'des':'{description}','price':'{shopprice t=0}',"
            + "'pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>' }";
    /**
     * Meet pattern. dateline is formatted as MM.dd. The single <user> section and the repeating
     * <users> section both use double-quoted inner keys, so they can sit inside single-quoted
     * values.
     */
    public static final String MEET_TEMPLATE = "{'id':'{id}',"
            + "'dateline':'{dateline t=MM.dd}',"
            + "'state':'{state}','subject':'{subject}','time':'{meettime}',"
            + "'fee':'{fee}','plans':'{plans}',"
            + "'user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','"
            + "users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}";
    /**
     * Action strings for intents. Sender and receiver must use the same constant for a broadcast
     * to match.
     */
    public static final String ACTION_TA_CHANGED = "com.meta.chat.action.ta_changed";
    public static final String ACTION_VISIT_CHANGED = "com.meta.chat.action.visit_changed";
    public static final String ACTION_APP_CHANGED = "com.meta.chat.action.app_changed";
    public static final String ACTION_ACCOUNT_CHANGED = "com.meta.chat.action.account_changed";
    public static final String ACTION_UID_CHANGED = "com.meta.chat.action.uid_changed";
    public static final String ACTION_MEET_CHANGED = "com.meta.chat.action.meet_changed";
    public static final String ACTION_TAB_CLICK = "com.meta.chat.action.tabclick";
    public static final String ACTION_WX_SHARE = "com.meta.chat.action.wx_share";
    public static final String API_GET_ACC = "getAcc";
    public static final String API_GET_GOOD_SET = "getGoodSet";
    public static final String API_GET_GOODS = "getGoods";
    public static final String API_GET_THEMES = "GetThemes";
    public static final String API_GET_USER_GOODS = "getUserGoods";
    public static final String API_BUY_GOODS = "BuyGoods";
    public static final String API_BUY = "buy";
    public static final String API_SET_PACK = "SetPack";
    public static final String API_OPEN_PACK = "OpenPack";
    public static final String API_SET_GIFT = "setGift";
    public static final String API_SET_TAG = "setTag";
    public static final String API_TRACK = "track";
    public static final String API_FEE = "fee";
    public static final String API_GET_LIST = "getList";
    public static final String API_GET_CONTENT = "getContent";
    public static final String API_RECHARGE = "recharge";
    public static final String API_SEND_MSG = "sendMsg";
    public static final String API_GET_MEETS = "GetMeets";
    public static final String API_SET_MEET = "setMeet";
    public static final String API_ADD_TO_MEET = "addToMeet";
    public static final String API_BUY_MEET = "buyMeet";
    public static final String API_CLICK = "click";
    public static final String API_SEND_BOTTLE = "sendBottle";
    public static final String API_GET_BOTTLE = "getBottle";
    public static final String API_SET_BOTTLE = "setBottle";
    public static final String API_SHAKE = "Shake";
    public static final int STATUS_OK = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;
    public static final int STATUS_4 = 4;
    public static final int STATUS_9 = 9;
    public static final int STATUS_11 = 11;
    public static final int STATUS_12 = 12;
    public static final int STATUS_10 = 10;
    public static final String TYPE_0 = "0";
    public static final String TYPE_1 = "1";
    public static final String TYPE_2 = "2";
    public static final String CARRIER_SZX = "SZX";
    public static final String CARRIER_UNICOM = "UNICOM";
    public static final String CARRIER_TELECOM = "TELECOM";
    public static final String CHANNEL_14 = "14";
    public static final String CHANNEL_21 = "21";
    public static final String ADMIN_USERNAME = "admin";
    public static final String KEY_UUID_1 = "a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc";
    public static final String KEY_UUID_2 = "42dbe655-0e10-4574-87fa-f49ee52d9ba1";
    public static final String KEY_UUID_3 = "d98d3ce9-82c4-4e91-b9c0-d1344ccb3657";
    public static final String KEY_UUID_4 = "8459BE44-1DB1-4668-A032-7A824388C0DB";
    public static final int FLAG_NONE = 0;
    public static final String DEFAULT_WISH = "许出的愿望";
    /**
     * Copies APP_ID. This works only because it is declared after APP_ID, since static finals that
     * are not constants initialize in textual order.
     */
    public static final String PARTNER_ID = APP_ID;

    public static void setServerBaseUrl(String mpcUrl) {
        SERVER_BASE_URL = mpcUrl;
        IMAGE_URL = SERVER_BASE_URL + "img.ashx";
        API_URL_TYPE2 = SERVER_BASE_URL + "web/api.aspx?type=2";
        SERVER_ROOT_URL = SERVER_BASE_URL;
        API_URL_TYPE1 = SERVER_BASE_URL + "web/api.aspx?type=1";
    }

}
