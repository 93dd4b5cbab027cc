/*
 * Shows felling-area information in a WebView. The page URL is the felling_area_url string
 * resource with the logged-in user's department id appended as the decode2 parameter. Setup and
 * loading run on every onResume, so returning to the screen reloads the page. With no logged-in
 * user it starts LoginActivity instead and loads nothing. The title bar's left view closes the
 * activity.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.LogUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.widget.TitleBar;

public class CuttingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cutting);
        TitleBar head = findViewById(R.id.head);
        head.setText("伐区信息");
        head.getLeftView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CuttingActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initWebView();
    }

    private void initWebView() {
        LoginUser loginUser = AppContext.getLoginUser();
        // This activity stays in the back stack under the login screen, so onResume runs again on
        // return and retries with whatever user AppContext then holds.
        if(loginUser == null){
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
            return;
        }
        Log.e("vd",loginUser.getDeptId()+"");
        // For example, department id 12 yields the resource URL followed by ?decode2=12.
        String loginUrl = getString(R.string.felling_area_url) + "?decode2=" + loginUser.getDeptId();

        WebView webView = findViewById(R.id.webView);
        //声明WebSettings子类
        WebSettings webSettings = webView.getSettings();
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        //排版适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //刚开始缩放比例设置（响应布局）
        webSettings.setTextZoom(100);
        //支持js
        webSettings.setJavaScriptEnabled(true);
        // App cache, database and DOM storage are switched on so the page can use browser-side
        // storage between loads.
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The load is started before any client is set; the clients set below only handle
        // navigations and callbacks that come after this call.
        webView.loadUrl(loginUrl);
        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        //设置web视图客户端
        webView.setWebViewClient(new WebViewClient(){

            // 页面加载结束
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.i("onPageFinished  " + url);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtils.i("onReceivedError  " );
            }

        });

    }

}
