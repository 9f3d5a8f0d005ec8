/*
 * Shows the server's delivery address page in a WebView, signed in through auth headers. onCreate
 * sets the layout, and initViews then finds the views and calls setupWebViews. That method
 * refreshes the token first, and only on success sets up the WebView and loads the address URL
 * with the language, a dark mode flag and the headers. The static mContext lets the static
 * MyWebViewClient build headers again for links on the app host. The back key walks the WebView
 * history, and the toolbar's navigation button returns to SettingsActivity after a short delay.
 */
package com.bravonor.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Locale;
import java.util.Map;

/**
 * Deprecation warnings are silenced for calls such as setAppCacheEnabled and the no-argument
 * Handler constructor.
 */
@SuppressWarnings({"deprecation", "unused"})
public class DeliveryAddressActivity extends AppCompatActivity {

    private static final String TAG = "DeliveryAddressActivity";

    private Toolbar mToolbar;

    // Static so that the static MyWebViewClient can read it; it holds whichever instance ran
    // onCreate most recently.
    private static Context mContext;

    private WebView mWebView;

    private ProgressBar mProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any link is followed, because MyWebViewClient passes it to
        // getHeadersAuth.
        mContext = this;

        setContentView(R.layout.activity_delivery_address); // Int layout activity

        // Order matters here. The finds in initViews need the layout from setContentView, and
        // setOnListener dereferences mToolbar, which initViews assigns.
        initViews(); // Init views

        setOnListener(); // Set listener

    }

    public void initViews() {


        mToolbar = findViewById(R.id.toolbar);

        mWebView = findViewById(R.id.web_view);

        mProgressBar =  findViewById(R.id.process_bar);

        setupWebViews();
    }

    ///Setup WebViews
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebViews(){
        // The WebView clients, settings and first load are all set only inside onSuccess, so the
        // page is requested with headers taken after the refresh. On error nothing is loaded and a
        // dialog is shown instead.
        UserUtils.refeshTokenFirebase(this, new MyCallback() {
            @Override
            public void onSuccess() {
                mWebView.setWebViewClient(new MyWebViewClient());
                mWebView.setWebChromeClient(new MyWebChromeClient());
                mWebView.getSettings().setAppCacheEnabled(true);

                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true); // Default webView not support javascript

                webSettings.setDomStorageEnabled(true); // Enable local storage in webview.
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                // The 0 to 100 range matches the newProgress values that WebChromeClient reports,
                // and starting at 10 shows movement before the first callback arrives.
                mProgressBar.setMax(100);
                mProgressBar.setProgress(10);
                String code = new PrefManager(DeliveryAddressActivity.this).getString("app_language_code","");

                // A missing or empty saved code falls back to the device language. For example, a
                // saved "" on an English device gives "en".
                if (TextUtils.isEmpty(code))
                {
                    code = Locale.getDefault().getLanguage();
                }


                String url;
                 // The night bits of uiMode are masked out and compared, so only an explicit night
                 // setting gives dark_mode=true.
                 if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                {
                    // For lang "en" this gives the address URL followed by
                    // ?view=stolist&lang=en&dark_mode=true, and the else branch differs only in
                    // false.
                    url = AppConfig.URL_UPDATE_DELIVERY_ADDRESS+"?view=stolist&lang="+code+"&dark_mode=true";
                }
                else
                {
                    url = AppConfig.URL_UPDATE_DELIVERY_ADDRESS+"?view=stolist&lang="+code+"&dark_mode=false";

                }

                Map<String, String> headers = UserUtils.getHeadersAuth(DeliveryAddressActivity.this);
                mWebView.loadUrl(url,headers);
            }

            @Override
            public void onError(String message) {
                AppUtils.showDialogRefeshTokenFailed(DeliveryAddressActivity.this);
            }
        });

        // Detect when the back button is pressed
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of a back press is acted on. It returns true to consume
                // it while the WebView has history, and otherwise returns false so the activity
                // handles back as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        // Let the webview go back
                        webView.goBack();
                        return true;

                    }
                }
                return false;
            }
        });
    }

    public void setOnListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The Handler runs on the calling thread's looper, the main thread here, and
                // starts the activity DELAY_EFFECT milliseconds later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(DeliveryAddressActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so back from
                        // SettingsActivity does not return to it.
                        finish();
                    }
                }, AppConfig.DELAY_EFFECT);

            }
        });

    }


    // Being static, this class holds no reference to the activity, which is why it reads the
    // static mContext.
    private static class MyWebViewClient extends WebViewClient {

        /**
         * Returning true cancels the WebView's own load, so every link is reloaded by hand.
         * App-host links get fresh auth headers, and all other links load without them.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (isAppHost(url)) {
                Map<String, String> headers = UserUtils.getHeadersAuth(mContext);
                view.loadUrl(url,headers);
            } else {
                view.loadUrl(url);
            }
            return true;

        }

        private static boolean isAppHost(String url) {
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(AppConfig.URL_UPDATE_DELIVERY_ADDRESS);
            return target.getHost() != null
                    && target.getHost().equalsIgnoreCase(base.getHost())
                    && "https".equalsIgnoreCase(target.getScheme());
        }

    }

    // An inner, non-static class, so that it can reach mProgressBar on the activity.
    private class MyWebChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

}
