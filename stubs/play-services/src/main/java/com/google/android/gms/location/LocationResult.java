// Stand-in for the fused location LocationResult: the fix handed to a LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    /** The newest fix. */
    public Location getLastLocation() {
        return mLocation;
    }
}
