/*
 * Stand-in for Google Play services' token source: it asks Android's AccountManager for a token of
 * the given scope on the Google account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String token;
        try {
            // Never throws UserRecoverableAuthException here, unlike Play services, which does so
            // when the user must approve access.
            token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
            throw new GoogleAuthException("No token for " + scope);
        }
        return token;
    }
}
