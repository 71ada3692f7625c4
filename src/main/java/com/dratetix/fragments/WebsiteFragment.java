/*
 * Shows the account web portal in an embedded WebView with JavaScript on, picking the page from
 * the registration state in shared preferences. init chooses a sign-in, sign-up or action page
 * when a connection exists, or shows a dialog and a no-internet message instead.
 * MyAppWebViewClient keeps every followed link inside the same view and shows the progress bar
 * while each page loads.
 */
package com.dratetix.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratetix.R;
import com.dratetix.SosApplication;
import com.dratetix.common.Utils;
import com.dratetix.common.WriteLog;
import com.dratetix.views.MainActivity;

public class WebsiteFragment extends Fragment {
    private String websiteUrl;
    private WebView wvWebsite;
    private View view;
    private ProgressBar progressBar;
    private TextView tvMessage;

    public WebsiteFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_website, null);
        init();
        return view;
    }

    private void init() {
        ((MainActivity) getActivity()).setToolbarText(getString(R.string.page_website));
        wvWebsite = (WebView) view.findViewById(R.id.fragment_website_wvwebsite);
        progressBar = (ProgressBar) view.findViewById(R.id.fragment_website_progressbar);
        tvMessage = (TextView) view.findViewById(R.id.fragment_website_tvmessage);
        wvWebsite.getSettings().setJavaScriptEnabled(true);
        wvWebsite.setWebViewClient(new MyAppWebViewClient());
        if (Utils.isInternetAvail(getActivity())) {
            // Registered users get the signin path followed by account id, Android id and contact
            // with country code, separated by slashes.
            if (SosApplication.getInstance().getSharedPreferences().getBoolean("PREF_ISREGISTER", false)) {
                websiteUrl = "https://app.alertportal.example/" + "signin/"
                        + SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", "") + "/" +
                        SosApplication.getInstance().getAndroid_id() + "/" +
                        SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", "");
                wvWebsite.loadUrl(websiteUrl);
                WriteLog.E(WebsiteFragment.class.getSimpleName(), websiteUrl);

            } else {
                // Unregistered users get the signup path with the same three parts, unless the
                // stored action is login, compared without regard to case.
                if (!SosApplication.getInstance().getSharedPreferences().getString("PREF_ACTION", "").equalsIgnoreCase("login")) {
                    websiteUrl = "https://app.alertportal.example/" + "signup/"
                            + SosApplication.getInstance().getSharedPreferences().getString("PREF_ACCOUNT_ID", "") + "/" +
                            SosApplication.getInstance().getAndroid_id() + "/" +
                            SosApplication.getInstance().getSharedPreferences().getString("PREF_CONTACTWITHCOUNTRYCODE", "");
                    wvWebsite.loadUrl(websiteUrl);
                } else {
                    // For a login action the stored action and parameter are appended directly to
                    // the base, with no separator added between them.
                    websiteUrl = "https://app.alertportal.example/" +
                            SosApplication.getInstance().getSharedPreferences().getString("PREF_ACTION", "") +
                            SosApplication.getInstance().getSharedPreferences().getString("PREF_PARAM", "");
                    wvWebsite.loadUrl(websiteUrl);
                    WriteLog.E(WebsiteFragment.class.getSimpleName(), websiteUrl);
                }
            }
            // Only one of the page and the message is visible at a time.
            wvWebsite.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.GONE);
        } else {
            Utils.displayDialogNormalMessage(getString(R.string.app_name), getString(R.string.alert_no_internet), getActivity());
            wvWebsite.setVisibility(View.GONE);
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(getString(R.string.alert_no_internet));
        }
    }

    /**
     * Both page callbacks run for each load, including those started from
     * shouldOverrideUrlLoading, so the bar shows from the start to the finish of every page.
     */
    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded into this WebView, and returning true tells it the app handled
            // the URL, so no other app is launched.
            wvWebsite.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }
}
