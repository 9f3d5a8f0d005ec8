/*
 * Holds one shopping-list line together with its flags. status is a single int, so checked,
 * unchecked and hidden exclude each other. The isChecked, isUnCheck and isHide methods read it,
 * and setCheck, setUncheck and setHide write it. Every constructor value except category,
 * shoppingList and image goes through a setter, while image stays null. Category and ShoppingList
 * are held by reference and are replaced, not copied, by their setters. Being Serializable, a
 * product also carries its category, its list and any image bytes when serialized.
 */
package com.bravonor.models.entity;

import com.bravonor.models.database.DefinitionSchema;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable product entity. Checked, unchecked and hidden are the three values of status
 * (DefinitionSchema.VALUE_PRODUCT_STATUS_*). A new instance is unchecked, has quantity 1, empty
 * strings, and its own empty Category and ShoppingList.
 */
public class Product implements Serializable {

    private String id;
    private String name;
    private long created;
    private String note;
    private double quantity;
    private String unit;
    /**
     * A boxed Double, so a caller can set null. getPrice unboxes it and therefore needs a non-null
     * value.
     */
    private Double unitPrice;
    /**
     * Holds one of DefinitionSchema's VALUE_PRODUCT_STATUS_ constants.
     */
    private int status;
    private int ordinal;
    private long lastUsed;
    private int numberOfUses;
    private double listPrice;
    private String barcode;
    private boolean hideShare;
    private boolean hasImage;
    /**
     * Null on a new instance. hasImage is a separate flag that no code here derives from this
     * array.
     */
    private byte[] image;
    private Category category;
    private ShoppingList shoppingList;
    private boolean isExchange;
    private boolean isDeleted;
    private boolean isDirty;
    private long updated;

    public Product() {
        setId("");
        setName("");
        // created, lastUsed and updated each read the clock separately, so they can differ by a
        // millisecond or more on one new product.
        setCreated(new Date().getTime());
        setNote("");
        setQuantity(1);
        setUnit("");
        // Starting at 0.0 rather than null lets getPrice return 0 on a new product.
        setUnitPrice(0.0);
        setStatus(DefinitionSchema.VALUE_PRODUCT_STATUS_UNCHECK);
        setOrdinal(0);
        setLastUsed(new Date().getTime());
        setNumberOfUses(0);
        setListPrice(0);
        setBarcode("");
        setHideShare(false);
        setHasImage(false);
        // Assigned directly, not through setters. Each product gets fresh instances, so no two new
        // products share a default category or list.
        category = new Category();
        shoppingList = new ShoppingList();
        setExchange(false);
        setDeleted(false);
        setDirty(false);
        setUpdated(new Date().getTime());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * Total price of the line: quantity times unit price.
     */
    public double getPrice() {
        // For example, quantity 2.5 and unitPrice 4.0 give 10.0.
        return quantity * unitPrice;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChecked() {
        return status == DefinitionSchema.VALUE_PRODUCT_STATUS_CHECKED;
    }

    /**
     * true checks the product; false brings it back unchecked.
     */
    public void setCheck(boolean check) {
        setStatus(check ? DefinitionSchema.VALUE_PRODUCT_STATUS_CHECKED : DefinitionSchema.VALUE_PRODUCT_STATUS_UNCHECK);
    }

    /**
     * A hidden product is neither checked nor unchecked, so isChecked and isUnCheck are both false
     * for it.
     */
    public boolean isUnCheck() {
        return status == DefinitionSchema.VALUE_PRODUCT_STATUS_UNCHECK;
    }

    public void setUncheck(boolean uncheck) {
        // setUncheck(true) maps to setCheck(false), giving unchecked. setUncheck(false) gives
        // checked, even for a product that was hidden.
        setCheck(!uncheck);
    }

    public boolean isHide() {
        return status == DefinitionSchema.VALUE_PRODUCT_STATUS_HIDE;
    }

    /**
     * true hides the product from the list; false shows it again, unchecked.
     */
    public void setHide(boolean hide) {
        setStatus(hide ? DefinitionSchema.VALUE_PRODUCT_STATUS_HIDE : DefinitionSchema.VALUE_PRODUCT_STATUS_UNCHECK);
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public int getNumberOfUses() {
        return numberOfUses;
    }

    public void setNumberOfUses(int numberOfUses) {
        this.numberOfUses = numberOfUses;
    }

    public double getListPrice() {
        return listPrice;
    }

    public void setListPrice(double listPrice) {
        this.listPrice = listPrice;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isHideShare() {
        return hideShare;
    }

    public void setHideShare(boolean hideShare) {
        this.hideShare = hideShare;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public ShoppingList getShoppingList() {
        return shoppingList;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    public boolean isExchange() {
        return isExchange;
    }

    public void setExchange(boolean exchange) {
        isExchange = exchange;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
