// Stand-in for Twitter Kit's TwitterSession: a signed-in account (user id, screen name, token).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(String authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    /** The token TwitterApiClient sends as oauth_token. */
    public String getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
