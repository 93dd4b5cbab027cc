/*
 * Binds a WebView to a page under the app's assets www folder and to native functions its scripts
 * can call. The constructor installs a pass-through WebViewClient. load registers the default
 * "prompt" function, enables JavaScript, sets a chrome client and loads the page. addFunction
 * wraps each JsFunction in a JsInvoker and exposes it under the function's name.
 */
package com.lorvavo.mobile.gm.web;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorvavo.mobile.gm.action.BaseActivity;

public class WebBridge extends android.webkit.WebViewClient {
    private WebView webView;
    private String url;
    private ProgressDialog dlg;
    private BaseActivity activity;

    public WebBridge(BaseActivity activity, WebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
        // The inner WebViewClient is installed as the client, not this object; its overrides only
        // call super.
        this.webView.setWebViewClient(new WebViewClient());
    }

    public void load() {
        // Functions are added before loadUrl because injected JavaScript objects appear only on
        // the next page load.
        loadDefaultFunction();
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
                //此方法实现移动端调用js的alert会被捕获，我们可以用自己的Alert实现提示也可以进行addFunction与js交互。
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.loadUrl("file:///android_asset/www/" + url);
    }

    private void loadDefaultFunction() {
        addFunction(new JsFunction() {
            @Override
            public String getName() {
                return "prompt";
            }

            @Override
            public Object execute(JsParam param) {
                // Expects a plain string as the first argument. A JSON-looking argument arrives as
                // a JSONObject and fails the cast, and a call with no argument has a null list;
                // JsInvoker catches both and returns null.
                activity.prompt((String)param.getArguments().get(0));
                return null;
            }
        },null);
    }

    public void reload() {
        webView.reload();
    }

    public void addFunction(JsFunction function, JsCallback callback) {
        webView.addJavascriptInterface(new JsInvoker(function, callback),function.getName());
    }

    class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
