/*
 * A serializable category record that holds an id, a name, a display ordinal, a product count, its
 * own ShoppingList, dirty and deleted flags, and created and updated times. The constructor stamps
 * both times with the current clock and creates a fresh ShoppingList. All other access goes
 * through plain accessors.
 */
package com.bravonor.models.entity;

import java.io.Serializable;
import java.util.Date;

public class Category implements Serializable {

    private String id;
    private String name;
    private long created;
    private int ordinal;
    /**
     * This is a stored number that callers set; nothing in this class counts products to derive
     * it.
     */
    private int numberProducts;
    /**
     * It starts as a new ShoppingList per category, but the setter can replace it with any
     * reference, including null.
     */
    private ShoppingList shoppingList;
    private boolean isDirty;
    private boolean isDeleted;
    private long updated;

    public Category() {

        setId("");
        setName("");
        // Date.getTime() gives milliseconds since the epoch; created and updated come from two
        // separate calls, so they may differ slightly.
        setCreated(new Date().getTime());
        setOrdinal(0);
        setNumberProducts(0);

        shoppingList = new ShoppingList();

        setDirty(false);
        setDeleted(false);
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

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public ShoppingList getShoppingList() {
        return shoppingList;
    }

    public void setShoppingList(ShoppingList shoppingList) {
        this.shoppingList = shoppingList;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public int getNumberProducts() {
        return numberProducts;
    }

    public void setNumberProducts(int numberProducts) {
        this.numberProducts = numberProducts;
    }
}
