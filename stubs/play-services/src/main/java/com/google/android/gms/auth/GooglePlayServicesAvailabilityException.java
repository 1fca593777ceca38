// Stand-in for Google auth's GooglePlayServicesAvailabilityException, which google-api-client-android catches.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Carries the connection status code it was built with, alongside UserRecoverableAuthException's
 * message and intent.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
