/*
 * Shows up to four album images in a swipeable pager. setLayout parses the "alum" JSON extra into
 * image URLs for the user named by the "user" extra. initView reads those URLs, so it relies on
 * setLayout having run first. For each URL it builds a page holding a centred progress ring and an
 * ImageView, then starts an async load: progress callbacks fill the ring, and the finished bitmap
 * replaces it. The pager opens at the "index" extra, and a click on the root layout or a back
 * press closes the activity.
 */
package com.meta.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.account.ImageLoader;
import app.model.JsonItem;
import app.model.JsonModel;
import app.model.UserInfo;

import com.meta.chat.view.CircleProgress;
import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ViewPagerActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager pager;
	List<View> pageViews;
	private FrameLayout layout;
	List<String> urls;

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (position < 0 || position >= urls.size())
			return;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	protected boolean shouldInterceptBack() {
		// Back closes the pager in the same way as a tap on the layout.
		finish();
		return true;
	}

	@Override
	protected void initView() {
		pageViews = new ArrayList<>();
		for (int i = 0; i < urls.size(); i++) {
			// Each page is built once here and kept in pageViews for the adapter to attach and
			// detach. The image and ring are final so the load callback can reach them.
			final ImageView imgView = new ImageView(this);
			final RelativeLayout layoutItem = new RelativeLayout(this);
			layoutItem.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			final CircleProgress progress = new CircleProgress(this);
			layoutItem.addView(progress);
			layoutItem.addView(imgView);
			// The ring is a fixed 120×120 pixels, centred on both axes of the page.
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
					120, 120);
			progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
			progress.setLayoutParams(progressParams);
			progress.setFill(false);
			progress.setPaintWidth(20);
			progress.setSidePaintInterval(10);
			progress.setPaintColor(Color.parseColor("#A40000"));

			// The callback drives the ring through onProgress. onLoaded scales the bitmap into the
			// ImageView and hides the ring.
			ImageLoader.getInstance(ViewPagerActivity.this).loadImage(
					urls.get(i), 500, 500, 0, new ImageLoader.ImageCallback() {
						@Override
						public void onLoaded(Bitmap bitmap, String path) {
							showScaledBitmap(imgView, bitmap);
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onProgress(int progressValue) {
							progress.setMainProgress(progressValue);
						}
					});

			pageViews.add(layoutItem);
		}
		// Defaults to the first page when the extra is absent.
		int currentIndex = getIntent().getIntExtra("index", 0);
		layout = (FrameLayout) findViewById(R.id.layout);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PageAdapter(pageViews));
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(currentIndex);
		layout.setOnClickListener(this);
	}

	/**
	 * Fits the bitmap to the screen width and keeps its aspect ratio. Example: a 1080 px screen
	 * and a 540×800 bitmap give factor 2.0 and height 1600. FIT_XY then fills exactly 1080×1600,
	 * so nothing is distorted.
	 */
	private void showScaledBitmap(ImageView imgView, Bitmap bitmap) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float factor = (float) dm.widthPixels / bitmap.getWidth();
		int height = (int) (bitmap.getHeight() * factor);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		imgView.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		imgView.setLayoutParams(params);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.pager);
		// Each parsed item's "item" string is combined with the user name to build one image URL.
		List<JsonItem> items = JsonModel.parseDataList(getIntent()
				.getStringExtra("alum"));
		urls = new LinkedList<>();
		String name = getIntent().getStringExtra("user");
		for (JsonItem item : items) {
			urls.add(UserInfo.buildKeyUrlNoSize(name, item.getString("item")));
			// Stops after four URLs, so the pager never has more than four pages.
			if (urls.size() == 4)
				break;
		}
	}

	@Override
	protected void loadData() {
	}

	/**
	 * The pages are prebuilt, so instantiateItem only adds the stored view and returns it as the
	 * key. destroyItem removes that same view. isViewFromObject works by identity because the key
	 * is the view itself.
	 */
	private class PageAdapter extends PagerAdapter {
		List<View> pageViews;

		public PageAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 until urls has been set. After that, the count is the number of prebuilt
			// pages.
			if (urls != null)
				return pageViews.size();
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
