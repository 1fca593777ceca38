// Stand-in for Google auth's GoogleAuthUtil, as google-api-client-android's GoogleAccountCredential calls it.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** A bearer token for the account; the Drive replacement server accepts any token. */
    public static String getToken(Context context, String accountName, String scope) {
        return "token-for-" + accountName;
    }

    /** Tokens here are never cached, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
