/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Facebook sign-in. The stand-in signs nobody in: a login ends, on the main thread, in the
 * registered callback's onCancel(). Tests can hand it a profile with setTestProfile; a login then
 * ends in onSuccess with an AccessToken for that profile, and the "me" Graph request answers with
 * the profile.
 */
public class LoginManager {

    private static final String TAG = "LoginManager";

    private static LoginManager instance;
    private static JSONObject testProfile;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * For tests: the Facebook profile (keys id, name, email, first_name, last_name, link, gender)
     * that later logins sign in as; null (the default) makes logins end in onCancel().
     */
    public static synchronized void setTestProfile(JSONObject profile) {
        testProfile = profile;
    }

    public static synchronized JSONObject getTestProfile() {
        return testProfile;
    }

    /** Replaces the callback that login results go to. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the SDK routes results through its onActivityResult.
        this.callback = callback;
    }

    public void logOut() {
        // Only logs; the SDK's clears the current token and profile.
        Log.d(TAG, "logOut (stand-in)");
    }

    /** Answers later, on the main thread, so a callback registered right after this call gets it. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                JSONObject profile = getTestProfile();
                if (profile == null) {
                    Log.d(TAG, "no sign-in service: login cancelled");
                    callback.onCancel();
                } else {
                    String userId = profile.optString("id");
                    callback.onSuccess(new LoginResult(new AccessToken("test-token-" + userId, userId)));
                }
            }
        });
    }
}
