/*
 * A stand-in for the Crittercism crash-report agent (com.crittercism.app.Crittercism); the served
 * agent lacks the init(Context, String, JSONObject) the app calls. Written for this project from its
 * callers (AbsCustomActivity, MainApplication): it reports nothing, it only logs.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Crittercism {

    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void init(Context context, String appId, JSONObject config) {
        Log.i(TAG, "init " + appId + " " + config + " (stand-in, no reports are sent)");
    }

    public static void setUsername(String username) {
        Log.i(TAG, "setUsername " + username + " (stand-in)");
    }
}
