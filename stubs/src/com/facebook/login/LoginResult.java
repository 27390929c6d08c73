/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
