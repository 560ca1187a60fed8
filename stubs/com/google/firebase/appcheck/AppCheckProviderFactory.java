// Stand-in for Firebase App Check's provider factory type (App Check is not served here).
package com.google.firebase.appcheck;

/**
 * Declares no create method, unlike Firebase's interface.
 */
public interface AppCheckProviderFactory {
}
