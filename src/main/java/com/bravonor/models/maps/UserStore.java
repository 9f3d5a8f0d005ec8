/*
 * Carries one shared list's place as plain fields with getters and setters and no checks, so
 * strings default to null and coordinates to 0.0 until they are set.
 */
package com.bravonor.models.maps;

/**
 * The place of a list another user shares: the list id and name, its author, address and
 * position.
 */
public class UserStore {

    /**
     * authorId is separate from id: id names the list, and authorId names the user who shares it.
     */
    private String authorId;
    private String id;
    private String name;
    private String address;
    /**
     * lat and lng have separate setters, so a caller sets both to give a usable position.
     */
    private double lat;
    private double lng;

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
