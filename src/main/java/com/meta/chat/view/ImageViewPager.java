/*
 * Auto-advancing image carousel. setDataSource takes an ordered map from title to image URL,
 * builds one ImageView and one 8px dot per entry, loads each image through ImageLoader, and
 * installs an adapter over those views. A single-thread scheduler bumps currentIndex every 2
 * seconds, after a 1-second delay, and signals a Handler that moves the pager. The page listener
 * then updates the title and the dot highlight. The scheduler is shut down on detach and recreated
 * on attach if one existed, and a tap on any image reports this view to the listener given to
 * setOnClickListener.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.ImageLoader;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 左右滑动图片展示界面
 * <p/>
 * 包含图片，标题，滚动标识三个
 *
 */
public class ImageViewPager extends LinearLayout implements View.OnClickListener {
    /**
     * Written by the scheduler thread and by the page listener, and read by the handler and
     * getCurrentIndex.
     */
    private int currentIndex = 0;   //表示当前位置

    private List<ImageView> images;
    private ViewPager viewPager;

    private String[] titles;
    private TextView titleView;

    private LinearLayout dotContainer;
    private List<View> dots;

    private Context context;
    private OnClickListener clickListener;

    /**
     * 在主线程中切换到当前位置的图片
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Handler() binds to the looper of the thread that builds the view, so setCurrentItem runs
        // there rather than on the scheduler thread.
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(currentIndex);
        }
    };

    private ScheduledExecutorService scheduler;

    public ImageViewPager(Context context) {
        super(context);
        // setupContentView uses its argument, not the field, which is set only afterwards.
        setupContentView(context);
        this.context = context;
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView(context);
        this.context = context;
    }

    private void setupContentView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_image_pager, this);

        viewPager = (ViewPager) findViewById(R.id.vp);
        dotContainer = (LinearLayout) findViewById(R.id.dotview);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    // 图片源
    public void setDataSource(LinkedHashMap<String, String> data) {
        // An empty map returns at once and leaves the previous pages, dots and scheduler running.
        if (data.size() == 0) {
            return;
        }
        // A LinkedHashMap keeps insertion order, so titles, images and dots share one index per
        // entry.
        Object keySet[] = data.keySet().toArray();
        titles = new String[data.size()];
        images = new ArrayList<ImageView>();
        dots = new ArrayList<View>();

        dotContainer.removeAllViews();
        // The new pages start at the first, with a listener whose last dot is the first.
        currentIndex = 0;
        viewPager.setOnPageChangeListener(new PageChangeListener());

        for (int i = 0; i < titles.length; i++) {
            titles[i] = keySet[i].toString();
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The tag is set, but onClick never reads which image was tapped.
            imageView.setTag(i);
            imageView.setOnClickListener(this);

            // The URL is looked up by the title key.
            ImageLoader.getInstance(context).display(imageView, data.get(titles[i]), 0);
            images.add(imageView);

            View dotView = new View(context);
            dotView.setBackgroundResource(R.drawable.dot_normal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(8, 8);

            params.setMargins(2, 0, 2, 0);

            dotView.setLayoutParams(params);
            dots.add(dotView);
            dotContainer.addView(dotView);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        // The first title is set directly, since the listener only fires when a page is selected.
        titleView.setText(titles[0]);
        viewPager.setAdapter(new ImagePagerAdapter());

        // 停止上一次设置数据时启动的定时器
        if (scheduler != null) {
            // A second call replaces the earlier timer rather than running two at once.
            scheduler.shutdown();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // 定时自动切换到下一张图片
        scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 2, TimeUnit.SECONDS);
    }

    // 离开窗口时停止定时器，回到窗口时重新启动
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only a scheduler that was created by setDataSource and then shut down; before
        // any data it stays null.
        if (scheduler != null && scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new AutoScrollTask(), 1, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onClick(View arg0) {
        if (clickListener != null) {
            // Passes this carousel, not the tapped image.
            clickListener.onClick(this);
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(images.get(position));
            // The ImageView itself is the page key, which the identity check in isViewFromObject
            // relies on.
            return images.get(position);
        }
    }

    /**
     * 图片滚动播放的监听事件类
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * A fresh listener is installed with each data set, so this restarts at 0 together with
         * currentIndex.
         */
        private int lastPosition = 0;

        @Override
        public void onPageScrollStateChanged(int pageIndex) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pageIndex) {
            currentIndex = pageIndex;

            // Moves focus from the previously selected dot to the new one. lastPosition starts at 0
            // to match the first page.
            titleView.setText(titles[pageIndex]);
            dots.get(lastPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(pageIndex).setBackgroundResource(R.drawable.dot_focused);

            lastPosition = pageIndex;
        }
    }

    /**
     * 实现图片滚动的定时器类
     */
    private class AutoScrollTask implements Runnable {
        @Override
        public void run() {
            synchronized (viewPager) {
                // Wraps around: with 3 images, index 2 advances to 0.
                currentIndex = (currentIndex + 1) % images.size();
                // An empty message is enough, because the handler reads currentIndex itself.
                handler.obtainMessage().sendToTarget();

            }
        }
    }
}
