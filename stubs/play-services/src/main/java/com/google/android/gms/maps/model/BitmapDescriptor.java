// Stand-in for Google Maps' BitmapDescriptor: names an image (a resource or a marker hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Drawable resource id, or 0 for the default marker. */
    final int resourceId;
    /** Hue of the default marker, in degrees. */
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
