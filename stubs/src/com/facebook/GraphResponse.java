/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

/** The answer to a Graph request; getError() is null on success. */
public class GraphResponse {

    private final FacebookRequestError error;

    public GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
