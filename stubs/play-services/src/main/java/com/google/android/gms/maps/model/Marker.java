// Stand-in for Google Maps' Marker: a marker kept in its GoogleMap's list until removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mShownOn;
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private final float mAlpha;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        mShownOn = shownOn;
        mPosition = options.position;
        mTitle = options.title;
        mIcon = options.icon;
        mAlpha = options.alpha;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
        mShownOn.remove(this);
    }
}
