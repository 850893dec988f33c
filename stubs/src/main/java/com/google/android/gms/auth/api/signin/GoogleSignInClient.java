// Stand-in for Google Sign-In (a sign-in service that is not rebuilt):
// makes the sign-in screen's intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("request_email", options.requestEmail)
                .putExtra("server_client_id", options.serverClientId);
    }

    public void signOut() {
        GoogleSignIn.sLastAccount = null;
    }
}
