// Stand-in for Google sign-in's GoogleSignInAccount: the signed-in Google account, known by its e-mail.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    static final String ACCOUNT_TYPE = "com.google";

    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public Account getAccount() {
        return new Account(mEmail, ACCOUNT_TYPE);
    }
}
