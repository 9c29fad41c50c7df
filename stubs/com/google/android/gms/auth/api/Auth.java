/*
 * Stand-in for Google Play services' sign-in API: the result of the account chooser.
 */
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

public class Auth {
    public static class GoogleSignInApi {
        /** The chosen account's name, or null. */
        public static String getSignInResultFromIntent(Intent data) {
            // Returns a name here; Play services returns a GoogleSignInResult.
            return data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }
    }
}
