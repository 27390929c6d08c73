/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * A Graph API request. Only the "me" request exists: it answers, on the main thread, with the
 * profile a test handed to LoginManager.setTestProfile, or with an error when there is none.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Parameters such as fields are ignored, so the whole test profile comes back.
                JSONObject profile = LoginManager.getTestProfile();
                if (accessToken != null && profile != null) {
                    callback.onCompleted(profile, new GraphResponse(null));
                } else {
                    callback.onCompleted(new JSONObject(),
                            new GraphResponse(new FacebookRequestError("not signed in")));
                }
            }
        });
    }
}
