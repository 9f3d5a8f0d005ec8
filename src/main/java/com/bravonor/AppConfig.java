/*
 * Holds the app's fixed settings and builds all of its URLs from two base hosts, the web host and
 * the API host, with the API path also carrying the version prefix. Both hosts are picked once,
 * when the class loads: the bravonor.host system property if it is set, otherwise a debug or
 * release host chosen by BuildConfig.DEBUG. Static helper methods splice user, catalog, share or
 * list ids into the URL paths. The other constants tune the database, search limits, image sizes,
 * sync, UI delays and maps.
 */
package com.bravonor;

public class AppConfig {


    // Version API

    private static final String VERSION_API = "/api/v4";


    // Host

    /**
     * The system property "bravonor.host", when set, replaces both hosts (a server on this machine
     * for local runs and tests).
     */
    private static final String HOST = System.getProperty("bravonor.host");

    /**
     * HOST must stay declared above these two fields, since Java rejects a forward reference to it
     * in a static initializer. With HOST unset and BuildConfig.DEBUG false, as in the shown build,
     * the release hosts are used.
     */
    private static final String URL_HOST = HOST != null ? HOST : BuildConfig.DEBUG ? "https://dev.app.example" : "https://app.example";
    private static final String URL_HOST_API = HOST != null ? HOST : BuildConfig.DEBUG ? "https://api.dev.app.example" : "https://api.app.example";


    // Database

    public static final String DATABASE_NAME = "data.db";
    /**
     * Stored with DATABASE_NAME; the number is the schema version of data.db.
     */
    public static final int DATABASE_VERSION = 6;

    /**
     * Date patterns in SimpleDateFormat style: yyyy is a four-digit year and HH is a 24-hour hour;
     * the second pattern drops the time part.
     */
    public static final String DATE_FULL_SERVER_PATTERN ="yyyy-MM-dd HH:mm:ss";
    public static final String DATE_SERVER_PATTERN ="yyyy-MM-dd";

    // SYNC

    public static final int ITEM_CACHE_LIST = 40; // Cache list items.

    public static final int SEARCH_MAX_ITEM_HISTORY_MAX = 10; // Max history search items
    public static final int SEARCH_MAX_ITEM_CATALOG_PER_USER = 10; // Max catalog search items per user
    public static final int SEARCH_MAX_TOP_ITEMS = 20; // Max top items

    /**
     * Both image limits halve in debug builds: 1024 and 500 in release, 512 and 250 in debug.
     */
    public static final int IMAGE_STORE_MAP_MAX_LENGTH = BuildConfig.DEBUG ? 512 : 1024; // Max length image upload.
    public static final int IMAGE_MAX_LENGTH = BuildConfig.DEBUG ? 250 : 500; // Max length image upload.

    public static final int SYNC_MAX_IMAGE_UPLOAD=6; // Max image upload.
    /**
     * 60 * 720 evaluates to 43200.
     */
    public static final int SYNC_FREQUENCY = 60 * 720;



    // URL

    public static final String URL_API_SYNC_CHECK_CONNECT = URL_HOST_API + VERSION_API + "/sync/check";
    public static final String URL_API_SYNC = URL_HOST_API + VERSION_API + "/sync";

    public static final String URL_API_SUBSCRIBE_TOKEN = URL_HOST_API + VERSION_API + "/cloud-messaging/client/subscribe";
    public static final String URL_API_UNSUBSCRIBE_TOKEN = URL_HOST_API + VERSION_API + "/cloud-messaging/client/unsubscribe";

    /**
     * Each builder concatenates its ids unchanged, so an id that is null ends up as the text null
     * inside the path.
     */
    public static String getUrlApiCreateCodeShare(String userId) {
        return URL_HOST_API + VERSION_API +"/share/users/"+userId+"/share_catalogs";
    }

    public static String getUrlApiAddCatalog(String userId) {
        return URL_HOST_API + VERSION_API +"/share/users/"+userId+"/catalog_exchange";
    }

    /**
     * For userId "7" and shareCatalogId "3" this returns the API host followed by
     * /api/v4/share/users/7/share_catalogs/3.
     */
    public static String getUrlApiDeleteCodeShare(String userId,String shareCatalogId) {
        return URL_HOST_API + VERSION_API +"/share/users/"+userId+"/share_catalogs/"+shareCatalogId;

    }

    public static String getUrlInfoCatalog(String catalogId) {
        return URL_HOST_API + VERSION_API +"/share/catalogs/"+catalogId+"/info";
    }



    // In-app infomations.

    public static final String URL_API_GET_STORES = URL_HOST_API + VERSION_API +"/share/stores";
    public static final String URL_PRIVACY = URL_HOST+ "/privacy";
    public static final String URL_TERMS = URL_HOST+ "/terms";
    /**
     * These two constants end in an open query parameter, so callers append the id or data value
     * directly.
     */
    public static final String URL_SHARE_CATALOG = URL_HOST+ "/share/catalog/?id=";
    public static final String URL_SHARE_DATA = URL_HOST+ "/share/list?data=";
    /**
     * DeliveryAddressActivity uses this value both to build the page it loads and as the reference
     * host for deciding which links get auth headers.
     */
    public static final String URL_UPDATE_DELIVERY_ADDRESS = URL_HOST+ "/user/addresses/";
    /**
     * Unlike the share and sync helpers above, these list pages sit on the web host, not the API
     * host, and carry no version prefix.
     */
    public static String getUrlOrderItems(String listId) {
        return URL_HOST+"/user/lists/"+listId+"/orders/";
    }
    public static String getUrlCrateListSend(String listId) {
        return URL_HOST+"/user/lists/"+listId+"/send/";
    }
    public static String getUrlListSent(String listId) {
        return URL_HOST+"/share?list="+listId;
    }

    public static final String MAIL_FEEDBACK = "feedback@app.example";


    // Delays

    public static final int DELAY_TYPING = 500;
    /**
     * Read by DeliveryAddressActivity as a postDelayed delay, which is in milliseconds.
     */
    public static final int DELAY_EFFECT = 350;


    // Connection

    public static final int CONNECTION_TIMEOUT = 8 * 1000;


    // List items

    public static final int LIST_ITEM_TEXTVIEW_MAXLINE = 1;

    /**
     * A space followed by an ellipsis character in square brackets.
     */
    public static final String LIST_ITEM_EXPAND_TEXT = " [\u2026]";
    public static final int LIST_ITEM_EXPAND_TEXT_SIZE = 19;

    // Maps

    public static final int MAPS_RADIUS = 1400;

    public static final float CATALOG_MAX_DISTANCE_STORE = 1500;

    public static final int MAPS_CAMERA_ZOOM = 15;

    /**
     * Several place types joined by pipe characters into one string.
     */
    public static final String MAPS_TYPE ="supermarket|shopping_mall|grocery_or_supermarket|convenience_store" ;
}
