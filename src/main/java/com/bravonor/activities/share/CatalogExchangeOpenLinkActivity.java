/*
 * Opens a shared catalog link: it reads a share code from the launching intent, shows the
 * catalog's web page in a WebView, and fetches the catalog's details from the server on a worker
 * thread. Those details become a candidate new shopping list, placed at index 0 of myLists ahead
 * of the user's existing lists, and the add button offers all of them in a picker. After the user
 * picks a target list, and possibly accepts a currency change or an address override, the exchange
 * is posted to the server. A 201 reply saves or updates the list locally, runs a sync and opens
 * MainActivity on that list, while login, network and server problems end in dialogs, several of
 * which close the activity.
 */
package com.bravonor.activities.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.SignInActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.network.NetworkHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogExchangeOpenLinkActivity extends AppCompatActivity {

    private Activity mActivity;
    private Toolbar mToolbar;
    private WebView mWebView;
    private Button mBtnAdd;
    private ProgressBar mProgressBar;

    private Context mContext;
    /**
     * Share code taken from the "code_share" intent extra; it is appended to both the web page URL
     * and the catalog info URL.
     */
    private String mCodeShare;
    private ShoppingListHelper mShoppingListHelper;
    /**
     * Filled by loadInfoCodeShare: index 0 is always listAsCatalogInfo, the candidate new list,
     * and the following entries are the user's existing lists, so spinner positions map one to one
     * onto this list.
     */
    private ArrayList<ShoppingList> myLists = new ArrayList<>();
    private PrefManager prefManager;

    /**
     * Starts as an empty placeholder whose listId is null, so the add button does nothing until
     * the worker thread in loadInfoCodeShare replaces it with the parsed server reply.
     */
    private CatalogInfo catalogInfo;
    /**
     * Candidate new list built from the catalog details; it is only written to the local database
     * after the server accepts the exchange.
     */
    private ShoppingList listAsCatalogInfo;
    /**
     * Target list chosen in the picker; until a choice is made it is an empty placeholder, and its
     * id is what openBravonorApp passes to MainActivity.
     */
    private ShoppingList listSelectedToImport;

    private static final String TAG = CatalogExchangeOpenLinkActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_open_link_exchange);
        // The database is opened here because the shopping list and user helpers used later read
        // and write it.
        DatabaseClient databaseClient = new DatabaseClient(this);
        if (!databaseClient.isDatabaseOpen())
            databaseClient.openDataBase();
        mContext = this;
        mActivity = this;
        prefManager = new PrefManager(this);
        mShoppingListHelper = new ShoppingListHelper(this);
        catalogInfo = new CatalogInfo();
        listAsCatalogInfo = new ShoppingList();
        listSelectedToImport = new ShoppingList();

        // A missing extra gives null, which StringUtils.isNotEmpty treats like an empty string, so
        // it falls into the error dialog branch below.
        mCodeShare = getIntent().getStringExtra("code_share");

        setupViews();

        if (NetworkHelper.isConnectedToNetwork(this)){
            if (StringUtils.isNotEmpty(mCodeShare)){
                // Login is checked before the catalog info is fetched and before the add button
                // gets its listener, but the web page below loads whether or not the user is
                // logged in.
                checkLogin();
                // The web page loads even when the user is not logged in, so the catalog can still
                // be viewed behind the login dialog.
                setupWebView();
            } else {
                // show dialog error
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.dialog_msg_error));
                builder.setCancelable(false);
                // This OK only dismisses the dialog; unlike most other error dialogs here it does
                // not finish the activity.
                builder.setNeutralButton("OK", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            }
        } else {
            showDialogRequireInternet();
        }
    }

    private void setOnListener(){
        // The button click walks a fixed chain: currency check, then list picker, then an optional
        // address warning, then the server request.
        mBtnAdd.setOnClickListener(v -> {
            // An empty listId means the catalog info has not loaded or could not be parsed, so
            // clicks are ignored until it has.
            if (!TextUtils.isEmpty(catalogInfo.getListId())){
                if (!TextUtils.equals(catalogInfo.getCurrency(), UserUtils.getCurrencyCode(mContext))) {
                    // Mode 2 catalogs skip the currency check, as they also skip every location
                    // check elsewhere in this class; any other mode with a currency different from
                    // the user's must go through showDialogNeedUpdateCurrency first.
                    if (catalogInfo.getMode() != 2) {
                        showDialogNeedUpdateCurrency();
                        return;
                    }
                }
                showDialogAddCatalogExchange();
            }
        });

        mToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_close){
                // Closing from the toolbar goes to MainActivity with the current
                // listSelectedToImport id, which is still the empty placeholder's if no list has
                // been picked.
                openBravonorApp();
            }
            return false;
        });
    }

    private void showDialogNeedUpdateCurrency(){
        // convert currency Code to Currency Symbol
        // EX: VND -> VND(đ)
        String nameCurrencyVendor = catalogInfo.getCurrency();
        // The two arrays are read as parallel: the symbol at index i belongs to the code at index
        // i, so both resources must keep the same order and length.
        String[] sharedCurrenciesCode = getResources().getStringArray(R.array.currency_code);
        String[] sharedCurrenciesSymbol = getResources().getStringArray(R.array.currency_symbol);
        // When the catalog currency matches no code, the label stays the bare code, for example an
        // unlisted code is shown as is without a symbol.
        for (int i = 0; i < sharedCurrenciesCode.length; i++){
            if (TextUtils.equals(catalogInfo.getCurrency(), sharedCurrenciesCode[i])){
                nameCurrencyVendor = sharedCurrenciesCode[i] + "(" + sharedCurrenciesSymbol[i] + ")";
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(
                R.string.catalog_dialog_msg_different_currency,
                catalogInfo.getAuthorName(),
                nameCurrencyVendor);
        builder.setTitle(getString(R.string.dialog_til_warning));
        builder.setMessage(msg);
        builder.setCancelable(false);
        // Accepting changes both the stored app preference and the user record to the catalog's
        // currency, then continues to the list picker; if any step throws, the stack trace is
        // printed and the picker is not shown.
        builder.setPositiveButton(getString(R.string.abc_update), (dialog, which) -> {
            dialog.dismiss();
            UserProfile account;
            try {
                UserHelper userHelper = new UserHelper(mContext);
                prefManager.putString("app_currency_code", catalogInfo.getCurrency());
                account = userHelper.getUserByEmail(UserUtils.getCurrentUserEmail());
                account.setCurrency(catalogInfo.getCurrency());
                userHelper.update(account);
                // next
                showDialogAddCatalogExchange();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Refusing the currency change ends the whole flow by closing the activity.
        builder.setNeutralButton(getString(R.string.abc_cancel), (dialog, which) -> finish());
        builder.create().show();
    }

    public void openBravonorApp(){
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("EXTRA_LIST_ID", listSelectedToImport.getId());
        intent.putExtra("EXTRA_OPEN_VIEW_CATALOG", true);
        // NEW_TASK is added because the activity may have been opened from a link outside the
        // app's own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void checkLogin() {
        // Only a logged-in user gets the catalog info request and the button listeners; otherwise
        // the login dialog decides whether to open sign in or close.
        if (UserUtils.isLogined()){
            loadInfoCodeShare();
            setOnListener();
        } else {
            showDialogRequireLogin();
        }
    }

    private void setupViews() {
        mBtnAdd = findViewById(R.id.btn_add);
        mWebView = findViewById(R.id.web_view);
        mProgressBar = findViewById(R.id.process_bar);
        mToolbar = findViewById(R.id.toolbar);
    }

    private void showDialogAddCatalogExchange() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View viewInflated = null;
        LayoutInflater inflater = getLayoutInflater();
        // The dialog layout holds the spinner that lists the possible target lists.
        viewInflated = inflater.inflate(R.layout.dialog_open_link_invite, null);

        Spinner spinner = viewInflated.findViewById(R.id.spinner);
        ArrayList<String> listLabelShoppingList = new ArrayList<>();
        // Labels are built in myLists order so the selected spinner position can be used directly
        // as an index into myLists.
        for (int i = 0; i < myLists.size(); i++) {
            if (i == 0) // it is list as info catalog
                listLabelShoppingList.add(getString(R.string.catalog_lbl_new_list, catalogInfo.getName()));
            else
                listLabelShoppingList.add(myLists.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listLabelShoppingList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        builder.setView(viewInflated);
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("OK", (dialog, which) -> {
            int indexPosition = spinner.getSelectedItemPosition();

            // Position 0 is the candidate new list, which needs no location check because it
            // already carries the catalog's own address when the mode is not 2.
            if (indexPosition == 0) {
                listSelectedToImport = listAsCatalogInfo;
                addCatalogExchangeToList();
            } else {
                listSelectedToImport = myLists.get(indexPosition);
                // check location of listSelectedToImport
                if ((catalogInfo.getMode() != 2)
                        && (listSelectedToImport.getLongitude() == 0)
                        && (listSelectedToImport.getLatitude() == 0)) {
                    // show warning when location of list which will be imported has not valid
                    showDialogWarningOverrideAddress();
                } else {
                    addCatalogExchangeToList();
                }
            }
        });
        builder.create().show();
    }

    private void showDialogWarningOverrideAddress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.catalog_dialog_msg_override_address_warning);
        builder.setPositiveButton("OK", (dialog, which) -> addCatalogExchangeToList());
        // Cancelling the warning reopens the picker rather than closing, so the user can choose a
        // different list.
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> showDialogAddCatalogExchange());
        builder.create().show();
    }

    public void addCatalogExchangeToList() {
        // The auth token is refreshed before every exchange request, and the request headers are
        // built only after that succeeds.
        UserUtils.refeshTokenFirebase(mContext, new MyCallback() {
            @Override
            public void onSuccess() {
                JSONObject jBody = new JSONObject();
                // If any put fails, the stack trace is printed and the body is still sent with
                // only the keys added so far.
                try {
                    jBody.put("userId", UserUtils.getCurrentUserEmail());
                    // For the new list this id was generated locally in createListAsInfoCatalog
                    // and does not exist in the database yet.
                    jBody.put("listId", listSelectedToImport.getId());
                    jBody.put("authorEmail", catalogInfo.getAuthorId());
                    jBody.put("authorListId", catalogInfo.getListId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                new Thread(() -> {
                    // The POST runs off the UI thread; only the response code is kept, and a null
                    // connection leaves the result without a status.
                    HttpURLConnection conn = HttpConnectionClient.post(
                            AppConfig.getUrlApiAddCatalog(UserUtils.getCurrentUserEmail()),
                            new HashMap<>(), jBody.toString(), UserUtils.getHeadersAuth(mContext));
                    JSONObject result = new JSONObject();
                    if (conn != null) {
                        try {
                            result.put("status", conn.getResponseCode());
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The result is handled back on the UI thread because each branch shows a
                    // dialog or touches views.
                    runOnUiThread(() -> {
                        try {
                            if (result.has("status")) {
                                int status = result.getInt("status");
                                // 201 first writes the local change and then syncs, so the sync
                                // sees the new or updated list.
                                if (status == 201) { // CREATED - thành công
                                    updateListAddedCatalog();
                                    performSync();
                                } else if (status == 202) {
                                    showDialogExistCatalogEx();
                                } else {
                                    // Any other code, a missing status or a failure reading it all
                                    // end in showDialogError, which closes the activity.
                                    showDialogError();
                                }
                            } else {
                                showDialogError();
                            }
                        } catch (Exception e) {
                            showDialogError();
                        }
                    });

                }).start();
            }

            @Override
            public void onError(String errMsg) {
                AppUtils.showDialogRefeshTokenFailed(mContext);
            }
        });
    }

    private void updateListAddedCatalog() {
        // Ids are compared with myLists.get(0) to tell whether the chosen list is the candidate
        // new list; that list is created locally only now, after the server has accepted it.
        if (listSelectedToImport.getId().equals(myLists.get(0).getId())) { // if it is list as info catalog
            // save listAsCatalogInfo into SQLite
            mShoppingListHelper.create(listSelectedToImport);
        } else {
            // An existing list takes the catalog's address and coordinates only when the catalog
            // is not mode 2, the catalog has a non-zero latitude and longitude, and the list's own
            // latitude and longitude are both 0; for example a catalog at 10.5, 106.5 and a list
            // at 0, 0 gives the list 10.5, 106.5.
            if (((catalogInfo.getMode() != 2)
                    && (catalogInfo.getLatitude() != 0)
                    && (catalogInfo.getLongitude() != 0))

                    && ((listSelectedToImport.getLatitude() == 0)
                    && (listSelectedToImport.getLongitude() == 0))
            ) {
                // update address and location into info of listSelectedToImport in SQlite
                listSelectedToImport.setAddress(catalogInfo.getAddress());
                listSelectedToImport.setLongitude(catalogInfo.getLongitude());
                listSelectedToImport.setLatitude(catalogInfo.getLatitude());
                mShoppingListHelper.update(listSelectedToImport);
            }
        }
    }

    /**
     * Must run after catalogInfo holds the parsed reply, because every field here is copied from
     * it.
     */
    private void createListAsInfoCatalog() { // convert to object ShoppingList
        listAsCatalogInfo.setId(mShoppingListHelper.generateId());
        listAsCatalogInfo.setName(catalogInfo.getName());
        // Mode 2 catalogs leave the new list without an address or coordinates.
        if (catalogInfo.getMode() != 2) {
            listAsCatalogInfo.setAddress(catalogInfo.getAddress());
            listAsCatalogInfo.setLongitude(catalogInfo.getLongitude());
            listAsCatalogInfo.setLatitude(catalogInfo.getLatitude());
        }
        listAsCatalogInfo.setTypeSort(DefinitionSchema.VALUE_SORT_BY_CATEGORY);
        // A non-empty map string is converted to bytes for the store map; an empty or null one
        // clears it.
        if (!TextUtils.isEmpty(catalogInfo.getMap())) {
            listAsCatalogInfo.setStoreMap(AppUtils.convertStringToBytes(catalogInfo.getMap()));
        } else {
            listAsCatalogInfo.setStoreMap(null);
        }
    }

    private void setupWebView() {
        String urlSendListView = "";
        // The page language is the app's stored language code, falling back to the device locale's
        // language when none is stored.
        String lang = prefManager.getString("app_language_code", "");
        if (TextUtils.isEmpty(lang)) lang = Locale.getDefault().getLanguage();
        // The night bits of the UI mode decide the dark_mode flag, so the web page matches the app
        // theme; for example code "abc", language "en" and night mode give the base URL followed
        // by "abc&view=stolist&lang=en&dark_mode=true".
        if ((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            urlSendListView = AppConfig.URL_SHARE_CATALOG + mCodeShare + "&view=stolist&lang=" + lang + "&dark_mode=true";
        } else {
            urlSendListView = AppConfig.URL_SHARE_CATALOG + mCodeShare + "&view=stolist&lang=" + lang + "&dark_mode=false";
        }
        Log.d(TAG, "Load url: " + urlSendListView);
        mWebView = findViewById(R.id.web_view);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // WebChromeClient reports progress from 0 to 100, so the bar's maximum is set to match.
        mProgressBar.setMax(100);
        mWebView.loadUrl(urlSendListView);
        mWebView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are handled, so one back press steps back only once rather than
            // on both down and up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WebView webView = (WebView) v;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // When the page has history, back navigates within it and consumes the
                        // event; otherwise false lets the activity handle back normally.
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        break;
                }
            }

            return false;
        });
    }

    private void loadInfoCodeShare() {
        try {
            // The spinner dialog is non-cancellable and is dismissed by the worker thread once the
            // request returns.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_msg_processing));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The catalog info GET runs off the UI thread; a null connection leaves the
                    // result without a status and leads to the error dialog.
                    HttpURLConnection conn = HttpConnectionClient.get(
                            AppConfig.getUrlInfoCatalog(mCodeShare), new HashMap<>());
                    progressDialog.dismiss();
                    JSONObject result = new JSONObject();
                    if (conn != null) {
                        try {
                            // The status is recorded before parsing, so the UI branch below
                            // follows the HTTP code even when parsing of a 200 reply throws.
                            result.put("status", conn.getResponseCode());
                            if (conn.getResponseCode() == 200) {
                                String response = HttpConnectionClient.getResponse(conn);
                                JSONObject jResponse = new JSONObject(response);
                                catalogInfo = jsonToCatalogInfo(jResponse);

                                // create listAsCatalogInfo which the ShoppingList object
                                createListAsInfoCatalog();

                                // add listAsInfoCatalog as index 0
                                myLists.add(0, listAsCatalogInfo);

                                // if catalog has shareMode equal 2
                                // the listSelectedToImport can be every list that you has
                                // so, we need get all list
                                if (catalogInfo.getMode() == 2) {
                                     // Mode 2 offers every list the user has; other modes only
                                     // offer lists whose location matches the catalog's latitude
                                     // and longitude.
                                     myLists.addAll(mShoppingListHelper.getDataForDisplay());
                                } else {
                                    // else, we only get list has matching location
                                    myLists.addAll(mShoppingListHelper.getListMatchingLocation(
                                            catalogInfo.getLatitude(), catalogInfo.getLongitude()
                                    ));
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(() -> {
                        try {
                            if (result.has("status")) {
                                // On success nothing else is shown; the data now sits in
                                // catalogInfo and myLists for the add button.
                                if (result.getInt("status") == 200) { // OK - thành công
                                    Log.d(TAG, "Load info catalog success");
                                } else if (result.getInt("status") == 204) { //  NO CONTENT
                                    // code share deleted
                                    // show dialog error then close activity
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(getString(R.string.catalog_msg_code_share_deleted_warning));
                                    builder.setCancelable(false);
                                    builder.setNeutralButton("OK", (dialog, which) -> finish());
                                    builder.create().show();
                                } else {
                                    // Any status other than 200 or 204 shows the error dialog,
                                    // which closes the activity.
                                    showDialogError();
                                }
                            } else {
                                showDialogError();
                            }
                        } catch (JSONException e) {
                            showDialogError();
                        }
                    });
                }
            }).start();

            // show is called right after the thread starts, on the UI thread, so the dialog covers
            // the wait for the request.
            progressDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void performSync(){
        // The token is refreshed again before syncing, since the sync runs after the exchange
        // request and uses the server too.
        UserUtils.refeshTokenFirebase(this, new MyCallback() {
            @Override
            public void onSuccess() {
                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.catalog_msg_exchange_success));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a connected server runs the sync; the progress dialog is passed to
                        // SyncAdapter and dismissed after executeSync returns, and MainActivity is
                        // opened on the UI thread.
                        if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_CONNECTED) {
                            new SyncAdapter(mActivity, mContext, progressDialog).executeSync();
                            progressDialog.dismiss();
                            runOnUiThread(() -> openBravonorApp());
                        } else if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_DISCONNECT){
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    DialogNeutralButton dialogNeutralButton =
                                            new DialogNeutralButton(mContext);
                                    dialogNeutralButton.show(getString(R.string.dialog_msg_connect_server_warning));
                                    dialogNeutralButton.setListener(DialogInterface::dismiss);
                                }
                            });
                        } else {
                            progressDialog.dismiss();
                            runOnUiThread(() -> {
                                DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(mContext);
                                dialogNeutralButton.show(getString(R.string.dialog_msg_need_update_app));
                                dialogNeutralButton.setListener(DialogInterface::dismiss);
                            });
                        }
                    }
                }).start();
                progressDialog.show();
            }

            @Override
            public void onError(String errMsg) {
                AppUtils.showDialogRefeshTokenFailed(mContext);
            }
        });

    }

    private void showDialogExistCatalogEx() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.catalog_dialog_msg_catalog_exchanged_warning));
        // OK only dismisses, so the user can stay on the page and pick another list.
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showDialogError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.catalog_dialog_msg_error));
        // Dismissing and finishing together make every generic error end the activity.
        builder.setNeutralButton("OK", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.create().show();
    }

    private void showDialogRequireInternet(){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(getString(R.string.fui_no_internet));
        alertBuilder.setCancelable(false);
        // Without internet neither the page nor the catalog info can load, so OK closes the
        // activity.
        alertBuilder.setNeutralButton("OK", (dialog, which) -> finish());
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(R.color.color_negative));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(R.color.colorAccent));
    }

    private void showDialogRequireLogin(){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getString(R.string.dialog_msg_require_login));
        // Sign in opens SignInActivity in a new task and closes this activity, so the share link
        // has to be opened again after signing in.
        alertBuilder.setPositiveButton(getString(R.string.abc_sign_in), (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(mContext, SignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
        // Cancelling the login closes the activity.
        alertBuilder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                getResources().getColor(R.color.color_negative));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                getResources().getColor(R.color.colorAccent));
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Each progress report from the page load is forwarded to the progress bar.
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Holds the parsed catalog info reply; mode decides whether location and currency checks
     * apply, with 2 skipping them throughout this class.
     */
    private class CatalogInfo {
        String name;
        String address;
        String map;
        String listId;
        String authorId;
        String authorName;
        String currency;
        /**
         * Boxed doubles are compared with 0 in several checks, which unboxes them.
         */
        Double longitude, latitude;
        int mode;

        CatalogInfo(){

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getMap() {
            return map;
        }

        public void setMap(String map) {
            this.map = map;
        }

        public String getListId() {
            return listId;
        }

        public void setListId(String listId) {
            this.listId = listId;
        }

        String getAuthorId() {
            return authorId;
        }

        void setAuthorId(String authorId) {
            this.authorId = authorId;
        }

        String getAuthorName() {
            return authorName;
        }

        void setAuthorName(String authorName) {
            this.authorName = authorName;
        }

        String getCurrency() {
            return currency;
        }

        void setCurrency(String currency) {
            this.currency = currency;
        }

        Double getLongitude() {
            return longitude;
        }

        void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        Double getLatitude() {
            return latitude;
        }

        void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        int getMode() {
            return mode;
        }

        void setMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Fields are read in the order shown; the first missing or wrongly typed key throws, the error
     * is logged, and the object is returned with that field and all later ones left at their
     * defaults, null for the strings and coordinates and 0 for mode.
     */
    private CatalogInfo jsonToCatalogInfo(JSONObject json){
        CatalogInfo catalogInfo = new CatalogInfo();
        try {
            catalogInfo.setName(json.getString("name"));
            catalogInfo.setAddress(json.getString("address"));
            catalogInfo.setLongitude(json.getDouble("longitude"));
            catalogInfo.setLatitude(json.getDouble("latitude"));
            catalogInfo.setListId(json.getString("listId"));
            catalogInfo.setMode(json.getInt("shareMode"));
            catalogInfo.setAuthorId(json.getString("authorId"));
            catalogInfo.setAuthorName(json.getString("authorName"));
            catalogInfo.setCurrency(json.getString("currency"));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return catalogInfo;
    }
}
