/*
 * Shows one book's detail page and lets the user play or share its audio parts. loadData sends a
 * "getContent" request for the id taken from the intent, and onMessage fills the page from the
 * reply: the title, the attachment grid, and the text and image parts. Tapping an attachment
 * builds its full URL and title. It then either plays at once or offers a play/share dialog, which
 * happens only when both a user name and a nick were passed in. Both actions check isPurchased
 * first and open the VIP payment screen when it fails. The items list stays null until a
 * successful reply has arrived.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiTaskManager;
import api.ResponseHandler;

import app.account.ImageLoader;
import app.account.UserAccount;
import app.model.ArticleItem;
import app.model.JsonItem;

import util.Logger;

import com.meta.chat.adapter.ItemAdapter;
import com.meta.chat.app.ApiConfig;
import com.meta.chat.app.MsApplication;
import com.meta.chat.view.ChoiceDialog;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.MvGridView;
import com.meta.chat.view.SeekbarView;
import com.qianshoulian.app.R;

import java.net.URLDecoder;
import java.util.List;

public class DetailActivity extends TitleBarActivity implements View.OnClickListener,AdapterView.OnItemClickListener,ResponseHandler.MessageSink {
    int bookId;
    TextView bookTitleView;
    LinearLayout partsLayout;
    MvGridView listView;
    SeekbarView seekBar;
    private List<JsonItem> items;

    String tag = "t";
    /**
     * Comma-wrapped list of unlocked ids, filled from the reply's short title in onMessage; the
     * empty default makes every isPurchased lookup miss until then.
     */
    String purchasedIds = "";

    /**
     * Both come from intent extras in setLayout; when either is empty, onItemClick skips the
     * dialog, so sharing is never offered.
     */
    private String userName = "";
    private String nickName = "";

    /**
     * Dialog choices; their index is the "which" value that onItemClick's switch maps, 0 to play
     * and 1 to share.
     */
    String[] menuItems = new String[]{"播放","分享"};

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        showTitle(getString(R.string.listenbook));
        bookId = getIntent().getIntExtra("id",0);

        bookTitleView = (TextView)findViewById(R.id.title);
        partsLayout =(LinearLayout)findViewById(R.id.conview);

        listView = (MvGridView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        
        seekBar = (SeekbarView)findViewById(R.id.seekbar);
    }

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_detail);
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which TextUtils.isEmpty treats
        // like an empty string.
        userName = intent.getStringExtra("username");
        nickName = intent.getStringExtra("name");
    }

    @Override
    protected void loadData() {
        showLoading();
        ResponseHandler request = new ResponseHandler(this, this, "getContent");
        request.putParam("id", "" + bookId);
        request.setCacheMode(0);
        ApiTaskManager.getInstance().dispatch(request);
    }

    @Override
    protected boolean shouldInterceptBack() {
        finish();
        return false;
    }

    @Override
    public void onClick(View v) {

    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
            long id) {
        // Relies on items having been set by a successful onMessage, since the grid only has rows
        // after that.
        String orgPath = items.get(position).getString("path");
        final String title = bookTitleView.getText() + "--" + items.get(position).getString("tit");
        final String path;
        if(orgPath.startsWith("http://")){
            path = orgPath;
        }else{
            path = ApiConfig.UPLOAD_URL + orgPath;
        }

        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(nickName)){
            // No share target was passed in, so the part is played straight away without the
            // choice dialog.
            openPlayer(position, path, title);
            return;
        }
        new ChoiceDialog(this).setItems(menuItems, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onChoice(int which, Object obj) {
                switch (which) {
                    case 0:
                        openPlayer(position, path, title);
                        break;
                    case 1:
                        shareBook(position, path, title);
                        break;
                    default:
                        break;
                }
            }
        }).setDialogTitle("播放与分享").show();
    }

    /**
     * The list position is used as the id. Because purchasedIds is wrapped in commas, searching
     * for ",id," matches whole entries only: with ",3,17," position 7 finds nothing, while 17
     * matches. A VIP account unlocks every part whatever the list says.
     */
    private boolean isPurchased(int podId){
        UserAccount account = new UserAccount(this);
        int p = purchasedIds.indexOf(","+podId+",");
        return (p > -1) || account.loadUserInfo().isVip();
    }

    private void openPlayer(int podId, String url, String title){
        if(this.isPurchased(podId)){
            seekBar.play(url, title);
        }else{
            // Anything not unlocked sends the user to the VIP payment screen that the application
            // class supplies, instead of playing.
            Intent intent = new Intent(this,MsApplication.getInstance().getVipPayActivityClass());
            this.startActivity(intent);
        }
    }

    private void shareBook(int podId,final String url,final String title){
        if(!this.isPurchased(podId)){
            Intent intent = new Intent(this,MsApplication.getInstance().getVipPayActivityClass());
            this.startActivity(intent);
            return;
        }

        // The underlined tag's opt attribute carries the share type, url and name, so the
        // receiving chat can turn the message into a playable link. The visible text repeats the
        // title in red.
        String content = "<u opt=utype::sharebook;url::"+url+";name::"+title+"></u>给你分享了听书“<font color=#ff0033 ><u>"+title+"</u></font>”，点击播放";
        if (MsApplication.getInstance().getService() != null) {
            // The message is only sent while the application's service exists; the log line and
            // the toast below still run when it does not.
            MsApplication.getInstance().getService().sendMessage(userName, nickName, content, null);
        }
        Logger.log("shareCheckVIP", content);
        this.showToast("已为“" + nickName + "”分享：" + title);
    }
    
    
    @Override
    public void onMessage(int type, Object object, String tag) {
        // Type 1 is the successful reply; any other type is shown as an error code, and the
        // progress indicator is hidden in both cases.
        if(type == 1){
            ArticleItem item = new ArticleItem(object.toString());
            
            bookTitleView.setText(item.getSubject());
            purchasedIds = "," + item.getShortTitle() + ",";

            items = item.getAttachments();
            // The adapter receives the same comma-wrapped id string, so the grid can mark unlocked
            // rows the same way isPurchased does.
            listView.setAdapter(new ItemAdapter(this,item.getAttachments(),purchasedIds));
            List<JsonItem> parts = item.getParts();
            for(JsonItem part:parts){
                String partType = part.getString("type").toLowerCase();
                if(partType.equals("text")){
                    TextView textView = new TextView(this);
                    // Text part data arrives URL-encoded HTML; it is decoded first and then turned
                    // into a Spanned for the TextView.
                    Spanned htmlStr = Html.fromHtml(URLDecoder.decode(part.getString("data")));
                    textView.setTextColor(Color.parseColor("#000000"));
                    textView.setLineSpacing(0f, 1.5f);
                    textView.setTextSize(18);
                    textView.setText(htmlStr);
                    partsLayout.addView(textView);
                }else if(partType.equals("image")){
                    // Each image gets its own RelativeLayout holder, so the progress ring can sit
                    // centered on top of the picture while it loads.
                    RelativeLayout pictureLayout = new RelativeLayout(this);
                    pictureLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    partsLayout.addView(pictureLayout);
                    
                    final CircleProgress progress = new CircleProgress(this);
                    progress.setFill(false);
                    progress.setPaintWidth(20);
                    progress.setSidePaintInterval(10);
                    progress.setPaintColor(Color.parseColor("#A40000"));

                    final ImageView imageView = new ImageView(this);
                    pictureLayout.addView(imageView);
                    // The image URL is the server base plus the part's data. The callback replaces
                    // the ring with the fitted bitmap once loading finishes and forwards each
                    // percent to the ring in the meantime.
                    ImageLoader.getInstance(this).loadImage(
                            ApiConfig.SERVER_BASE_URL + part.getString("data"), imageView.getWidth(), imageView.getHeight(), 0,
                            new ImageLoader.ImageCallback(){
                                @Override
                                public void onLoaded(Bitmap bitmap, String path) {
                                    fitBitmap(imageView, bitmap);
                                    progress.setVisibility(View.GONE);
                                }
                                @Override
                                public void onProgress(int percent) {
                                    progress.setMainProgress(percent);
                            }});
                    // The ring is added after the ImageView, so it is drawn above it, and it gets
                    // a fixed 120x120 size centered in the holder.
                    pictureLayout.addView(progress);
                    RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(120,120);
                    para.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    para.addRule(RelativeLayout.CENTER_VERTICAL);
                    progress.setLayoutParams(para);
                }
            }
        }else{
            showErrorCode(type);
        }
        hideProgress();
    }
    
    /**
     * 让图片完美适配屏幕
     * @param imageView
     * @param b
     */
    private void fitBitmap(ImageView imageView, Bitmap b) {
        // 计算适配高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The bitmap is scaled to the full screen width, with height kept in proportion. For
        // example, a 540x300 bitmap on a 1080-pixel-wide screen gives a ratio of 2.0 and a height
        // of 600.
        float ratio = (float) dm.widthPixels / b.getWidth();
        int hAdaptation = (int) (b.getHeight() * ratio);

        // FIT_XY stretches the bitmap to fill the match-parent width and the computed height
        // exactly; because the ratio is preserved, this does not distort it.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(b);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, hAdaptation));
    }
}
