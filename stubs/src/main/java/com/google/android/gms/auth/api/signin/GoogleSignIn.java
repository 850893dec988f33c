// Stand-in for Google Sign-In (a sign-in service that is not rebuilt):
// the sign-in screen's result carrying an account under EXTRA_ACCOUNT signs it in; any other
// result fails with the status code under EXTRA_STATUS_CODE (SIGN_IN_CANCELLED when absent).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            int statusCode = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
            return Task.forException(new ApiException(statusCode));
        }
        sLastAccount = account;
        return Task.forResult(account);
    }
}
