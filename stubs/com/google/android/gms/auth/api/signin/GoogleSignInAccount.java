// Stand-in for a Google Sign-In account; the stand-in sign-in never makes one.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getId();

    public abstract String getEmail();
}
