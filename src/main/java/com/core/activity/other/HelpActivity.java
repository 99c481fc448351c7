/*
 * Shows a web page in a WebView. The title and address come from the mTitle and url extras, and
 * without a url it loads the provider's default address. One toast appears when loading starts and
 * another each time a page finishes. The view settings are applied after the first load call and
 * again after every finished page.
 */
package com.core.activity.other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;
import com.core.activity.BaseActivity;

import unnamed.ResourceProvider;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }

    private void initViews() {
        ImageView backView = (ImageView)findViewById(R.id.back);
        backView.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.title);
        // getExtras returns null when the starting intent carries no extras, and the next line
        // would then throw, so callers have to pass a bundle.
        Bundle localBundle = this.getIntent().getExtras();
        String mTitle = localBundle.getString("mTitle");
        String url = localBundle.getString("url");
        if (mTitle != null) {
            titleView.setText(mTitle);
        }

        webView = (WebView)findViewById(R.id.webview);
        ResourceProvider provider = app.resourceProvider;
        String defaultUrl  = this.getResources().getString(provider.getUrlRes());
        Toast.makeText(HelpActivity.this, "正在加载...", Toast.LENGTH_LONG).show();
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(defaultUrl);
        }

        // The client is set after loadUrl has been called; its onPageFinished applies the view
        // settings again for each page.
        webView.setWebViewClient(pageClient);
        configureWebView();
    }

    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            Toast.makeText(HelpActivity.this, "加载完成", Toast.LENGTH_LONG).show();
            configureWebView();
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    private void configureWebView() {
        // An initial scale of 10 percent, together with the wide viewport and overview mode, opens
        // the page zoomed out to fit. The zoom settings then let the user enlarge it.
        webView.setInitialScale(10);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.removeJavascriptInterface("searchBoxJavaBredge_");
        webView.getSettings().setLoadWithOverviewMode(true);
        //设置使支持缩放
        webView.getSettings().setBuiltInZoomControls(true);
    }
}
