/*
 * Keeps the app's local records and the server in step in both directions. executeSync first
 * uploads the dirty shopping lists, categories, products, product images, user profiles and
 * catalog exchanges, then downloads each kind changed since a per-kind timestamp that SyncHelper
 * stores and reads back. Each upload posts rows through SyncHelper and clears the dirty flag of
 * the rows the server acknowledges. Each download creates, updates or deletes local rows and moves
 * that kind's timestamp forward. The counters are shared by every step and summed for
 * getCountItemSync, and the image steps report progress on an optional ProgressDialog through the
 * activity's UI thread.
 */
package com.bravonor.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.bravonor.R;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.converter.ProductImageConvert;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.utils.SyncUtils;
import com.bravonor.utils.UserUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The keys such as SYNC_LIST_LAST_UPDATED are used unqualified below, so they come through the
 * SyncUtils interface; each names one stored timestamp that SyncHelper reads with getLastUpdated
 * and writes with writeLastUpdated.
 */
public class SyncAdapter implements SyncUtils {
    private static final String TAG = "SyncAdapter";

    private Context mContext;
    /**
     * mActivity and mProgressDialog stay null unless a constructor that takes them is used. Every
     * progress update checks both for null first, so when either is missing, syncing runs without
     * any progress messages.
     */
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private SyncHelper mSyncHelper;

    private CatalogHelper mCatalogHelper;
    private UserHelper mUserHelper;
    private ShoppingListHelper mListHelper;
    private CategoryHelper mCategoryHelper;
    private ProductHelper mProductHelper;

    /**
     * Read from UserUtils once, at construction, and sent with every upload and download. If the
     * login changes later, this instance still uses the email it captured.
     */
    private String mUserID;

    /**
     * Per-run tallies of rows pulled, rows acknowledged on send, and their sum. Only executeSync
     * resets them, so direct calls to getAllRecordFromServer or uploadAllRecordToServer add onto
     * whatever the counters already hold.
     */
    private int countItemPull;
    private int countItemSend;
    private int countItemSync;

    /**
     * Builds one helper of each kind over the same context. The dialog passed here is the only one
     * the image and catalog steps ever update.
     */
    public SyncAdapter(final Activity activity, final Context context, final ProgressDialog progressDialog) {
        this.mContext = context;
        this.mActivity = activity;
        this.mProgressDialog = progressDialog;
        this.mSyncHelper = new SyncHelper(mContext);
        this.mUserID = UserUtils.getCurrentUserEmail();
        this.mListHelper = new ShoppingListHelper(mContext);
        this.mCatalogHelper = new CatalogHelper(mContext);
        this.mCategoryHelper = new CategoryHelper(mContext);
        this.mProductHelper = new ProductHelper(mContext);
        this.mUserHelper = new UserHelper(mContext);
    }

    /**
     * Same as the three-argument form, except that mProgressDialog stays null, so the image steps
     * run without progress messages.
     */
    public SyncAdapter(final Activity activity, final Context context) {
        this.mContext = context;
        this.mActivity = activity;
        this.mSyncHelper = new SyncHelper(mContext);
        this.mUserID = UserUtils.getCurrentUserEmail();
        this.mListHelper = new ShoppingListHelper(mContext);
        this.mCatalogHelper = new CatalogHelper(mContext);
        this.mCategoryHelper = new CategoryHelper(mContext);
        this.mProductHelper = new ProductHelper(mContext);
        this.mUserHelper = new UserHelper(mContext);
    }

    /**
     * With no activity, mActivity is null as well, so every runOnUiThread block is skipped.
     */
    public SyncAdapter(Context context) {
        this.mContext = context;
        this.mSyncHelper = new SyncHelper(mContext);
        this.mUserID = UserUtils.getCurrentUserEmail();
        this.mListHelper = new ShoppingListHelper(mContext);
        this.mCatalogHelper = new CatalogHelper(mContext);
        this.mCategoryHelper = new CategoryHelper(mContext);
        this.mProductHelper = new ProductHelper(mContext);
        this.mUserHelper = new UserHelper(mContext);
    }

    /**
     * Runs the pull phase alone, with no login check and no counter reset.
     */
    public void getAllRecordFromServer() {
        retrieveRecords();
    }

    /**
     * Runs the upload phase alone, with no login check and no counter reset.
     */
    public void uploadAllRecordToServer() {
        submitDirtyRecord();
    }

    public void executeSync() {
        Log.d(TAG, "excuteSync");

        // Nothing runs for a logged-out user, and the counters keep the values from the previous
        // run.
        if (UserUtils.isLogined()) {
            countItemSync = 0;
            countItemSend = 0;
            countItemPull = 0;

            // Dirty rows are uploaded before any download starts. Both phases run one after the
            // other on the calling thread, and each waits on its HTTP responses.
            submitDirtyRecord();
            retrieveRecords();

            Log.d(TAG, "Total pull: " + countItemPull + ", Total send: " + countItemSend);
            // Worked after both phases have finished: for example, 3 rows sent and 5 pulled gives
            // 8.
            countItemSync = countItemSend + countItemPull;
        } else {
            Log.d(TAG, "Not logged in");
        }
    }


    /**
     * Each send step catches and logs its own exceptions, so a failure in one kind does not stop
     * the kinds that follow it.
     */
    private void submitDirtyRecord() {
        sendShoppingList();
        sendCategory();
        sendProduct();
        sendImageProduct(mProgressDialog);
        sendUser();
        sendCatalog();
    }

    /**
     * Each kind reads its own timestamp and passes it to its pull, which writes the new value
     * back. Several pulls call their download outside any try, so an exception there leaves
     * retrieveRecords and skips every kind after it.
     */
    private void retrieveRecords() {
        long last_pulled;

        //shopping lists
        last_pulled = mSyncHelper.getLastUpdated(SYNC_LIST_LAST_UPDATED);
        pullShoppingList(last_pulled);

        //categories and products
        last_pulled = mSyncHelper.getLastUpdated(SYNC_CATEGORY_LAST_UPDATED);
        pullCategory(last_pulled);

        last_pulled = mSyncHelper.getLastUpdated(SYNC_PRODUCT_LAST_UPDATED);
        pullProduct(last_pulled);

        last_pulled = mSyncHelper.getLastUpdated(SYNC_IMAGE_PRODUCT_LAST_UPDATED);
        pullImageProduct(last_pulled, mProgressDialog);

        //user
        last_pulled = mSyncHelper.getLastUpdated(SYNC_USER_LAST_UPDATED);
        pullUser(last_pulled);

        //catalog exchange
        last_pulled = mSyncHelper.getLastUpdated(SYNC_CATALOG_LAST_UPDATED);
        pullCatalogExchange(last_pulled, mProgressDialog);

        // The catalog-side pulls run only when the local catalog count is non-zero, and
        // pullCatalogExchange has just updated that count.
        if (mCatalogHelper.getNumCatalog() != 0) { //have catalog exchange

            last_pulled = mSyncHelper.getLastUpdated(SYNC_CATEGORY_CATALOG_LAST_UPDATED);
            // A null id means all catalogs. Only with null do the category and product pulls write
            // the catalog-wide timestamps.
            pullCategoryExchange(last_pulled, null);

            last_pulled = mSyncHelper.getLastUpdated(SYNC_PRODUCT_CATALOG_LAST_UPDATED);
            pullProductExchange(last_pulled, null);

            // A pending marker left by an earlier single-catalog image pull takes priority. In
            // that case the pull resumes for the stored catalog id from the pending timestamp, not
            // from the catalog-wide one.
            if (mSyncHelper.isSyncImgCatalogsPending()) {
                last_pulled = mSyncHelper.getLastUpdated(SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING);
                pullImageProductExchange(last_pulled, mSyncHelper.getListCatalogPending(), mProgressDialog);
            } else {
                last_pulled = mSyncHelper.getLastUpdated(SYNC_IMAGE_CATALOG_LAST_UPDATED);
                pullImageProductExchange(last_pulled, null, mProgressDialog);
            }
        }
    }

    /**
     * Uploads dirty profiles and clears the flag only for the ids the server echoes back in its
     * JSON array. For example, sending a, b and c and getting back objects with ids a and c clears
     * a and c, counts 2, and leaves b dirty for the next sync. Echoed ids that were not sent are
     * ignored.
     */
    private void sendUser() {
        try {

            ArrayList<UserProfile> list = mUserHelper.getRecordDirty();

            if (list.size() > 0) {

                HttpURLConnection connection = mSyncHelper.uploadUser(mUserID, list);
                // Any non-200 response leaves every row dirty and adds nothing to countItemSend.
                if (connection.getResponseCode() == 200) {
                    int count = 0;
                    ArrayList<String> listId = new ArrayList<>();
                    for (UserProfile item : list) {
                        listId.add(item.getId());
                    }

                    String response = HttpConnectionClient.getResponsePost(connection);
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        String id = object.getString("id");

                        if (listId.contains(id)) {
                            // listId is built in the same order as list, so indexOf maps an echoed
                            // id back to its record. If two records share an id, the first one is
                            // the one cleared.
                            UserProfile profile = list.get(listId.indexOf(id));
                            profile.setDirty(false);
                            mUserHelper.update(profile, true);
                            count++;
                        }
                    }
                    countItemSend += count;
                    Log.i(TAG, "[User]Upload success = " + count);

                } else {
                    Log.e(TAG, String.format("[User]API-Error: %s", connection.getResponseCode()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Follows the same upload-and-acknowledge pattern as sendUser, for dirty shopping lists.
     */
    private void sendShoppingList() {
        try {

            ArrayList<ShoppingList> list = mListHelper.getRecordDirty();

            if (list.size() > 0) {

                HttpURLConnection connection = mSyncHelper.uploadShopping(mUserID, list);

                if (connection.getResponseCode() == 200) {
                    int count = 0;
                    ArrayList<String> listId = new ArrayList<>();
                    for (ShoppingList item : list) {
                        listId.add(item.getId());
                    }

                    String response = HttpConnectionClient.getResponsePost(connection);
                    // A body that is not a JSON array of objects each holding an id throws into
                    // the catch. That happens before any row is updated, so all of them stay
                    // dirty.
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        String id = object.getString("id");

                        if (listId.contains(id)) {
                            ShoppingList shoppingList = list.get(listId.indexOf(id));
                            shoppingList.setDirty(false);
                            mListHelper.update(shoppingList, true);
                            count++;
                        }
                    }
                    countItemSend += count;
                    Log.i(TAG, "[ShoppingList]Upload success = " + count);

                } else {
                    Log.e(TAG, String.format("[ShoppingList]API-Error: %s", connection.getResponseCode()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Follows the same pattern for dirty categories. A failure here is caught, so sendProduct
     * still runs next.
     */
    private void sendCategory() {
        try {

            ArrayList<Category> list = mCategoryHelper.getRecordDirty();

            if (list.size() > 0) {

                HttpURLConnection connection = mSyncHelper.uploadCategory(mUserID, list);

                if (connection.getResponseCode() == 200) {
                    int count = 0;
                    ArrayList<String> listId = new ArrayList<>();
                    for (Category item : list) {
                        listId.add(item.getId());
                    }

                    String response = HttpConnectionClient.getResponsePost(connection);
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        String id = object.getString("id");

                        if (listId.contains(id)) {
                            Category category = list.get(listId.indexOf(id));
                            category.setDirty(false);
                            mCategoryHelper.update(category, true);
                            count++;
                        }
                    }
                    countItemSend += count;
                    Log.i(TAG, "[Category]Upload success = " + count);

                } else {
                    Log.e(TAG, String.format("[Category]API-Error: %s", connection.getResponseCode()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Follows the same pattern for dirty products, using the product id as the key that is echoed
     * back.
     */
    private void sendProduct() {
        try {

            ArrayList<Product> list = mProductHelper.getRecordDirty();

            if (list.size() > 0) {

                HttpURLConnection connection = mSyncHelper.uploadProduct(mUserID, list);

                if (connection.getResponseCode() == 200) {
                    int count = 0;
                    ArrayList<String> listId = new ArrayList<>();
                    for (Product item : list) {
                        listId.add(item.getId());
                    }

                    String response = HttpConnectionClient.getResponsePost(connection);
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.get(i);
                        String id = object.getString("id");

                        if (listId.contains(id)) {
                            Product product = list.get(listId.indexOf(id));
                            product.setDirty(false);
                            mProductHelper.update(product, true);
                            count++;
                        }
                    }
                    countItemSend += count;
                    Log.i(TAG, "[Product]Upload success = " + count);

                } else {
                    Log.e(TAG, String.format("[Product]API-Error: %s", connection.getResponseCode()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    /**
     * Images are matched by product id rather than by an image id: listId holds getProductId for
     * each dirty image, and the server's id field is compared against it.
     */
    private void sendImageProduct(final ProgressDialog dialog) {
        try {

            ArrayList<ProductImage> list = mProductHelper.getImageDirty();
            ArrayList<String> listId = new ArrayList<>();
            for (ProductImage item : list) {
                listId.add(item.getProductId());
            }

            if (list.size() > 0) {
                ArrayList<ProductImage> images = new ArrayList<>();

                // images are uploaded in chunks of at most max_number
                int max_number = 6;
                int number = max_number;
                int start = 0;
                // More than 6 images go up in chunks. For 14 images the chunks cover indexes 0 to
                // 5, 6 to 11 and 12 to 13, and number is the exclusive end of each one.
                if (list.size() > max_number) {

                    while (start < list.size()) {
                        number = Math.min(start + max_number, list.size());
                        List<ProductImage> chunk = list.subList(start, number);
                        // Copied into a final local because the Runnable needs it. The message
                        // shows how many images were already handed off, for example 0, 6 and then
                        // 12 out of 14.
                        final int start_temp = start;

                        if (mActivity != null && dialog != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.setMessage(mContext.getString(R.string.dialog_msg_syncing_image_product,
                                            start_temp, list.size()));
                                }
                            });
                        }

                        // subList is a view on list, so the chunk is copied into a new ArrayList
                        // before the upload.
                        HttpURLConnection connection = mSyncHelper.uploadImageProduct(mUserID, new ArrayList<>(chunk));

                        // A chunk that gets a non-200 response is logged and skipped. The loop
                        // still moves on to later chunks, and the images in the skipped chunk stay
                        // dirty.
                        if (connection.getResponseCode() == 200) {
                            String response = HttpConnectionClient.getResponsePost(connection);

                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = (JSONObject) array.get(i);
                                String id = object.getString("id");

                                if (listId.contains(id)) {
                                    ProductImage img = list.get(listId.indexOf(id));
                                    img.setDirty(false);
                                    images.add(img);
                                }
                            }

                        } else {
                            Log.e(TAG, String.format("[ProductImage]API-Error: %s", connection.getResponseCode()));
                        }


                        // Equivalent to start = number, so the next chunk begins where this one
                        // ended.
                        start += (number - start);
                    }

                    // Resets the dialog to the generic syncing message once all chunks are done.
                    // The single-request branch below never changes the message.
                    if (mActivity != null && dialog != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage(mContext.getString(R.string.dialog_msg_syncing_data));
                            }
                        });
                    }


                } else {
                    // Six or fewer images go up in one request, with no progress message.
                    HttpURLConnection connection = mSyncHelper.uploadImageProduct(mUserID, list);

                    if (connection.getResponseCode() == 200) {
                        String response = HttpConnectionClient.getResponsePost(connection);

                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            String id = object.getString("id");

                            if (listId.contains(id)) {
                                ProductImage img = list.get(listId.indexOf(id));
                                img.setDirty(false);
                                images.add(img);
                            }
                        }

                    } else {
                        Log.e(TAG, String.format("[ProductImage]API-Error: %s", connection.getResponseCode()));
                    }
                }

                // Acknowledged images from every chunk are stored in one call at the end. An
                // exception in any chunk therefore jumps to the catch and skips this write for all
                // of them.
                mProductHelper.updateImages(images);

                countItemSend += images.size();
                Log.i(TAG, "[ProductImages]Upload success = " + images.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }
    }

    private void sendCatalog() {
        try {

            ArrayList<CatalogExchange> list = mCatalogHelper.getRecordDirty();

            if (list.size() > 0) {
                // The response body is not read: a 200 counts every record as sent and clears its
                // dirty flag. Any other response leaves them all dirty for the next sync.
                HttpURLConnection connection = mSyncHelper.uploadCatalog(mUserID, list);

                if (connection.getResponseCode() == 200) {
                    countItemSend += list.size();
                    for (CatalogExchange item : list) {
                        item.setDirty(false);
                        mCatalogHelper.update(item, true);
                    }
                } else {
                    Log.e(TAG, String.format("[Catalog]API-Error: %s", connection.getResponseCode()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
        }

        // Sits outside the try, so it is logged whether the upload succeeded, failed or had
        // nothing to send.
        Log.i(TAG, "[Catalog]Update data to server finish");
    }

    /**
     * Downloads shopping lists changed after last_pulled and applies each row. An existing id is
     * deleted if the row is marked deleted and updated otherwise. An unknown id is created,
     * whatever its deleted flag.
     */
    private void pullShoppingList(final long last_pulled) {
        Log.d(TAG, "[Shopping]Retrieve the updated records");

        long time_stamp = last_pulled;
        // Set by the first row whose local write throws: the watermark stops below it, so that
        // row (and every later one) is downloaded again on the next sync.
        boolean failed = false;
        // Sits outside the try: if the download throws, the exception leaves this method and no
        // timestamp is written.
        ArrayList<ShoppingList> list_rows = mSyncHelper.downloadShopping(mUserID, UserUtils.getLoginId(mContext), last_pulled);

        // Counts every downloaded row, including rows whose local write later throws.
        countItemPull += list_rows.size();
        for (ShoppingList item : list_rows) {

            try {
                boolean existing = mListHelper.countById(item.getId()) > 0;
                if (existing) {
                    if (item.isDeleted()) {
                        mListHelper.delete(item);
                    } else {
                        mListHelper.update(item, true);
                    }
                } else {
                    mListHelper.create(item, true);
                }

                // The watermark is the highest updated value seen before a row whose write
                // throws. Rows come sorted by updated, so a later row does not raise it either.
                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "pullItemShopping", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled) {
            // Written only when the value moved. For example, with last_pulled 100 and rows
            // updated at 120 and 150, 150 is stored. If the 120 row throws, the value stays 100
            // and nothing is written.
            mSyncHelper.writeLastUpdated(SYNC_LIST_LAST_UPDATED, time_stamp);
        }
    }

    /**
     * Follows the same download-and-apply pattern as pullShoppingList, for the user's own
     * categories, under its own timestamp key.
     */
    private void pullCategory(final long last_pulled) {
        Log.d(TAG, "[Category]Retrieve the updated records");

        long time_stamp = last_pulled;
        boolean failed = false;
        ArrayList<Category> list_rows = mSyncHelper.downloadCategory(mUserID, UserUtils.getLoginId(mContext), last_pulled);

        countItemPull += list_rows.size();
        for (Category item : list_rows) {

            try {
                boolean existing = mCategoryHelper.countById(item.getId()) > 0;
                if (existing) {
                    if (item.isDeleted()) {
                        mCategoryHelper.delete(item);
                    } else {
                        mCategoryHelper.update(item, true);
                    }
                } else {
                    mCategoryHelper.create(item, true);
                }

                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "PullItemCategory", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled) {
            mSyncHelper.writeLastUpdated(SYNC_CATEGORY_LAST_UPDATED, time_stamp);
        }
    }

    /**
     * Follows the same pattern for the user's own products, with the same delete, update or create
     * choice for each row.
     */
    private void pullProduct(final long last_pulled) {
        Log.d(TAG, "[Product]Retrieve the updated records");

        long time_stamp = last_pulled;
        boolean failed = false;
        ArrayList<Product> list_rows = mSyncHelper.downloadProduct(mUserID, UserUtils.getLoginId(mContext), last_pulled);

        countItemPull += list_rows.size();
        for (Product item : list_rows) {

            try {
                boolean existing = mProductHelper.countById(item.getId()) > 0;
                if (existing) {
                    if (item.isDeleted()) {
                        mProductHelper.delete(item);
                    } else {
                        mProductHelper.update(item, true);
                    }

                } else {
                    mProductHelper.create(item, true);
                }

                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "PullItemProduct", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled) {
            mSyncHelper.writeLastUpdated(SYNC_PRODUCT_LAST_UPDATED, time_stamp);
        }
    }

    /**
     * Downloads one page of changed product images and then calls itself for the next page. The
     * page number travels in the optional varargs: the first call passes none and starts at page
     * 1.
     */
    private void pullImageProduct(final long last_pulled, final ProgressDialog dialog, int... args) {
        try {
            Log.d(TAG, "[ImageProduct]Retrieve the updated records");

            int page = args.length == 0 ? 1 : args[0];

            JSONObject jsonObject = mSyncHelper.downloadImageProduct(mUserID, UserUtils.getLoginId(mContext), last_pulled, page);

            // The server reports the total number of rows, the page size and the page it returned.
            // The next request is driven by current, not by the page that was asked for.
            int total = jsonObject.getInt("total");
            final int pageSize = jsonObject.getInt("pageSize");
            final int current = jsonObject.getInt("current");
            JSONArray array = jsonObject.getJSONArray("rows");
            ArrayList<ProductImage> images = new ArrayList<>();

            long time_stamp = last_pulled;
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                // Rows the converter returns null for are skipped, so they are neither counted nor
                // used for the timestamp.
                ProductImage image = ProductImageConvert.jsonToObject(object);

                if (image != null) {
                    images.add(image);

                    if (image.getUpdated() > time_stamp) {
                        time_stamp = image.getUpdated();
                    }
                }

            }
            countItemPull += images.size();
            // Every page is stored through updateImages and its timestamp is written, even when
            // the value did not move. Each page starts again from the original last_pulled, so the
            // value left after the final page is the highest found on that page alone.
            mProductHelper.updateImages(images);

            //update last updated
            mSyncHelper.writeLastUpdated(SYNC_IMAGE_PRODUCT_LAST_UPDATED, time_stamp);

            // With total 25 and pageSize 10, page 1 shows 10 of 25 and asks for page 2, and page 2
            // shows 20 of 25 and asks for page 3. Page 3 shows min(30, 25) = 25 and stops, since
            // 30 is not below 25. When one page holds everything, no message is set.
            if (mActivity != null && dialog != null && pageSize < total) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int downloaded = Math.min(current * pageSize, total);
                        Log.d(TAG, "current = " + current + ", size = " + pageSize + ", downloaded = " + downloaded);
                        dialog.setMessage(mContext.getString(R.string.dialog_msg_syncing_image_product, downloaded, total));

                    }
                });
            }

            // fetch the next page while there are more
            if ((pageSize * (current)) < total) {
                // Each page adds one nested call, so stack depth grows with the page count. An
                // exception on any page is caught at that level and ends the remaining pages.
                pullImageProduct(last_pulled, dialog, current + 1);
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "PullImageProduct", e.getMessage()));
        }
    }

    /**
     * Matches on email rather than id, and no deleted check is made: a row is updated if its email
     * exists locally and created otherwise.
     */
    private void pullUser(final long last_pulled) {
        Log.d(TAG, "[User]Retrieve the updated records");

        long time_stamp = last_pulled;
        boolean failed = false;
        ArrayList<UserProfile> list_rows = mSyncHelper.downloadUser(mUserID, UserUtils.getLoginId(mContext), last_pulled);

        countItemPull += list_rows.size();
        for (UserProfile item : list_rows) {

            try {
                boolean existing = mUserHelper.countByEmail(item.getEmail()) > 0;
                if (existing) {
                    mUserHelper.update(item, true);
                } else {
                    mUserHelper.create(item, true);
                }

                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "pullItemUser", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled) {
            mSyncHelper.writeLastUpdated(SYNC_USER_LAST_UPDATED, time_stamp);
        }
    }

    /**
     * A catalog exchange is identified by its author email, source list id and destination list
     * together. An existing one is deleted only when it is marked deleted and not accepted; one
     * that is deleted but accepted is updated instead.
     */
    private void pullCatalogExchange(final long last_pulled, final ProgressDialog dialog) {
        Log.d(TAG, "[Catalog]Retrieve the updated records");

        long time_stamp = last_pulled;
        boolean failed = false;
        // Unlike the other downloads, this one passes no login id.
        ArrayList<CatalogExchange> list_rows = mSyncHelper.downloadCatalog(mUserID, last_pulled);

        countItemPull += list_rows.size();
        for (CatalogExchange item : list_rows) {

            try {
                boolean existing = mCatalogHelper.countCatalogByID(item.getAuthorEmail(), item.getListSrcId(), item.getListDest()) > 0;
                if (existing) {
                    if (item.isDeleted() && !item.isAccepted()) {
                        mCatalogHelper.delete(item);
                    } else {
                        mCatalogHelper.update(item, true);
                    }
                } else {
                    mCatalogHelper.create(item);
                    // Only on a later pull (last_pulled not 0) does a newly seen catalog with no
                    // local items get its categories, products and images fetched from 0 for its
                    // source list. These single-catalog pulls leave the catalog-wide watermarks
                    // that retrieveRecords reads right after as they were.
                    if (last_pulled != 0 && mCatalogHelper.getNumItems(item.getListSrcId()) == 0) {
                        //new catalog without local items: fetch its full content
                        pullCategoryExchange(0, item.getListSrcId());
                        // If pullCategoryExchange or pullProductExchange throws here, this row's
                        // catch sets failed, so the catalog timestamp stays below this row.
                        // pullImageProductExchange catches its own exceptions.
                        pullProductExchange(0, item.getListSrcId());
                        pullImageProductExchange(0, item.getListSrcId(), dialog);
                    }
                }

                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "pullItemCatalog", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled) {
            mSyncHelper.writeLastUpdated(SYNC_CATALOG_LAST_UPDATED, time_stamp);
        }
    }

    /**
     * Pulls catalog categories into CatalogHelper rather than CategoryHelper. id selects one
     * source list, or null for all catalogs, and is handed straight to the download.
     */
    private void pullCategoryExchange(final long last_pulled, String id) {
        Log.d(TAG, "[CategoryEx]Retrieve the updated records");

        long time_stamp = last_pulled;
        boolean failed = false;
        ArrayList<Category> list_rows = mSyncHelper.downloadCategoryExchange(mUserID, id, last_pulled);

        countItemPull += list_rows.size();
        for (Category item : list_rows) {

            try {
                boolean existing = mCatalogHelper.countCategoryByID(item.getId()) > 0;
                if (existing) {
                    if (item.isDeleted()) {
                        mCatalogHelper.deleteCategory(item);
                    } else {
                        mCatalogHelper.updateCategory(item, true);
                    }
                } else {
                    mCatalogHelper.createCategory(item, true);
                }

                if (!failed && item.getUpdated() > time_stamp) {
                    time_stamp = item.getUpdated();
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, String.format("[%s]: %s", "PullItemCategoryEx", e.getMessage()));
            }
        }

        //update last updated
        if (time_stamp != last_pulled && id == null) {
            // Stored only for the all-catalog pull.
            mSyncHelper.writeLastUpdated(SYNC_CATEGORY_CATALOG_LAST_UPDATED, time_stamp);
        }

    }

    /**
     * All downloaded rows are stored in one updateProducts call before the highest updated value
     * is found. With no per-row try, a failure in the download or in the bulk write throws out of
     * this method before any timestamp is written.
     */
    private void pullProductExchange(final long last_pulled, String id) {
        Log.d(TAG, "[ProductEx]Retrieve the updated records");

        long time_stamp = last_pulled;

        // The argument order here is last_pulled before id, unlike the category and image exchange
        // downloads.
        ArrayList<Product> list_rows = mSyncHelper.downloadProductExchange(mUserID, last_pulled, id);

        countItemPull += list_rows.size();
        mCatalogHelper.updateProducts(list_rows);
        for (Product item : list_rows) {

            if (item.getUpdated() > time_stamp) {
                time_stamp = item.getUpdated();
            }
        }

        //update last updated
        if (time_stamp != last_pulled && id == null) {
            mSyncHelper.writeLastUpdated(SYNC_PRODUCT_CATALOG_LAST_UPDATED, time_stamp);
        }

    }

    /**
     * Paged like pullImageProduct, but images are stored through CatalogHelper together with
     * last_pulled. It keeps separate timestamps for the all-catalog pull and for a single-catalog
     * pull.
     */
    private void pullImageProductExchange(final long last_pulled, String id, final ProgressDialog progressDialog, int... page_id) {
        try {
            Log.d(TAG, "[ProductEx]Retrieve the updated records");

            int page = page_id.length == 0 ? 1 : page_id[0];

            // The argument order here is id, then last_pulled, then page.
            JSONObject jsonObject = mSyncHelper.downloadImageProductExchange(mUserID, id, last_pulled, page);

            final int total = jsonObject.getInt("total");
            final int pageSize = jsonObject.getInt("pageSize");
            final int current = jsonObject.getInt("current");
            JSONArray array = jsonObject.getJSONArray("rows");
            ArrayList<ProductImage> images = new ArrayList<>();

            long time_stamp = last_pulled;
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                ProductImage image = ProductImageConvert.jsonToObject(object);

                if (image != null) {
                    images.add(image);
                    if (image.getUpdated() > time_stamp) {
                        time_stamp = image.getUpdated();
                    }
                }

            }
            countItemPull += images.size();

            // Every page passes the original last_pulled, not the highest value from the previous
            // page.
            mCatalogHelper.updateImages(images, last_pulled);

            //update last updated
            // For a single-catalog pull, only the pending timestamp and catalog id are stored
            // after each page. If a later page throws or the run stops, isSyncImgCatalogsPending
            // lets retrieveRecords resume with this id and timestamp.
            if (id == null) {
                mSyncHelper.writeLastUpdated(SYNC_IMAGE_CATALOG_LAST_UPDATED, time_stamp);
            } else {
                mSyncHelper.writeLastUpdated(SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING, time_stamp);
                mSyncHelper.writeListCatalogPending(id);
            }

            // Uses the catalog-image message and is shown only when the result spans more than one
            // page.
            if (mActivity != null && progressDialog != null && pageSize < total) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int downloaded = Math.min(current * pageSize, total);
                        Log.d(TAG, "current = " + current + ", size = " + pageSize + ", downloaded = " + downloaded);

                        progressDialog.setMessage(mContext.getString(R.string.dialog_msg_syncing_catalog_image, downloaded, total));

                    }
                });
            }

            if ((pageSize * (current)) < total) {
                // The recursion carries the same last_pulled and id. Only the call that sees the
                // last page reaches the reset below, and that reset also runs for the pull with a
                // null id.
                pullImageProductExchange(last_pulled, id, progressDialog, current + 1);
            } else {
                //all pages done: clear the pending state
                mSyncHelper.writeLastUpdated(SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING, 0L);
                mSyncHelper.writeListCatalogPending("");
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "PullImageProductEx", e.getMessage()));
        }
    }

    /**
     * Holds the sum from the latest executeSync only; the direct pull and upload entry points
     * never change it.
     */
    public int getCountItemSync() {
        return this.countItemSync;
    }

}
