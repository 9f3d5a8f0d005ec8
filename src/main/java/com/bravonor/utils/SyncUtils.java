/*
 * Shared names for syncing data: table name strings, request parameter keys, and preference keys
 * under which each data set's last-update marker is kept. Fields in an interface are implicitly
 * public static final, so each is a compile-time constant copied into code that uses it.
 */
package com.bravonor.utils;

public interface SyncUtils {

    String TABLE_LIST = "shopping_list";
    String TABLE_PRODUCT = "product";
    String TABLE_PRODUCT_IMAGE = "product_image";
    String TABLE_CATALOG_PRODUCT = "catalog_product";
    String TABLE_CATALOG_IMAGE_PRODUCT = "catalog_product_image";
    String TABLE_CATEGORY = "category";
    String TABLE_CATALOG_CATEGORY = "catalog_category";
    String TABLE_CATALOG = "catalog";
    String TABLE_USER = "user";

    String PARAMS_LIST_ID = "listId";
    String PARAMS_USER_ID = "userId";
    String PARAMS_TABLE_NAME = "tableName";
    String PARAMS_LAST_UPDATED = "updated";
    String PARAMS_CURRENT = "current";
    String PARAMS_LOGIN_ID = "loginId";

    String SHARE_PREF_SYNC_LAST_UPDATED = "sync_last_updated";

    /**
     * One last-update key per synced data set; unlike the table and parameter names above, each
     * value matches its field name.
     */
    String SYNC_CATEGORY_LAST_UPDATED = "SYNC_CATEGORY_LAST_UPDATED";
    String SYNC_LIST_LAST_UPDATED = "SYNC_LIST_LAST_UPDATED";
    String SYNC_PRODUCT_LAST_UPDATED = "SYNC_PRODUCT_LAST_UPDATED";
    String SYNC_IMAGE_PRODUCT_LAST_UPDATED = "SYNC_IMAGE_PRODUCT_LAST_UPDATED";
    String SYNC_USER_LAST_UPDATED = "SYNC_USER_LAST_UPDATED";
    String SYNC_CATALOG_LAST_UPDATED = "SYNC_CATALOG_LAST_UPDATED";
    String SYNC_CATEGORY_CATALOG_LAST_UPDATED = "SYNC_CATEGORY_CATALOG_LAST_UPDATED";
    String SYNC_PRODUCT_CATALOG_LAST_UPDATED = "SYNC_PRODUCT_CATALOG_LAST_UPDATED";
    String SYNC_IMAGE_CATALOG_LAST_UPDATED = "SYNC_IMAGE_CATALOG_LAST_UPDATED";
    /**
     * Two PENDING keys for catalog images, kept apart from the plain
     * SYNC_IMAGE_CATALOG_LAST_UPDATED key.
     */
    String SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING = "SYNC_IMAGE_CATALOG_LAST_UPDATED_PENDING";
    String SYNC_IMAGE_CATALOG_LIST_PENDING = "SYNC_IMAGE_CATALOG_LIST_PENDING";

}
