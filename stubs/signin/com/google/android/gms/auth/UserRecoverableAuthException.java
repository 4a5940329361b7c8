// Stand-in for Google Play services' sign-in: an auth failure the user could fix by consenting.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) { super(message); }
}
