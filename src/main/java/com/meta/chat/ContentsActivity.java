/*
 * Shows a paged list of articles loaded through ApiTaskManager with the "getList" request, 20
 * items per page, and opens DetailActivity for a tapped item. pageIndex and loadMode go with each
 * request: a pull-down resets them and reloads from page 1, and a pull-up asks for the next page.
 * onMessage handles every reply; it replaces or extends the list and then ends both refresh
 * indicators.
 */
package com.meta.chat;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.UserAccount;
import app.model.ArticleItem;
import app.model.JsonModel;

import com.meta.chat.adapter.ContentAdapter;
import com.meta.chat.view.PullToRefreshView;
import com.meta.chat.view.SeekbarView;
import com.qianshoulian.app.R;

import java.util.LinkedList;
import java.util.List;

public class ContentsActivity extends TitleBarActivity implements android.widget.AdapterView.OnItemClickListener, 
		ResponseHandler.MessageSink, PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {
	String category = "art";
	ListView bookList;
	PullToRefreshView refreshView;

	BaseAdapter bookAdapter;
	List<ArticleItem> books, cachedBooks;
	private String username = "";
	private String peerName = "";
	int pageIndex = 1;
	int categoryId = 16;

	SeekbarView seekbar;
	/**
	 * Passed to setCacheMode. It is 2 at start, 0 for a pull-down reload, and 2 or 3 after each
	 * successful page.
	 */
	int loadMode = 2;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArticleItem book = (ArticleItem) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("id", book.getId());
		intent.putExtra("tit", book.getSubject());
		// The name and username from the launching intent are passed on unchanged.
		intent.putExtra("name", peerName);
		intent.putExtra("username", username);
		this.startActivity(intent);
	}

	@Override
	protected void initView() {
		showTitle(getString(R.string.listenbook));
		bookList = (ListView) this.findViewById(R.id.booklist);
		bookList.setOnItemClickListener(this);
		refreshView = (PullToRefreshView) this.findViewById(R.id.freshView);
		books = new LinkedList<ArticleItem>();
		bookAdapter = new ContentAdapter(this, books);
		bookList.setAdapter(bookAdapter);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		seekbar = (SeekbarView) this.findViewById(R.id.seekbar);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.activity_contents);
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		peerName = intent.getStringExtra("name");
	}

	@Override
	protected void loadData() {
		this.showLoading();
		loadBooks();
	}

	@Override
	protected boolean shouldInterceptBack() {
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		seekbar.refreshState();
	}

	@Override
	public void onMessage(int code, Object data, String tag) {
		if (code == 1) {
			// A first-page reply replaces the list, and later pages append to it. pageIndex only
			// advances on code 1, so a failed page is asked for again on the next pull-up.
			if (pageIndex == 1) {
				loadMode = 2;
				books.clear();
			} else {
				loadMode = 3;
			}
			String json = String.valueOf(data);
			books.addAll(JsonModel.parseArray(json, ArticleItem.getFactory()));
			bookAdapter.notifyDataSetChanged();
			pageIndex++;
			UserAccount profile = new UserAccount(this);
			// Stores a flag in the user account showing that an article list has loaded.
			profile.putInt("entrybook", 1);
		}
		// Both indicators and the progress view are reset on every reply, successful or not, so
		// neither pull stays stuck.
		refreshView.onFooterRefreshComplete();
		refreshView.onHeaderRefreshComplete();
		this.hideProgress();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadBooks();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		pageIndex = 1;
		loadMode = 0;
		loadBooks();
	}

	/**
	 * 加载文集
	 */
	private void loadBooks() {
		ResponseHandler handler = new ResponseHandler(this, this, "getList");
		handler.putParam("cid", String.valueOf(categoryId));
		handler.putParam("ps", "20");
		handler.putParam("pi", String.valueOf(pageIndex));
		handler.putParam("t", category);
		handler.setCacheMode(loadMode);
		ApiTaskManager.getInstance().dispatch(handler);
	}
}
