/*
 * getBody() writes one form-data part for each string entry and then one for each file entry,
 * closed by the final boundary. getBodyContentType() sends the same boundary in the header. On the
 * network thread, parseNetworkResponse keeps the raw response and decodes the body.
 * deliverResponse and deliverError then pass the result to the CompleteHandler.
 */
package jp.co.dorrato.zzlib.api.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

/**
 * A POST of multipart/form-data: one part per string and per file. The answer goes to the
 * CompleteHandler as StringRequestEx delivers it.
 */
public class ZzApiMultipartRequest extends Request<String> {
    /**
     * Random for each request, with UUID dashes removed, so the boundary is unlikely to appear
     * inside any part's content.
     */
    private final String mBoundary = "----ZzApiBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> mStringParts;
    private final Map<String, File> mFileParts;
    private final ZzApiBase.CompleteHandler mCompleteHandler;
    private NetworkResponse mNetworkResponse;

    public ZzApiMultipartRequest(String url, Map<String, String> stringParts, Map<String, File> fileParts, ZzApiBase.CompleteHandler handler) {
        // No error listener is given; deliverError is overridden, so errors go to the
        // CompleteHandler instead.
        super(Method.POST, url, null);
        mStringParts = stringParts;
        mFileParts = fileParts;
        mCompleteHandler = handler;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Both maps are iterated, so each must be non-null; pass an empty map for none. One
            // string part a=1 becomes "--B", CRLF, "Content-Disposition: form-data; name="a"", a
            // blank line, then "1" and CRLF.
            for (Map.Entry<String, String> e : mStringParts.entrySet()) {
                writePartHeader(out, "form-data; name=\"" + e.getKey() + "\"", null);
                out.write(e.getValue().getBytes("UTF-8"));
                out.write("\r\n".getBytes("UTF-8"));
            }
            // Each file is read from disk while the body is built, and its whole content is held
            // in memory.
            for (Map.Entry<String, File> e : mFileParts.entrySet()) {
                File file = e.getValue();
                // File parts add a Content-Type header, which string parts omit.
                writePartHeader(out, "form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The trailing "--" after the boundary marks the end of the body.
            out.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so a file read failure is wrapped in one
            // and aborts the request.
            throw new AuthFailureError("failed to build the multipart body.", e);
        }
        return out.toByteArray();
    }

    private void writePartHeader(ByteArrayOutputStream out, String disposition, String contentType) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(mBoundary).append("\r\n");
        sb.append("Content-Disposition: ").append(disposition).append("\r\n");
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Kept so that deliverResponse can hand the status and headers to the handler; Volley
        // delivers only after parsing.
        mNetworkResponse = response;
        String parsed;
        try {
            // The charset comes from the response's Content-Type header, and Volley falls back to
            // ISO-8859-1 when none is named.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default decoding.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on the main thread with the string decoded above.
        mCompleteHandler.onSucceeded(mNetworkResponse, response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // networkResponse is null when no HTTP answer arrived, for example on a timeout or with no
        // connection.
        mCompleteHandler.onFailed(error.networkResponse, error);
    }
}
