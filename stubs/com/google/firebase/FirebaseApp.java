/*
 * Stand-in for Firebase's FirebaseApp. The real client needs Google Play services on the device
 * and Firebase's servers, which the host here (Robolectric) has neither of. It keeps only the
 * members that FcmTopicManager calls: one default app, created on first initialisation.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /**
     * The apps initialised so far: empty, or the default app.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    /**
     * Creates the default app on the first call and returns it on every call.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
