// Stand-in for Google Play services' sign-in: the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(String email) { account = new Account(email, "com.google"); }

    public Account getAccount() { return account; }
}
