/*
 * Shows other users as a paged list fetched through the "getUsers" request, 24 per page. loadUsers
 * sends the saved search filter under the default sort, or an age window around the account's age;
 * loadFilteredUsers sends the filter's fields. Both hand a ResponseHandler to ApiTaskManager, and
 * the reply reaches onMessage, which replaces or appends users, advances page and closes the
 * pull-to-refresh indicators. page, loadMode and sortType are shared across these calls.
 * Refreshes, sort changes and searches reset page to 1, while a footer pull loads the next page.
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

import api.ApiTaskManager;
import api.ResponseHandler;

import app.model.ActionItem;
import app.model.SearchFilter;
import app.model.JsonModel;
import app.model.UserInfo;

import app.account.UserAccount;

import com.meta.chat.adapter.UserListAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.GiftRecord;
import com.meta.chat.view.ModifyListView;
import com.meta.chat.view.PullToRefreshView;
import com.meta.chat.view.SearchFilterDialog;
import com.qianshoulian.app.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WallListFragment extends BaseFragment implements View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, ResponseHandler.MessageSink,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener,
		GiftRecord.SortCallback {
	ModifyListView listView;
	Dialog filterDialog;
	LinearLayout errorView;
	Intent intent;
	List<UserInfo> users;
	UserListAdapter userAdapter;
	PullToRefreshView refreshView;
	SearchFilter filter;
	GiftRecord sortPopup;
	/**
	 * page is the 1-based page to request next, and sortType is sent as "sty". loadMode is passed
	 * to setCacheMode: 1 initially, 0 after refresh, 2 after a successful reply, and 3 for any
	 * page after the first.
	 */
	int page = 1, loadMode = 1, sortType = 1;
	String[] sortOptions = { "缘分空间", "我关注的人", "关注我的人", "帮助" };

	@Override
	public void onSortSelected(int sortIndex) {
		// Popup index to sortType: 0→1, 1→3, 2→4. Index 3 opens the help page.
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
		// Only the help entry skips the reload. An unmatched index below 3 reloads with the
		// current sortType.
		if (sortIndex < 3) {
			page = 1;
			loadUsers();
		}
	}

	@Override
	public void onMessage(int code, Object message, String tag) {
		if (code == 1) {
			// The first page replaces the list only when the reply text is longer than 10
			// characters. A shorter reply keeps the shown rows, and whatever is parsed from it is
			// appended.
			if (page == 1 && String.valueOf(message).length() > 10)
				users.clear();
			errorView.setVisibility(View.GONE);
			users.addAll(JsonModel.parseArray(String.valueOf(message),
					UserInfo.creator()));
			userAdapter.notifyDataSetChanged();
			// First row of the page just loaded. Example: page 2 gives (2−1)×24 = 24, and page
			// then becomes 3.
			int position = (page - 1) * 24;
			page++;
			// A footer load overrides this with 3. Mode 2 is only sent by a search or a sort
			// change made after a successful reply.
			loadMode = 2;
			listView.smoothScrollToPosition(position);
		} else {
			// The list is cleared only for code 4 on page 1 with a reply longer than 10
			// characters. Other failures keep the current rows.
			if (code == 4 && page == 1
					&& String.valueOf(message).length() > 10)
				users.clear();
			showErrorCode(code);
		}
		// Both indicators are completed on every reply, whichever pull started it.
		refreshView.onFooterRefreshComplete();
		refreshView.onHeaderRefreshComplete();
		hideLoading();
	}

	@Override
	public ActionItem[] getEmptyItems() {
		return new ActionItem[] { new ActionItem(R.string.icon_menu, this),
				new ActionItem(R.string.icon_search, this) };
	}

	/**
	 * Uses page, sortType and loadMode as they stand, so the caller must set page beforehand.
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
		// Same field template as in loadUsers, so both request paths ask for the same user fields.
		rh.putParam("format", "{'username':'{username}','userid':'{userid}'"
				+ ",'name':'{name}','region':'{region}'"
				+ ",'appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}'"
				+ ",'height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}");
		ApiTaskManager.getInstance().dispatch(rh);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item1) {
			if (filterDialog == null) {
				// Built lazily on the first click around the shared filter object, and reused
				// afterwards.
				filterDialog = new SearchFilterDialog(getActivity(), filter) {

					@Override
					public void onAdvancedSearch() {
						Intent intent = new Intent(WallListFragment.this.context, MsApplication
								.getInstance().getVipPayActivityClass());
						WallListFragment.this.startActivity(intent);
					}

					@Override
					public void onSearch(int city, int age1, int age2,
							int hei1, int hei2, int edu, int mar, int incom) {
						// A search restarts at page 1 under the default sort. It stores the filter
						// so later default-sort loads reuse it.
						WallListFragment.this.page = 1;
						WallListFragment.this.sortType = 1;
						WallListFragment.this.filter.saveFilter(city, age1, age2, hei1, hei2, edu,
								mar, incom);
						WallListFragment.this.loadFilteredUsers(city, age1, age2, hei1, hei2, edu,
								mar, incom);
					}
				};
			}
			if (!filterDialog.isShowing())
				filterDialog.show();
		} else if (v.getId() == R.id.item2) {
			sortPopup.showAt(v);
		}
	}

	@Override
	protected void initViewsAndListeners() {
		sortPopup = new GiftRecord(getActivity().getApplicationContext());
		sortPopup.setItems(sortOptions);
		sortPopup.setSortCallback(this);
		// For APP_ID "4" the item1 and item2 views get no listener here, so neither the search
		// dialog nor the sort popup opens from them.
		if (!ApiConfig.APP_ID.equals("4")) {
			findView(R.id.item1).setOnClickListener(this);
			findView(R.id.item2).setOnClickListener(this);
		}
		refreshView = (PullToRefreshView) findView(R.id.freshView);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		refreshView.setLastUpdated(new Date().toLocaleString());
		listView = (ModifyListView) findView(R.id.wallList);
		users = new LinkedList<UserInfo>();
		userAdapter = new UserListAdapter(context, users);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);
		filter = new UserAccount(context).newSearchFilter();
		errorView = (LinearLayout) findView(R.id.ta_net_error_cry);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater
				.inflate(R.layout.activity_wall_list, container, false);
	}

	@Override
	protected void initData() {
		loadUsers();
	}

	private void loadUsers() {
		showLoading();
		// Stays 3 until a successful reply sets 2 or a refresh sets 0.
		if (page > 1)
			loadMode = 3;
		// The saved filter is used only under the default sort. The follow lists fall back to the
		// age window.
		if (!filter.isEmpty() && sortType == 1) {
			loadFilteredUsers(filter.getCity(), filter.getAge1(),
					filter.getAge2(), filter.getHei1(), filter.getHei2(),
					filter.getEducation(), filter.getMarriage(),
					filter.getIncome());
		} else {
			// The account age defaults to 22. The window is age ±5 with a lower limit of 16.
			// Examples: age 18 gives 16–23, and age 40 gives 35–45.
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
		// page has already advanced on the last success, so this fetches the next page, or retries
		// the same page after a failure.
		loadUsers();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		page = 1;
		loadMode = 0;
		loadUsers();
	}

	/**
	 * The same reset as a header pull, available to callers outside the fragment.
	 */
	public void refresh() {
		page = 1;
		loadMode = 0;
		loadUsers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		intent = new Intent();
		// pos maps straight into users, because the adapter is backed by this list.
		UserInfo user = users.get(pos);
		intent.putExtra("user", user.getUsername());
		intent.putExtra("name", user.getName());
		intent.setClass(getActivity(), TaProfileActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list handle the touch itself.
		return false;
	}
}
