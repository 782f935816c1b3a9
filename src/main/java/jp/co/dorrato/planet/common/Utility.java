/*
 * Static helpers used by the screens: showing and hiding the soft keyboard, launching the gallery
 * picker or the camera for a result, resolving a picked gallery uri to its orientation or file
 * path through the media store, and checking or requesting runtime permissions. The picker and
 * camera helpers only start activities. Results arrive in the caller's onActivityResult under the
 * given request code, where the file returned by takePicture or the picked uri is then read. Below
 * API 23 the permission helpers treat everything as granted.
 */
package jp.co.dorrato.planet.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.StringUtil;

public class Utility {

    /**
     * Does nothing if the input method service is unavailable; the flags argument 0 asks for no
     * special showing behaviour.
     */
    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Sets the window's soft input state to always hidden and, when some view has focus, hides the
     * keyboard using that view's window token. A null activity is ignored.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    // ギャラリー
    // ギャラリーを起動して画像を選択実行
    public static void selectPictureFromGallery(Activity activity, int requestCode) {
        Intent intentGallery;
        // Below API 19 any image type may be picked. From 19 the document picker is limited to
        // JPEG, and getGalleryImageCursor splits the ids of the media documents it returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
            intentGallery.setType("image/*");
        } else {
            intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
            intentGallery.setType("image/jpeg");
        }

        // Wraps the picker in a chooser; its result returns to the activity's onActivityResult
        // with requestCode.
        Intent intent = Intent.createChooser(intentGallery, "AA");

        activity.startActivityForResult(intent, requestCode);
    }


    // カメラ
    // カメラを起動して画像を撮影実行
    public static File takePicture(Activity activity, int requestCode) {
        // 以前の撮影画像の消去
        clearCapturedPhoto(activity);

        // Deletes earlier captures first, then names the new file by the MD5 of the current time
        // in milliseconds. Returns null without launching the camera when the directory cannot be
        // created. Otherwise it returns the path the camera is told to write to, which holds a
        // photo only after a successful result.
        String tmpFileName = StringUtil.md5(String.valueOf(System.currentTimeMillis()));
        File tmpFileDir = getCapturedPhotoDir(activity);
        File tmpFile = new File(tmpFileDir, tmpFileName);
        ZzLog.d(tmpFileDir.exists() ? "tmpFileDir exists." : "tmpFileDir not exists.");
        if (!tmpFileDir.exists()) {
            if (!tmpFileDir.mkdirs()) {
                tmpFile = null;
            } else {
                // カメラの起動
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = null;
                // Before API 23 a file uri is passed directly. From API 23 a content uri is built
                // through FileProvider with the authority packageName + ".provider", which
                // FileProvider resolves against the app's declared provider.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    uri = Uri.fromFile(tmpFile);
                } else {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", tmpFile);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            // カメラの起動
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = null;
            // Same uri choice as in the branch above, used when the directory already exists.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                uri = Uri.fromFile(tmpFile);
            } else {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", tmpFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(intent, requestCode);
        }

        return tmpFile;
    }

    public static File getCapturedPhotoDir(Context context) {
        // The path is external storage root, then package name, then capturedPhoto; the directory
        // is not created here.
        return new File(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/capturedPhoto");
    }

    /**
     * Deletes each entry directly inside the capture directory and ignores each delete result;
     * nothing happens if the directory is absent.
     */
    public static void clearCapturedPhoto(Context context) {
        File capturedPhotoDir = getCapturedPhotoDir(context);
        if (capturedPhotoDir.exists()) {
            String[] fileNames = capturedPhotoDir.list();
            for (String fileName : fileNames) {
                File removeFile = new File(capturedPhotoDir, fileName);
                removeFile.delete();
            }
        }
    }


    // 画像系ユーティリティ
    // ギャラリー用のCursor取得
    public static Cursor getGalleryImageCursor(Context context, Uri galleryImageUri, String[] columns) {
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "com.android.providers.media.documents".equals(galleryImageUri.getAuthority())) {
            // A media document id such as "image:42" gives "42", the part after the last ':'. That
            // value is then matched against the media _ID. Other uris are queried as they are.
            String strDocId = DocumentsContract.getDocumentId(galleryImageUri);
            String[] strSplittedDocId = strDocId.split(":");
            String strId = strSplittedDocId[strSplittedDocId.length - 1];

            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + "=?", new String[]{ strId }, null);
        } else {
            // Other authorities, and all uris below API 19, go to the content resolver unchanged.
            // Either query can return null, and callers close a non-null cursor.
            cursor = context.getContentResolver().query(galleryImageUri, columns, null, null, null);
        }

        return cursor;
    }

    /**
     * Returns 0 when no cursor or no row is returned. Otherwise it reads the first row.
     */
    public static int getRotateDegreeFromGalleryImage(Context context, Uri galleryImageUri) {
        int rotateDegree = 0;
        // The ORIENTATION column stores the image rotation in degrees, so the value is returned as
        // it is.
        String[] columns = { MediaStore.Images.Media.ORIENTATION };
        Cursor cursor = getGalleryImageCursor(context, galleryImageUri, columns);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int orientationColumnIndex = cursor.getColumnIndex(columns[0]);
                rotateDegree = cursor.getInt(orientationColumnIndex);
            }
            // The cursor is closed whether or not a row was read.
            cursor.close();
        }

        return rotateDegree;
    }

    /**
     * Returns null when no cursor or no row is returned.
     */
    public static String getFilePathFromGalleryImage(Context context, Uri galleryImageUri) {
        String filePath = null;
        // DATA is the media store's file path column; the value from the first row is returned and
        // may itself be null.
        String[] columns = { MediaStore.Images.Media.DATA };
        Cursor cursor = getGalleryImageCursor(context, galleryImageUri, columns);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int filePathColumnIndex = cursor.getColumnIndex(columns[0]);
                filePath = cursor.getString(filePathColumnIndex);
            }
            cursor.close();
        }

        return filePath;
    }


    // Permission系ユーティリティ
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        // Returns false at the first permission not granted, and an empty array yields true. Below
        // API 23 permissions are granted at install time, so true is returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int result = activity.checkSelfPermission(permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // まだ許可がない
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 nothing is requested and no result callback follows, so callers rely on
        // checkPermissions returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Meant for the grantResults of a permission request; an empty array yields true.
     */
    public static boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // PERMISSION_GRANTEDがない場合
                return false;
            }
        }

        return true;
    }

}
