/*
 * An in-app browser that reads its URL, title and share settings from the intent's "bundle" extra.
 * It loads the page with headers naming the app, device and login token. A loading mask is driven
 * by messages to UiHandler, so callers on any path post a state change instead of touching views
 * directly. A failed load is turned into an about:blank page. onPageFinished shows that page as an
 * error with tap-to-retry. A share button, when enabled, opens a SharePopup filled from the extras
 * or from the current page.
 */
package com.teltania.android.app_core.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.share.SharePopup;

import java.util.HashMap;
import java.util.Map;

public class WebBrowserActivity extends BaseAppCompatActivity {
    WebView webView;
    View buttonClose;
    UiHandler uiHandler;
    String url;
    View layoutMain = null;
    View frameMask = null;
    View progressBar = null;

    TextView statusText = null;
    /**
     * Sent with the first load and with each retry; they are built once in onCreate, so the login
     * token is the one current when the screen opened.
     */
    Map<String,String> headers = new HashMap<>();
    /**
     * shareTitle and shareLink are only read from the extras when sharing is enabled; otherwise
     * they stay "" and showShareDialog falls back to the page.
     */
    boolean shareEnabled = false;
    String shareTitle = "";
    String shareLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        layoutMain = findViewById(R.id.layoutMain);
        uiHandler = new UiHandler();
        // The intent must carry a Bundle under "bundle"; every setting below is read from it.
        Bundle extras = getIntent().getBundleExtra("bundle");
        shareEnabled = extras.getBoolean("SHARE_ENABLE", false);
        url = extras.getString("URL", "");
        Log.d("WebBrowserActivity", "webbrowser sharable:" + shareEnabled);
        if (shareEnabled) {
            shareLink = extras.getString("SHARE_LINK", "");
            shareTitle  = extras.getString("SHARE_TITLE", "");
            String shareContent = extras.getString("SHARE_CONTENT", "");
            String shareContentWeibo = extras.getString("SHARE_CONTENT_WEIBO", "");
            String shareIconFilePath = extras.getString("SHARE_ICON_FILE_PATH", "");
            String shareIconUrl = extras.getString("SHARE_ICON_URL", "");
        }

        headers.put("App", AppContext.getInstance().getApp().getPackageName());
        String deviceId = RestApiBase.getDeviceId();
        headers.put("Kd-device-uuid", deviceId);
        String token = "";
        if (AppContext.getInstance().getUser() != null) {
            token = AppContext.getInstance().getUser().getLoginToken();
        }
        // Without a signed-in user the token header is still sent, with an empty value.
        headers.put("Kd-login-token", token);

        // The app name is used when the caller gives no title.
        String title = extras.getString("TITLE", getResources().getString(R.string.app_name));
        TextView titleView = (TextView) findViewById(R.id.textViewTitle);
        titleView.setText(title);

        View buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setClickable(true);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back walks the page history first and only closes the screen when there is none.
                if (webView.canGoBack()){
                    webView.goBack();
                } else {
                    WebBrowserActivity.this.finish();
                }
            }
        });

        buttonClose = findViewById(R.id.buttonClose);
        // Hidden at start and shown once a finished page has back history, so the user can leave
        // in one tap from deep inside the site.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setClickable(true);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebBrowserActivity.this.finish();
            }
        });

        View shareButton = findViewById(R.id.imageViewShare);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        if (!this.shareEnabled) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }

        frameMask = findViewById(R.id.frameMask);

        progressBar = findViewById(R.id.progressBarLoading);
        statusText = findViewById(R.id.textViewStatus);
        // Only posts message 1; the mask is shown when the main looper handles it after onCreate
        // returns, by which time all the views used by the handler are found.
        setLoading(true);

        webView = findViewById(R.id.webView);
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        WebSettings webSettings = webView.getSettings();
        // Pages need JavaScript and DOM storage to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebBrowserActivity", "onPageFinished, url:" + url);
                // a failed load is redirected to about:blank by onReceivedError
                if ("about:blank".equals(url)) {
                    // The retry listener is attached only for the error page; a normal page leaves
                    // statusText hidden by the loading state.
                    showError("网络不给力，点击重试");
                    statusText.setClickable(true);
                    statusText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setLoading(true);
                            webView.loadUrl(WebBrowserActivity.this.url, WebBrowserActivity.this.headers);
                            // The listener removes itself after one tap, so repeated taps during
                            // the reload do not start more loads.
                            v.setClickable(false);
                            v.setOnClickListener(null);
                        }
                    });
                } else {
                    // Posts message 2, hiding the mask over the loaded page.
                    setLoading(false);
                }

                // The close button is never hidden again once shown.
                if (webView.canGoBack()) {
                    buttonClose.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebBrowserActivity", "onPageStarted, url:" + url);
                // Every navigation, including the about:blank one, shows the mask until
                // onPageFinished decides between content and error.
                setLoading(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("WebBrowserActivity", "web error, url: " + failingUrl + ", code:" + errorCode + ", desc:" + description);
                // Loading about:blank leads to onPageStarted and then onPageFinished with that
                // URL, which is how the error view is reached.
                view.loadUrl("about:blank");
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url, headers);
        } else {
            // Removes the pending loading message queued by setLoading(true) above; if it were
            // handled after showError, message 1 would hide the status text again.
            uiHandler.removeMessages(1);
            showError("操作失败，请返回");
        }
    }

    /**
     * Same view changes as message 3 but applied at once, so it must be called on the main thread.
     */
    public void showError(String text) {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text);
        progressBar.setVisibility(View.GONE);
        frameMask.setAlpha(1.0f);
        frameMask.setVisibility(View.VISIBLE);
    }

    /**
     * Sharing is only possible when shareEnabled showed the button.
     */
    void showShareDialog() {
        SharePopup sharePopup = new SharePopup(this);

        String link = shareLink;
        // With no link from the extras, the URL first requested for the current page is shared.
        if (TextUtils.isEmpty(link)) {
            link = webView.getOriginalUrl();
        }
        String title = shareTitle;
        if (TextUtils.isEmpty(title)) {
            title = webView.getTitle();
        }
        sharePopup.setShareContent(title, "分享自旅行助手", title, title, "分享自旅行助手", title, "分享自旅行助手", title, String.format("%s, 点击打开 %s", title, link), link, link, null, "");
        // Anchored to layoutMain so it opens at the bottom of the screen.
        sharePopup.showAtLocation(layoutMain, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Posting instead of changing views directly lets this run from any thread; the change happens
     * in message order on the handler's thread.
     */
    public void setLoading(boolean loading){
        if (loading) {
            uiHandler.sendEmptyMessage(1);
        } else {
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Created in onCreate with the default constructor, so it is bound to the main looper. Message
     * 1 shows the half-opaque loading mask, 2 hides it, and 3 shows an error whose text is in obj.
     */
    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                statusText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                frameMask.setAlpha(0.6f);
                frameMask.setVisibility(View.VISIBLE);
            } else if (msg.what == 2) {
                // Hiding the mask also hides the spinner and status text inside it.
                frameMask.setVisibility(View.GONE);
            } else if (msg.what == 3) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText((String)msg.obj);
                progressBar.setVisibility(View.GONE);

                // Full opacity hides the failed page entirely, while 0.6 during loading lets the
                // old page show through.
                frameMask.setAlpha(1.0f);
                frameMask.setVisibility(View.VISIBLE);
            }
        }
    }
}
