// Stand-in for Google sign-in's GoogleSignInClient: its sign-in intent is the platform's account chooser.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public final class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /**
     * Asks the user for a Google account; the result intent names it in
     * AccountManager.KEY_ACCOUNT_NAME, which GoogleSignIn.getSignedInAccountFromIntent reads.
     */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleSignInAccount.ACCOUNT_TYPE}, null, null, null, null);
    }
}
