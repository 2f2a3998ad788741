/*
 * Base activity that shows one web page in a WebView and swaps in an offline panel when loading
 * fails. Subclasses choose the start URL and whether other links leave the app. onCreate
 * configures the view, installs a WebViewClient that drives the busy state and the failure flag,
 * and starts the first load. The lifecycle methods forward pause, resume and destroy to the
 * WebView.
 */
package com.dalmevik.pasnl.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.R;

abstract public class WebActivity extends PasNLActivity {

    protected WebView mWebView;
    /**
     * Set when a load error arrives and cleared on refresh or navigation; onPageFinished, which
     * also fires after an error, reads it to decide between showing the page and leaving the
     * offline panel up.
     */
    private boolean mHasFailed = false;

    /**
     * True from onCreate until onDestroy; it guards onResume and getWebView once the view has been
     * destroyed.
     */
    private boolean mIsWebViewAvailable;



    protected String getFirstUrl() {
        return "";
    }

    protected boolean getOpenOtherUrlsInBrowser() {
        return true;
    }

    protected boolean isDatabaseAllowed() {
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        mWebView = (WebView)findViewById(R.id.webview);
        findViewById(R.id.bt_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBusy(true);
                mHasFailed = false;
                // Reloads the start URL from scratch; the flag is cleared before this new load can
                // set it again.
                mWebView.loadUrl(Config.localUrl(getFirstUrl()));
            }
        });
        findViewById(R.id.bt_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(settings);
            }
        });

        if (isDatabaseAllowed()) {
            // Web databases are stored in the app's private databases directory.
            final String databasePath = getDir("databases", 0).getPath();
            mWebView.getSettings().setDatabasePath(databasePath);
            mWebView.getSettings().setDatabaseEnabled(true);
        }

        mIsWebViewAvailable = true;

        WebSettings settings = mWebView.getSettings();
        settings.setUserAgentString(Config.getUserAgent(this));
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without a connection, cached copies are used even when stale, and the network is tried
        // only when nothing is cached.
        if (!PasNL.hasConnection(this, true)) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mHasFailed = false;
                // When the hook allows external opening, only a URL equal to getFirstUrl() stays
                // in this view; returning true stops the WebView from loading the link itself.
                if (!getFirstUrl().equals(url) && getOpenOtherUrlsInBrowser()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setBusy(false);
                if (!mHasFailed) {
                    mWebView.setVisibility(View.VISIBLE);
                    findViewById(R.id.vg_offline).setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Intent settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Hides the settings button and its divider when no activity on the device answers
                // the wireless settings intent.
                if (getPackageManager().queryIntentActivities(settings, 1 << 16).size() == 0) {
                    findViewById(R.id.divider).setVisibility(View.GONE);
                    findViewById(R.id.bt_settings).setVisibility(View.GONE);
                }
                findViewById(R.id.vg_offline).setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mHasFailed = true;
            }
        });

        // The first load starts here, and onPageFinished later clears the busy state.
        mWebView.loadUrl(Config.localUrl(getFirstUrl()));
        setBusy(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        if (mIsWebViewAvailable) mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mIsWebViewAvailable = false;

        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    public WebView getWebView() {
        // Returns null after onDestroy so callers never reach a destroyed view.
        return mIsWebViewAvailable ? mWebView : null;
    }
}
