// Stand-in for Google Play services' sign-in (not served by any registry): the auth failure type.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
