// Stand-in for Twitter Kit's SessionManager: keeps the active (signed-in) session in memory.
package com.twitter.sdk.android.core;

public class SessionManager {
    private volatile TwitterSession activeSession;

    /** The signed-in session, or null when nobody has signed in. */
    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }
}
