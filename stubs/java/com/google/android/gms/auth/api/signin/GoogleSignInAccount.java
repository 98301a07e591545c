/*
 * STAND-IN for Google Sign-In's account (play-services-auth), not the real library: the account
 * that the stand-in sign-in Intent answered with (see GoogleSignIn). Sign-in services are not
 * rebuilt here.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String displayName, String givenName, String familyName) {
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
