/*
 * STAND-IN for Google Sign-In (play-services-auth), not the real library. Sign-in services are
 * not rebuilt here, and the served play-services-auth cannot sign anyone in on this machine (its
 * sign-in activity ends at once with status 12500), so the app gets this plain stand-in. The
 * sign-in Intent carries the action ACTION_CHOOSE_ACCOUNT; whoever answers it (a test, through
 * Robolectric's receiveResult) returns the chosen account as the EXTRA_* string extras. Tasks,
 * ApiException and Status are the real ones from play-services-tasks and -basement.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACTION_CHOOSE_ACCOUNT = "stubs.signin.CHOOSE_ACCOUNT";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_GIVEN_NAME = "givenName";
    public static final String EXTRA_FAMILY_NAME = "familyName";
    /** Status code of a sign-in that the user cancelled (no account chosen). */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Turns the answer to the sign-in Intent into the chosen account. No answer, or one without
     * an email, means the user chose no account: the Task then fails with ApiException 12501.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_GIVEN_NAME),
                data.getStringExtra(EXTRA_FAMILY_NAME)));
    }
}
