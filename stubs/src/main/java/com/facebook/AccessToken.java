// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// a login token; the current one is kept in memory until logOut.
package com.facebook;

import java.io.Serializable;

public class AccessToken implements Serializable {
    private static AccessToken sCurrent;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final long expiresAtMillis;

    public AccessToken(String token, String applicationId, String userId, long expiresAtMillis) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
