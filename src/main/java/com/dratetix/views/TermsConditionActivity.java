/*
 * Shows the terms page from the termsncondition_url string in a WebView with JavaScript on. Every
 * followed link stays inside that WebView, and Back steps through its history before closing the
 * screen.
 */
package com.dratetix.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratetix.R;

public class TermsConditionActivity extends AppCompatActivity {

    private WebView wvTermsCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsncondition);
        init();
    }

    private void init() {
        wvTermsCondition = (WebView) findViewById(R.id.activity_termsncondition_wvwebsite);
        wvTermsCondition.getSettings().setJavaScriptEnabled(true);
        wvTermsCondition.loadUrl(getString(R.string.termsncondition_url));
        wvTermsCondition.setWebViewClient(new MyAppWebViewClient());
    }

    @Override
    public void onBackPressed() {
        if (wvTermsCondition.canGoBack()) {
            wvTermsCondition.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            wvTermsCondition.loadUrl(url);
            return true;
        }
    }
}
