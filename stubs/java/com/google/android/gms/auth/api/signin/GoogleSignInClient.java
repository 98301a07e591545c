/*
 * STAND-IN for Google Sign-In's client (play-services-auth), not the real library. Sign-in
 * services are not rebuilt here: getSignInIntent() only names the account choice that a test
 * answers (see GoogleSignIn), and signOut() has no session to end, so it completes at once. The
 * app itself keeps the signed-in account (its AUTH0 row).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {}

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_CHOOSE_ACCOUNT);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
