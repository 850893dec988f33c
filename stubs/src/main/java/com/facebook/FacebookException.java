// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// an error of a login or share.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
