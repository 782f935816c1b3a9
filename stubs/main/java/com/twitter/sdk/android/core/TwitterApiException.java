// Stand-in for Twitter Kit's TwitterApiException: a non-2xx answer from the Twitter API, with the
// first error code of its {"errors":[{"code":N,...}]} body.
package com.twitter.sdk.android.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

public class TwitterApiException extends TwitterException {
    private final int errorCode;

    public TwitterApiException(Response<?> response) {
        super("HTTP request failed, Status: " + response.code());
        this.errorCode = readErrorCode(response);
    }

    /** The first error code of the body, 0 when there is none. */
    public int getErrorCode() {
        return errorCode;
    }

    private static int readErrorCode(Response<?> response) {
        try {
            if (response.errorBody() == null) {
                return 0;
            }
            JsonElement root = new JsonParser().parse(response.errorBody().string());
            if (!root.isJsonObject()) {
                return 0;
            }
            JsonObject obj = root.getAsJsonObject();
            if (!obj.has("errors") || !obj.get("errors").isJsonArray()) {
                return 0;
            }
            JsonArray errors = obj.getAsJsonArray("errors");
            if (errors.size() == 0 || !errors.get(0).isJsonObject()) {
                return 0;
            }
            JsonObject first = errors.get(0).getAsJsonObject();
            return first.has("code") ? first.get("code").getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
