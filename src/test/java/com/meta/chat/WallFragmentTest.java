package com.meta.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import app.account.UserAccount;

import com.meta.chat.view.SearchFilterDialog;
import com.meta.chat.view.SearchView;
import com.qianshoulian.app.R;

import launcher.HostTest;

import org.junit.Test;

/** The people wall, seen by seed user 小雨 (u10001, female): the men of 17..27 by default. */
public class WallFragmentTest extends HostTest {

	@Override
	protected void start() throws Exception {
		launch(null);
		host.logIn("13800000001");
	}

	private WallFragment wall() {
		return (WallFragment) ((MainActivity) host.top()).getSupportFragmentManager()
				.findFragmentByTag(MainActivity.tagWall);
	}

	/** The grid shows name, age, height and region; a header refresh reloads it, an empty next page keeps it. */
	@Test
	public void browseRefreshAndNextPage() throws Exception {
		assertTrue(host.screen(), host.screen().contains("#name \"志强\"\n  #info \"26岁 176cm 天津\""));
		assertTrue(host.screen(), host.screen().contains("#name \"子轩\"\n  #info \"24岁 172cm 天津\""));
		wall().onHeaderRefresh(wall().refreshView);
		host.act("wait 1");
		assertEquals(2, wall().users.size());
		wall().onFooterRefresh(wall().refreshView);
		host.act("wait 1");
		assertTrue(shown().endsWith("toast: 没有数据\n"));
		assertEquals(2, wall().users.size());
	}

	/** 我关注的人 and 关注我的人 reload the grid by that list (empty ones too); 帮助 opens the help page. */
	@Test
	public void sortByList() throws Exception {
		host.act("tap sortorder");
		host.act("tap 我关注的人");
		assertFalse(host.screen(), host.screen().contains("#name"));
		host.act("tap sortorder");
		host.act("tap 缘分空间");
		host.act("tap 志强");
		host.act("tap btn_att");
		host.act("back");
		host.act("tap sortorder");
		host.act("tap 我关注的人");
		assertTrue(host.screen(), host.screen().contains("#name \"志强\""));
		assertFalse(host.screen(), host.screen().contains("子轩"));
		host.act("tap sortorder");
		host.act("tap 关注我的人");
		assertFalse(host.screen(), host.screen().contains("#name"));
		host.act("tap sortorder");
		host.act("tap 帮助");
		assertEquals(WebActivity.class, host.top().getClass());
	}

	/** Age and region filter the grid (an empty result empties it); the saved filter comes back in a new dialog and form; advanced search is for VIPs. */
	@Test
	public void searchFilter() throws Exception {
		host.act("tap search");
		host.act("tap as");
		host.act("tap 21");
		host.act("tap ae");
		host.act("tap 26");
		Spinner maxHeight = (Spinner) wall().filterDialog.findViewById(R.id.he);
		maxHeight.setSelection(maxHeight.getCount() - 1); // 190以上
		host.act("tap regPro");
		host.act("tap 天津");
		host.act("tap startSearch");
		assertTrue(host.screen(), host.screen().contains("#name \"志强\"") && host.screen().contains("#name \"子轩\""));
		host.act("tap search");
		host.act("tap regPro");
		host.act("tap 上海");
		host.act("tap startSearch");
		assertTrue(shown().endsWith("toast: 没有数据\n"));
		assertFalse(host.screen(), host.screen().contains("#name"));
		SearchFilterDialog again = new SearchFilterDialog(host.top(), new UserAccount(host.top()).newSearchFilter()) {
			@Override
			public void onSearch(int city, int age1, int age2, int hei1, int hei2, int edu, int marriage, int income) {
			}

			@Override
			public void onAdvancedSearch() {
			}
		};
		again.show();
		host.act("wait 1");
		assertEquals("21", ((Spinner) again.findViewById(R.id.as)).getSelectedItem().toString());
		assertEquals("26", ((Spinner) again.findViewById(R.id.ae)).getSelectedItem().toString());
		assertEquals("上海", ((Spinner) again.findViewById(R.id.regPro)).getSelectedItem().toString());
		assertEquals("190以上", ((Spinner) again.findViewById(R.id.he)).getSelectedItem().toString());
		again.dismiss();
		SearchView form = new SearchView(host.top()); // the same form as a view
		form.applyCondition(new UserAccount(host.top()).newSearchFilter());
		Dialog formDialog = new Dialog(host.top());
		formDialog.setContentView(form);
		formDialog.show();
		host.act("wait 1");
		assertEquals("26", ((Spinner) form.findViewById(R.id.ae)).getSelectedItem().toString());
		assertEquals("190以上", ((Spinner) form.findViewById(R.id.he)).getSelectedItem().toString());
		formDialog.dismiss();
		host.act("tap search");
		host.act("tap as");
		host.act("tap 不限"); // the maximum 26 stays
		host.act("tap ae");
		host.act("tap 不限");
		host.act("tap startSearch");
		assertTrue(host.screen(), host.screen().contains("#name \"浩然\"") && !host.screen().contains("志强"));
		host.act("tap search");
		host.act("tap advanced_search");
		assertEquals(PayVipActivity.class, host.top().getClass());
	}
}
