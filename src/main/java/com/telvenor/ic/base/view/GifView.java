/*
 * Shows one image by loading a small centred HTML page into a WebView, with a loading overlay
 * layered in the same frame. loadImage uses the on-disk copy from ImageCache when one exists;
 * otherwise it points the page at the remote URL and copies the file into the cache path on a
 * background thread for later calls. The handler toggles the overlay: the download thread shows it
 * and the WebChromeClient hides it when progress reaches 100. The WebViewClient hides the WebView
 * whenever a page load reports an error.
 */
package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.util.ImageCache;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GifView extends FrameLayout {

    Context context;
    WebView webView;
    Handler handler;
    LinearLayout loadingLayout;
    TelvenorApplication app;

    public GifView(Context context) {
        this(context, null);
        app = TelvenorApplication.getInstance();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.gifview, this);
        this.context = context;
        webView = (WebView) findViewById(R.id.webview_content);
        loadingLayout = (LinearLayout) findViewById(R.id.layout_loading);

        loadingLayout.setVisibility(View.VISIBLE);
        // Bound to the constructing thread's looper, so the download thread can toggle the overlay
        // through it; message 0 shows the overlay, 1 hides it, and other codes are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            loadingLayout.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            loadingLayout.setVisibility(View.GONE);
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };

        webView.setWebViewClient(new WebViewClient() {
            // Reset at each page start and set by any load error, so onPageFinished judges only
            // the current page.
            boolean hasError = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same WebView and returns true to mark the
                // navigation as handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (hasError) {
                    view.setVisibility(GONE);
                } else {
                    view.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hasError = false;
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only full progress hides the overlay; earlier progress values leave it as it is.
                if (newProgress == 100) {
                    handler.sendEmptyMessage(1);
                }
                super.onProgressChanged(view, newProgress);
            }

        });

        int dpi = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;

        // Densities other than low, medium and high, such as 320 dpi, keep the MEDIUM default.
        switch (dpi) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                break;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDefaultZoom(zoomDensity);


    }


    public final void loadImage(final String url, boolean fullWidth) {
        // Computed up front because both the cached branch and the download thread use it.
        final String localPath = ImageCache.getCachePath(url);
        if (ImageCache.isCached(url)) {
            // The cached file is referenced through a file URL, so the page never touches the
            // network.
            String newPath = "file://" + localPath;
            // fullWidth chooses an image width of 100% or 60% of the page.
            if (fullWidth) {
                webView.loadDataWithBaseURL(null, "<center><img width=100% src=" + newPath + "></center>",
                        null, "utf-8",
                        null);
            } else {
                webView.loadDataWithBaseURL(null, "<center><img width=60% src=" + newPath + "></center>",
                        null, "utf-8",
                        null);
            }

        } else {
            if (fullWidth) {
                webView.loadDataWithBaseURL(null, "<center><img width=100% src=" + url + "></center>",
                        null, "utf-8",
                        null);
            } else {
                webView.loadDataWithBaseURL(null, "<center><img width=60% src=" + url + "></center>",
                        null, "utf-8",
                        null);
            }
            // The page above already loads the remote image; this thread separately copies it to
            // localPath so later calls take the cached branch.
            new Thread() {
                public void run() {
                    // Shows the overlay; hiding it is left to the progress callback.
                    handler.sendEmptyMessage(0);
                    try {
                        URL downUrl = new URL(url);
                        URLConnection urlConnection = downUrl.openConnection();
                        urlConnection.connect();
                        InputStream bufInputStream = new BufferedInputStream(downUrl.openStream());
                        OutputStream bufOutputStream = new FileOutputStream(localPath);
                        // Copies in 20 KB chunks; read returns -1 at end of stream, and each write
                        // passes the count actually read.
                        byte[] data = new byte[20 * 1024];
                        int i;
                        while ((i = bufInputStream.read(data)) != -1) {
                            bufOutputStream.write(data, 0, i);
                        }
                        bufOutputStream.flush();
                        bufOutputStream.close();
                        bufInputStream.close();
                    } catch (Exception e) {
                        // Network or file failures are only printed; no message is sent, so the
                        // overlay stays as the page's progress leaves it.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

}
