/*
 * Daily free-use gates for chat and meetings, built on UserAccount's config values and its per-day
 * counters.
 */
package app.account;

import android.content.Context;

import util.NumberUtils;

public class FreeQuota {

	public static final int DEFAULT_MEET_LIMIT = 1;
	public static final int DEFAULT_CHAT_LIMIT = 10;

	/**
	 * Checks and also consumes one chat: below the limit (config freechat_total, default 10) the
	 * stored count is raised by one before returning true. With limit 10 and count 9 it stores 10
	 * and returns true; the next call returns false.
	 */
	public static Boolean canSendChat(Context context) {
		UserAccount account = new UserAccount(context);

		if (account.loadUserInfo().getSex() == 385
				|| account.loadUserInfo().hasCard())
			return true; // No limit for sex 385 or card holders

		UserAccount.DailyCounter daily = account.getCounter();

		String total = account.getConfig("freechat_total");
		int lmt = DEFAULT_CHAT_LIMIT;

		if (!total.equals("")) {
			lmt = NumberUtils.parseIntOrDefault(total, DEFAULT_CHAT_LIMIT);
		}

		int count = daily.getCount("chat");
		if (count >= lmt)
			return false;

		daily.setCount("chat", count + 1);

		return true;
	}

	/**
	 * Compares a count supplied by the caller with the freechat_day limit; the stored counter is
	 * neither read nor written.
	 */
	public static Boolean canChatToday(Context context, int todayCount) {
		UserAccount account = new UserAccount(context);

		if (account.loadUserInfo().getSex() == 385
				|| account.loadUserInfo().hasCard())
			return true; // No limit for sex 385 or card holders

		String day = account.getConfig("freechat_day");
		int lmt = DEFAULT_CHAT_LIMIT;

		if (!day.equals("")) {
			lmt = NumberUtils.parseIntOrDefault(day, DEFAULT_CHAT_LIMIT);
		}

		return todayCount < lmt;
	}

	/**
	 * Only checks: no exemption applies and the meet count is not raised, so callers follow a
	 * granted meeting with recordMeet.
	 */
	public static Boolean canMeet(Context context) {

		UserAccount account = new UserAccount(context);

		UserAccount.DailyCounter daily = account.getCounter();

		String total = account.getConfig("freemeet");
		int lmt = DEFAULT_MEET_LIMIT;

		if (!total.equals("")) {
			lmt = NumberUtils.parseIntOrDefault(total, DEFAULT_MEET_LIMIT);
		}

		int count = daily.getCount("meet");
		if (count >= lmt)
			return false;

		return true;
	}

	public static void recordMeet(Context context) {
		UserAccount account = new UserAccount(context);
		UserAccount.DailyCounter daily = account.getCounter();
		daily.setCount("meet", daily.getCount("meet") + 1);
	}

}
