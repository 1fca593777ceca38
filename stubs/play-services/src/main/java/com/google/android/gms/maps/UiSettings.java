// Stand-in for Google Maps' UiSettings: keeps the map controls the code switches on or off.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMapToolbarEnabled;
    private boolean mAllGesturesEnabled;
    private boolean mRotateGesturesEnabled;
    private boolean mZoomControlsEnabled;
    private boolean mMyLocationButtonEnabled;
    private boolean mCompassEnabled;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    /**
     * The real setting also sets each gesture's own flag; this one leaves mRotateGesturesEnabled
     * as it was.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        mAllGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }
}
