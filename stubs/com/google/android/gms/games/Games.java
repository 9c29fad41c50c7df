/*
 * Stand-in for Google Play Games' entry points, answered from the client's signed-in account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? new Player(client.getAccount()) : null;
        }
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.isConnected() ? client.getAccount().name : null;
    }

    /**
     * Only drops the client's account here, unlike Play Games, which signs out server-side.
     */
    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }
}
