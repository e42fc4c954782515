/*
 * Emoji picker built from an inflated layout: a tab strip, a frame stacking one ViewPager per
 * EmojiResources group, and a DotView page indicator. Each pager shows its group's drawable ids 21
 * per page (3×7). A tapped face's id goes to FaceInputListener and, outside tab 0, is also moved
 * to the front of a recent-use list. That list is stored through UserAccount under "EMOJI_RECORDS"
 * as comma-separated ids and replaces the first group's ids. Tab clicks pick which pager is
 * visible and sync the DotView, while page swipes update the DotView and record the page in that
 * tab's adapter.
 */
package com.meta.chat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.account.UserAccount;
import app.emoji.EmojiResources;

import com.qianshoulian.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 左右滑动表情View
 *
 */
public class FaceView extends LinearLayout implements View.OnClickListener {
    // 每页的行和列
    private static final int ROWS = 3, COLUMNS = 7;

    /**
     * 21 slots per page, matching the 21 entries of faceIds.
     */
    private static final int PAGE_SIZE = ROWS*COLUMNS;

    /**
     * 表情标签顶部两个和最后一个
     */
    private int[] tabIds = new int[] { R.id.face_tab0, R.id.face_tab1, R.id.face_del };
    private ImageView[] tabViews;
    /**
     * Indexed by tab number in setCurrentFace.
     */
    private int[] selectedTabIcons = new int[] { R.drawable.face_tab_icon_000_0, R.drawable.face_tab_icon_001_1, R.drawable.face_tab_icon_002_1,
            R.drawable.face_tab_icon_003_1, R.drawable.face_tab_icon_004_1, R.drawable.face_tab_icon_005_1 };
    private int[] normalTabIcons = new int[] { R.drawable.face_tab_icon_000, R.drawable.face_tab_icon_001, R.drawable.face_tab_icon_002,
            R.drawable.face_tab_icon_003, R.drawable.face_tab_icon_004, R.drawable.face_tab_icon_005, R.drawable.face_tab_icon_006 };

    /**
     * 表情图片标签
     */
    int[] faceIds = new int[] { R.id.face_00, R.id.face_01, R.id.face_02, R.id.face_03, R.id.face_04, R.id.face_05, R.id.face_06,
            R.id.face_07, R.id.face_08, R.id.face_09, R.id.face_10, R.id.face_11, R.id.face_12, R.id.face_13, R.id.face_14, R.id.face_15,
            R.id.face_16, R.id.face_17, R.id.face_18, R.id.face_19, R.id.face_20, };

    /* 每组表情各自的翻页界面 */
    private ViewPager[] pageViews;
    /**
     * Indexed like pageViews and EmojiResources.groups.
     */
    private FacePagerAdapter[] pageAdapters;
    /**
     * Only ever set to pageAdapters[0], whose ids are replaced by the history list.
     */
    private FacePagerAdapter currentAdapter;

    // 表情输入监听接口
    FaceInputListener inputListener;

    public static interface FaceInputListener {
        void onFaceClick(int faceId);  // 表情点击

        void onDeleteClick();   // 删除
    }

    public void setOnFaceInputListener(FaceInputListener listener) {
        this.inputListener = listener;
    }

    UserAccount historyStore;

    // 最近使用的表情
    List<Integer> history = new ArrayList<Integer>();

    // 从本地存储读取最近使用表情
    private void loadHistory(List<Integer> history) {
        // Value used when no record is stored. It contains no comma, so history then starts with
        // one entry.
        String id = "2131165360";
        String idStr = historyStore.getString("EMOJI_RECORDS", id);
        // Every comma-separated piece must parse as an int, or parseInt throws.
        String ids[] = idStr.split(",");
        for (String s : ids) {
            history.add(Integer.parseInt(s));
        }
    }

    // 保存最近使用的表情
    public void saveHistory(List<Integer> history) {
        // An empty list writes nothing, so the stored value is left as it was.
        int s = history.size();
        if (s > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < s; i++) {
                sb.append(history.get(i)).append(",");
            }
            String idStr = sb.toString();
            // Drops the trailing comma: [5, 9] builds "5,9," and stores "5,9".
            idStr = idStr.substring(0, idStr.length() - 1);
            historyStore.putString("EMOJI_RECORDS", idStr);
        }
    }

    private Context context;

    public FaceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Inflating into this view attaches the layout's children, which every findViewById below
        // relies on.
        LayoutInflater.from(context).inflate(R.layout.view_face, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        FrameLayout v = (FrameLayout) findViewById(R.id.page_frame);

        pageViews = new ViewPager[EmojiResources.groups.length];
        pageAdapters = new FacePagerAdapter[EmojiResources.groups.length];


        FacePageChangeListener pageChangeListener = new FacePageChangeListener();
        // All pagers share one frame and one page listener; setCurrentFace decides which one is
        // visible.
        for (int i = 0; i < pageViews.length; i++) {
            pageViews[i] = new ViewPager(context,null);
            pageAdapters[i] = new FacePagerAdapter(EmojiResources.groups[i]); // 设置图片

            v.addView(pageViews[i], params);

            pageViews[i].setOnPageChangeListener(pageChangeListener);
            pageViews[i].setAdapter(pageAdapters[i]);
        }
        // The store must exist before loadHistory reads from it.
        historyStore = new UserAccount(context);
        loadHistory(history);


        currentAdapter = pageAdapters[0];
        // bindPage does nothing until the page's view has been instantiated and cached.
        currentAdapter.setIds(getEmojiRecords());
        currentAdapter.bindPage(0);


        tabViews = new ImageView[tabIds.length];

        for (int i = 0; i < tabIds.length; i++) {
            tabViews[i] = (ImageView) findViewById(tabIds[i]);
            tabViews[i].setOnClickListener(this);
        }
        // Must be assigned before setCurrentFace, which updates the dots.
        dotView = (DotView) findViewById(R.id.dot);

        findViewById(R.id.face_del).setOnClickListener(this);
        // currentTab starts at 0, so switching to 1 runs the full switch and makes tab 1 the
        // selected tab at start.
        setCurrentFace(1);
    }

    // 点击表情监听接口
    View.OnClickListener faceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 就是图片的名称的id,可以利用图片名称的id去获取图片
            int id = (Integer) v.getTag();

            if (inputListener != null) {

                // Clicks made on the history tab itself don't reorder history. Clicks on any other
                // tab move the face to the front, store the history and rebind the history page.
                if (currentTab != 0) {
                    setHistoryFaces(id);
                    saveHistory(history);
                    currentAdapter.setIds(getEmojiRecords());
                    currentAdapter.bindPage(0);
                    currentAdapter.notifyDataSetChanged();
                }
                // The listener gets the id whichever tab was tapped.
                inputListener.onFaceClick(id);
            }

        }
    };

    /**
     * With history [a, b, c], tapping c (index 2) gives [c, a, b]. A face already at index 0 stays
     * put, and a new face is inserted at the front. Past 21 entries, the one at index 21 (the
     * oldest) is dropped.
     */
    public void setHistoryFaces(int face) {
        int index = history.indexOf(face);
        if (index > 0) {
            history.remove(index);
            history.add(0, face);
        } else if (index < 0) {
            history.add(0, face);
        }
        if (history.size() > PAGE_SIZE) {
            history.remove(PAGE_SIZE);
        }
    }

    private int[] getEmojiRecords() {
        int[] list = new int[history.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = history.get(i);
        }

        return list;
    }

    /**
     * 每页表情适配器
     */
    class FacePagerAdapter extends PagerAdapter {
        int[] emojiIds;
        int currentPage;
        /**
         * Initialised when the adapter is built in init, after the outer context field has been
         * set.
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();

        public FacePagerAdapter(int[] emojis) {
            this.emojiIds = emojis;
        }

        public int[] getIds() {
            return emojiIds;
        }

        public void setIds(int[] emojis) {
            this.emojiIds = emojis;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // Rounds up: 45 ids give 2 + 1 = 3 pages, 42 give 2, and no ids give 0.
            return emojiIds.length / PAGE_SIZE + (emojiIds.length % PAGE_SIZE > 0 ? 1 : 0);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void setCurrentPage(int page) {
            this.currentPage = page;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            // Only cached pages are removed, and removing them from the cache means they are
            // inflated again next time.
            if (viewCache.containsKey(position)) {
                View itemView = viewCache.remove(position);
                ((ViewPager) container).removeView(itemView);
            }

        }

        @Override
        public Object instantiateItem(View container, int position) {

            // A cached page is reused, and every instantiated page is rebound below.
            View itemView = viewCache.get(position);

            if (itemView == null) {
                inflater.inflate(R.layout.guide_item, null);
                PageHolder holder = new PageHolder();
                itemView = inflater.inflate(R.layout.face_layout, null);
                itemView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                holder.faceViews = new ImageView[faceIds.length];
                for (int i = 0; i < faceIds.length; i++) {
                    holder.faceViews[i] = (ImageView) itemView.findViewById(faceIds[i]);

                    // Every slot shares faceClickListener, which tells the faces apart by their
                    // tag.
                    holder.faceViews[i].setOnClickListener(faceClickListener);

                }

                itemView.setTag(holder);

                viewCache.put(position, itemView);

                // 添加到ViewPager中
                ((ViewPager) container).addView(itemView);
            }
            // 绑定数据
            bindPage(position);
            return itemView;
        }

        private void bindPage(int page) {
            View itemView = viewCache.get(page);
            if (itemView != null) {
                PageHolder holder = (PageHolder) itemView.getTag();
                for (int i = 0; i < holder.faceViews.length; i++) {
                    // On page 1, slot 3 maps to id index 24.
                    int emojiPosition = page * PAGE_SIZE + i;
                    if (emojiPosition < emojiIds.length) {
                        holder.faceViews[i].setImageResource(emojiIds[emojiPosition]);
                        if (!holder.faceViews[i].isShown()) {
                            holder.faceViews[i].setVisibility(VISIBLE);
                        }
                        // The drawable id is stored as the tag that faceClickListener reads.
                        holder.faceViews[i].setTag(emojiIds[emojiPosition]);

                    } else {
                        // INVISIBLE keeps the slot's space, so the grid layout of a short last
                        // page does not shift.
                        holder.faceViews[i].setVisibility(INVISIBLE);
                    }

                }
            }

        }

        public int getCurrentPage() {
            return this.currentPage;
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

        /**
         * 表情界面每页的表情控件
         */
        class PageHolder {
            // 表情图片控件
            ImageView[] faceViews;
        }

    }

    /**
     * Viewpager滑动监听
     */
    class FacePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // One listener serves every pager; the position is credited to the adapter of the
            // current tab.
            dotView.setPos(position);

            pageAdapters[currentTab].setCurrentPage(position);
        }

    }

    /**
     * Starts at 0 so that the switch to tab 1 in init is carried out.
     */
    private int currentTab = 0;

    DotView dotView;

    // 切换标签
    private void setCurrentFace(int id) {
        // Tapping the tab that is already selected does nothing.
        if (currentTab!=id) {

            tabViews[currentTab].setBackgroundResource(R.drawable.face_tab_icon_bg);
            tabViews[currentTab].setImageResource(normalTabIcons[currentTab]);


            tabViews[id].setBackgroundResource(R.drawable.mic_bottom_p);
            tabViews[id].setImageResource(selectedTabIcons[id]);

            // The dots are resized to the new tab's page count and moved to that tab's remembered
            // page. setCount ignores a count of 0.
            dotView.setCount(pageAdapters[id].getCount());
            dotView.setPos(pageAdapters[id].getCurrentPage());

            for (int i = 0; i < pageViews.length; i++) {

                // Only the selected group's pager stays visible; the others are GONE.
                pageViews[i].setVisibility(i == id ? VISIBLE : GONE);
            }


            currentTab = id;
        }


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.face_tab0) {
            setCurrentFace(0);
        }
        else if (v.getId() == R.id.face_tab1) {
            setCurrentFace(1);
        }
        else if (v.getId() == R.id.face_del)
        {
            if (inputListener != null) {
                inputListener.onDeleteClick();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event that reaches this view writes the history back to the store.
        saveHistory(history);
        return super.onTouchEvent(event);
    }

}
