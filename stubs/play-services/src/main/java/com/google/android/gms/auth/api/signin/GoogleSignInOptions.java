// Stand-in for Google sign-in's GoogleSignInOptions: what the sign-in asks for, made by its Builder.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Requested scopes and e-mail are only stored; the stub's sign-in ignores them, unlike Google
 * sign-in, which asks the user for them.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, Collections.<Scope>emptySet());

    final boolean emailRequested;
    final Set<Scope> scopes;

    private GoogleSignInOptions(boolean emailRequested, Set<Scope> scopes) {
        this.emailRequested = emailRequested;
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class Builder {
        private boolean mEmailRequested;
        private final Set<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mEmailRequested = options.emailRequested;
            mScopes = new HashSet<>(options.scopes);
        }

        public Builder requestEmail() {
            mEmailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mEmailRequested, mScopes);
        }
    }
}
