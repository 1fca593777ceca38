// Stand-in for Google Maps' Polyline: a line kept in its GoogleMap's list until removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mShownOn;
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final List<PatternItem> mPattern;
    private Cap mStartCap;
    private Cap mEndCap;

    /** Made by GoogleMap.addPolyline; shownOn is the map's list of polylines, which remove() leaves. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        mShownOn = shownOn;
        mPoints = new ArrayList<>(options.points);
        mWidth = options.width;
        mColor = options.color;
        mPattern = options.pattern;
    }

    public void setStartCap(Cap startCap) {
        mStartCap = startCap;
    }

    public void setEndCap(Cap endCap) {
        mEndCap = endCap;
    }

    public void remove() {
        mShownOn.remove(this);
    }
}
