/*
 * Gathers the constants the database layer shares: table names, per-table column arrays, single
 * column names, fixed ID strings and small integer codes for sort order and product status. As
 * interface fields they are all implicitly public static final, so any class reads them without an
 * instance.
 */
package com.bravonor.models.database;

public interface DefinitionSchema {

    String TABLE_PRODUCT_IMAGE = "product_image";
    String TABLE_PRODUCT = "product";
    String TABLE_CATALOG_PRODUCT_IMAGE = "catalog_product_image";

    /**
     * Each array lists one table's columns in a fixed order, suited to a query projection; the
     * product array has has_image but no image column, matching the schema after DatabaseClient's
     * version 6 image move.
     */
    String[] COLUMNS_USER = {"id", "created", "display_name", "email", "currency", "updated", "is_dirty"};
    String[] COLUMNS_CATEGORY = {"id", "name", "created", "ordinal_number", "id_shopping_list", "updated", "is_deleted", "is_dirty"};
    String[] COLUMNS_PRODUCT = {"id", "created", "name", "id_category", "id_shopping_list", "note", "quantity", "unit", "unit_price", "status", "ordinal_number", "last_used", "number_of_uses", "list_price", "updated", "code", "hide_share", "has_image", "is_deleted", "is_dirty"};
    String[] COLUMNS_PRODUCT_IMAGE = {"product_id", "data", "is_deleted", "updated", "is_dirty"};
    String[] COLUMNS_SHOPPING_LIST = {"id", "name", "created", "sort_type", "address", "longitude", "latitude", "store_map", "ordinal_number", "code_shared", "updated", "is_deleted", "is_dirty"};

    /**
     * Has no id entry, unlike the user, category, product and shopping list arrays.
     */
    String[] COLUMNS_CATALOG_EXCHANGE = {
            "author_email",
            "author_name",
            "author_currency",
            "list_src_id",
            "list_src_name",
            "list_src_address",
            "list_src_map",
            "list_dest",
            "created",
            "is_activated",
            "is_accepted",
            "is_deleted",
            "updated",
            "is_dirty"
    };
    /**
     * Same entries as COLUMNS_PRODUCT_IMAGE except is_dirty.
     */
    String[] COLUMNS_CATALOG_PRODUCT_IMAGE = {"product_id", "data", "is_deleted", "updated"};

    String TABLE_CATEGORY = "category";
    String TABLE_SHOPPING_LIST = "shopping_list";
    String TABLE_CATALOG_EXCHANGE = "catalog_exchange";
    String TABLE_CATEGORY_EXCHANGE = "category_exchange";
    String TABLE_PRODUCT_EXCHANGE = "product_exchange";
    String TABLE_USER = "user";
    String COLUMN_ID = "id";
    String COLUMN_CREATED = "created";
    String COLUMN_NAME = "name";
    String COLUMN_BARCODE = "code";
    String COLUMN_QUANTITY = "quantity";
    /**
     * First entry of both image arrays, where product_id takes the place of id;
     * convertProductImage fills it with the product's own id.
     */
    String COLUMN_PRODUCT_ID = "product_id";
    String COLUMN_LAST_USED = "last_used";
    String COLUMN_NUMBER_OF_USES = "number_of_uses";
    String COLUMN_STATUS = "status";
    String COLUMN_ID_CATEGORY = "id_category";
    String COLUMN_ORDINAL_NUMBER = "ordinal_number";
    String COLUMN_UNIT = "unit";
    String COLUMN_UNIT_PRICE = "unit_price";
    String COLUMN_ID_SHOPPING_LIST = "id_shopping_list";
    String COLUMN_NOTE = "note";
    String COLUMN_LIST_PRICE = "list_price";
    String COLUMN_UPDATED = "updated";
    String COLUMN_IS_DELETED = "is_deleted";
    String COLUMN_HIDE_SHARE = "hide_share";
    String COLUMN_HAS_IMAGE = "has_image";
    String COLUMN_DISPLAY_NAME = "display_name";
    String COLUMN_EMAIL = "email";
    String COLUMN_CURRENCY = "currency";
    String COLUMN_AUTHOR_EMAIL = "author_email";
    String COLUMN_AUTHOR_NAME = "author_name";
    String COLUMN_AUTHOR_CURRENCY = "author_currency";

    String COLUMN_LIST_SRC_ID = "list_src_id";
    String COLUMN_LIST_SRC_NAME = "list_src_name";
    String COLUMN_LIST_SRC_ADDRESS = "list_src_address";
    String COLUMN_LIST_SRC_MAP = "list_src_map";
    String COLUMN_LIST_DEST = "list_dest";
    String COLUMN_IS_ACTIVATED = "is_activated";
    String COLUMN_IS_ACCEPTED = "is_accepted";
    String COLUMN_CODE_SHARED = "code_shared";
    String COLUMN_DATA = "data";
    /**
     * Names the product column that convertProductImage clears during the upgrade to version 6;
     * COLUMNS_PRODUCT leaves it out.
     */
    String COLUMN_IMAGE = "image";
    String COLUMN_SORT_TYPE = "sort_type";
    String COLUMN_ADDRESS = "address";
    String COLUMN_LATITUDE = "latitude";
    String COLUMN_LONGITUDE = "longitude";
    String COLUMN_STORE_MAP = "store_map";
    String COLUMN_IS_DIRTY = "is_dirty";

    /**
     * Fixed literal ID strings, each different from the others, so a value can be checked against
     * them with equals.
     */
    String VALUE_CATEGORY_ID_DEFAULT = "ID_DEFAULT_CATEGORY";
    String PRODUCT_ID_HEADER_AUTHOR_NAME = "AUTHOR_NAME";
    String PRODUCT_ID_SECTION_TOP_ITEMS = "TOP_ITEMS";
    String PRODUCT_ID_SECTION_HISTORY = "HISTORY";
    String PRODUCT_ID_SECTION_CATALOG = "CATALOG";

    /**
     * Three distinct codes, 0 to 2; being compile-time constants, they can serve as case labels in
     * a switch on a stored int.
     */
    int VALUE_SORT_BY_CATEGORY = 0;
    int VALUE_SORT_BY_ABC = 1;
    int VALUE_SORT_BY_MANUALLY = 2;

    /**
     * Status codes: 1 and 0 for the two check states, and -1, outside that pair, for hidden.
     */
    int VALUE_PRODUCT_STATUS_CHECKED = 1;
    int VALUE_PRODUCT_STATUS_UNCHECK = 0;
    int VALUE_PRODUCT_STATUS_HIDE = -1;
}
