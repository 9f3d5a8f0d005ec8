/*
 * Wraps the sync server's endpoint for each synced table. Upload methods turn entity lists into
 * one JSON array and POST it. Download methods GET the rows changed since a timestamp and convert
 * them back into entities. Every request carries a table-name parameter, the user id and
 * authorization headers from UserUtils; the parameter and table constants are used unqualified
 * through the SyncUtils interface. Per-table last-updated timestamps and a pending catalog image
 * list live in PrefManager, so a caller can read a timestamp, download with it, then write the new
 * value back.
 */
package com.bravonor.sync;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bravonor.AppConfig;
import com.bravonor.BuildConfig;
import com.bravonor.common.PrefManager;
import com.bravonor.models.converter.CatalogConverter;
import com.bravonor.models.converter.CategoryConverter;
import com.bravonor.models.converter.ProductConverter;
import com.bravonor.models.converter.ProductImageConvert;
import com.bravonor.models.converter.ShoppingListConverter;
import com.bravonor.models.converter.UserConverter;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.SyncUtils;
import com.bravonor.utils.UserUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload and download methods are package-private, so only code in com.bravonor.sync can call
 * them; the preference helpers and the connection check are public.
 */
public class SyncHelper implements SyncUtils {
    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * Used by every request to build auth headers, and by four of the uploads to fetch the login
     * id, so it must stay usable for as long as the helper is.
     */
    private Context mContext;
    /**
     * Set once from AppConfig.URL_API_SYNC; all uploads and downloads hit this one URL and differ
     * only by the table-name parameter.
     */
    private String mUrlSync;
    /**
     * Backs the timestamp and pending-list helpers below; built once per helper from the same
     * context.
     */
    private PrefManager mPrefManager;

    public SyncHelper(Context mContext) {
        this.mContext = mContext;
        this.mUrlSync = AppConfig.URL_API_SYNC;
        mPrefManager = new PrefManager(mContext);
    }

    /**
     * Serializes every shopping list into one JSON array and POSTs it as the body. An empty list
     * still sends an empty array, while a null list throws from the for-each. The connection is
     * returned unread, so the caller must check its status and consume or close it. The per-item
     * login id comes from UserUtils on each pass; userLogin goes only into the user-id parameter.
     */
    HttpURLConnection uploadShopping(String userLogin, ArrayList<ShoppingList> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (ShoppingList shop : syncList) {
            jsonArray.put(ShoppingListConverter.objectToJson(shop, UserUtils.getLoginId(mContext)));
        }

        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        Log.d(TAG, "[ShoppingList] Upload = : " + jsonArray.length());

        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        // The table-name parameter is the only thing that tells the shared sync URL which table
        // the body belongs to.
        params.put(PARAMS_TABLE_NAME, TABLE_LIST);
        params.put(PARAMS_USER_ID, userLogin);

        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);
    }

    /**
     * Same request shape as uploadShopping, tagged TABLE_CATEGORY, with each category stamped with
     * the login id from UserUtils.
     */
    HttpURLConnection uploadCategory(String userLogin, ArrayList<Category> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (Category category : syncList) {
            jsonArray.put(CategoryConverter.objectToJson(category, UserUtils.getLoginId(mContext)));
        }

        Log.d(TAG, "[Categories] Upload = : " + jsonArray.length());

        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_TABLE_NAME, TABLE_CATEGORY);
        params.put(PARAMS_USER_ID, userLogin);
        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);
    }

    /**
     * Same request shape as uploadShopping, tagged TABLE_PRODUCT.
     */
    HttpURLConnection uploadProduct(String userLogin, ArrayList<Product> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (Product product : syncList) {
            jsonArray.put(ProductConverter.objectToJson(product, UserUtils.getLoginId(mContext)));
        }

        Log.d(TAG, "[Products] Upload = : " + jsonArray.length());

        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_TABLE_NAME, TABLE_PRODUCT);
        params.put(PARAMS_USER_ID, userLogin);
        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);
    }

    /**
     * Same request shape as uploadShopping, tagged TABLE_PRODUCT_IMAGE; the returned connection is
     * likewise left for the caller to read.
     */
    HttpURLConnection uploadImageProduct(String userLogin, ArrayList<ProductImage> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (ProductImage imgProduct : syncList) {
            jsonArray.put(ProductImageConvert.objectToJson(imgProduct, UserUtils.getLoginId(mContext)));
        }

        Log.d(TAG, "[Images] Upload = " + jsonArray.length());
        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_TABLE_NAME, TABLE_PRODUCT_IMAGE);
        params.put(PARAMS_USER_ID, userLogin);
        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);

    }

    /**
     * UserConverter takes no login id, unlike the list, category, product and image converters, so
     * profiles go exactly as the converter renders them.
     */
    HttpURLConnection uploadUser(String userLogin, ArrayList<UserProfile> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (UserProfile userProfile : syncList) {
            jsonArray.put(UserConverter.objectToJson(userProfile));
        }

        Log.d(TAG, "[User] Upload = " + jsonArray.length());

        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_TABLE_NAME, TABLE_USER);
        params.put(PARAMS_USER_ID, userLogin);
        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);
    }

    /**
     * Like uploadUser, the converter gets no login id; this upload also writes no debug log of the
     * item count.
     */
    HttpURLConnection uploadCatalog(String userLogin, ArrayList<CatalogExchange> syncList) {
        JSONArray jsonArray = new JSONArray();
        for (CatalogExchange catalogExchange : syncList) {
            jsonArray.put(CatalogConverter.objectToJson(catalogExchange));
        }

        Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

        // create parameters for POST request
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_TABLE_NAME, TABLE_CATALOG);
        params.put(PARAMS_USER_ID, userLogin);
        return HttpConnectionClient.post(mUrlSync, params, jsonArray.toString(), headers);
    }


    /**
     * Requests user rows changed since updated, sending both user id and login id. On HTTP 200 the
     * body must be a JSON object with a "rows" array. Each row is converted in its own try, so one
     * bad row is logged and skipped instead of dropping the rest. A null connection, any other
     * status, or a failure reading or parsing the body returns whatever was collected, usually an
     * empty list. An empty result can therefore mean either no changes or a failed request.
     */
    ArrayList<UserProfile> downloadUser(String userLogin, String loginId, long updated) {
        ArrayList<UserProfile> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            // The timestamp is sent as decimal text, for example 1500 becomes "1500".
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_USER);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_LOGIN_ID, loginId);
            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);

            // getResponseCode sends the request if it has not gone yet and can throw IOException,
            // which lands in the outer catch and yields the empty list.
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    // The inner catch keeps one malformed row or converter failure from aborting
                    // the loop.
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        UserProfile userProfile = UserConverter.jsonToObject(jsonObject);
                        list.add(userProfile);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemShopping", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", TAG, e.getMessage()));
        }
        return list;
    }

    /**
     * Same request and parsing scheme as downloadUser, for shopping lists through
     * ShoppingListConverter.
     */
    ArrayList<ShoppingList> downloadShopping(String userLogin, String loginId, long updated) {
        ArrayList<ShoppingList> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_LIST);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_LOGIN_ID, loginId);

            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);

            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        ShoppingList item = ShoppingListConverter.jsonToObject(jsonObject);
                        list.add(item);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemShopping", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", TAG, e.getMessage()));
        }
        return list;
    }

    /**
     * Same scheme as downloadUser, for categories through CategoryConverter.
     */
    ArrayList<Category> downloadCategory(String userLogin, String loginId, long updated) {
        ArrayList<Category> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_CATEGORY);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_LOGIN_ID, loginId);

            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Category item = CategoryConverter.jsonToObject(jsonObject);
                        list.add(item);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemCategory", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadTableCategory", e.getMessage()));
        }
        return list;
    }

    /**
     * Same scheme as downloadUser, for products through ProductConverter.
     */
    ArrayList<Product> downloadProduct(String userLogin, String loginId, long updated) {
        ArrayList<Product> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_PRODUCT);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_LOGIN_ID, loginId);

            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Product product = ProductConverter.jsonToObject(jsonObject);
                        list.add(product);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemProduct", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadTableProduct", e.getMessage()));
        }
        return list;

    }

    /**
     * Returns the whole parsed response rather than a list, so the caller reads the rows and any
     * paging fields itself and calls again with the next current value. Returns null for a null
     * connection, a status other than 200, or a body that cannot be read or parsed. Because an
     * empty page is still a JSONObject, null marks only a failed request.
     */
    JSONObject downloadImageProduct(String userLogin, String loginId, long updated, int current) {
        // Paged download of images from the server.
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_PRODUCT_IMAGE);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_LOGIN_ID, loginId);
            // current selects the page and is sent as text, so page 3 becomes "3".
            params.put(PARAMS_CURRENT, String.valueOf(current));

            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                return new JSONObject(responseHttp);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadImageProduct", e.getMessage()));
        }
        return null;
    }

    /**
     * Catalog rows are requested with only the user id and timestamp, with no login-id parameter;
     * parsing and failure handling match downloadUser.
     */
    ArrayList<CatalogExchange> downloadCatalog(String userLogin, long updated) {
        ArrayList<CatalogExchange> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_CATALOG);
            params.put(PARAMS_USER_ID, userLogin);

            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        CatalogExchange item = CatalogConverter.jsonToObject(jsonObject);
                        list.add(item);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemShopping", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", TAG, e.getMessage()));
        }
        return list;
    }

    /**
     * Fetches categories of exchanged catalogs from TABLE_CATALOG_CATEGORY and parses them with
     * the ordinary CategoryConverter, so results share the Category type with downloadCategory.
     */
    ArrayList<Category> downloadCategoryExchange(String userLogin, String catalogId, long updated) {
        ArrayList<Category> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_CATALOG_CATEGORY);
            params.put(PARAMS_USER_ID, userLogin);
            // The list-id filter is added only for a non-null, non-empty catalogId; otherwise the
            // request goes out with no list-id parameter at all.
            if (catalogId != null && StringUtils.isNoneEmpty(catalogId)) {
                params.put(PARAMS_LIST_ID, catalogId);
            }
            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);

            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Category item = CategoryConverter.jsonToObject(jsonObject);
                        list.add(item);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemCategoryEx", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadCategoryEx", e.getMessage()));
        }
        return list;
    }

    /**
     * The argument order here is (userLogin, updated, catalogId), unlike
     * downloadCategoryExchange's (userLogin, catalogId, updated). Rows are converted with
     * CatalogConverter.jsonToProductEx instead of ProductConverter.
     */
    ArrayList<Product> downloadProductExchange(String userLogin, long updated, String catalogId) {
        ArrayList<Product> list = new ArrayList<>();
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_CATALOG_PRODUCT);
            params.put(PARAMS_USER_ID, userLogin);
            if (catalogId != null && StringUtils.isNoneEmpty(catalogId)) {
                params.put(PARAMS_LIST_ID, catalogId);
            }
            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);
            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                JSONArray array = new JSONObject(responseHttp).getJSONArray("rows");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Product product = CatalogConverter.jsonToProductEx(jsonObject);
                        list.add(product);
                    } catch (Exception e) {
                        Log.e(TAG, String.format("[%s]: %s", "downloadItemProductEx", e.getMessage()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadProductEx", e.getMessage()));
        }
        return list;

    }

    /**
     * Paged like downloadImageProduct, but it targets TABLE_CATALOG_IMAGE_PRODUCT, sends no login
     * id and adds the optional list-id filter; null again signals a failed request rather than an
     * empty page.
     */
    JSONObject downloadImageProductExchange(String userLogin, String catalogId, long updated, int current) {
        // Paged download of images from the server.
        try {
            Map<String, String> params = new HashMap<>();
            params.put(PARAMS_LAST_UPDATED, String.valueOf(updated));
            params.put(PARAMS_TABLE_NAME, TABLE_CATALOG_IMAGE_PRODUCT);
            params.put(PARAMS_USER_ID, userLogin);
            params.put(PARAMS_CURRENT, String.valueOf(current));
            if (catalogId != null && StringUtils.isNoneEmpty(catalogId)) {
                params.put(PARAMS_LIST_ID, catalogId);
            }
            Map<String, String> headers = UserUtils.getHeadersAuth(mContext);
            HttpURLConnection http = HttpConnectionClient.get(mUrlSync, params, headers);
            if (http != null && http.getResponseCode() == 200) {
                String responseHttp = HttpConnectionClient.getResponse(http);
                return new JSONObject(responseHttp);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "downloadImageProEx", e.getMessage()));
        }
        return null;
    }

    /**
     * Any non-empty stored text counts as pending. The value is never parsed here, so its format
     * is set by whoever calls writeListCatalogPending.
     */
    public Boolean isSyncImgCatalogsPending() {
        String lstPending = mPrefManager.getString(SYNC_IMAGE_CATALOG_LIST_PENDING, "");
        return !lstPending.isEmpty();
    }

    /**
     * Yields empty text when nothing was stored or after resetLastUpdated cleared it.
     */
    public String getListCatalogPending() {
        return mPrefManager.getString(SYNC_IMAGE_CATALOG_LIST_PENDING, "");
    }

    /**
     * Overwrites the whole pending value; writing empty text clears the pending state that
     * isSyncImgCatalogsPending reports.
     */
    public void writeListCatalogPending(String value) {
        mPrefManager.putString(SYNC_IMAGE_CATALOG_LIST_PENDING, value);
    }

    /**
     * The shared SHARE_PREF_SYNC_LAST_UPDATED value, itself defaulting to 0, is passed as the
     * default for the per-table key. For example, with the shared key at 1500 and nothing stored
     * under code, 1500 comes back. After writeLastUpdated(code, 2000), 2000 comes back whatever
     * the shared key holds.
     */
    public long getLastUpdated(String code) {
        long last_updated = mPrefManager.getLong(SHARE_PREF_SYNC_LAST_UPDATED, 0L);
        last_updated = mPrefManager.getLong(code, last_updated);
        return last_updated;
    }

    /**
     * Writes only the key named by code; the shared fallback key changes only if code names it.
     */
    public void writeLastUpdated(String code, long value) {
        mPrefManager.putLong(code, value);
    }

    /**
     * Zeroes each per-table timestamp and clears the pending catalog image list and its timestamp,
     * so later downloads ask from 0. The shared SHARE_PREF_SYNC_LAST_UPDATED key is left
     * untouched. Because these keys now hold an explicit 0, getLastUpdated returns 0 for them
     * instead of falling back to the shared value.
     */
    public void resetLastUpdated() {
        mPrefManager.putLong(SYNC_LIST_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_CATEGORY_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_PRODUCT_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_IMAGE_PRODUCT_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_USER_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_CATALOG_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_CATEGORY_CATALOG_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_PRODUCT_CATALOG_LAST_UPDATED, 0L);
        mPrefManager.putLong(SYNC_IMAGE_CATALOG_LAST_UPDATED, 0L);
        mPrefManager.putString(SYNC_IMAGE_CATALOG_LIST_PENDING, "");
        mPrefManager.putLong(SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING, 0L);
    }

    /**
     * @return 0 connect failed, 1 on HTTP 200, 2 on HTTP 400
     */
    public static int checkConnectServer(Context context) {
        // The method is static, so headers and the device id are built from the passed context
        // rather than a helper instance.
        Map<String, String> headers = UserUtils.getHeadersAuth(context);
        Map<String, String> params = new HashMap<>();
        String email = UserUtils.getCurrentUserEmail();
        // The account email, device id, an OS tag such as Android_14 for release 14, and the app
        // version name all go as request parameters.
        params.put("user_email", email);
        params.put("device_id", AppUtils.getDeviceID(context));
        params.put("os_id", "Android_" + Build.VERSION.RELEASE);
        params.put("app_version", BuildConfig.VERSION_NAME);

        // The request is made outside the try, so only the IOException from getResponseCode is
        // caught below.
        HttpURLConnection http = HttpConnectionClient.get(AppConfig.URL_API_SYNC_CHECK_CONNECT, params, headers);
        try {
            // HttpURLConnection caches the response code, so the second getResponseCode in the
            // else-if reads the same status without sending again.
            if (http != null && http.getResponseCode() == 200) {
                return AppUtils.SERVER_CONNECTED;
            } else if (http != null && http.getResponseCode() == 400) {
                return AppUtils.SERVER_NEED_UPDATED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached for a null connection, any status other than 200 or 400, or an IOException while
        // reading the status.
        return AppUtils.SERVER_DISCONNECT;
    }

}
