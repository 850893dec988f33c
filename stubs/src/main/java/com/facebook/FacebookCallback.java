// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// the outcome of a login or share screen.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
