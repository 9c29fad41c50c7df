/*
 * Stand-in for Google Play Games' player: its names and id come from the signed-in Google account.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.net.Uri;

import java.util.UUID;

public class Player {
    private final Account account;

    Player(Account account) {
        this.account = account;
    }

    public String getDisplayName() {
        return account.name.split("@")[0];
    }

    public String getName() {
        return account.name;
    }

    /**
     * Hashed from the account name here, while Play Games issues player ids itself.
     */
    public String getPlayerId() {
        return UUID.nameUUIDFromBytes(account.name.getBytes()).toString();
    }

    public boolean hasIconImage() {
        return false;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
