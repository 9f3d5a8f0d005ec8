/*
 * Shows the user's shopping lists in a RecyclerView and puts a guide text and image in place of
 * the list when it is empty. It also lets the user create a list by name, or with a location
 * through the map screen. Setup in onActivityCreated runs in a fixed order: the helper is made
 * first because setupRecyclerView reads data through it, and initViews must run before
 * setupRecyclerView because the empty-state views it finds are toggled there. Pull-to-refresh
 * renews the Firebase token, checks the server and syncs on a worker thread, then reloads the list
 * from ShoppingListHelper. The BACK key closes the drawer held by MainActivity, or else finishes
 * the activity.
 */
package com.bravonor.fragments.shopping;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.MapsActivity;
import com.bravonor.adapters.shopping.ManageShoppingListAdapter;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.NetworkHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.ArrayList;

public class ManageShoppingListFragment extends Fragment {
    private static final String TAG = ManageShoppingListFragment.class.getSimpleName();

    private Toolbar mToolbar;
    private FloatingActionButton mFloatingActionButton;
    private TextView mTextEmptyDesc1;
    private TextView mTextEmptyDesc2;
    private ImageView mImageEmpty;
    /**
     * Made in onActivityCreated; every read of the lists (first load, after a sync, after a
     * create) goes through getDataForDisplay on this helper.
     */
    ShoppingListHelper mShoppingListHelper;
    /**
     * Made in setupRecyclerView with the first data set; later reloads replace its data with
     * setData and a full notifyDataSetChanged.
     */
    ManageShoppingListAdapter mAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_shopping_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mShoppingListHelper = new ShoppingListHelper(getContext());
        initViews();
        setupRecyclerView();
        setOnListener();
        onBackPressedListener();
    }

    private void initViews() {
        mToolbar = requireView().findViewById(R.id.toolbar);
        mFloatingActionButton = requireView().findViewById(R.id.fab_add_item);

        // Show if empty list data
        mTextEmptyDesc1 = requireView().findViewById(R.id.text_list_empty_desc_1);
        String msg = getString(R.string.manage_list_msg_guide_1);

        // The guide string may carry the placeholder "@ic_add_list"; when it does, an ImageSpan of
        // the add icon covers the placeholder so the icon is drawn where it stands, and otherwise
        // the text is shown as it is.
        if (msg.contains("@ic_add_list")) {
            SpannableString spannableString = new SpannableString(msg);
            Drawable d = getContext().getResources().getDrawable(R.drawable.ic_add_circle_active_16dp);
            // A drawable's bounds start empty and an ImageSpan draws within them, so they are set
            // to the icon's intrinsic size or nothing would show.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // The span starts at the first index of the placeholder and ends 12 characters later,
            // its length; with the placeholder at index 10 it covers 10 to 22, and only the first
            // occurrence is replaced.
            spannableString.setSpan(span, spannableString.toString().indexOf("@ic_add_list"), spannableString.toString().indexOf("@ic_add_list") + 12, 0);

            mTextEmptyDesc1.setText(spannableString);
        } else {
            mTextEmptyDesc1.setText(msg);
        }

        mTextEmptyDesc2 = requireView().findViewById(R.id.text_list_empty_desc_2);
        mImageEmpty = requireView().findViewById(R.id.image_list_empty);

        mSwipeRefreshLayout = requireView().findViewById(R.id.swiperefresh_items);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorSwipeLayoutIconProcess));
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // When offline or logged out nothing is synced and the spinner is simply stopped.
            if (NetworkHelper.isConnectedToNetwork(requireContext()) && UserUtils.isLogined()) {
                Activity activity = requireActivity();
                UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                    @Override
                    public void onSuccess() {
                        // The server check and sync run off the main thread with the activity
                        // taken above, so they run to the end after the user leaves this screen.
                        // Every view update is posted back with runOnUiThread, and is skipped once
                        // this fragment is no longer added.
                        new Thread(() -> {
                            // SERVER_CONNECTED means sync, SERVER_DISCONNECT shows the server
                            // warning, and any other value shows the update-app dialog.
                            if (SyncHelper.checkConnectServer(activity) == AppUtils.SERVER_CONNECTED) {
                                SyncAdapter syncAdapter = new SyncAdapter(activity, activity);
                                syncAdapter.executeSync();

                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    // A sync that moved no items leaves the shown list as it is;
                                    // otherwise the list is read again and the guide is shown or
                                    // hidden by its new size.
                                    if (syncAdapter.getCountItemSync() != 0) {
                                        ArrayList<ShoppingList> listAfterSynching = mShoppingListHelper.getDataForDisplay();
                                        if (listAfterSynching.size() == 0) {
                                            showGuide();
                                        } else {
                                            hideGuide();
                                        }
                                        mAdapter.setData(listAfterSynching);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else if (SyncHelper.checkConnectServer(activity) == AppUtils.SERVER_DISCONNECT) {
                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                                    dialog.show(getString(R.string.dialog_msg_connect_server_warning));
                                    dialog.setListener(DialogInterface::dismiss);
                                });
                            } else {
                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }

                                    DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                                    dialog.show(getString(R.string.dialog_msg_need_update_app));
                                    dialog.setListener(DialogInterface::dismiss);
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onError(String error) {
                        // A failed token refresh only stops the spinner, with no message to the
                        // user.
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    // Show guide view and hide list item view
    private void showGuide() {
        mTextEmptyDesc1.setVisibility(View.VISIBLE);
        mTextEmptyDesc2.setVisibility(View.VISIBLE);
        mImageEmpty.setVisibility(View.VISIBLE);
    }

    // Show list item view and hide guide view
    private void hideGuide() {
        mTextEmptyDesc1.setVisibility(View.GONE);
        mTextEmptyDesc2.setVisibility(View.GONE);
        mImageEmpty.setVisibility(View.GONE);
    }

    private void setOnListener() {
        mToolbar.setNavigationOnClickListener(v -> {
            // Opens the drawer held statically by MainActivity after AppConfig.DELAY_EFFECT
            // milliseconds.
            new Handler().postDelayed(() -> MainActivity.mDrawerLayout.openDrawer(GravityCompat.START), AppConfig.DELAY_EFFECT);
        });

        mToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_change_order) {
                // Replaces this screen with ArrangeListFragment after the same delay.
                new Handler().postDelayed(() -> AppUtils.replaceFragment(new ArrangeListFragment(), requireActivity()), AppConfig.DELAY_EFFECT);
            }
            // Returning false leaves the menu click unconsumed for other handlers.
            return false;
        });

        mFloatingActionButton.setOnClickListener(v -> {
            new Handler().postDelayed(this::createNewList, AppConfig.DELAY_EFFECT);
        });
    }

    private void createNewList() {
        // Inflated with a null parent because the dialog supplies its own container for the view.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_list_with_location, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);

        final EditText editName = dialogView.findViewById(R.id.text_name);

        builder.setTitle(getString(R.string.dialog_msg_create_list));
        // The standard positive button closes the dialog after this handler runs, so after an
        // empty or taken name the toast shows and the user must open the dialog again.
        builder.setPositiveButton(getString(R.string.abc_create), (dialog, which) -> {
            String shoppingListName = editName.getText().toString().trim();
            // The name is trimmed first, so a name of spaces only counts as empty.
            if (TextUtils.isEmpty(shoppingListName)) {
                Toast.makeText(getContext(), getResources().getString(R.string.toast_msg_name_empty), Toast.LENGTH_LONG).show();

                // Hide keyboard when actived toast
                AppUtils.hideKeyBoard(requireActivity());
                return;
            }

            // Check the name is free
            if (mShoppingListHelper.isListNameFree(shoppingListName)) {
                mShoppingListHelper.createList(shoppingListName);
                ArrayList<ShoppingList> filterData = mShoppingListHelper.getDataForDisplay();

                // The list now holds at least the new one, so the guide is hidden without checking
                // the size.
                hideGuide();

                mAdapter.setData(filterData);
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.toast_msg_name_exists_warning), Toast.LENGTH_LONG).show();

                // Hide keyboard when actived toast
                AppUtils.hideKeyBoard(requireActivity());
            }
        });
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> {
            dialog.dismiss();
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only once the dialog is shown, so the colours are set
        // after show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));

        // Tapping the drawableRight image opens the map to create the list with a location
        editName.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right drawable; a touch lands on it when
                // x lies within the icon's width from the right edge, e.g. a field 600 wide with a
                // 48-wide icon takes x from 552 up.
                if (event.getX() >= (editName.getWidth() - editName.getCompoundDrawables()[2].getBounds().width())) {
                    dialog.dismiss();

                    Intent mapActivity = new Intent(getActivity(), MapsActivity.class);
                    // The trimmed name, which may be empty, and the CREATE_LIST action go to
                    // MapsActivity, which does the creation there.
                    mapActivity.putExtra("EXTRA_LIST_NAME", editName.getText().toString().trim());
                    mapActivity.putExtra("EXTRA_ACTION", "CREATE_LIST");
                    startActivity(mapActivity);
                    // The hosting activity is finished, so leaving the map does not come back to
                    // this screen.
                    requireActivity().finish();

                    // Consuming the touch keeps the field from also handling the tap.
                    return true;
                }
            }
            return false;
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);

        // Get data
        ArrayList<ShoppingList> listDisplay = mShoppingListHelper.getDataForDisplay();

        // Set view
        if (listDisplay.size() == 0) {
            showGuide();
        } else {
            hideGuide();
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Set adapter
        mAdapter = new ManageShoppingListAdapter(getActivity(), getContext(), listDisplay);
        recyclerView.setAdapter(mAdapter);
    }

    private void onBackPressedListener() {
        // A view receives key events only while it has focus, so the root is made focusable in
        // touch mode and focused; once another view takes focus, this listener no longer sees
        // BACK.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_DOWN keeps one press from acting on both down and up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button
                    if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        requireActivity().finish();
                    }

                    return true;
                }
            }

            return false;
        });
    }
}
