/*
 * Tests the API core without making real calls. It covers how ZzApiResponseBase and
 * PlanetApiResponseBase parse response bodies, and how GET requests build their query while other
 * methods keep params out of the URL. It also checks which headers createRequest adds and how the
 * param-map helpers decide whether to add an entry. Only the header test depends on outside state:
 * the token saved through Common, which it changes between requests.
 */
package jp.co.dorrato.zzlib.api.core;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.auth.ApiTokenCheck;
import jp.co.dorrato.planet.api.modules.auth.ApiTwitterLogin;
import jp.co.dorrato.planet.api.modules.chat.ApiChatLog;
import jp.co.dorrato.planet.api.modules.profile.ApiProfileGet;
import jp.co.dorrato.planet.api.modules.profile.ApiProfilePut;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.Common;
import jp.co.dorrato.zzlib.util.AppUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZzApiCoreTest {

    /**
     * A handler that ignores both outcomes; createRequest needs a handler, and these tests only
     * read the request headers.
     */
    private static final ZzApiBase.CompleteHandler NONE = new ZzApiBase.CompleteHandler() {
        @Override public void onSucceeded(NetworkResponse response, String responseString) { }
        @Override public void onFailed(NetworkResponse response, VolleyError error) { }
    };

    private static ZzApiResponseBase zzResponse(String body) {
        // ZzApiResponseBase is abstract, so this anonymous subclass only supplies the shared
        // consts that name the keys it reads.
        return new ZzApiResponseBase(body) {
            @Override public ZzApiConstsBase getConsts() { return ZzApiConstsBase.getInstance(); }
        };
    }

    @Test
    public void responsesReadCodeAndMessageAndFailOnMissingOrUnreadableParts() {
        // A status of 200 makes the response OK, and msg, version and error are copied into their
        // fields.
        ZzApiResponseBase zz = zzResponse("{\"status\":200,\"msg\":\"fine\",\"version\":\"2\",\"error\":3}");
        assertTrue(zz.responseIsOK());
        assertEquals("fine", zz.message);
        assertEquals("2", zz.version);
        assertEquals(3, zz.error);
        // Values of the wrong type are not errors: a text status and a text error both become 0,
        // and a missing msg becomes an empty string.
        zz = zzResponse("{\"status\":\"up\",\"error\":\"x\"}");
        assertFalse(zz.responseIsOK());
        assertEquals(0, zz.status);
        assertEquals("", zz.message);
        assertEquals(0, zz.error);

        // The planet base reads "code" and "message" instead, so 404 is kept as the status and the
        // response is not OK.
        PlanetApiResponseBase planet = new PlanetApiResponseBase("{\"code\":404,\"message\":\"no such room\"}");
        assertFalse(planet.responseIsOK());
        assertEquals(404, planet.status);
        assertEquals("no such room", planet.message);
        // The parse time is kept: the lists reload only when it is over 3 s old.
        assertTrue(planet.getTimestamp() > 0);
        planet = new PlanetApiResponseBase("{\"status\":200,\"msg\":\"zz keys\"}");
        // A body with only the core keys is not OK under the planet keys, and its message is
        // empty.
        assertFalse(planet.responseIsOK());
        assertEquals("", planet.message);
        planet = new PlanetApiResponseBase("<html>503</html>");
        assertFalse(planet.responseIsOK());
        // A body that is not JSON leaves message null rather than empty, unlike the missing-key
        // case above.
        assertNull(planet.message);

        // An OK code whose data is missing or not an object is a format error.
        ApiTokenCheck.Response check = new ApiTokenCheck.Response("{\"code\":200,\"data\":[1]}");
        assertTrue(check.responseIsOK());
        assertEquals(ZzApiResponseBase.ApiResponseErrorCode.Format, check.errorCode);
        assertEquals("", check.authToken);
        check = new ApiTokenCheck.Response("{\"code\":200,\"data\":{\"token\":\"t\",\"uid\":7}}");
        assertEquals(ZzApiResponseBase.ApiResponseErrorCode.NoError, check.errorCode);
        // When data is an object, uid is read as a long and no error is set.
        assertEquals(7L, check.userId);
    }

    @Test
    public void getParamsGoIntoTheQueryOnlyForGet() {
        ApiChatLog log = new ApiChatLog();
        ApiChatLog.Param param = new ApiChatLog.Param();
        param.roomId = 2001;
        param.to = "2024-05-02 00:00:00";
        log.mRequestParam = param;
        // roomId is sent under the "room" key. The query is compared below as sets because the
        // order of the map's entries is not fixed.
        String url = log.getRequestUrl();
        assertTrue(url, url.startsWith("http://planet-api.example/chat/log?"));
        // The date's space is encoded, so the URL is valid and decodes to the same text.
        assertEquals(new HashSet<>(Arrays.asList("room=2001", "to=2024-05-02 00:00:00")),
                new HashSet<>(Arrays.asList(URI.create(url).getQuery().split("&"))));

        // An empty map still adds "?"; no param object adds nothing.
        ApiProfileGet get = new ApiProfileGet();
        get.mRequestParam = new ApiProfileGet.Param();
        // An empty param map still appends "?", while no param object at all leaves the bare path.
        assertEquals("http://planet-api.example/profile?", get.getRequestUrl());
        assertEquals("http://planet-api.example/profile", new ApiProfileGet().getRequestUrl());

        ApiProfilePut put = new ApiProfilePut();
        ApiProfilePut.Param putParam = new ApiProfilePut.Param();
        putParam.nickname = "Taro";
        put.mRequestParam = putParam;
        // For this PUT call the nickname stays out of the URL, so no "?" is added.
        assertEquals("http://planet-api.example/profile", put.getRequestUrl());
    }

    @Test
    public void headersCarryTheDeviceIdAgentAndAuthOnlyWhereNeeded() throws Exception {
        Common.saveAuthToken("token-taro");
        // The profile call carries the auth header, while the Twitter login call is built without
        // one.
        Map<String, String> authed = new ApiProfileGet().createRequest(NONE).getHeaders();
        Map<String, String> open = new ApiTwitterLogin().createRequest(NONE).getHeaders();

        String uid = AppUtil.getDeviceUid(App.getInstance());
        // A device id of 36 characters is the length of the standard UUID text form.
        assertEquals(36, uid.length());
        assertEquals(uid, authed.get("X-UUID"));
        assertEquals(uid, open.get("X-UUID"));
        // The user agent is fixed text around Build.MODEL, and the token is sent as a Bearer
        // value.
        assertEquals("ZzApi/1.0 (Android/" + Build.MODEL + "/35)", authed.get("USER-AGENT"));
        assertEquals("Bearer token-taro", authed.get("Authorization"));
        assertFalse(open.containsKey("Authorization"));

        // The token is read for each request.
        Common.saveAuthToken("token-hanako");
        // A new request after the token changes carries the new value, so the token is read when
        // each request is built.
        assertEquals("Bearer token-hanako", new ApiProfileGet().createRequest(NONE).getHeaders().get("Authorization"));
    }

    @Test
    public void paramsArePutOnlyWhenTheyDifferOrAreNotEmpty() {
        PlanetApiParamBase p = new PlanetApiParamBase();
        Map<String, String> map = new HashMap<>();
        // The long helper adds only when the value differs from the default. An equal value, null
        // against null, and null against -1 all add nothing.
        p.putLongToMapWhenNotEqualVal(map, "long", 5L, -1L);
        p.putLongToMapWhenNotEqualVal(map, "longSame", -1L, -1L);
        p.putLongToMapWhenNotEqualVal(map, "longNull", null, null);
        p.putLongToMapWhenNotEqualVal(map, "longUnset", null, -1L);
        // Zero has no special meaning: 0 differs from the default 1 and is added as "0".
        p.putIntToMapWhenNotEqualVal(map, "int", 0, 1);
        p.putIntToMapWhenNotEqualVal(map, "intSame", 1, 1);
        p.putDoubleToMapWhenNotEqualVal(map, "double", 1.5, 0);
        p.putDoubleToMapWhenNotEqualVal(map, "doubleSame", 0, 0);
        // NaN never equals NaN, so the double helper adds it as "NaN" even though value and
        // default are both NaN.
        p.putDoubleToMapWhenNotEqualVal(map, "nan", Double.NaN, Double.NaN);
        // Codes are compared by their number, 3 against 0, and written as that number.
        p.putCodeToMapWhenNotEqualVal(map, "code", new ZzApiCodeBase(3), 0);
        p.putCodeToMapWhenNotEqualVal(map, "codeSame", new ZzApiCodeBase(0), 0);
        p.putStringToMapWhenNotEmpty(map, "string", "x");
        p.putStringToMapWhenNotEmpty(map, "empty", "");
        // The string helper skips both an empty string and null.
        p.putStringToMapWhenNotEmpty(map, "null", null);

        Map<String, String> expected = new HashMap<>();
        expected.put("long", "5");
        expected.put("int", "0");
        expected.put("double", "1.5");
        expected.put("nan", "NaN");
        expected.put("code", "3");
        expected.put("string", "x");
        assertEquals(expected, map);
    }
}
