/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

/** The error of a failed Graph request. */
public class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + errorMessage + "}";
    }
}
