/*
 * Shows a web page in a WebView built at runtime, titled from the "title" extra or from the page's
 * own title. Every load, the first and each link the page follows, is first checked on a
 * background thread by isUrlReachable. That check posts a numbered message to PageHandler on the
 * UI thread, which loads the page, loads an asset error page, or hands .apk links to another app.
 * Page start and finish messages show and hide a loading overlay, and Back walks the WebView
 * history before closing.
 */
package com.telvenor.ic.base.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.TagUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private static final String logTag = TagUtils.buildTag(WebViewActivity.class);

	WebView webView;

	LinearLayout loadingLayout;
	LinearLayout webContainer;

	Context activityContext;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_webview);

		activityContext = this;

		final String title = getIntent().getStringExtra("title");
		final String initialUrl = getIntent().getStringExtra("url");

		TextView titleView = (TextView) findViewById(R.id.text_title);
		TextView titleLongView = (TextView) findViewById(R.id.text_title_long);

		// Titles under 12 characters use the normal title view and longer ones the long view;
		// without a title the long view is hidden and the normal view waits for the page's title.
		if (!TextUtils.isEmpty(title)) {
			if (title.length() < 12) {
				findViewById(R.id.text_title_long).setVisibility(View.GONE);
				titleView.setText(title);
			} else {
				findViewById(R.id.text_title).setVisibility(View.GONE);
				titleLongView.setText(title);
			}
		} else {
			titleLongView.setVisibility(View.GONE);
		}

		loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);
		webContainer = (LinearLayout) findViewById(R.id.layout_webview);
		// Built with the application context inside the layout container; onDestroy removes it
		// from the container before destroying it.
		webView = new WebView(getApplicationContext());

		webContainer.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Without a title from the intent, show the page's own title
		WebChromeClient mWebChromeClient = new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String receivedTitle) {
				super.onReceivedTitle(view, receivedTitle);
				if (TextUtils.isEmpty(title)) {
					titleView.setText(receivedTitle);
				}
			}
		};

		webView.setWebChromeClient(mWebChromeClient);

		webView.setWebViewClient(new WebViewClient() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (isUrlReachable(url)) {
							Message msg = new Message();
							msg.what = 1004;
							Bundle data = new Bundle();
							data.putString("url", url);
							msg.setData(data);

							handler.sendMessageDelayed(msg, 100);
						} else {
							if (NetworkUtils.isNetworkAvailable(activityContext)) {
								handler.sendEmptyMessageDelayed(1003, 100);
							} else {
								handler.sendEmptyMessageDelayed(1002, 100);
							}

						}
					}
				}).start();

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Messages 1000 and 1001 show and hide the loading overlay.
				handler.sendEmptyMessage(1000);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handler.sendEmptyMessage(1001);
				super.onPageFinished(view, url);
			}
		});

		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Consuming long clicks blocks the WebView's own long-press handling.
				return true;
			}
		});

		webView.addJavascriptInterface(new JsBridge(), "android");

		// On recreation the saved history is restored instead of loading the extra URL again. A
		// fresh start checks that URL off the UI thread, and its error pages come after 1000 ms
		// instead of 100.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (isUrlReachable(initialUrl)) {
						Message msg = new Message();
						msg.what = 1004;
						Bundle data = new Bundle();
						data.putString("url", initialUrl);
						msg.setData(data);
						handler.sendMessageDelayed(msg, 100);
					} else {
						if (NetworkUtils.isNetworkAvailable(activityContext)) {
							handler.sendEmptyMessageDelayed(1003, 1000);
						} else {
							handler.sendEmptyMessageDelayed(1002, 1000);
						}

					}
				}
			}).start();
		}

		View rightBtn = findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history; only when none is left does the default handling close
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_left:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}

				break;
		}
	}

	/**
	 * Created along with the activity on the main thread, so its messages run there, where the
	 * WebView calls are made.
	 */
	private PageHandler handler = new PageHandler();

	/**
	 * Registered under the name "android" for page scripts; it declares no members.
	 */
	public final class JsBridge {
	}

	class PageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 1000:
						loadingLayout.setVisibility(View.VISIBLE);
						break;
					case 1001:
						loadingLayout.setVisibility(View.GONE);
						break;
					case 1002:
						// Message 1002 means no network, 1003 a failed request or a 4xx/5xx reply;
						// both load bundled asset pages.
						webView.loadUrl("file:///android_asset/disconnect.html");
						break;
					case 1003:
						webView.loadUrl("file:///android_asset/errorPage.html");
						break;
					case 1004:
						Bundle data = msg.getData();
						String url = data.getString("url");
						if (url.endsWith(".apk")) {
							webView.stopLoading();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else {
							if (url.startsWith("push://")) {
								url = url.replace("push://", "http://");
							}

							webView.loadUrl(url);
						}
						break;
				}
			}
			super.handleMessage(msg);
		}

	}

	private static boolean isUrlReachable(String targetUrl) {
		if (!targetUrl.startsWith("http://")) {
			return true;
		}
		try {
			HttpHead httpHead = new HttpHead(targetUrl);
			HttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse = httpClient.execute(httpHead);
			String httpStatus = String.valueOf(httpResponse.getStatusLine().getStatusCode());

			// 如果返回码4或5开头即表示页面错误，对于此返回false
			if (httpStatus.startsWith("4") || httpStatus.startsWith("5")) {
				return false;
			}

		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		return true;

	}

	@Override
	protected void onDestroy() {
		// Removing the view from its container detaches it from the window before it is destroyed.
		webContainer.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

}
