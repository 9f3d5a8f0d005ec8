/*
 * Holds one shopping list. It is Serializable, which lets the fragments pass it in a Bundle under
 * "SHOPPING_LIST" and read it back with getSerializable. Every field is reached through a plain
 * getter and setter with no checks. The constructor leaves storeMap null and sets ordinal to 0.
 * created and updated come from two separate clock reads.
 */
package com.bravonor.models.entity;

import com.bravonor.models.database.DefinitionSchema;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable shopping list entity. A new instance has empty id, name, address and share code,
 * sorts by category, has no place (0, 0) and no store map.
 */
public class ShoppingList implements Serializable {

    private String id;
    private String name;
    private long created;
    /**
     * Holds one of DefinitionSchema's sort constants, which decides how the list is ordered.
     */
    private int typeSort;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * Not transient, so the map's bytes travel with the object whenever it is serialized into a
     * Bundle.
     */
    private byte[] storeMap;
    private int ordinal;
    private String codeShared;
    /**
     * isDeleted and isDirty change only through their setters; nothing in this class sets them
     * after construction.
     */
    private boolean isDeleted;
    private boolean isDirty;
    private long updated;

    public ShoppingList() {
        setId("");
        setName("");
        setCreated(new Date().getTime());
        setTypeSort(DefinitionSchema.VALUE_SORT_BY_CATEGORY);
        setAddress("");
        setLatitude(0);
        setLongitude(0);
        setOrdinal(0);
        setCodeShared("");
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

    public int getTypeSort() {
        return typeSort;
    }

    public void setTypeSort(int typeSort) {
        this.typeSort = typeSort;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public byte[] getStoreMap() {
        return storeMap;
    }

    public void setStoreMap(byte[] storeMap) {
        this.storeMap = storeMap;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getCodeShared() {
        return codeShared;
    }

    public void setCodeShared(String codeShared) {
        this.codeShared = codeShared;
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
