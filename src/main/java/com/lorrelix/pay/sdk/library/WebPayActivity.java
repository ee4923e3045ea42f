/*
 * Shows a payment page in a WebView and turns its outcome into an activity result. onCreate
 * requires a pay URL and a JavaScript bridge name from the Intent, builds the WebView, exposes a
 * BackForWeixin object under that name and loads the URL with itself as Referer. The page reports
 * through payResult, which stores error_code and result_msg in a result Intent, sets RESULT_OK and
 * finishes; load errors and the back key end there too. Links on the pay URL's host stay in the
 * WebView, others go to ACTION_VIEW.
 */
package com.lorrelix.pay.sdk.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.abc.def.ghi.Utils;
import com.lorrelix.pay.sdk.library.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebPayActivity extends Activity {

    /**
     * Extra names for the code and message that payResult puts in the result Intent.
     */
    private static final String ERROR_CODE_KEY = "error_code";
    private static final String RESULT_MSG_KEY = "result_msg";
    public static final String EXTRA_JS_BIND = "extra_js_bind";

    /**
     * Codes sent under error_code: 0 for success, -1 for a page load error, -2 for a cancel.
     */
    private static final int RESULT_SUCCESS = 0;

    private static final int RESULT_FAILED = -1;

    private static final int RESULT_CANCELED = -2;

    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout webViewContainer;
    private TextView errorMsgView;
    public static final String EXTRA_PAY_URL = "extra_pay_url";
    private String jsBindName;
    private BackForWeixin bridge;
    /**
     * Set only by payResult. Non-null means a result has already been reported.
     */
    private Intent resultIntent;
    /**
     * True after openExternalUrl started an app for a non-http URL. It makes back and backKeydown
     * report success instead of cancel.
     */
    private boolean launchedExternal;

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. It reports a result and closes only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // A reported result or an external launch counts as success when the user leaves;
            // anything else is reported as a cancel.
            if (resultIntent != null || launchedExternal) {
                bridge.payResult(RESULT_SUCCESS, "succeed payment!");
            } else {
                bridge.payResult(RESULT_CANCELED, "user canceled");
            }
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("" + BadamSdk.getInstance());
        setContentView(R.layout.activity_web_pay);
        String payUrl = getIntent().getStringExtra(EXTRA_PAY_URL);
        jsBindName = getIntent().getStringExtra(EXTRA_JS_BIND);

        // Both extras are mandatory. Missing either one throws a RuntimeException before the
        // WebView is built.
        if (TextUtils.isEmpty(payUrl) || TextUtils.isEmpty(jsBindName)) {
            throw new RuntimeException("Pay url can't be empty.");
        }
        progressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        webViewContainer = (FrameLayout) findViewById(R.id.webView_container);
        errorMsgView = (TextView) findViewById(R.id.error_msg);

        initWebView();
        // The pay URL itself is sent as the Referer header of the first request.
        Map<String, String> header = new HashMap<>();
        header.put("Referer", payUrl);
        webView.loadUrl(payUrl, header);
    }

    @Override
    protected void onDestroy() {
        // webView stays null when initWebView returns early, hence the check.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private class BackForWeixin {
        @JavascriptInterface
        public void backKeydown() {
            // Back key raised by the page: it reports success if an external app was launched,
            // otherwise a cancel, both through payResult.
            payResult(launchedExternal ? RESULT_SUCCESS : RESULT_CANCELED, "fetch service!");
        }

        @JavascriptInterface
        public void payResult(int code, String msg) {
            // Sets RESULT_OK whatever the code, so the caller learns the real outcome from
            // error_code; for example, a cancel arrives as RESULT_OK with -2.
            resultIntent = new Intent();
            resultIntent.putExtra(ERROR_CODE_KEY, code);
            resultIntent.putExtra(RESULT_MSG_KEY, msg);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    private void initWebView() {
        if (getApplicationContext() == null) {
            return;
        }
        webView = new WebView(getApplicationContext());
        webViewContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        // With caching, DOM storage and databases off, and LOAD_NO_CACHE, every load fetches fresh
        // content.
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setMinimumFontSize(16);
        // 支持 js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        String ua = webSettings.getUserAgentString();
        webSettings.setUserAgentString(ua + " For IAppPay");
        webSettings.setAllowContentAccess(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Mixed content mode exists only from API 21, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        bridge = new BackForWeixin();
        try {
            // A registration failure is only logged. The page then still loads but has no bridge
            // to report through.
            webView.addJavascriptInterface(bridge, jsBindName);
        } catch (Exception e) {
            Logger.error(e);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成的时候隐藏掉进度条
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                Log.d("tag", url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 页面开始加载的时候显示进度条
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                progressBar.setVisibility(View.GONE);
                webViewContainer.setVisibility(View.GONE);
                errorMsgView.setVisibility(View.VISIBLE);
                errorMsgView.setText(description + "\n请返回重新尝试!");
                // Any reported load error replaces the WebView with the error text and reports -1,
                // which also finishes the activity.
                bridge.payResult(RESULT_FAILED, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels the request on every certificate error, so such a page does not load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Empty URLs are ignored. Because true is returned below, the WebView never
                // navigates by itself: each URL is either loaded here or sent out.
                if (!TextUtils.isEmpty(url)) {
                    String payHost = Uri.parse(getIntent().getStringExtra(EXTRA_PAY_URL)).getHost();
                    // Only hosts are compared, so a link to any path or scheme on the pay URL's
                    // host stays in the WebView. TextUtils.equals also treats two null hosts as
                    // equal.
                    if (TextUtils.equals(Uri.parse(url).getHost(), payHost)) {
                        view.loadUrl(url);
                    } else {
                        // 支付页站点以外的链接交给外部应用处理
                        openExternalUrl(url);
                    }
                }
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar != null) {
                    // Mirrors the 0 to 100 load progress onto the bar.
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    private void openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // Only non-http schemes set the flag, and a later http or https launch clears it
            // again. For example, a custom-scheme launch followed by an https link makes back
            // report a cancel.
            launchedExternal = !url.startsWith("http");
        } catch (Exception e) {
            // If startActivity throws, for example because no app handles the scheme, a toast is
            // shown and launchedExternal keeps its old value.
            Utils.showToast(this, "请检查是否安装最新版应用");
        }
    }
}
