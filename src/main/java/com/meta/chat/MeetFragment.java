/*
 * Meet screen with two lists, the city list (mode 1) and the user's own list (mode 0), each inside
 * its own PullToRefreshView and switched by two tabs with a sliding cursor below them. The tabs'
 * selected state decides which list a pull down (refresh) or a pull up (load more) acts on. The
 * launch action opens MeetLaunchActivity, and a returned meet is placed at the top of the user's
 * list. refreshLists stops the refresh indicators of both views.
 */
package com.meta.chat;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.ActionItem;
import app.model.UserSearchResult;

import com.meta.chat.app.ApiConfig;
import com.meta.chat.view.MeetListView;
import com.meta.chat.view.PullToRefreshView;
import com.qianshoulian.app.R;

public class MeetFragment extends BaseFragment implements View.OnClickListener,PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener
{
	private MeetListView myList;
	private MeetListView cityList;
	TextView cityTab,myTab;
	View cursor;
	Animation  slideAnimation;
	int cursorWidth=0;
	long startTime = System.currentTimeMillis();
	String tag;
	private PullToRefreshView myRefresh;
	private PullToRefreshView cityRefresh;
	int selectedIndex = 0;

	/**
	 * Request code 1001 is the one onActivityResult checks; the same listener serves the launch
	 * button and the empty-state action.
	 */
	View.OnClickListener launchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(context, MeetLaunchActivity.class);
			startActivityForResult(intent, 1001);
		}
	};


	@Override
	protected void initViewsAndListeners() {
		cityTab=(TextView) findView (R.id.cityMeet);
		myTab=(TextView) findView ( R.id.myMeet );
		// The launch button is wired only when APP_ID is not "4"; the empty-state action still
		// uses the listener in every case.
		if (!ApiConfig.APP_ID.equals("4")) {
			findView(R.id.launchMeet).setOnClickListener(launchListener);			
		}
		cursor=findView (R.id.cursor);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The cursor is one sixth of the screen wide and starts one width in. Example: on a 1080
		// px screen it is 180 px wide with a 180 px left margin.
		cursor.getLayoutParams().width=dm.widthPixels/6;
		cursorWidth=dm.widthPixels/6;
		((RelativeLayout.LayoutParams) cursor.getLayoutParams()).setMargins(cursorWidth, 0, 0, 0);

		myList = (MeetListView) findView (R.id.meetMyListView);
		cityList = (MeetListView) findView (R.id.meetCityListView);

		cityRefresh= (PullToRefreshView) findView(R.id.meetCityfreshView);
		myRefresh= (PullToRefreshView) findView(R.id.meetMyfreshView);
		myRefresh.setOnHeaderRefreshListener(this);
		myRefresh.setOnFooterRefreshListener(this);
		cityRefresh.setOnHeaderRefreshListener(this);
		cityRefresh.setOnFooterRefreshListener(this);
		cityTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		cityTab.setSelected(true);
		myTab.setSelected(false);
	}

	@Override
	public ActionItem[] getEmptyItems() {
		return new ActionItem[]{new ActionItem(R.string.icon_meet, launchListener)};
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.activity_meet_room, container, false);
	}

	@Override
	public void onClick(View v) {	
		if(v.getId()==R.id.cityMeet){
			cityTab.setSelected(true);
			myTab.setSelected(false);
			// Tapping a tab calls init on its list each time, not only the first time, before that
			// list's view is shown.
			cityList.init(this,1);
			cityRefresh.setVisibility(View.VISIBLE);
			myRefresh.setVisibility(View.GONE);
			slideCursor(0);
		}else if(v.getId()==R.id.myMeet){
			cityTab.setSelected(false);
			myTab.setSelected(true);
			myList.init(this,0);
			cityRefresh.setVisibility(View.GONE);
			myRefresh.setVisibility(View.VISIBLE);
			slideCursor(1);
		}
	}
	/**
	 * 游标滑动
	 * @param whichIndex　游标滑动的下标　０:滑向左　１:滑向右
	 */
	public void slideCursor(int whichIndex){
		// Moves the cursor three widths between the tabs. With a 180 px cursor that is 540 px:
		// index 1 slides from offset 0 to 540, index 0 slides from 540 back to 0. setFillAfter
		// keeps the end position, because the translation never changes the layout margin.
		if(whichIndex==0){

			slideAnimation = new TranslateAnimation(cursorWidth*3,0,0,0);

		}else{

			slideAnimation = new TranslateAnimation(0,cursorWidth*3,0,0);
		}
		slideAnimation.setDuration(300);
		slideAnimation.setFillAfter(true);
		cursor.startAnimation(slideAnimation);


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only result code 1 for request 1001 is used; the "meet" extra is parsed, flagged 0 and
		// put at the top of the user's list, and any parse error is printed and ignored.
		if (requestCode == 1001 && resultCode == 1) {
			try {
				UserSearchResult u = new UserSearchResult(data.getStringExtra("meet"));
				u.put("flag", 0);
				myList.addMeetToTop(u);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void initData() {
		// Only the city list is loaded at start, matching the city tab being selected in
		// initViewsAndListeners; the user's list first loads when its tab is tapped.
		cityList.init(this, 1);
	}

	/**
	 * Ends header and footer refresh on both views, whichever one started the refresh.
	 */
	public void refreshLists() {
		myRefresh.onHeaderRefreshComplete();
		myRefresh.onFooterRefreshComplete();
		cityRefresh.onHeaderRefreshComplete();
		cityRefresh.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The city tab is checked first, and if neither tab is selected nothing is refreshed.
		if ( cityTab.isSelected()) {
			cityList.refresh(1);
		} else  if(myTab.isSelected()) {
			myList.refresh(0);
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if ( cityTab.isSelected()) {
			cityList.loadMore(1);
		} else  if(myTab.isSelected()) {
			myList.loadMore(0);
		}
	}

}
