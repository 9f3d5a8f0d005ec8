/*
 * Shows the catalog exchanges linked to one shopping list passed in the fragment arguments, and
 * lets the user share that list by link, revoke its share code and respond to catalogs others have
 * shared. The fragment loads exchanges from CatalogHelper into mData, which the inner ListAdapter
 * reads directly, picking one of three row layouts per item from its deleted and accepted flags.
 * Swipe-to-refresh and the share actions run network work on new threads and return to the UI
 * thread with runOnUiThread to update dialogs, the list or the empty-state guide. Setup in
 * onActivityCreated must run in its fixed order because later steps use views and helpers created
 * by earlier ones.
 */
package com.bravonor.fragments.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.MapsActivity;
import com.bravonor.activities.SignInActivity;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.network.NetworkHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncBackground;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member below assumes onActivityCreated found a ShoppingList argument; without one, none of
 * the helpers, views or listeners are set up.
 */
public class CatalogExchangeFragment extends Fragment {
    private static final String TAG = CatalogExchangeFragment.class.getSimpleName();
    private Toolbar mToolbar;
    /**
     * Backing list for the adapter. It is replaced, not only mutated, on load and refresh, which
     * works because the adapter reads this field on every call rather than keeping its own
     * reference.
     */
    private ArrayList<CatalogExchange> mData = new ArrayList<>();
    private ListAdapter mAdapter;
    private TextView mTextGuide1;
    private TextView mTextGuide2;
    private ImageView mImageGuide;
    private CatalogHelper mCatalogHelper;
    private ShoppingListHelper mShoppingListHelper;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * View-type codes returned by ListAdapter.getItemViewType and switched on in
     * onCreateViewHolder. Any other value, such as the 0 the base adapter returns, falls through
     * to the normal layout there.
     */
    private final int TYPE_NORMAL = 1;
    private final int TYPE_DELETED = 2;
    private final int TYPE_NEW_SHARE = 3;
    /**
     * The list whose exchanges are shown. It is also passed along when navigating back to the
     * shopping list or on to category fragments, and it is updated in place when its share code
     * changes.
     */
    ShoppingList mShoppingList;

    /**
     * Only inflates the layout. The views are looked up later in initComponent through
     * requireView, so that work waits until onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_list_catalog_exchange, viewGroup, false);
    }

    /**
     * Setup runs only when the "SHOPPING_LIST" argument is a ShoppingList. A null bundle, a
     * missing key or a value of another type shows a warning dialog instead and leaves the
     * fragment with no helpers or listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Serializable argument = (getArguments() != null ? getArguments().getSerializable("SHOPPING_LIST") : null);

        if(argument instanceof ShoppingList){

            mShoppingList = (ShoppingList) argument;

            mCatalogHelper = new CatalogHelper(getContext());

            mShoppingListHelper = new ShoppingListHelper(getContext());

            // Order matters: initComponent binds the guide views that initRecyclerView toggles,
            // and setOnListener needs mToolbar and mSwipeRefreshLayout from initComponent and, for
            // refreshes, mAdapter from initRecyclerView.
            initComponent();

            initRecyclerView();

            setOnListener();

            onBackPressedListener();

        }else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }

    }

    /**
     * Binds the toolbar, guide and swipe views from the inflated layout. The guide is shown up
     * front, and initRecyclerView hides it again once it finds data.
     */
    private void initComponent(){
        mToolbar = requireView().findViewById(R.id.toolbar);
        mTextGuide1 = getView().findViewById(R.id.txt_guide_1);
        mTextGuide2 = getView().findViewById(R.id.txt_guide_2);
        mImageGuide = getView().findViewById(R.id.img_guide);
        //Guide
        showGuide();

        mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh_items);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorSwipeLayoutIconProcess));
    }

    /**
     * Loads this list's exchanges and attaches a new ListAdapter. The guide stays only for an
     * empty result: 0 exchanges keeps it visible, while 3 hides it.
     */
    private void initRecyclerView(){
        mData = mCatalogHelper.getCatalogExchanged(mShoppingList);

        if (mData.size() == 0){
            showGuide();
        }else {
            hideGuide();
        }

        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        // Keeps up to AppConfig.ITEM_CACHE_LIST off-screen row views, so scrolling back can reuse
        // them without rebinding.
        recyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new ListAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Makes the root view focusable and focused so it receives key events, then handles Back here
     * instead of leaving it to the activity.
     */
    private void onBackPressedListener(){
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the ACTION_UP of Back is acted on. The ACTION_DOWN falls through to return
                // false, so one press triggers one action.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    // Check if MainDrawer is open then close it
                    if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        // An open drawer takes priority: the first Back closes it, and only a Back
                        // with the drawer already closed returns to the shopping list fragment.
                        MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
                    }else {
                        //active shopping fragments
                        AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
                    }

                    // Returning true consumes the Back key, so it is not passed on for further
                    // handling.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Wires the toolbar navigation, the toolbar menu and swipe-to-refresh. It is called once,
     * after the list and adapter exist.
     */
    private void setOnListener(){
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle navigation icon press
                //active shopping fragments
                new Handler().postDelayed(() -> {
                    // The delay lets the press effect show. isAdded skips navigation if the
                    // fragment was removed while waiting, since requireActivity throws when the
                    // fragment is detached.
                    if (isAdded()) AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
                },AppConfig.DELAY_EFFECT);
            }
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle item selection
                switch (item.getItemId()) {
                    // Sharing needs both a network connection and a signed-in user. Without login,
                    // a dialog offers sign-in; without network, a notice with a single dismiss
                    // button is shown.
                    case R.id.action_add_friends:
                        if (NetworkHelper.isConnectedToNetwork(getContext())) {
                            if(UserUtils.isLogined()){
                                shareCatalog();
                            }else {
                                final DialogPosNavButton dialog = new DialogPosNavButton(getContext());
                                dialog.onCreate(getString(R.string.dialog_msg_require_login),
                                        getString(R.string.abc_sign_in),
                                        getString(R.string.abc_cancel));
                                dialog.setListener(new DialogPosNavButton.OnClickListener() {
                                    @Override
                                    public void onClickPositiveButton(DialogInterface dialogInterface, int i) {
                                        // Going to sign-in finishes the host activity, so this
                                        // fragment is gone when the user comes back.
                                        Intent intent = new Intent(getContext(), SignInActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                });
                            }
                        }else {
                            final DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                            dialog.show(getString(R.string.fui_no_internet));
                            dialog.setListener(new DialogNeutralButton.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }

                        // The item is reported as handled whichever branch ran.
                        return true;

                    // Opens the user's own catalog categories for this list, after the same press
                    // delay and with the same isAdded guard.
                    case R.id.action_my_items:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                AppUtils.replaceFragment(MyCatalogListCategoryFragment.newInstance(mShoppingList), requireActivity());
                            }
                        }, AppConfig.DELAY_EFFECT);

                        return true;

                    default:
                        break;
                }
                return false;
            }
        });

        // A refresh syncs with the server only when the device is online and the user is signed
        // in; otherwise the spinner is just stopped so it does not keep spinning. The Firebase
        // token is refreshed first, and the sync runs on a new thread because it makes network
        // calls.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // check can connect to network
                        if (NetworkHelper.isConnectedToNetwork(requireContext()) && UserUtils.isLogined()) {

                            UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                                @Override
                                public void onSuccess() {
                                    // process sync
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A result of 1 runs the sync. A result of 0 shows the
                                            // server connection warning, and any other result
                                            // shows the update-app message. Each branch stops the
                                            // spinner on the UI thread.
                                            if (SyncHelper.checkConnectServer(getContext()) == 1) {
                                                //check can connect to server
                                                final SyncAdapter syncAdapter = new SyncAdapter(getActivity(), getContext());
                                                // executeSync finishes on this background thread
                                                // before the UI step below reads its item count.
                                                syncAdapter.executeSync();

                                                // View changes go through runOnUiThread because this
                                                // code runs on the sync thread.
                                                requireActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mSwipeRefreshLayout.isRefreshing()) {
                                                            mSwipeRefreshLayout.setRefreshing(false);
                                                        }

                                                        // The list is reloaded only when the sync reported
                                                        // synced items. With a count of 0, the current rows
                                                        // stay as they are.
                                                        if (syncAdapter.getCountItemSync() != 0) {
                                                            mData.clear();
                                                            // mData now points at a new list from the helper,
                                                            // after the old list object was emptied above. The
                                                            // adapter sees the new list because getItemCount and
                                                            // onBindViewHolder read the field, and
                                                            // notifyDataSetChanged rebinds every row.
                                                            mData = mCatalogHelper.getCatalogExchanged(mShoppingList);

                                                            if (mData.size() == 0) {
                                                                showGuide();
                                                            } else {
                                                                hideGuide();
                                                            }
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }else if(SyncHelper.checkConnectServer(getContext()) == 0){
                                                //hidden dialog sync
                                                requireActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mSwipeRefreshLayout.isRefreshing()) {
                                                            mSwipeRefreshLayout.setRefreshing(false);
                                                        }

                                                        final DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                                                        dialog.show(getString(R.string.dialog_msg_connect_server_warning));
                                                        dialog.setListener(new DialogNeutralButton.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                            } else{
                                                //need update app
                                                //hidden dialog sync
                                                requireActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mSwipeRefreshLayout.isRefreshing()) {
                                                            mSwipeRefreshLayout.setRefreshing(false);
                                                        }

                                                        final DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                                                        dialog.show(getString(R.string.dialog_msg_need_update_app));
                                                        dialog.setListener(new DialogNeutralButton.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    }).start();

                                }

                                @Override
                                public void onError(String message) {
                                    // A failed token refresh shows its own dialog and stops the
                                    // spinner; no sync is attempted.
                                    AppUtils.showDialogRefeshTokenFailed(getContext());
                                    //hidden dialog sync
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }else {
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }
        );

    }

    private void showGuide(){
        mTextGuide1.setVisibility(View.VISIBLE);
        mTextGuide2.setVisibility(View.VISIBLE);
        mImageGuide.setVisibility(View.VISIBLE);

        mTextGuide1.setText(getString(R.string.catalog_msg_guide_1));

        // LinkMovementMethod makes links inside the HTML text clickable.
        mTextGuide2.setMovementMethod(LinkMovementMethod.getInstance());

        String txtGuide2 = getString(R.string.catalog_msg_guide_2);

        if(txtGuide2.contains("@ic_add_friends")){
            SpannableString spannableString = new SpannableString(Html.fromHtml(txtGuide2));
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_friends_gray_16dp);
            // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set
            // to the icon's intrinsic size; with the default empty bounds, nothing would be drawn.
            drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);

            // The span covers the placeholder's 15 characters. For example, if "@ic_add_friends"
            // starts at index 10 of the rendered text, the span runs from 10 to 25. The index is
            // searched in the text after Html.fromHtml has removed the tags.
            spannableString.setSpan(imageSpan, spannableString.toString().indexOf("@ic_add_friends"), spannableString.toString().indexOf("@ic_add_friends")+15, 0);

            mTextGuide2.setText(spannableString);
        }else {
            mTextGuide2.setText(Html.fromHtml(txtGuide2));
        }
    }

    /**
     * Hides all three guide views with GONE, so they take no layout space while rows are shown.
     */
    private void hideGuide(){
        mTextGuide1.setVisibility(View.GONE);
        mTextGuide2.setVisibility(View.GONE);
        mImageGuide.setVisibility(View.GONE);
    }

    /**
     * Sharing requires the list to have an address. A list without a share code gets one from the
     * server after a token refresh, while a list that already has one goes straight to the share
     * dialog. An empty code and a null code both count as missing.
     */
    private void shareCatalog(){
        if(StringUtils.isNotEmpty(mShoppingList.getAddress())){
            if (TextUtils.isEmpty(mShoppingList.getCodeShared())){
                UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                    @Override
                    public void onSuccess() {
                        createCodeShare();
                    }

                    @Override
                    public void onError(String message) {
                        AppUtils.showDialogRefeshTokenFailed(getContext());
                    }
                });

            }else {
                showDialogShareCatalog();
            }
        }else {
            // Without an address, the user is offered to add a location in MapsActivity, which
            // receives the list id, the name and the "ADD_LOCATION" action as extras. The host
            // activity is finished after launching it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_til_warning));
            builder.setMessage(getString(R.string.dialog_msg_share_require_location));
            builder.setPositiveButton(getString(R.string.abc_add_location),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Code add location
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), MapsActivity.class);
                            intent.putExtra("EXTRA_LIST_ID", mShoppingList.getId());
                            intent.putExtra("EXTRA_LIST_NAME", mShoppingList.getName());
                            intent.putExtra("EXTRA_ACTION", "ADD_LOCATION");
                            startActivity(intent);

                            getActivity().finish();
                        }
                    });
            builder.setNegativeButton(getString(R.string.abc_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


            AlertDialog alert = builder.create();
            alert.show();
            // getButton returns the buttons only once the dialog is shown, so their colors are set
            // after show.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.color_negative));
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Asks the server for a share code for this list. The body is JSON holding the list id, the
     * URL is built from the user's email, and the request runs on a new thread. The result reaches
     * the UI thread through objectStatus, which gets "status" 200 only on HTTP 200, so any other
     * outcome, including a null connection or an exception, ends in the error dialog.
     */
    private void createCodeShare(){
        try {
            final String userId = UserUtils.getCurrentUserEmail();

            //create param json
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("listId", mShoppingList.getId());

            // Non-cancelable spinner shown while the request runs, so the user cannot act on the
            // list mid-request.
            final ProgressDialog progressCreateCodeShare = new ProgressDialog(getContext());
            progressCreateCodeShare.setMessage(getString(R.string.dialog_msg_processing));
            progressCreateCodeShare.setCancelable(false);
            progressCreateCodeShare.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    //code to do the HTTP request
                    HttpURLConnection conn = HttpConnectionClient.post(AppConfig.getUrlApiCreateCodeShare(userId), new HashMap<String, String>(), jsonObject.toString(), UserUtils.getHeadersAuth(getContext()));

                    progressCreateCodeShare.dismiss();

                    final JSONObject objectStatus = new JSONObject();

                    try{
                        if (conn != null && conn.getResponseCode() == 200) {
                            objectStatus.put("status", 200);

                            // On 200, the body's "shareCode" is stored on mShoppingList and saved
                            // through the helper, so showDialogShareCatalog below reads the new
                            // code.
                            JSONObject jsonObject = new JSONObject(HttpConnectionClient.getResponse(conn));

                            String codeShare = jsonObject.getString("shareCode");
                            mShoppingList.setCodeShared(codeShare);
                            mShoppingListHelper.update(mShoppingList);

                        }else {
                            Log.d(TAG, "status: "+conn.getResponseCode());
                        }
                    }catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }

                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing "status" key counts as failure. On success, the share
                                // link dialog opens and a background sync starts.
                                if (objectStatus.has("status") && objectStatus.getInt("status") == 200){
                                    showDialogShareCatalog();
                                    //perform sync
                                    SyncBackground.performSync();
                                }else {
                                    showDialogError();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showDialogError();
                            }
                        }
                    });
                }
            }).start();

            progressCreateCodeShare.show();

        } catch (final Exception e) {
            // Any exception while building the JSON body or the dialog shows the generic error
            // instead of a share dialog.
            e.printStackTrace();
            showDialogError();
        }
    }

    /**
     * Builds the share link by appending the current code to AppConfig.URL_SHARE_CATALOG; a code
     * "X1" yields that base followed by X1. The dialog offers copy, send and revoke, and each
     * action dismisses the dialog before acting.
     */
    private void showDialogShareCatalog(){
        String txtLink = AppConfig.URL_SHARE_CATALOG+mShoppingList.getCodeShared();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_share_link_invite, null);
        TextView txtCodeShare = dialogView.findViewById(R.id.txt_link);
        txtCodeShare.setText(txtLink);

        LinearLayout layoutCopy = dialogView.findViewById(R.id.layout_copy);
        LinearLayout layoutMessage = dialogView.findViewById(R.id.layout_share);
        LinearLayout layoutRevoke = dialogView.findViewById(R.id.layout_revoke);

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        layoutCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //copy link to clipboard
                alertDialog.dismiss();
                // Copies the link as plain text labeled with the app name, then confirms with a
                // short toast.
                ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), txtLink));

                Toast.makeText(getContext(), getString(R.string.catalog_msg_copy_link_success), Toast.LENGTH_SHORT).show();
            }
        });

        layoutMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                doShareCatalog();

            }
        });

        // Revoke only opens a confirmation; nothing is deleted until the user confirms there.
        layoutRevoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();

                showDialogWarningDeleteCatalog();

            }
        });

    }

    /**
     * Sends the link text through the system chooser as text/plain. The code is read from
     * mShoppingList again, so it matches the link the dialog showed.
     */
    private void doShareCatalog()
    {
        String message = AppConfig.URL_SHARE_CATALOG+mShoppingList.getCodeShared();
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, getResources().getText(R.string.shopping_btn_send_link)));
    }

    /**
     * Generic error dialog used by both network flows; its single button only dismisses it.
     */
    private void showDialogError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(getString(R.string.fui_error_unknown));
        builder.setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirmation before revoking the share code. OK refreshes the Firebase token and calls
     * performDeleteCodeShare only if that succeeds, while a token error shows its failure dialog.
     */
    private void showDialogWarningDeleteCatalog(){
        AlertDialog.Builder builderWarningDelete = new AlertDialog.Builder(getActivity());
        builderWarningDelete.setTitle(getString(R.string.dialog_til_warning));
        builderWarningDelete.setMessage(getString(R.string.catalog_msg_delete_code_share_warning));
        builderWarningDelete.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // revoke share code
                        UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                            @Override
                            public void onSuccess() {

                                performDeleteCodeShare();
                            }

                            @Override
                            public void onError(String message) {
                                AppUtils.showDialogRefeshTokenFailed(getContext());
                            }
                        });
                    }
                });

        builderWarningDelete.setNegativeButton(getString(R.string.abc_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog warningDelete = builderWarningDelete.create();
        warningDelete.show();
        // As with the location dialog, the colors are applied after show because the buttons exist
        // only then.
        warningDelete.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.color_negative));
        warningDelete.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.colorAccent));
    }

    /**
     * Sends a DELETE for this list's current share code with an empty body, on a new thread and
     * behind a blocking spinner. Success is again carried through objectStatus, and only HTTP 200
     * clears the code locally.
     */
    private void performDeleteCodeShare(){
        try {
            final String userId = UserUtils.getCurrentUserEmail();

            final ProgressDialog progressDeleteCodeShare = new ProgressDialog(getContext());
            progressDeleteCodeShare.setMessage(getString(R.string.dialog_msg_processing));
            progressDeleteCodeShare.setCancelable(false);
            progressDeleteCodeShare.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    //code to do the HTTP request
                    HttpURLConnection conn = HttpConnectionClient.delete(AppConfig.getUrlApiDeleteCodeShare(userId, mShoppingList.getCodeShared()), new HashMap<String, String>(), "", UserUtils.getHeadersAuth(getContext()));

                    progressDeleteCodeShare.dismiss();

                    final JSONObject objectStatus = new JSONObject();
                    try{
                        if (conn != null &&conn.getResponseCode() == 200) {
                            objectStatus.put("status", 200);
                        }
                    }catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }

                    // The list update, toast and dialogs touch views, so they are posted back to
                    // the UI thread.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (objectStatus.has("status") && objectStatus.getInt("status") == 200){
                                    //clear share code in local data
                                    mShoppingList.setCodeShared("");

                                    // Saving the code as empty means the next share attempt sees
                                    // no code and requests a new one through createCodeShare.
                                    mShoppingListHelper.update(mShoppingList);

                                    Toast.makeText(getContext(), getString(R.string.toast_msg_delete_sucess), Toast.LENGTH_LONG).show();
                                }else {
                                    showDialogError();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showDialogError();
                            }
                        }
                    });
                }
            }).start();

            progressDeleteCodeShare.show();

        } catch (final Exception e) {
            e.printStackTrace();
            showDialogError();
        }
    }
    /**
     * Adapter over the fragment's mData. Because it is an inner class, it reads the current field
     * on each call, so replacing mData and then calling a notify method is enough to show new
     * data. The private constructor limits creation to the fragment.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ListAdapter(){
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // TYPE_NORMAL and any unknown type share the default label, so both inflate the normal
            // row layout.
            switch (viewType) {
                case TYPE_NORMAL:
                default:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
                    return new ListAdapter.ItemHolder(v);

                case TYPE_DELETED:
                    View vDeleted = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_notify_deleted, parent, false);
                    return new ListAdapter.ItemDeletedHolder(vDeleted);

                case TYPE_NEW_SHARE:
                    View vNewShare = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_notify_new_share, parent, false);
                    return new ListAdapter.ItemNewShareHolder(vNewShare);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The product count is asked from the helper on every bind, so it shows the stored
            // value at that moment.
            final CatalogExchange catalogExchange = mData.get(position);

            int itemCount = mCatalogHelper.getNumProductCatalog(catalogExchange);

            // The type is recomputed here, and it matches the holder class built in
            // onCreateViewHolder because RecyclerView created that holder from getItemViewType for
            // the same position.
            int viewType = getItemViewType(position);

            if (viewType == TYPE_DELETED) {
                final ListAdapter.ItemDeletedHolder itemHolder = (ListAdapter.ItemDeletedHolder) holder;

                itemHolder.name.setText(catalogExchange.getListSrcName());
                itemHolder.address.setText(catalogExchange.getListSrcAddress());
                itemHolder.authorName.setText(catalogExchange.getAuthorName());
                // Count text: 4 products gives "4 " followed by the items label. The label is
                // joined into the format string, so it is also read as format text.
                itemHolder.numItems.setText(String.format("%d " + getString(R.string.catalog_lbl_items), itemCount));

                // The notice names the author of the exchange through the formatted string
                // resource.
                itemHolder.txtMsgNotify.setText(getString(R.string.catalog_msg_item_cata_notify_unshared, catalogExchange.getAuthorName()));
                itemHolder.txtActionRevoke.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is removed from mData before notifying, so getItemCount already
                        // matches when the adapter processes the removal; the local unshare and
                        // sync follow. The row's current position is used, as rows above it may
                        // have been removed since it was bound.
                        int current = itemHolder.getAdapterPosition();
                        // NO_POSITION means the row is being removed or is not laid out yet, so
                        // the click is ignored.
                        if (current == RecyclerView.NO_POSITION) return;
                        mData.remove(current);
                        mAdapter.notifyItemRemoved(current);

                        mCatalogHelper.unshare(catalogExchange);

                        SyncBackground.performSync();
                    }
                });

            } else if (viewType == TYPE_NEW_SHARE) {
                final ListAdapter.ItemNewShareHolder itemHolder = (ListAdapter.ItemNewShareHolder) holder;

                itemHolder.name.setText(catalogExchange.getListSrcName());
                itemHolder.address.setText(catalogExchange.getListSrcAddress());
                itemHolder.authorName.setText(catalogExchange.getAuthorName());
                itemHolder.numItems.setText(String.format("%d " + getString(R.string.catalog_lbl_items), itemCount));

                itemHolder.txtMsgNotify.setText(getString(R.string.catalog_msg_item_cata_noify_new_share, catalogExchange.getAuthorName()));
                // Accepting marks the exchange as accepted and saves it. mData.set stores the same
                // object back. notifyItemChanged rebinds the row, and since getItemViewType now
                // returns TYPE_NORMAL, the row switches to the normal layout with its tap handler.
                itemHolder.txtActionOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int current = itemHolder.getAdapterPosition();
                        if (current == RecyclerView.NO_POSITION) return;
                        catalogExchange.setAccepted(true);
                        mCatalogHelper.update(catalogExchange);

                        mData.set(current, catalogExchange);
                        notifyItemChanged(current);
                    }
                });

            } else {
                final ListAdapter.ItemHolder itemHolder = (ListAdapter.ItemHolder) holder;

                itemHolder.name.setText(catalogExchange.getListSrcName());
                itemHolder.address.setText(catalogExchange.getListSrcAddress());
                itemHolder.authorName.setText(catalogExchange.getAuthorName());
                itemHolder.numItems.setText(String.format("%d " + getString(R.string.catalog_lbl_items), itemCount));

                // Tapping a normal row opens the categories of this exchange, after the press
                // delay and only if the fragment is still added.
                itemHolder.layoutContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                AppUtils.replaceFragment(CatalogExchangeListCategoryFragment.newInstance(catalogExchange, mShoppingList), getActivity());
                            }
                        },AppConfig.DELAY_EFFECT);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Holder for accepted, not-deleted rows; layoutContent is the tap target that opens the
         * exchange.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout layoutContent;
            private TextView name;
            private TextView address;
            private TextView authorName;
            private TextView numItems;
            private ItemHolder(View itemView) {
                super(itemView);

                layoutContent = itemView.findViewById(R.id.layout_content);
                name = itemView.findViewById(R.id.txt_name);
                address = itemView.findViewById(R.id.txt_address);
                authorName = itemView.findViewById(R.id.txt_author_name);
                numItems = itemView.findViewById(R.id.txt_num_items);
            }
        }

        /**
         * Holder for rows whose share was deleted; txtActionRevoke removes the row and unshares
         * the exchange locally.
         */
        private class ItemDeletedHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView address;
            private TextView authorName;
            private TextView numItems;
            private TextView txtActionRevoke;
            private TextView txtMsgNotify;
            private ItemDeletedHolder(View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.txt_name);
                address = itemView.findViewById(R.id.txt_address);
                authorName = itemView.findViewById(R.id.txt_author_name);
                numItems = itemView.findViewById(R.id.txt_num_items);
                txtActionRevoke = itemView.findViewById(R.id.txt_action_revoke);
                txtMsgNotify = itemView.findViewById(R.id.txt_msg);
            }
        }

        /**
         * Holder for shares not yet accepted; txtActionOk accepts the share and turns the row into
         * a normal one.
         */
        private class ItemNewShareHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private TextView address;
            private TextView authorName;
            private TextView numItems;
            private TextView txtActionOk;
            private TextView txtMsgNotify;

            private ItemNewShareHolder(View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.txt_name);
                address = itemView.findViewById(R.id.txt_address);
                authorName = itemView.findViewById(R.id.txt_author_name);
                numItems = itemView.findViewById(R.id.txt_num_items);
                txtActionOk = itemView.findViewById(R.id.txt_action_ok);
                txtMsgNotify = itemView.findViewById(R.id.txt_msg);
            }
        }

        /**
         * Deleted takes priority over not accepted: an exchange that is both deleted and
         * unaccepted gets TYPE_DELETED. Only an accepted, not-deleted exchange is TYPE_NORMAL.
         */
        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions return the base class type, which onCreateViewHolder maps to
            // the normal layout.
            if( position < 0 || position >= mData.size()) return super.getItemViewType(position);

            CatalogExchange catalogExchange = mData.get(position);

            if(catalogExchange.isDeleted())
                return TYPE_DELETED;

            if (!catalogExchange.isAccepted())
                return TYPE_NEW_SHARE;

            return TYPE_NORMAL;
        }
    }
}
