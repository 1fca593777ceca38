// Stand-in for Google Maps' MarkerOptions: what GoogleMap.addMarker makes a Marker from.
package com.google.android.gms.maps.model;

/**
 * Chained setters store values that Marker's constructor reads directly; alpha starts fully
 * opaque.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    float alpha = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
