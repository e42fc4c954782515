package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.qianshoulian.app.R;

import com.meta.chat.view.MeetListView;
import com.qianshoulian.app.R;

import launcher.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Meets, on MainActivity's 约会 tab; the seed meets are 志强's (u10004, id 1) and 小雨's (u10001, id 2). */
public class MeetFragmentTest extends HostTest {

	@Override
	protected int channelPort() {
		return StubServer.CHANNEL_PORT;
	}

	/** Another user joins a meet, as that user's app sends it. */
	private void join(String user, String id) throws Exception {
		call(user, "addToMeet", "format", "{id}", "id", id);
	}

	/** 志强: the city list holds 小雨's meet, not his own; he joins it once; his own is on 我的约会. */
	@Test
	public void listsAndJoin() throws Exception {
		host.logIn("13800000004");
		host.act("tap 约会");
		String city = host.screen();
		assertTrue(city, city.contains("#tv_subject \"下班后喝咖啡\"") && !city.contains("周末一起看电影"));
		host.act("tap btn_request_meet");
		host.act("tap btn_request_meet"); // joined: the button no longer asks
		assertEquals(1, shown().split("toast: 求约会成功，等待Ta响应", -1).length - 1);
		host.act("tap myMeet");
		String mine = host.screen();
		assertTrue(mine, mine.contains("#tv_subject \"周末一起看电影\"") && mine.contains("#tv_meetUsersCount \"0 \""));
	}

	/** 小雨 joins 志强's meet: the tab's badge shows; 我的约会 shows her under the lock (male, no VIP), which opens VIP pay; unpaid, it stays locked. */
	@Test
	public void respondersStayLockedUnpaid() throws Exception {
		host.logIn("13800000004");
		MainActivity main = (MainActivity) host.top();
		assertEquals(View.INVISIBLE, main.meetBadge.getVisibility());
		join("u10001", "1");
		host.act("wait 2");
		assertEquals(View.VISIBLE, main.meetBadge.getVisibility());
		host.act("tap 约会");
		host.act("tap myMeet");
		assertEquals(View.INVISIBLE, main.meetBadge.getVisibility());
		String mine = host.screen();
		assertTrue(mine, mine.contains("#tv_meetUsersCount \"1 \"") && mine.contains("#Lock \"开通VIP解锁约会对象\""));
		ListView city = (ListView) main.findViewById(R.id.meetCityListView);
		ListView my = (ListView) main.findViewById(R.id.meetMyListView);
		View row = city.getAdapter().getView(0, null, city); // 小雨's meet: the request button
		my.getAdapter().getView(0, row, my); // the row reused for his own meet shows its responders
		assertEquals(View.VISIBLE, row.findViewById(R.id.meetUsersListbar).getVisibility());
		host.act("tap Lock");
		assertEquals(PayVipActivity.class, host.top().getClass());
		host.act("back");
		assertTrue(host.screen().contains("#Lock \"开通VIP解锁约会对象\""));
	}

	/** 志强 launches a meet: an empty subject is refused, the subject comes from MeetEditActivity, and a second launch the same day is refused. */
	@Test
	public void launchOncePerDay() throws Exception {
		host.logIn("13800000004");
		host.act("tap 约会");
		host.act("tap launchMeet");
		host.act("tap top_right_button");
		host.act("tap dialog_btn_left");
		assertTrue(shown().contains("toast: 约会主题不能为空"));
		assertEquals(MeetLaunchActivity.class, host.top().getClass());
		host.act("tap et_subject");
		assertEquals(MeetEditActivity.class, host.top().getClass());
		host.act("tap tv_subject_3");
		host.act("tap top_right_button");
		host.act("tap tv_meet_time_1");
		host.act("tap top_right_button");
		host.act("tap dialog_btn_left");
		assertTrue(shown().contains("toast: 约会已发起!"));
		host.act("tap myMeet");
		String mine = host.screen();
		assertTrue(mine, mine.contains("#tv_subject \"喝咖啡\"") && mine.contains("时     间：今天"));
		host.act("tap launchMeet");
		host.act("tap top_right_button");
		assertTrue(host.screen().contains("今天您已经发过了"));
	}

	/** 静怡 (u10003) has no avatar: joining and launching both ask for one, and the launch's dialog opens her profile. */
	@Test
	public void noAvatarNoMeet() throws Exception {
		host.logIn("13800000003");
		host.act("tap 约会");
		host.act("tap btn_request_meet");
		assertTrue(host.screen().contains("请先上传头像"));
		host.act("back");
		host.act("tap launchMeet");
		host.act("tap top_right_button");
		assertTrue(host.screen().contains("必须上传头像后才能发起约会哦"));
		host.act("tap dialog_btn_left");
		assertEquals(MyProfileActivity.class, host.top().getClass());
		assertFalse(shown().contains("toast: 求约会成功"));
	}

	/** A load-more that fails (no network) is asked again by the next one: 小雨's eleventh meet comes on page 2. */
	@Test
	public void loadMoreAgainAfterAFailure() throws Exception {
		for (int i = 1; i <= 10; i++) {
			call("u10001", "setMeet", "format", "{id}", "subject", "约会" + i, "time", "今天");
		}
		host.logIn("13800000004");
		host.act("tap 约会");
		MeetListView city = (MeetListView) host.top().findViewById(R.id.meetCityListView);
		assertEquals(10, city.getCount());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		city.loadMore(1);
		host.act("wait 1");
		shadowOf(cm).setActiveNetworkInfo(network);
		city.loadMore(1);
		host.act("wait 1");
		assertEquals(11, city.getCount());
	}
}
