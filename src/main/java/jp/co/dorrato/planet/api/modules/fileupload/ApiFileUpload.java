/*
 * Base for multipart POST uploads. Param holds local file paths. createRequest turns them into
 * file parts, adds text parts from the getStringParts hook, and builds headers at send time from
 * getHttpHeader plus auth data. When the caller passes no queue, execute uses one shared queue
 * built on ZzApiMultiPartStack. Subclasses change what is sent by overriding getStringParts or by
 * rewriting param.files before calling createRequest.
 */
package jp.co.dorrato.planet.api.modules.fileupload;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiParamBase;
import jp.co.dorrato.planet.api.PlanetApiResponseBase;
import jp.co.dorrato.planet.api.modules.ApiBaseAuthed;
import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.api.core.ZzApiMultiPartStack;
import jp.co.dorrato.zzlib.api.core.ZzApiMultipartRequest;
import jp.co.dorrato.zzlib.api.core.ZzApiParamBase;

import org.json.JSONObject;

public class ApiFileUpload extends ApiBaseAuthed {

    public static class Param extends PlanetApiParamBase {
        public List<String> files;

        public Param() {
            super();
            files = new ArrayList<>();
        }

        @Override
        public Map<String, String> toMap() {
            // Files travel as multipart parts, not query parameters, so the map is empty.
            // Collections.emptyMap is immutable: a subclass that puts into super.toMap() gets an
            // UnsupportedOperationException.
            return Collections.emptyMap();
        }
    }

    public static class Response extends PlanetApiResponseBase {

        /**
         * Parses nothing and does not call super; subclasses that need fields supply their own
         * Response.
         */
        @Override
        protected void parseResponse(JSONObject root) {
        }
    }

    /**
     * Created on first use and then shared by every upload that passes no queue of its own.
     */
    protected static RequestQueue mFileuploadQueue = null;

    public static RequestQueue getUploadRequestQueue(Context context) {
        if (mFileuploadQueue == null) {
            // multipart (POST) uploads need this custom stack
            mFileuploadQueue = Volley.newRequestQueue(context, new ZzApiMultiPartStack());
        }
        return mFileuploadQueue;
    }

    @Override
    public void execute(RequestQueue queue, ZzApiParamBase param, ZzApiBase.CompleteHandler onHandleComplete) {
        // A null queue means "use the shared multipart queue", since a plain Volley queue lacks
        // the multipart stack.
        super.execute(queue == null ? getUploadRequestQueue(mContext) : queue, param, onHandleComplete);
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    /**
     * Hook for extra text parts. It returns a new mutable map so overrides can call super and add
     * to it.
     */
    protected HashMap<String, String> getStringParts() {
        return new HashMap<>();
    }

    @Override
    public Request<?> createRequest(final ZzApiBase.CompleteHandler onHandleComplete) {
        ApiFileUpload.Param param = (ApiFileUpload.Param) this.mRequestParam;
        Map<String, String> stringParts = getStringParts();
        Map<String, File> fileParts = new HashMap<>();

        // With three paths the parts are named "file", "file1" and "file2".
        int cnt = param.files.size();
        String key;
        for (int i=0; i<cnt; i++) {
            // The first part keeps the name "file"; later ones are numbered so none is overwritten.
            key = i == 0 ? "file" : String.format("file%d", i);
            File file = new File(param.files.get(i));
            fileParts.put(key, file);
        }

        return new ZzApiMultipartRequest(getRequestUrl(), stringParts, fileParts, onHandleComplete) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built when Volley asks for headers, so the current auth data is used. The map is
                // mutable so auth entries can be merged in.
                HashMap<String, String> headers = ApiFileUpload.this.getHttpHeader();
                if (ApiFileUpload.this.isNeededAuthData()) {
                    headers.putAll(ApiFileUpload.this.onSetAuthData());
                }
                return headers;
            }
        };
    }

    @Override
    public HashMap<String, String> getHttpHeader() {
        HashMap<String, String> headers = super.getHttpHeader();
        headers.remove("Content-type"); //remove for multipart request

        return headers;
    }
}
