/*
 * A serializable holder for one product's image bytes, keyed by product id, with deleted and dirty
 * flags and an updated time. It can be built empty or with every field given at once.
 */
package com.bravonor.models.entity;

import java.io.Serializable;

public class ProductImage implements Serializable {

    private String productId;
    private byte[] data;
    private boolean isDeleted;
    private long updated;
    private boolean isDirty;

    /**
     * The image data stays null here; only the product id, the flags and the time get defaults.
     */
    public ProductImage() {
        setProductId("");
        setDeleted(false);
        setUpdated(0);
        setDirty(false);
    }

    /**
     * Stores the given array reference without copying it, so the caller and this object share the
     * same bytes.
     */
    public ProductImage(String productId, byte[] data, boolean isDeleted, long updated, boolean isDirty) {
        this.productId = productId;
        this.data = data;
        this.isDeleted = isDeleted;
        this.updated = updated;
        this.isDirty = isDirty;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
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
}
