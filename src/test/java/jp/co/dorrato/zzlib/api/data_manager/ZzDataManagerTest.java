/*
 * Tests ZzDataManager through ProfileData, a subclass that fetches the profile and keeps its last
 * good response in a field as the saved copy for offline use. setUp saves a valid token and adds a
 * listener to the default Volley queue that counts requests to the profile URL; tearDown removes
 * it because the queue is shared. get calls getData and waits until the handler has either
 * completed or failed. age moves the last fetch time back so that expiry can be tested without
 * waiting.
 */
package jp.co.dorrato.zzlib.api.data_manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.api.modules.chat.ApiChatRoom;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileGet;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.zzlib.api.core.ZzApiParamBase;
import jp.co.dorrato.zzlib.api.core.ZzApiResponseBase;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZzDataManagerTest {
    private StubServer mServer;
    private RequestQueue mQueue;
    private int mRequests;
    /**
     * Only profile requests are counted, so the chat room requests in the offline test do not
     * change mRequests.
     */
    private final RequestQueue.RequestFinishedListener<Object> mCounter = r -> {
        if (r.getUrl().startsWith("http://planet-api.example/profile")) mRequests++;
    };

    /** The caller's subclass: caches the profile and keeps the last good answer for offline use. */
    static class ProfileData extends ZzDataManager {
        /**
         * Stays null until a response has been saved; onLoadResponse then returns null, meaning
         * there is no saved answer.
         */
        ZzApiResponseBase saved;

        @Override public Context getContext() { return App.getInstance(); }
        @Override protected Class<?> getApiClass() { return ApiProfileGet.class; }
        @Override protected Class<?> getApiResponseClass() { return ApiProfileGet.Response.class; }
        @Override protected ZzApiParamBase getParam() { return new ApiProfileGet.Param(); }
        @Override protected ZzApiResponseBase onLoadResponse() { return saved; }
        @Override protected void onSaveResponse() { saved = (ZzApiResponseBase) mLastResponse; }
        @Override protected Long getKeepCacheTimeSec() { return 60L; }
        @Override public void clearCache() { clear(); }

        /**
         * Subtracting from the last fetch time makes the cached response look ms milliseconds
         * older.
         */
        void age(long ms) { mLastExecApiTime -= ms; }
    }

    static class Answer implements ZzDataManager.onCompleteGetDataHandler {
        /**
         * Boxed so that null can mean the handler has not completed yet, which is what get waits
         * on.
         */
        Boolean ok, cached;
        Object response;
        boolean failed;

        @Override public void onComplete(boolean isSucceeded, boolean useCacheValue, Object responseObject) {
            ok = isSucceeded;
            cached = useCacheValue;
            response = responseObject;
        }

        @Override public void onFailed(NetworkResponse networkResponse, VolleyError error) { failed = true; }

        /**
         * The cast throws if the response is null or comes from another API.
         */
        String nickname() { return ((ApiProfileGet.Response) response).nickname; }
    }

    @Before
    public void setUp() {
        mServer = Host.server();
        Common.saveAuthToken("token-taro");
        mQueue = new ApiProfileGet().getDefaultQueue();
        mQueue.addRequestFinishedListener(mCounter);
    }

    @After
    public void tearDown() {
        mQueue.removeRequestFinishedListener(mCounter);
    }

    private static Answer get(ProfileData data) {
        Answer a = new Answer();
        data.getData(a);
        assertTrue(Host.runUntil(() -> a.ok != null || a.failed));
        return a;
    }

    private void rename(String nickname) {
        // The user is changed while holding the stub server's lock, so code that synchronizes on
        // the same object does not see it half changed.
        synchronized (mServer) {
            mServer.users.get(0).nickname = nickname;
        }
    }

    @Test
    public void fetchesOnceCachesUntilExpiryAndSharesOneAnswerWithQueuedHandlers() {
        ProfileData data = new ProfileData();
        Answer first = get(data);
        assertTrue(first.ok);
        assertFalse(first.cached);
        assertEquals("Taro", first.nickname());
        assertEquals(1, mRequests);

        // Within the keep time the cache answers, even after the server's data changed.
        rename("Taro Y");
        // Aged 59 s, the response is still under the 60 s keep time, so the cache answers with the
        // same object and no request is made.
        data.age(59000);
        Answer cached = get(data);
        assertTrue(cached.ok && cached.cached);
        assertSame(first.response, cached.response);
        assertEquals(1, mRequests);

        // The total age is now 61 s, past the 60 s keep time, so the next call fetches and sees
        // the new nickname.
        data.age(2000);
        Answer fresh = get(data);
        assertFalse(fresh.cached);
        assertEquals("Taro Y", fresh.nickname());
        assertEquals(2, mRequests);

        // Handlers that come while the first fetch runs wait for its one answer.
        rename("Taro Z");
        ProfileData queued = new ProfileData();
        Answer a1 = new Answer(), a2 = new Answer(), a3 = new Answer();
        queued.getData(a1);
        queued.getData(a2);
        // All three calls are made before any answer arrives on a new manager. Only one request
        // goes out (the count goes from 2 to 3), and every handler gets the same response object.
        queued.getData(a3);
        assertTrue(Host.runUntil(() -> a1.ok != null && a2.ok != null && a3.ok != null));
        assertEquals(3, mRequests);
        assertEquals("Taro Z", a1.nickname());
        assertTrue(a1.ok && a2.ok && a3.ok);
        assertFalse(a1.cached || a2.cached || a3.cached);
        assertSame(a1.response, a2.response);
        assertSame(a1.response, a3.response);
    }

    @Test
    public void offlineAndFailedCallsAnswerFromTheCache() {
        ProfileData data = new ProfileData();
        Answer first = get(data);
        assertEquals("Taro", first.nickname());

        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Even with an update requested, the offline call answers from the saved response and
        // sends no request.
        data.requestsUpdate();
        Answer offline = get(data);
        assertTrue(offline.ok && offline.cached);
        assertSame(first.response, offline.response);
        // Nothing saved yet: offline gives no answer.
        Answer none = get(new ProfileData());
        // A manager with nothing saved completes offline with ok false and no response, and the
        // count stays at 1.
        assertFalse(none.ok || none.cached);
        assertNull(none.response);
        assertEquals(1, mRequests);

        // Back online, a refused call fails but keeps the old answer for the next caller.
        shadowOf(cm).setActiveNetworkInfo(online);
        // The stub refuses this token, so the next fetch fails.
        Common.saveAuthToken("token-unknown");
        Answer refused = get(data);
        assertTrue(refused.failed);
        Answer after = get(data);
        // After the failure the earlier response is still served, marked as from the cache.
        assertTrue(after.ok && after.cached);
        assertSame(first.response, after.response);

        // Without any answer, a failure lets the next call try the server again.
        ProfileData empty = new ProfileData();
        // With nothing saved the failure is reported, and the next call goes to the server again
        // and succeeds once the token is valid.
        assertTrue(get(empty).failed);
        Common.saveAuthToken("token-taro");
        assertEquals("Taro", get(empty).nickname());

        // A refused answer (code 404 in an HTTP 200) also reaches a handler queued meanwhile.
        ProfileData room = new ProfileData() {
            @Override protected Class<?> getApiClass() { return ApiChatRoom.class; }
            @Override protected Class<?> getApiResponseClass() { return ApiChatRoom.Response.class; }
            @Override protected ZzApiParamBase getParam() {
                ApiChatRoom.Param p = new ApiChatRoom.Param();
                // The stub answers this room id with a refusal code inside an HTTP 200.
                p.roomId = 9999;
                return p;
            }
        };
        Answer r1 = new Answer(), r2 = new Answer();
        room.getData(r1);
        room.getData(r2);
        // The first handler gets onFailed, while the handler queued behind it completes with ok
        // and cached both false.
        assertTrue(Host.runUntil(() -> r1.failed && r2.ok != null));
        assertFalse(r2.ok || r2.cached);
    }
}
