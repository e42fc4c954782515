package com.meta.chat.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import api.ApiTaskManager;
import api.ResponseHandler;
import api.SignedParams;

import app.account.UserAccount;
import app.callback.ResultCallback;
import app.callback.StatusCallback;
import app.model.ChatMessage;
import app.model.ServerMessage;
import app.model.UserInfo;

import util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service of the signed-in user: keeps the incoming channel (one TCP connection to the API
 * host at ApiConfig.PORT_NUMBER, one ServerMessage JSON object per line), stores what arrives
 * through ChatHistory and hands it to the listeners on the main thread; sends chat messages.
 */
public class MsService extends Service {

	private static final String TAG = "MsService";
	private static final int RETRY_MS = 10000;

	public class LocalBinder extends Binder {
		public MsService getService() {
			return MsService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The open chat screen, if any; messages from its peer arrive already read. */
	public Activity activeChat;

	private ResultCallback resultCallback;
	private final List<ResultCallback> callbacks = new CopyOnWriteArrayList<ResultCallback>();
	private final List<ResultCallback> chatListeners = new CopyOnWriteArrayList<ResultCallback>();

	private String username = "";
	private String userType = "";
	private Channel channel;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		closeChannel();
		super.onDestroy();
	}

	/**
	 * Points the message stores at this user and opens the user's incoming channel, closing any
	 * other user's. The same user again keeps the open channel.
	 */
	public synchronized void setUsername(String username) {
		if (TextUtils.isEmpty(username) || (username.equals(this.username) && channel != null)) {
			return;
		}
		closeChannel();
		this.username = username;
		MsApplication.getInstance().getChatHistory().init(getApplicationContext(), username);
		channel = new Channel(username);
		channel.start();
	}

	private synchronized void closeChannel() {
		if (channel != null) {
			channel.close();
			channel = null;
		}
	}

	public void setResultCallback(ResultCallback callback) {
		resultCallback = callback;
	}

	public void addCallback(ResultCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(ResultCallback callback) {
		callbacks.remove(callback);
	}

	public void addChatListener(ResultCallback listener) {
		chatListeners.add(listener);
	}

	public void removeChatListener(ResultCallback listener) {
		chatListeners.remove(listener);
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * "wifi", the mobile network's kind (e.g. "LTE"), or "" with no connection.
	 */
	public String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getSubtypeName();
	}

	public void sendMessage(String user, String name, String text, StatusCallback callback) {
		sendMessage(user, name, text, callback, 0);
	}

	/**
	 * Stores the message (localId above 0 rewrites that stored row), sends it with "sendMsg" and
	 * reports it to callback once the server answered: direction 1 when sent, 2 when it failed.
	 */
	public void sendMessage(final String user, final String name, final String text,
			final StatusCallback callback, final int localId) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					sendMessage(user, name, text, callback, localId);
				}
			});
			return;
		}
		final ChatHistory store = MsApplication.getInstance().getChatHistory();
		final ChatMessage message = new ChatMessage(user, name, text);
		if (localId > 0) {
			message.setLocalId(localId);
		}
		store.saveChat(message);
		store.saveTa(this, message, 0);
		ResponseHandler request = new ResponseHandler(this, new ResponseHandler.MessageSink() {
			@Override
			public void onMessage(int status, Object data, String tag) {
				message.setDirection(status == 1 ? 1 : 2);
				store.saveChat(message);
				if (callback != null) {
					callback.onStatus(message, status == 1);
				}
			}
		}, "sendMsg");
		request.putParam("target", user);
		request.putParam("msg", text);
		ApiTaskManager.getInstance().dispatch(request);
	}

	/**
	 * Stores this user's message to a chat room and returns it for display; the caller sends it.
	 */
	public ChatMessage sendRoomMessage(String text, int room, int top) {
		UserInfo me = new UserAccount(this).loadUserInfo();
		ChatMessage message = new ChatMessage(username, me.getName(), text, me.getSex(), room, top);
		MsApplication.getInstance().getChatHistory().saveChatRoomChat(message);
		return message;
	}

	/**
	 * Stores an incoming message by its type (0 chat, 1 visit, 2 bottle, 6 and 7 room) and hands it
	 * to the result callback, the added callbacks and the chat listeners. Runs on the main thread.
	 */
	private void deliver(ServerMessage msg) {
		ChatHistory store = MsApplication.getInstance().getChatHistory();
		try {
			switch (msg.getMsgType()) {
			case 0:
				ChatMessage chat = new ChatMessage(msg);
				store.upsertChat(chat);
				store.saveTa(this, chat, isActiveChat(msg.getTaName()) ? 0 : 1);
				break;
			case 1:
				store.recordVisit(msg.getTaName(), msg.getName(), false);
				break;
			case 2:
				store.saveBottleChat(new ChatMessage(msg));
				break;
			case 6:
			case 7:
				store.saveChatRoomChat(new ChatMessage(msg));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.error(TAG, "store: " + e.toString());
		}
		if (resultCallback != null) {
			resultCallback.onResponse(msg);
		}
		for (ResultCallback callback : callbacks) {
			callback.onResponse(msg);
		}
		for (ResultCallback listener : chatListeners) {
			listener.onResponse(msg);
		}
	}

	private boolean isActiveChat(String user) {
		return activeChat != null && user.equals(activeChat.getIntent().getStringExtra("user"));
	}

	/** The host of the API's base URL: the url_host setting, else the URL ApiClient last used. */
	private static String apiHost(Context context) throws Exception {
		String base = new UserAccount(context).getString("url_host", "");
		if (TextUtils.isEmpty(base)) {
			base = ApiConfig.SERVER_BASE_URL;
		}
		return new URL(base).getHost();
	}

	/** The first line on the channel: a request signed as ApiTaskManager signs them, method connect. */
	private static SignedParams connectParams(String user) {
		SignedParams signed = new SignedParams();
		signed.setServer(ApiConfig.API_VERSION);
		signed.addParam("appid", ApiConfig.APP_ID);
		signed.setApiKey(user);
		signed.setSecret(user.substring(0, Math.min(5, user.length())));
		signed.addParam("sep", ",");
		signed.setCallId(String.valueOf(System.currentTimeMillis()));
		signed.setMethod("connect");
		return signed;
	}

	/**
	 * Reads one user's messages until closed; after a failure or a closed connection it tries
	 * again RETRY_MS later.
	 */
	private class Channel extends Thread {
		private final String user;
		private volatile boolean closed;
		private volatile Socket socket;

		Channel(String user) {
			super("MsService-channel");
			this.user = user;
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					socket = new Socket();
					socket.connect(new InetSocketAddress(apiHost(MsService.this), ApiConfig.PORT_NUMBER), RETRY_MS);
					OutputStream out = socket.getOutputStream();
					out.write((connectParams(user).toSignedString() + "\n").getBytes("UTF-8"));
					out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					String line;
					while (!closed && (line = in.readLine()) != null) {
						if (line.trim().length() == 0) {
							continue;
						}
						final ServerMessage msg = new ServerMessage(line);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								deliver(msg);
							}
						});
					}
				} catch (Exception e) {
					if (!closed) {
						Logger.error(TAG, "channel: " + e.toString());
					}
				} finally {
					closeSocket();
				}
				try {
					if (!closed) {
						Thread.sleep(RETRY_MS);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		void close() {
			closed = true;
			closeSocket();
			interrupt();
		}

		private void closeSocket() {
			Socket s = socket;
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
