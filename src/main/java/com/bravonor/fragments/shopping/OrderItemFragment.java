/*
 * Shows the order page of one shopping list in a WebView, with a progress bar following the load.
 * The page is loaded with auth headers once a Firebase token refresh succeeds, and its URL gets
 * view, language and dark-mode query values taken from the saved language and the night-mode
 * setting. MyWebViewClient handles every navigation itself: pages on the order server's host and
 * scheme get the auth headers again, while share-order links make the page hand over its order
 * link, which is then copied, shared or opened as the URL's action says. BACK walks the WebView
 * history, and the toolbar's navigation button returns to the list's own screen.
 */
package com.bravonor.fragments.shopping;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Locale;
import java.util.Map;

public class OrderItemFragment extends Fragment {

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Static so the inner MyWebViewClient can read it through the class; set in onActivityCreated
     * and used for auth headers on in-page navigations to the order server.
     */
    private static Context mContext;
    private Toolbar mToolbar;

    PrefManager prefManager;

    /**
     * Read from the arguments; its id picks both the order URL and the host that isOrderServerUrl
     * treats as the order server.
     */
    private ShoppingList mShoppingList;

    /**
     * The system makes the fragment anew with this one, after a rotation or a process restore.
     */
    public OrderItemFragment() {
    }

    /**
     * The list is kept in the arguments, so a fragment that the system makes anew has it too.
     */
    public OrderItemFragment(ShoppingList shoppingList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(AppUtils.BUNDLE_KEY_SHOPPING_LIST, shoppingList);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_item, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, as with the
        // no-argument constructor used other than by the system.
        mShoppingList = (ShoppingList) requireArguments().getSerializable(AppUtils.BUNDLE_KEY_SHOPPING_LIST);
        mContext = getContext();
        prefManager = new PrefManager(getContext());
        initViews();
        setOnListener();
        // ADJUST_RESIZE on the activity's window shrinks the layout when the soft keyboard opens,
        // so fields in the page stay in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);

        mWebView = getView().findViewById(R.id.web_view);
        mProgressBar = getView().findViewById(R.id.process_bar);
        // A maximum of 100 matches the 0 to 100 progress that WebChromeClient reports.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        setupWebViews();
    }

    private void setupWebViews() {
        UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
            @Override
            public void onSuccess() {
                // The user may have left the screen before the token came back.
                if (!isAdded()) return;
                mWebView.setWebViewClient(new MyWebViewClient());
                mWebView.setWebChromeClient(new MyWebChromeClient());

                mWebView.getSettings().setAppCacheEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);

                mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                // An empty saved code falls back to the device's language, e.g. "en".
                String currentLanguageCode = prefManager.getString("app_language_code", "");
                if (TextUtils.isEmpty(currentLanguageCode)) {
                    currentLanguageCode = Locale.getDefault().getLanguage();
                }

                String darkMode;
                String priorityViewMode = "";
                // Only UI_MODE_NIGHT_YES sets dark_mode=true. Example URL: the order URL followed
                // by "?view=bravonor&lang=en&dark_mode=false". The query starts with '?', so the
                // base URL is expected to carry no query of its own.
                int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                String urlOrderItems;
                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        darkMode = "true";
                        priorityViewMode = "?view=stolist&lang=" + currentLanguageCode + "&dark_mode=" + darkMode;
                        urlOrderItems = AppConfig.getUrlOrderItems(mShoppingList.getId()) + priorityViewMode;
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        darkMode = "false";
                        priorityViewMode = "?view=stolist&lang=" + currentLanguageCode + "&dark_mode=" + darkMode;
                        urlOrderItems = AppConfig.getUrlOrderItems(mShoppingList.getId()) + priorityViewMode;
                        break;
                }

                // These headers go with the first load only; later loads get them from
                // MyWebViewClient.
                Map<String, String> headers = UserUtils.getHeadersAuth(getContext());
                mWebView.loadUrl(urlOrderItems, headers);
            }

            @Override
            public void onError(String error) {
                AppUtils.showDialogRefeshTokenFailed(getContext());
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // With history, BACK goes one page back and is consumed; without it,
                            // false lets the event pass on to other handlers.
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true at the end means the WebView never loads a URL on its own; every
            // navigation other than a share-order link is loaded here.
            if (!url.contains("https://orders.example/share/order/?id")) {
                if (isOrderServerUrl(url)) {
                    // Auth headers are sent only when host and scheme match the order server;
                    // other sites get a plain load.
                    view.loadUrl(url, UserUtils.getHeadersAuth(OrderItemFragment.mContext));
                } else {
                    view.loadUrl(url);
                }
            } else {
                // Read the order link from the page, then act on it by the URL's action
                mWebView.evaluateJavascript("(function() { return $('#order_link').text();})();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The script result arrives JSON-encoded, so a string comes wrapped in
                        // quotes; dropping the first and last characters turns "\"abc\"" into abc,
                        // while escapes inside are kept.
                        String orderLink = s.substring(1, s.length() - 1);

                        // The action is matched in the order copy, share, view; a URL with none of
                        // them does nothing.
                        if (url.contains("action=copy")) {
                            copyLink(orderLink);
                        } else if (url.contains("action=share")) {
                            shareLink(orderLink);
                        } else if (url.contains("action=view")) {
                            openBrowser(orderLink);
                        }
                    }
                });
            }

            return true;
        }

    }

    /**
     * Compares only the host, ignoring case, and the scheme with the base order URL; path, port
     * and query are ignored, so an http page on the same host gives false against an https base,
     * and a base with no host always gives false.
     */
    private boolean isOrderServerUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.getUrlOrderItems(mShoppingList.getId()));
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && TextUtils.equals(base.getScheme(), target.getScheme());
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setOnListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // After AppConfig.DELAY_EFFECT milliseconds, hands the same list back to
                        // AppUtils to show its screen.
                        AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList);
                    }
                }, AppConfig.DELAY_EFFECT);
            }
        });
    }

    private void openBrowser(String orderItemLink) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(orderItemLink));
            requireActivity().startActivity(intent);
        } catch (Exception e) {
            // Any failure to start, such as ActivityNotFoundException when no app handles the
            // link, is only logged.
            Log.e("", e.getMessage());
        }
    }

    private void copyLink(String orderItemLink) {
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the app name and holds the link as plain text.
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), orderItemLink);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), getString(R.string.toast_msg_copy_board_sucess), Toast.LENGTH_SHORT).show();
    }

    private void shareLink(String orderItemLink) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, orderItemLink);
        sendIntent.setType("text/plain");
        // The chooser, titled by abc_share, asks the user to pick an app each time.
        Intent shareIntent = Intent.createChooser(sendIntent, getResources().getText(R.string.abc_share));
        startActivity(shareIntent);
    }

}
