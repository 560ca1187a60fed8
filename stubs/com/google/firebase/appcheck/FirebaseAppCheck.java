// Stand-in for Firebase App Check (not served here; an attestation service): the instance of the
// default FirebaseApp keeps the installed provider factory. No attestation is done.
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

public class FirebaseAppCheck {

    private static FirebaseAppCheck instance;

    private final FirebaseApp app;
    private AppCheckProviderFactory providerFactory;

    private FirebaseAppCheck(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAppCheck getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAppCheck(app);
        }
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        // Only stores the factory, whereas Firebase's App Check creates a provider from it.
        this.providerFactory = factory;
    }
}
