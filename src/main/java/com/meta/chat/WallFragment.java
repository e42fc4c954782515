/*
 * Shows a paged grid of other users fetched through the "getUsers" request, 24 at a time.
 * loadUsers sends either the saved search filter, used only under the default sort, or an age
 * window around the account's age. loadFilteredUsers sends the filter's fields. Each dispatches a
 * ResponseHandler whose reply arrives in onMessage, which replaces or appends users, advances page
 * and ends the pull-to-refresh indicators. Header refresh, refresh(), a sort change and a search
 * all reset page to 1 before loading. Footer refresh loads whatever page comes next. Tapping a
 * user opens that user's profile.
 */
package com.meta.chat;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.model.SearchFilter;
import app.model.JsonModel;
import app.model.UserInfo;

import app.account.UserAccount;

import com.meta.chat.adapter.UserGridAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.GiftRecord;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.PullToRefreshView;
import com.meta.chat.view.SearchFilterDialog;
import com.meta.chat.view.TabView;
import com.qianshoulian.app.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WallFragment extends BaseFragment implements View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, ResponseHandler.MessageSink,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener,
		GiftRecord.SortCallback {
	ModifyGridView gridView;
	TextView sortView, searchView;
	Dialog filterDialog;
	LinearLayout errorView;
	Intent intent;
	List<UserInfo> users;
	UserGridAdapter userAdapter;
	PullToRefreshView refreshView;
	SearchFilter filter;
	GiftRecord sortPopup;
	/**
	 * page is the 1-based page the next request asks for, and sortType is sent as "sty". loadMode
	 * goes to setCacheMode: 1 at first, 0 after a refresh, 2 after a successful reply, and 3
	 * whenever a later page is requested.
	 */
	int page = 1, loadMode = 1, sortType = 1;
	String[] sortOptions = { "缘分空间", "我关注的人", "关注我的人", "帮助" };

	@Override
	public void onSortSelected(int sortIndex) {
		// Maps the popup index to sortType: 0→1, 1→3, 2→4. Index 3 opens the help page instead.
		switch (sortIndex) {
		case 0:
			sortType = 1;
			break;
		case 1:
			sortType = 3;
			break;
		case 2:
			sortType = 4;
			break;

		case 3:
			Intent intent = new Intent(context, WebActivity.class);
			intent.putExtra("url", ApiConfig.SERVER_BASE_URL + "web/help.html");
			intent.putExtra("title", "帮助");
			startActivity(intent);
			break;
		}
		// Any index below 3 reloads from page 1. An index that matched no case also reloads,
		// keeping the current sortType. The help entry does not reload.
		if (sortIndex < 3) {
			page = 1;
			loadUsers();
		}
	}

	@Override
	public void onMessage(int code, Object message, String tag) {
		if (code == 1) {
			// The first page replaces the list, even when it comes back empty.
			if (page == 1)
				users.clear();
			errorView.setVisibility(View.GONE);
			users.addAll(JsonModel.parseArray(String.valueOf(message),
					UserInfo.creator()));
			userAdapter.notifyDataSetChanged();
			// position is the first item of the page just loaded. Example: page 3 gives (3−1)×24 =
			// 48, and page then becomes 4.
			int position = (page - 1) * 24;
			page++;
			// The next footer load still overrides this with 3, because page is now above 1. Mode
			// 2 only reaches a request that keeps page 1 without resetting loadMode: a search or a
			// sort change.
			loadMode = 2;
			gridView.smoothScrollToPosition(position);
		} else {
			// An empty first page (e.g. no one followed yet) empties the grid.
			if (code == 4 && page == 1) {
				users.clear();
				userAdapter.notifyDataSetChanged();
			}
			showErrorCode(code);
		}
		// Both indicators are completed whichever gesture started the load, and on success as well
		// as failure.
		refreshView.onFooterRefreshComplete();
		refreshView.onHeaderRefreshComplete();
		hideLoading();
	}

	/**
	 * Uses the current page, sortType and loadMode as they are. Callers must set page first, as
	 * onSearch does.
	 */
	public void loadFilteredUsers(int city, int age1, int age2, int hei1,
			int hei2, int edu, int mar, int incom) {
		showLoading();
		ResponseHandler rh = new ResponseHandler(context, this, "getUsers");
		rh.setCacheMode(loadMode);
		rh.putParam("pageindex", page);
		rh.putParam("pagesize", 24);
		rh.putParam("sty", sortType);
		rh.putParam("age1", age1);
		rh.putParam("age2", age2);
		rh.putParam("hei1", hei1);
		rh.putParam("hei2", hei2);
		rh.putParam("region", city);
		rh.putParam("edu", edu);
		rh.putParam("mar", mar);
		rh.putParam("incom", incom);
		// Identical to the template loadUsers sends, so the filtered and unfiltered paths request
		// the same user fields.
		rh.putParam("format", "{'username':'{username}','userid':'{userid}'"
				+ ",'name':'{name}','region':'{region}'"
				+ ",'appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}'"
				+ ",'height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
		ApiTaskManager.getInstance().dispatch(rh);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			if (filterDialog == null) {
				// Created once, on the first search click, around the shared filter object, then
				// reused for later clicks.
				filterDialog = new SearchFilterDialog(getActivity(), filter) {

					@Override
					public void onAdvancedSearch() {
						Intent intent = new Intent(WallFragment.this.context, MsApplication
								.getInstance().getVipPayActivityClass());
						WallFragment.this.startActivity(intent);
					}

					@Override
					public void onSearch(int city, int age1, int age2,
							int hei1, int hei2, int edu, int mar, int incom) {
						// A search always returns to page 1 and the default sort. Saving the
						// filter means later loadUsers calls under sortType 1 keep using it.
						WallFragment.this.page = 1;
						WallFragment.this.sortType = 1;
						WallFragment.this.filter.saveFilter(city, age1, age2, hei1, hei2, edu,
								mar, incom);
						WallFragment.this.loadFilteredUsers(city, age1, age2, hei1, hei2, edu,
								mar, incom);
					}
				};
			}
			if (!filterDialog.isShowing())
				filterDialog.show();
		} else if (v.getId() == R.id.sortorder) {
			sortPopup.showAt(v);
		}
	}

	@Override
	protected void initViewsAndListeners() {
		sortPopup = new GiftRecord(getActivity().getApplicationContext());
		sortPopup.setItems(sortOptions);
		sortPopup.setSortCallback(this);
		searchView = (TextView) findView(R.id.search);
		sortView = (TextView) findView(R.id.sortorder);
		searchView.setOnClickListener(this);
		sortView.setOnClickListener(this);
		refreshView = (PullToRefreshView) findView(R.id.freshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setLastUpdated(new Date().toLocaleString());
		gridView = (ModifyGridView) findView(R.id.wallGrid);
		users = new LinkedList<UserInfo>();
		userAdapter = new UserGridAdapter(context, users);
		gridView.setAdapter(userAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnTouchListener(this);
		// Only for APP_ID "3", the left tab of the wall's tab view is marked selected.
		if (ApiConfig.APP_ID.equals("3")) {
			TabView tabView = (TabView) findView(R.id.wall_tab);
			tabView.leftTab.setSelected(true);
		}
		filter = new UserAccount(context).newSearchFilter();
		errorView = (LinearLayout) findView(R.id.ta_net_error_cry);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_wall, container, false);
	}

	@Override
	protected void initData() {
		loadUsers();
	}

	private void loadUsers() {
		showLoading();
		// Once set to 3, loadMode stays 3 until a successful reply sets 2 or a refresh sets 0.
		if (page > 1)
			loadMode = 3;
		// The saved filter applies only under the default sort. The follow lists always use the
		// age window instead.
		if (!filter.isEmpty() && sortType == 1) {
			loadFilteredUsers(filter.getCity(), filter.getAge1(),
					filter.getAge2(), filter.getHei1(), filter.getHei2(),
					filter.getEducation(), filter.getMarriage(),
					filter.getIncome());
		} else {
			// The window is the account age ±5, floored at 16, and the age defaults to 22.
			// Examples: age 19 gives 16–24, and age 30 gives 25–35.
			int age = new UserAccount(context).getInt("age", 22);
			int age1 = (age - 5 < 16) ? 16 : age - 5;
			int age2 = age + 5;
			ResponseHandler rh = new ResponseHandler(context, this, "getUsers");
			rh.setCacheMode(loadMode);
			rh.putParam("pageindex", page);
			rh.putParam("pagesize", 24);
			rh.putParam("sty", sortType);
			rh.putParam("age1", age1);
			rh.putParam("age2", age2);
			rh.putParam(
					"format",
					"{'username':'{username}','userid':'{userid}'"
							+ ",'name':'{name}','region':'{region}'"
							+ ",'appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}'"
							+ ",'height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
			ApiTaskManager.getInstance().dispatch(rh);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// onMessage advances page only on success, so after a failed load this retries the same
		// page.
		loadUsers();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1;
		loadMode = 0;
		loadUsers();
	}

	/**
	 * Same reset as a header pull, for callers outside the pull-to-refresh view.
	 */
	public void refresh() {
		page = 1;
		loadMode = 0;
		loadUsers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		intent = new Intent();
		// pos indexes users directly, since the adapter shows exactly this list.
		UserInfo user = users.get(pos);
		intent.putExtra("user", user.getUsername());
		intent.putExtra("name", user.getName());
		intent.setClass(getActivity(), TaProfileActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves scrolling and item clicks to the grid itself.
		return false;
	}
}
