package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import app.db.AreaDao;

import com.meta.chat.view.TaProfileDialog;
import com.qianshoulian.app.R;

import launcher.HostTest;

import org.junit.Test;

public class TaProfileEditActivityTest extends HostTest {

	/**
	 * Region, lower age and message go out with "setCond" and come back shown under the partner I look for;
	 * a save that the server fails says so, and the form stays.
	 */
	@Test
	public void conditionsAreSavedAndShown() throws Exception {
		host.logInToSettings("13800000002");
		host.act("tap myProfile");
		host.act("tap iv_edit_ta");
		assertEquals(TaProfileEditActivity.class, host.top().getClass());
		host.act("tap region_prov");
		host.act("tap 北京");
		host.act("tap age1");
		host.act("tap 20");
		host.act("type et_ta_profile 真诚");
		host.act("tap top_right_button");
		assertEquals(MyProfileActivity.class, host.top().getClass());
		assertTrue(host.screen(), host.screen().contains("#tv_taRegion \"北京\"\n")); // the province alone, not its first city
		assertTrue(host.screen(), host.screen().contains("#tv_taProfile \"真诚\"\n"));
		assertTrue(host.screen(), host.screen().matches("(?s).*#tv_taAge \"20 - [^\"]*\".*"));

		host.act("tap iv_edit_ta");
		server.stop();
		host.act("tap top_right_button");
		assertTrue(shown(), shown().contains("toast: 希望的Ta修改失败\n"));
		assertEquals(TaProfileEditActivity.class, host.top().getClass());
	}

	/**
	 * The same conditions in TaProfileDialog: it builds; a province alone, or with the unlimited city,
	 * is the area; a maximum height sends the height it shows, 190以上 as 250.
	 */
	@Test
	public void dialogConditions() {
		host.logInToSettings("13800000002");
		final int[] sent = new int[4];
		TaProfileDialog dialog = new TaProfileDialog(host.top()) {
			@Override
			public void onSubmit(int minAge, int maxAge, int minHeight, int maxHeight, int region, int nativeArea,
					int marriage, int edu, int profession, int income, String profile) {
				sent[0] = minHeight;
				sent[1] = maxHeight;
				sent[2] = region;
				sent[3] = nativeArea;
			}
		};
		dialog.show();
		host.act("tap region_prov");
		host.act("tap 北京");
		host.act("tap native_prov");
		host.act("tap 天津");
		host.act("tap native_city");
		host.act("tap 南开");
		host.act("tap native_city");
		host.act("tap 不限");
		Spinner minHeight = (Spinner) dialog.findViewById(R.id.hei1);
		Spinner maxHeight = (Spinner) dialog.findViewById(R.id.hei2);
		minHeight.setSelection(20); // 170
		host.act("screen");
		maxHeight.setSelection(0);
		host.act("type et_ta_profile 真诚");
		host.act("tap btn_submit");
		AreaDao areas = new AreaDao(host.top());
		assertEquals("北京", areas.queryArea(sent[2]).getCategoryName());
		assertEquals("天津", areas.queryArea(sent[3]).getCategoryName());
		assertEquals(170, sent[0]);
		assertEquals(170, sent[1]);
		dialog.show();
		maxHeight.setSelection(maxHeight.getCount() - 1);
		host.act("tap btn_submit");
		assertEquals(250, sent[1]);
	}
}
