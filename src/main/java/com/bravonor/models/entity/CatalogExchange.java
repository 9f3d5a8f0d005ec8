/*
 * A serializable record that pairs an author (name, email, currency) with a source list (id, name,
 * address, a byte map) and a destination string, plus four status flags and two timestamps. The
 * no-argument constructor sets a default for every field except the byte map. After that, each
 * field is read and written only through plain accessors that do no checks or conversions.
 */
package com.bravonor.models.entity;

import java.io.Serializable;

public class CatalogExchange implements Serializable {

    private String authorName;
    private String authorEmail;
    private String authorCurrency;
    private String listSrcId;
    private String listSrcName;
    private String listSrcAddress;
    private String listDest;
    /**
     * This is the only field the constructor leaves untouched, so it stays null until
     * setListSrcMap is called.
     */
    private byte[] listSrcMap;
    private boolean isActivated;
    private boolean isAccepted;
    private boolean isDeleted;
    private boolean isDirty;
    /**
     * Both timestamps start at 0 here, whereas Category stamps the current time; no unit is
     * enforced by this class.
     */
    private long created;
    private long updated;

    /**
     * The strings become empty rather than null, activated and accepted start true, dirty and
     * deleted start false, and both timestamps start at 0.
     */
    public CatalogExchange() {
        setAuthorName("");
        setAuthorEmail("");
        setAuthorCurrency("");
        setListSrcId("");
        setListSrcName("");
        setListSrcAddress("");
        setListDest("");
        setActivated(true);
        setAccepted(true);
        setDirty(false);
        setDeleted(false);
        setCreated(0);
        setUpdated(0);
    }

    public String getAuthorEmail() {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail) {
        this.authorEmail = authorEmail;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getListSrcId() {
        return listSrcId;
    }

    public void setListSrcId(String listSrcId) {
        this.listSrcId = listSrcId;
    }

    public String getListSrcName() {
        return listSrcName;
    }

    public void setListSrcName(String listSrcName) {
        this.listSrcName = listSrcName;
    }

    public String getListSrcAddress() {
        return listSrcAddress;
    }

    public void setListSrcAddress(String listSrcAddress) {
        this.listSrcAddress = listSrcAddress;
    }

    public String getListDest() {
        return listDest;
    }

    public void setListDest(String listDest) {
        this.listDest = listDest;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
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

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getAuthorCurrency() {
        return authorCurrency;
    }

    public void setAuthorCurrency(String authorCurrency) {
        this.authorCurrency = authorCurrency;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements show up in this
     * object.
     */
    public byte[] getListSrcMap() {
        return listSrcMap;
    }

    /**
     * Keeps the caller's array reference as is, so later edits to that array through the caller's
     * reference change this record too.
     */
    public void setListSrcMap(byte[] listSrcMap) {
        this.listSrcMap = listSrcMap;
    }
}
