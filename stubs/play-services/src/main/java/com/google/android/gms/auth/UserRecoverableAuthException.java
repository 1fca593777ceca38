// Stand-in for Google auth's UserRecoverableAuthException, which google-api-client-android catches.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen that lets the user fix the problem. */
    public Intent getIntent() {
        return mIntent;
    }
}
