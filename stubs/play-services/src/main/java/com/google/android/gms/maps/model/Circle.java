// Stand-in for Google Maps' Circle: a circle kept in its GoogleMap's list until removed; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mShownOn;
    private final LatLng mCenter;
    private final double mRadius;
    private final float mStrokeWidth;
    private final int mStrokeColor;
    private final int mFillColor;
    private boolean mVisible = true;

    /** Made by GoogleMap.addCircle; shownOn is the map's list of circles, which remove() leaves. */
    public Circle(CircleOptions options, List<Circle> shownOn) {
        mShownOn = shownOn;
        mCenter = options.center;
        mRadius = options.radius;
        mStrokeWidth = options.strokeWidth;
        mStrokeColor = options.strokeColor;
        mFillColor = options.fillColor;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mShownOn.remove(this);
    }
}
