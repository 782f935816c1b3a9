// Stand-in for Twitter Kit's TwitterAuthClient (sign-in): answers with the account named by the
// system property "twitter.account" ("<numeric id>:<screen name>", token "tw-token-<id>"), makes it
// the active session and reports on the main thread; fails when the property is unset or malformed.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final String account = System.getProperty("twitter.account");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = parseAccount(account);
                if (session == null) {
                    callback.failure(new TwitterException("No Twitter account to sign in with"));
                    return;
                }
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session, null));
            }
        });
    }

    private static TwitterSession parseAccount(String account) {
        if (account == null) {
            return null;
        }
        int colon = account.indexOf(':');
        if (colon <= 0 || colon == account.length() - 1) {
            return null;
        }
        long id;
        try {
            id = Long.parseLong(account.substring(0, colon));
        } catch (NumberFormatException e) {
            return null;
        }
        return new TwitterSession("tw-token-" + id, id, account.substring(colon + 1));
    }
}
