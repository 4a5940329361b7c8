// Stand-in for Google Play services' sign-in: the signed-in account is the one named by the
// system property google.account; unset or empty, nobody is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    public static GoogleSignInAccount getLastSignedInAccount(Context ctx) {
        String email = System.getProperty("google.account", "");
        return email.isEmpty() ? null : new GoogleSignInAccount(email);
    }
}
