// Stand-in for Google Play services' token service: hands out a bearer token that names the
// account, which the Sheets/Drive stand-in (stubs/sheets) reads to tell whose request it is.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context ctx, Account account, String scope) throws IOException, GoogleAuthException {
        if (account == null || account.name == null || account.name.isEmpty()) {
            throw new GoogleAuthException("No account");
        }
        return "stub." + account.name;
    }
}
