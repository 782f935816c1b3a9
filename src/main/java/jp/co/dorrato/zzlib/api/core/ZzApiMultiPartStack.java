package jp.co.dorrato.zzlib.api.core;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the upload queue. HurlStack writes getBody() with getBodyContentType(), so
 * the multipart body and its boundary header come from ZzApiMultipartRequest.
 */
public class ZzApiMultiPartStack extends HurlStack {
}
