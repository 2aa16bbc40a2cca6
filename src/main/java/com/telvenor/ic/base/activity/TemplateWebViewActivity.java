/*
 * Displays an HTML string received under the "urldata" extra in a WebView that is created in code
 * and placed inside layout_webview. The left button steps back through the WebView history before
 * closing the activity, and onDestroy detaches and destroys the WebView.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.BaseActivity;

/**
 * 显示HTML内容的类
 * 
 */
public class TemplateWebViewActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout loadingLayout;
    LinearLayout webViewLayout;
    private WebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String urlData = intent.getStringExtra("urldata");

        loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
        webViewLayout = (LinearLayout) findViewById(R.id.layout_webview);
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

        // The WebView is built on the application context, so it does not hold this activity as
        // its context.
        webView = new WebView(getApplicationContext());
        webViewLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The HTML is loaded as data with empty base and history URLs; unlike loadData,
        // loadDataWithBaseURL takes the markup without percent-encoding.
        webView.loadDataWithBaseURL("", urlData, "text/html", "utf-8", "");

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            // Back navigation stays inside the page history while there is any, and only then
            // closes the activity.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is removed from its parent before destroy is called, and super.onDestroy
        // runs last.
        webViewLayout.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

}
