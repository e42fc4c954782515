/*
 * Shows the url from the intent in a JavaScript-enabled WebView, under the title from the intent,
 * with the shared loading dialog shown while each page loads. The page client watches finished
 * URLs for a payment flow. A URL containing merchantUrl= records the address up to and including
 * /view.aspx. Reaching that recorded address closes the screen, and any other /view.aspx page asks
 * whether to leave payment. Back walks the WebView history first, and the WebView is resumed in
 * onStart, paused in onStop and destroyed in onDestroy.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.DialogHelper;
import util.Logger;

import com.qianshoulian.app.R;

public class WebActivity extends TitleBarActivity implements View.OnClickListener{

	WebView webView;
	private WebChromeClient chromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
        	super.onProgressChanged(view, progress);
        	
        }
    };
    
    /**
     * Empty until a page whose URL holds merchantUrl= finishes loading. Later finished URLs are
     * compared against it.
     */
    private String merchantUrl="";
    private WebViewClient pageClient = new WebViewClient() {
    	

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
            // 开始加载网页时要做的工作
        	showLoading();
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 加载完成时要做的工作
            hideProgress();
            Logger.log("WebActivity----------", "onPageFinished url="+url);
            try{
	            if(url.contains("merchantUrl=")){
	            	merchantUrl=url.substring(url.indexOf("merchantUrl=")+"merchantUrl=".length(),url.indexOf("/view.aspx")+"/view.aspx".length());
					return;
	            }
            }catch(Exception ex){}
            Logger.log("WebActivity----------", "onPageFinished merchantUrl="+merchantUrl);
            // Reaching the recorded return address closes the page without asking.
            if(!TextUtils.isEmpty(merchantUrl)&&url.equals(merchantUrl)){
            	closePage();
				return;
            }
            if(url.contains("/view.aspx")){
            	// The page closes only from the confirm dialog's callback.
            	DialogHelper.showConfirmDialog(WebActivity.this, "是否退出支付？", new Handler.Callback() {
            	    @Override
            	    public boolean handleMessage(Message msg) {
            	    	closePage();
            	        return false;
            	    }
            	});
            	return;
            }

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
            // 加载网页失败时要做的工作
        	hideProgress();
        }
    };

    private void loadIntentUrl() {
    	Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
	
		webView.loadUrl(url);
		showTitle(title);
		
	}
    
    @SuppressLint("SetJavaScriptEnabled") private void initWebView() {
    	webView = (WebView)findViewById(R.id.webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(chromeClient);
    }
    
    private void closePage(){
    	hideKeyboard();
		finish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			hideKeyboard();
			finish();
			break;
		}
	}
	 /**
	  * Back first moves back in the WebView history. Only when there is no history does it reach
	  * BaseActivity, where shouldInterceptBack returns false, so the activity finishes.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        	webView.goBack();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	    

	    @Override
	    protected void onStart() {
	        super.onStart();

	        try {
	            // WebView.onResume is called by reflection, and any exception from the lookup or
	            // the call is logged instead of thrown.
	            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
	        } catch (Exception error) {
	        	Logger.log("WebActivity", "Error", error);
	        }
	    }
	    
	    @Override
	    protected void onStop() {
	        super.onStop();

	        try {
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
	        } catch (Exception error) {
	        	Logger.log("WebActivity", "Error", error);
	        }
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();

	        if (webView != null) {
	        	// Nulling the destroyed WebView keeps later code from using it.
	        	webView.destroy();
	        	webView = null;
	        }
	    }

		@Override
		protected boolean shouldInterceptBack() {
			return false;
		}

		@Override
		protected void initView() {
			// BaseActivity.init calls this after setLayout, so the webClient view already exists.
			initWebView();
		}

		@Override
		protected void setLayout() {
			setContentView(R.layout.web_activity);
		}

		@Override
		protected void loadData() {
			// Runs after initView, so webView is set before the URL loads.
			loadIntentUrl();
		}
}
