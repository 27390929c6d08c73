/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Only logs; the SDK's reads the app id and sets up its state.
        Log.d("FacebookSdk", "sdkInitialize (stand-in)");
    }
}
