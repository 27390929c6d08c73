/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
