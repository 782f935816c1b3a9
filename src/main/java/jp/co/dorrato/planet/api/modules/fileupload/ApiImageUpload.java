/*
 * Prepares images for the multipart upload in ApiFileUpload. Each picked image is decoded, resized
 * to the requested width and height, rotated, and written as a JPEG temp file. param.files is then
 * replaced by the temp paths, and the caller's handler is wrapped so those temp files are deleted
 * whichever way the request ends. If any temp file could not be written, the request is cancelled
 * and failure is reported at once, without sending anything.
 */
package jp.co.dorrato.planet.api.modules.fileupload;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorrato.zzlib.api.core.ZzApiBase;
import jp.co.dorrato.zzlib.util.BitmapUtil;

public class ApiImageUpload extends ApiFileUpload {

    public static class Param extends ApiFileUpload.Param {
        public int width;
        public int height;
    }

    protected static RequestQueue mFileuploadQueue = null;

    @Override
    public Request<?> createRequest(final ZzApiBase.CompleteHandler onHandleComplete) {
        final ApiImageUpload.Param param = (ApiImageUpload.Param) this.mRequestParam;
        Bitmap decodedBmp, resizedBmp;
        int rotateDegree;
        File tmpFle = null;
        OutputStream os = null;
        IOException writeError = null;

        final List<String> tmpImgFiles = new ArrayList<>();
        for (String path : param.files) {
            // The rotation is read from the original file before decoding, then passed to resize
            // so the saved JPEG is turned by that angle.
            rotateDegree = BitmapUtil.getRotateDegree(path);
            decodedBmp = BitmapUtil.create(path, param.width, param.height);
            resizedBmp = BitmapUtil.resize(decodedBmp, param.width, param.height, rotateDegree);

            try {
                tmpFle = File.createTempFile("tmpImg", ".jpg");
                os = new FileOutputStream(tmpFle);
                // Quality 100 keeps JPEG loss as low as possible; only the resize shrinks the
                // file.
                resizedBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                // Added only after a successful write; a failed write fails the whole upload below.
                tmpImgFiles.add(tmpFle.getPath());
            } catch (IOException e) {
                // The loop goes on with the other images, and only the last error is kept.
                writeError = e;
            }
        }
        // The caller's Param now lists the temp paths, not the originals. Reusing it after the
        // handler runs would point at deleted files.
        param.files = tmpImgFiles;

        // The temp JPEGs are deleted once the answer is delivered.
        ZzApiBase.CompleteHandler handler = new ZzApiBase.CompleteHandler() {
            @Override
            public void onSucceeded(NetworkResponse response, String responseString) {
                deleteFiles(tmpImgFiles);
                onHandleComplete.onSucceeded(response, responseString);
            }

            @Override
            public void onFailed(NetworkResponse response, VolleyError error) {
                deleteFiles(tmpImgFiles);
                onHandleComplete.onFailed(response, error);
            }
        };
        // The parent builds the file parts from the replaced list and reports through the wrapper.
        Request<?> request = super.createRequest(handler);
        if (writeError != null) {
            // Nothing is sent; the caller is told the upload failed.
            request.cancel();
            // The wrapper deletes the temp files that were written and passes a null
            // NetworkResponse on to the caller.
            handler.onFailed(null, new VolleyError(writeError));
        }
        return request;
    }

    /**
     * Return values of delete are ignored; a file that cannot be removed is left in place.
     */
    private static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            new File(path).delete();
        }
    }
}
