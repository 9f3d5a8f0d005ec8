/*
 * Holds one place as plain mutable fields, filled one setter at a time with no checks, so unset
 * strings stay null and unset coordinates stay 0.0.
 */
package com.bravonor.models.maps;

import android.graphics.Bitmap;

/**
 * A nearby place from the places search: its place id, name, icon (reference and loaded bitmap),
 * address and position.
 */
public class GoogleStore {

    private String id;
    private String name;
    /**
     * The icon is kept in two forms: iconReference holds the string reference, and the loaded
     * bitmap is set apart from it through setIcon.
     */
    private String iconReference;
    private Bitmap icon;
    private String address;
    /**
     * lat and lng are set separately, and a 0.0 left by a missed setter looks the same as a real
     * zero coordinate.
     */
    private double lat;
    private double lng;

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

    public String getIconReference() {
        return iconReference;
    }

    public void setIconReference(String iconReference) {
        this.iconReference = iconReference;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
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
