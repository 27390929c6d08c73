/*
 * A stand-in for the Facebook Android SDK (4.x), which this project does not take from a registry.
 * Written for this project from its only caller, AuthenticatorActivity; it signs nobody in (see
 * LoginManager.setTestProfile for the test hook).
 */
package com.facebook;

import android.content.Intent;

/** Hands activity results to login callbacks. The stand-in starts no activity, so it has none. */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Never handles a result, unlike the SDK's manager, which returns true when a
                    // registered callback took it.
                    return false;
                }
            };
        }
    }
}
