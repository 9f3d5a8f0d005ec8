/*
 * Holds the summary fields of a shared list, written only through setters. With no constructor and
 * no getters, a new instance starts with null strings and zero for the two counts and lastUpdate.
 */
package com.bravonor.models.entity;

/**
 * Summary of a shared list read from a share payload: the list, its author and its counts.
 */
public class CodeShare {

    private String listId;
    private String listName;
    private String authorId;
    private String authorName;
    private String address;
    /**
     * Plain counts as set by the caller; nothing here checks them against actual lists.
     */
    private int itemCount;
    private int categoryCount;
    private long lastUpdate;

    public void setListId(String listId) {
        this.listId = listId;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
