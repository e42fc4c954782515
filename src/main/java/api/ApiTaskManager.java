/*
 * Turns tagged ResponseHandler requests into signed server calls and runs them as HttpTask jobs.
 * dispatch picks a handler method by tag. Each handler builds a SignedParams from
 * buildBaseRequest's shared credentials plus the caller's parameters, sets a server method name,
 * and starts a task that is given the ResponseHandler. Many handlers first check the ready flag
 * and answer with message 11 while it is false. Several read answers from an in-memory map or the
 * per-user CacheDao before going to the network, and write new answers back from a result
 * listener. Login-type replies refresh userId and shortUserId, which later requests send as API
 * key and secret.
 */
package api;

import app.account.DeviceInfo;
import app.account.UserAccount;
import app.db.CacheDao;
import app.db.RelateDao;
import app.model.TimedMessage;
import app.model.UserInfo;
import app.model.UserRelation;
import util.AppUtil;
import util.Logger;
import util.NumberUtils;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;

import java.util.HashMap;
import java.util.Map;

public class ApiTaskManager {
	/**
	 * Memory-level response cache, keyed by a request's query string; it is filled only when a
	 * handler's cache mode is 1 and is emptied by reset.
	 */
	private Map<String, String> responseCache = new HashMap<String, String>();
	/**
	 * Sent as the API key by buildBaseRequest; an empty value makes the next request reload both
	 * ids from the stored UserAccount.
	 */
	private String userId = "";
	/**
	 * Sent as the secret; it is filled from the account's password, or from the first five
	 * characters of the username after a login-type reply.
	 */
	private String shortUserId = "";
	private UserAccount account;
	/**
	 * Per-user database cache; initAccount is the only place it is assigned, so before that call
	 * saveResponse stores nothing and cache mode 2 never hits.
	 */
	private CacheDao cache;
	/**
	 * Gate checked by most handlers; while false they skip the network and send empty message 11
	 * to the handler.
	 */
	private Boolean ready = false;
	
	/**
	 * Creates the account lazily on first use; buildBaseRequest may also replace it when userId is
	 * empty.
	 */
	public UserAccount getAccount() {
		if (account == null) {
			account = new UserAccount(MsApplication.getInstance());
		}
		return account;
	}
	
	public String getUserId() {
		return userId;
	}
	
	/**
	 * Sets both credential ids from the given account and opens a CacheDao scoped to that
	 * username, which enables database caching.
	 */
	public void initAccount(UserAccount account) {
		userId = account.getUsername();
		shortUserId = account.getPassword();
		cache = new CacheDao(MsApplication.getInstance(), userId);
	}
	
	static ApiTaskManager instance; //单例实例
	/**
	 * Lazily creates the one shared manager on first call.
	 */
	public static ApiTaskManager getInstance() {
		if (instance == null) {
			instance = new ApiTaskManager();
		}
		return instance;
	}

	/**
	 * Every request starts here: it sets the default server, app id, separator, credentials and a
	 * call id taken from the current time in milliseconds.
	 */
	private SignedParams buildBaseRequest() { //构造默认的请求基空头信息
		SignedParams signed = new SignedParams();
		signed.setServer("appv2");
		// After reset, or before any login, userId is empty, so the credentials are reloaded from
		// the stored account rather than being sent blank.
		if (TextUtils.isEmpty(userId)) {
			account = new UserAccount(MsApplication.getInstance());
			userId = account.getUsername();
			shortUserId = account.getPassword();
		}
		signed.addParam("appid", ApiConfig.APP_ID);
		signed.setApiKey(userId);
		signed.setSecret(shortUserId);
		signed.addParam("sep", ",");
		signed.setCallId(String.valueOf(System.currentTimeMillis()));
		return signed;
	}

	/**
	 * Adds every caller parameter on top of the base request, so these are set after appid and
	 * sep.
	 */
	private SignedParams buildRequest(Map<String, String> map) { //构造带参数的空头信息
		SignedParams signed = buildBaseRequest();
		// Copies the keys into an array first, then reads each value from the map by key.
		String keys[] = new String[map.size()];
		map.keySet().toArray(keys);
		for (String key : keys) {
			signed.addParam(key, map.get(key));
		}
		return signed;
	}

	/**
	 * Adds the app version code and optional device fields; a field is sent only when it is
	 * non-empty.
	 */
	public void addDeviceInfo(Context context, SignedParams signed) { //添加设备相关属性
		DeviceInfo deviceInfo = new DeviceInfo(context);
		signed.addParam("v", AppUtil.getVersionCode(context) + "");
		String v = deviceInfo.getImsi();
		// IMSI and device id are also left out when they read "unknown" in any letter case.
		if (!TextUtils.isEmpty(v) && !v.toLowerCase().equals("unknown")) {
			signed.addParam("is", v);
		}
		v = deviceInfo.getDeviceId();
		if (!TextUtils.isEmpty(v) && !v.toLowerCase().equals("unknown")) {
			signed.addParam("ie", v);
		}
		v = deviceInfo.getModel();
		if (!TextUtils.isEmpty(v)) {
			signed.addParam("t", v);
		}
		v = Build.VERSION.RELEASE;
		if (!TextUtils.isEmpty(v)) {
			signed.addParam("os", v);
		}
		v = deviceInfo.getSimOperator();
		if (!TextUtils.isEmpty(v)) {
			signed.addParam("p", v);
		}
		// The network type is added only when the application's service exists.
		if (MsApplication.getInstance().getService() != null) {
			v = MsApplication.getInstance().getService().getNetworkType();
			if (!TextUtils.isEmpty(v)) {
				signed.addParam("net", v);
			}
		}
		v = MsApplication.getInstance().getMetaDataString("UMENG_CHANNEL");
		if (!TextUtils.isEmpty(v)) {
			signed.addParam("b", v);
		}
	}
	
	/**
	 * Routes a request by exact, case-sensitive tag; both "Shake" and "GetShaker" go to shake, and
	 * any unknown tag falls through to requestDefault, which uses the tag as the server method.
	 * Any exception thrown while building or starting a request is logged with the tag and nothing
	 * is sent to the handler.
	 */
	public void dispatch(ResponseHandler request) {
		try {
			if (request.getTag().equals("login")) { //登录
				login(request);			
			} else if (request.getTag().equals("regist")) { //注册
				regist(request);			
			}  else if (request.getTag().equals("SendCode")) { //发送验证码
				sendCode(request);			
			}  else if (request.getTag().equals("getConfig")) { //取配置
				getConfig(request);			
			} else if (request.getTag().equals("getUsers")) { //取用户列表
				getUsers(request);
			} else if (request.getTag().equals("getUserInfo")) { //取用户详情
				getUserInfo(request);
			} else if (request.getTag().equals("setMsg")) { //设置消息
				setMessage(request);
			} else if (request.getTag().equals("setUserinfo")) { //设置用户信息
				setUserInfo(request);			
			} else if (request.getTag().equals("setCond")) { //设置查询条件
				setCondition(request);			
			} else if (request.getTag().equals("getUpdate")) { //取更新
				getUpdate(request);			
			} else if (request.getTag().equals("setUser")) { //关注与取关
				setUser(request);
		    } else if (request.getTag().equals("upload")) { //文件上传
		    	upload(request);
		    } else if (request.getTag().equals("delFile")) { //删除文件
		    	deleteFile(request);
			} else if (request.getTag().equals("setAcc")) { //设置账户信息
				setAccountInfo(request);
			} else if (request.getTag().equals("getAcc")) { //取账户信息
				fetchAccount(request);
			} else if (request.getTag().equals("getGoodSet")) { //取礼物集合
				getGoodSet(request);
			} else if (request.getTag().equals("getGoods")) { //取礼物信息
				getGoods(request);
			} else if (request.getTag().equals("getUserGoods")) { //取我的礼物
				getUserGoods(request);
			} else if (request.getTag().equals("buy")) { //购买
				buy(request);
			} else if (request.getTag().equals("setGift")) { //送礼物
				sendGift(request);
			} else if (request.getTag().equals("sendMsg")) { //发消息
				sendMessage(request);
			} else if (request.getTag().equals("setTag")) { //设置标签
				setTag(request);
			} else if (request.getTag().equals("track")) { //发轨迹
				track(request);
			} else if (request.getTag().equals("fee")) { //取费用
				getFee(request);
			} else if (request.getTag().equals("getList")) { //取列表
				getList(request);
			} else if (request.getTag().equals("getContent")) { //取内容
				getContent(request);
			} else if (request.getTag().equals("recharge")) { //充值
				recharge(request);
			} else if (request.getTag().equals("GetMeets")) { //取约会列表
				getMeets(request);
			} else if (request.getTag().equals("setMeet")) { //设置约会
				setMeet(request);
			} else if (request.getTag().equals("addToMeet")) { //加入约会
				addToMeet(request);
			} else if (request.getTag().equals("buyMeet")) { //买约会
				buyMeet(request);
			} else if (request.getTag().equals("click")) { //点击
				click(request);
			} else if (request.getTag().equals("sendBottle")) { //发漂流瓶
				sendBottle(request);
			} else if (request.getTag().equals("getBottle")) { //取瓶子
				getBottle(request);
			} else if (request.getTag().equals("setBottle")) { //设置瓶子
				setBottle(request);
			} else if (request.getTag().equals("Shake")) { //摇一摇
				shake(request);
			} else if (request.getTag().equals("GetShaker")) { //取摇一摇结果
				shake(request);
			}else { //默认
				requestDefault(request);
			}
		} catch (Exception ex) {
			Logger.error("task", "ERROR:" + request.getTag(), ex);
		}
	}	
	
	/**
	 * Logs in with the credentials restored from the device's stored account, and saves the
	 * returned user info when the reply has a username.
	 */
	public void login(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		final UserAccount userAccount = new UserAccount(request.getContext());
		userAccount.restoreLogin();
		SignedParams signed = buildRequest(request.getParams());
		// These overrides replace the base credentials with the restored login, so the request
		// does not depend on userId being set yet.
		signed.setServer("appv2");
		signed.setApiKey(userAccount.getUsername());
		signed.setSecret(userAccount.getPassword());
		signed.setCallId(String.valueOf(System.currentTimeMillis()));
		// Template for the reply's fields; brace placeholders such as {username} name the values
		// the server fills in.
		signed.addParam("format", "{'username':'{username}','name':'{name}','userid':'{userid}',"
				+ "'balance':'{balance}','sex':'{sex}','hascard':'{card}',"
				+ "'isvip':'{isvip}','prostate':'{prostate}'}");
		signed.setMethod("login");
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				// A reply without a username leaves userId, shortUserId and the stored account
				// unchanged.
				UserInfo userInfo = new UserInfo(message);
				if (!TextUtils.isEmpty(userInfo.getUsername())) {
					//保存登录用户信息
					userId = userInfo.getUsername();
					// The secret becomes the first five characters of the username; for example
					// "u1234567" gives "u1234".
					shortUserId = userId.substring(0,5);
					userAccount.setUsername(userId);
					userAccount.saveUserInfo(new UserInfo(message));
				}
			}
		});
		task.start();
	}

	/**
	 * Registers the stored username and password under the fixed key and secret "regist", then
	 * handles the reply the same way as login.
	 */
	public void regist(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		final UserAccount userAccount = new UserAccount(request.getContext());
		userAccount.restoreLogin();
		SignedParams signed = buildRequest(request.getParams());
		signed.setServer("appv2");
		signed.setApiKey("regist");
		signed.setSecret("regist");
		signed.addParam("username", userAccount.getUsername());
		signed.addParam("password", userAccount.getPassword());
		signed.setCallId(String.valueOf(System.currentTimeMillis()));
		signed.addParam("format", "{'username':'{username}','name':'{name}','userid':'{userid}',"
				+ "'balance':'{balance}','sex':'{sex}','hascard':'{card}',"
				+ "'isvip':'{isvip}','prostate':'{prostate}'}");
		signed.setMethod("regist");
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				UserInfo userInfo = new UserInfo(message);
				if (!TextUtils.isEmpty(userInfo.getUsername())) {
					//保存登录用户信息
					userId = userInfo.getUsername();
					shortUserId = userId.substring(0,5);
					userAccount.setUsername(userId);
					userAccount.saveUserInfo(new UserInfo(message));
				}
			}
		});
		task.start();
	}
	
	/**
	 * Uses the tag "SendCode" as method, API key and secret alike, so no user credentials are
	 * sent.
	 */
	public void sendCode(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod(request.getTag());
		signed.setApiKey(request.getTag());
		signed.setSecret(request.getTag());
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Fetches configuration without checking ready, so it can run before setReady(true).
	 */
	public void getConfig(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("config");
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Reloads the account with the same fields as login plus a chat counter, and on a reply with a
	 * username refreshes the ids and saves the info.
	 */
	public void fetchAccount(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setServer("appv2");
		signed.setApiKey("account");
		signed.setSecret("account");
		signed.setCallId(String.valueOf(System.currentTimeMillis()));
		// The counter entry nests a second template inside <counter> tags.
		signed.addParam("format", "{'username':'{username}','name':'{name}','userid':'{userid}',"
				+ "'balance':'{balance}','sex':'{sex}','hascard':'{card}',"
				+ "'isvip':'{isvip}','prostate':'{prostate}',"
				+ "'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		signed.setMethod("getAcc");
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				UserInfo userInfo = new UserInfo(message);
				if (!TextUtils.isEmpty(userInfo.getUsername())) {
					//保存登录用户信息
					userId = userInfo.getUsername();
					shortUserId = userId.substring(0,5);
					UserAccount userAccount = new UserAccount(request.getContext());
					userAccount.setUsername(userId);
					userAccount.saveUserInfo(userInfo);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Asks the server for app update information under the method "getApp".
	 */
	public void getUpdate(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getApp");
		addDeviceInfo(request.getContext(), signed);
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Looks up the cache before the ready check, so a cache hit is answered even while not ready.
	 */
	public void getUsers(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getUserlist");
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				// On a fresh reply, mode 1 stores it in memory, mode 3 stores nothing and every
				// other mode, including 2, writes it to the database cache.
				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Follows or unfollows a user; after a reply for type 0, a fixed follow greeting is sent to
	 * that user through the application's service.
	 */
	public void setUser(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setUser");
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				// A missing or non-numeric type parses to -1, so no greeting is sent.
				if (NumberUtils.parseIntOrDefault(signed.get("type"), -1) == 0
						&& MsApplication.getInstance().getService() != null) {
					MsApplication.getInstance().getService().sendMessage(
							signed.get("username"), signed.get("name"),
							"我关注了你，认识一下吧", null);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Sends a tag setting; its listener does nothing with the reply.
	 */
	public void setTag(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setTag");
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
			}
		});
		task.start();
	}
	/**
	 * Fetches a user profile; the current user's own profile uses the fixed cache key
	 * "my_userinfo" plus userId, which setUserInfo also writes.
	 */
	public void getUserInfo(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getUserinfo");
		// The key is replaced only when the requested username equals userId; other profiles keep
		// the query string as key.
		if (!TextUtils.isEmpty(signed.get("username"))
				&& signed.get("username").equals(userId)) {
			signed.setQueryString("my_userinfo" + userId);
		}
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				// The own profile is saved to the stored account, while for anyone else the local
				// relation record is updated from the reply's relate data.
				UserInfo userInfo = new UserInfo(message);
				if (userInfo.getUsername().equals(userId)) {
					//保存用户信息
					UserAccount userAccount = new UserAccount(request.getContext());
					userAccount.saveUserInfo(userInfo);
				} else {
					RelateDao dao = new RelateDao(MsApplication.getInstance(), userId);
					UserRelation relation = dao.findRelate(userInfo.getUsername());
					// Favourite is checked first, so a reply with both fav and denys set to 1 only
					// marks attention.
					if (userInfo.getRelate().getInt("fav") == 1) {
						relation.setAttention(1);
					} else if (userInfo.getRelate().getInt("denys") == 1) {
						relation.setShield("取消屏蔽");
					}
				}
				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	public void setMessage(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setMsg");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Saves the current user's profile; the reply is stored in the account and cached under the
	 * same own-profile key getUserInfo reads.
	 */
	public void setUserInfo(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		// The key uses userId as it stands before the request is built, so it matches getUserInfo
		// only while userId is unchanged.
		signed.setQueryString("my_userinfo" + userId);
		signed.setMethod("setUserinfo");
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				UserInfo userInfo = new UserInfo(message);
				//保存用户信息
				UserAccount userAccount = new UserAccount(request.getContext());
				userAccount.saveUserInfo(userInfo);

				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}

	public void setCondition(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		// This request's reply is cached under the fixed key "my_userinfo", without the userId
		// suffix.
		signed.setQueryString("my_userinfo");
		signed.setMethod("setCond");
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				UserInfo userInfo = new UserInfo(message);
				//保存用户信息
				UserAccount userAccount = new UserAccount(request.getContext());
				userAccount.saveUserInfo(userInfo);

				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	public void setAccountInfo(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setAcc");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Reads the gift set catalogue through the same cache-first path as getUsers.
	 */
	public void getGoodSet(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getGoodSet");
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Adds a reply template before the cache lookup, so the template is part of the query string
	 * used as the cache key.
	 */
	public void getGoods(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getGoods");
		signed.addParam("format", "{'id':'{id}','goodid':'{contentid}',"
				+ "'title':'{subject}','des':'{description}',"
				+ "'price':'{shopprice t=0}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>' }");
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Sends the handler's stream along with the signed parameters.
	 */
	public void upload(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("upload");
		HttpTask task = new HttpTask(signed, request, request.getStream());
		task.start();
	}
	
	public void deleteFile(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("delFile");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Sends tracking data with the fixed key and secret "track" and the server root as tail; it
	 * has no ready check.
	 */
	public void track(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("track");
		signed.setApiKey("track");
		signed.setSecret("track");
		signed.setTail(ApiConfig.SERVER_ROOT_URL);
		HttpTask task = new HttpTask(signed, request, request.getStream());
		task.start();
	}
	
	/**
	 * The reply is always written to the database cache, whatever the cache mode, and is then
	 * passed to the chat history to update card state.
	 */
	public void getUserGoods(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getUserGoods");
		signed.addParam("format", "{'goodid':'{goodid}',"
				+ "'good':\"<good>{'id':'{id}','title':'{subject}',"
				+ "'pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>',"
				+ "'des':'{description}'}</good>\",'qty':'{deposit}','date':'{expiredate}'}");
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				saveResponse(signed.getQueryString(), message);
				MsApplication.getInstance().getChatHistory().updateCardState(message);
			}
		});
		task.start();
	}
	
	public void getFee(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getfee");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Each of the following plain handlers checks ready, sets one server method name and starts
	 * the task with no listener.
	 */
	public void buy(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("buy");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void sendMessage(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("send");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void recharge(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("pay");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Sends a gift and, after the reply, sends a chat message naming the quantity and title to the
	 * recipient through the application's service.
	 */
	public void sendGift(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		final SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setGift");
		HttpTask task = new HttpTask(signed, request);
		// Built before the task starts, so a non-numeric qty throws here and dispatch logs it
		// without sending anything; qty "3" and title "Rose" give 我送了你3个"Rose".
		final String giftMessage = "我送了你" + Integer.valueOf(signed.get("qty")) 
				+ "个\"" + signed.get("title") + "\""; 
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				if (MsApplication.getInstance().getService() != null) {
					MsApplication.getInstance().getService().sendMessage(
							signed.get("username"), signed.get("name"),
							giftMessage, null);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Always writes the reply to the database cache, so cache mode 1 reads memory but mode 1
	 * replies are never put there.
	 */
	public void getList(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("GetList");
		signed.addParam("format", "{'subject':'{subject}','subtitle':'{subtitle}',"
				+ "'id':'{id}','totalreply':'{totalreply}',"
				+ "'titleimage':'{titleimage}','description':'{description}'}");
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				saveResponse(signed.getQueryString(), message);
			}
		});
		task.start();
	}
	
	/**
	 * Fetches one content item; it checks the cache but never the ready flag.
	 */
	public void getContent(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("GetCon");
		signed.addParam("format", "{'subject':'{subject}',"
				+ "'subtitle':'{subtitle}',"
				+ "'shorttitle':'{shorttitle}',"
				+ "'id':'{id}',"
				+ "'dateline':'{dateline}',"
				+ "'source':'{source}',"
				+ "'atts':'<attarray>{\"tit\":\"{description}\",\"path\":\"{FilePath}\"},</attarray>',"
				+ "'totalreply':'{totalreply}',"
				+ "'parts':'<parts>{\"type\":\"{type}\",\"data\":\"{data}\"},</parts>'}");
		if (tryCachedResponse(request, signed)) return;
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				saveResponse(signed.getQueryString(), message);
			}
		});
		task.start();
	}
	
	public void getMeets(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getMeets");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void setMeet(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setMeet");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}

	public void sendBottle(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("sendBottle");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void getBottle(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("getBottle");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void setBottle(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("setBottle");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	/**
	 * Sends the tag itself as the method, so "Shake" and "GetShaker" reach different server
	 * methods.
	 */
	public void shake(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod(request.getTag());
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}

	public void click(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("click");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}

	public void addToMeet(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("addToMeet");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}
	
	public void buyMeet(ResponseHandler request) {
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod("buyMeet");
		HttpTask task = new HttpTask(signed, request);
		task.start();
	}

	/**
	 * Handles any unknown tag with the cache-first flow, using the tag as the server method name.
	 */
	public void requestDefault(ResponseHandler request) {
		SignedParams signed = buildRequest(request.getParams());
		signed.setMethod(request.getTag());
		if (tryCachedResponse(request, signed)) return;
		if (!ready) {
			request.sendEmptyMessage(11);
			return;
		}
		HttpTask task = new HttpTask(signed, request);
		task.addListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(String message) {
				int cacheMode = request.getCacheMode();
				if (cacheMode == 1) {
					responseCache.put(signed.getQueryString(), message);
				} else if (cacheMode == 3) {
				} else {
					saveResponse(signed.getQueryString(), message);
				}
			}
		});
		task.start();
	}
	
	/**
	 * Writes a reply as a timed entry, updating the row when one with the same key exists and
	 * inserting it otherwise.
	 */
	private void saveResponse(String query, String response) {
		if (cache != null) {
			TimedMessage msg = new TimedMessage(query, response);
			TimedMessage cached = cache.queryByKey(msg.getKey());
			if (cached != null) {
				cache.updateCache(msg);
			} else {
				cache.insertCache(msg);
			}
		}
	}
	
	/**
	 * Deletes all database cache rows for the current user; the memory map is left as is.
	 */
	public void clearCache() {
		if (cache != null) {
			cache.deleteAll();
		}
	}
	
	/**
	 * Returns null when no CacheDao is open, which the caller treats as a miss.
	 */
	private TimedMessage loadCache(String query) {
		if (cache != null) {
			return cache.queryByKey(query);
		} else {
			return null;
		}
	}
	
	/**
	 * On a hit, sends message 1 with the cached text as obj and returns true, so the caller skips
	 * the network; empty cached text counts as a miss.
	 */
	private Boolean tryCachedResponse(ResponseHandler request, SignedParams signed) {
		String query = signed.getQueryString();
		int cacheMode = request.getCacheMode();
		//1: 内存缓存, 2: 本地数据库缓存, 3: 不缓存
		if (cacheMode == 1) {
			if (responseCache.containsKey(query) && !TextUtils.isEmpty(responseCache.get(query))) {
				String message = responseCache.get(query);
				Message m = new Message();
				m.obj = message;
				m.what = 1;
				request.sendMessage(m);
				return true;
			} else {
				return false;
			}
		} else if (cacheMode == 2) {
			TimedMessage msg = loadCache(query);
			if (msg != null && !TextUtils.isEmpty(msg.getMessage())) {
				String message = msg.getMessage();
				Message m = new Message();
				m.obj = message;
				m.what = 1;
				request.sendMessage(m);
				return true;
			} else {
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * Clears the memory cache and both ids, which makes the next request reload credentials; the
	 * database cache and ready flag are untouched.
	 */
	public void reset() {
		responseCache.clear();
		userId = "";
		shortUserId = "";
	}

	public Boolean isReady() {
		return ready;
	}

	/**
	 * Setting this to true lets the guarded handlers reach the network.
	 */
	public void setReady(Boolean ready) {
		this.ready = ready;
	}
	
}
