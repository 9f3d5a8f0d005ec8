/*
 * Holds the profile fields of a user through plain getters and setters. Unlike Product and
 * ShoppingList it is not Serializable, so it cannot be put in a Bundle with putSerializable. The
 * constructor sets every field through a setter, with created and updated from separate clock
 * reads.
 */
package com.bravonor.models.entity;

import java.util.Date;

/**
 * Profile of a signed-in user, one row of the user table keyed by email. A new instance has empty
 * strings and is not dirty.
 */
public class UserProfile {

    private String id;
    private long created;
    private String displayName;
    private String email;
    /**
     * Empty on a new instance; the setter accepts any string without checking its format.
     */
    private String currency;
    private long updated;
    /**
     * Changes only through setDirty; no other method here touches it.
     */
    private boolean isDirty;

    public UserProfile() {
        setId("");
        setCreated(new Date().getTime());
        setDisplayName("");
        setEmail("");
        setCurrency("");
        setUpdated(new Date().getTime());
        setDirty(false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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
