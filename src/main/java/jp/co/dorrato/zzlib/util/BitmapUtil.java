/*
 * Static helpers that decode Android bitmaps from resources or files, scale, crop and rotate them
 * with a Matrix, write them out compressed, and read the EXIF orientation of an image file. create
 * saves decoding memory with a power-of-two sample size before any pixel work. resize and trimming
 * then fit an already decoded bitmap, and getRotateDegree yields an angle that can be passed as
 * their rotate argument. No state is kept between calls.
 */
package jp.co.dorrato.zzlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmapクラスのユーティリティー系クラス。
 *
 */
public class BitmapUtil
{
	/**
	 * リソースに入っているBitmapをスケーリングせずに読む。
	 * @param context Context
	 * @param resid リソースID
	 * @return デコードされたBitmap
	 */
	public static Bitmap decodeResourceNoScale(Context context,int resid){
		BitmapFactory.Options  opt = new BitmapFactory.Options();
		// inScaled false keeps the resource at its stored pixel size instead of scaling it to the
		// screen density.
		opt.inScaled = false;
		// 画像をロードする
		return BitmapFactory.decodeResource(context.getResources(),resid, opt);
	}

	/**
	 * 指定サイズに合わせて拡大縮小し、左右の余白を切り取る。<br>
	 * 高さを基準に縮尺を決め、はみ出した横幅を左右均等に切り取る。<br>
	 * @param srcBmp 元となるビットマップ画像。
	 * @param dstWidth リサイズ後のビットマップの幅。
	 * @param dstHeight リサイズ後のビットマップの高さ。
	 * @param rotate 回転度数。
	 * @return 切り取り後のビットマップ
	 */
	public static Bitmap trimming(Bitmap srcBmp, int dstWidth, int dstHeight, float rotate) {

		//幅取得
		int srcWidth	=	srcBmp.getWidth();
		int srcHeight 	= 	srcBmp.getHeight();

		//縮尺サイズ
		float scale 	= 	(float) dstHeight / (float) srcHeight;

		//拡大
		int scaledWidth = (int) (srcWidth * scale);

		//拡大後の画像余白
		int imageMarginLeft	= (int)((scaledWidth - dstWidth) / 2 / scale);

		// The margin is in source pixels: half the scaled overflow, divided back by scale.
		// Example: an 800x600 source to 300x300 gives scale 0.5, scaled width 400 and margin
		// 50/0.5 = 100, so a 600x600 area is kept and scaled to 300x300. A negative margin means
		// the scaled image is narrower than dstWidth, so the full width is kept instead.
		if(imageMarginLeft < 0) {
			imageMarginLeft = 0;
		}

		//画像幅
		int imageWidth = srcWidth - (imageMarginLeft * 2);

		//回転
		Matrix matrix = new Matrix();
		// Rotation is applied first and scaling after it, both to the cropped region, and
		// createBitmap filters the result.
		matrix.postRotate(rotate);
		matrix.postScale(scale, scale);

		//取得
		return Bitmap.createBitmap(srcBmp, imageMarginLeft, 0, imageWidth, srcHeight, matrix, true);
	}

    /**
     * Bitmap生成と同時に指定したサイズに縮小する。
     * @param path ファイルパス
     * @param resizeWidth 縮小幅
     * @param resizeHeight 縮小高さ
     * @return Bitmapオブジェクト
     */
    public static Bitmap create(String path, final int resizeWidth, final int resizeHeight) {
        Bitmap bitmap = null;

        //
        // 1. 画像サイズを取得する
        //
        BitmapFactory.Options option = new BitmapFactory.Options();
        // This first pass reads only the header into outWidth and outHeight, without allocating
        // pixels.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, option);

        //
        // 2. サイズ指定があれば、縮小する
        //
        if (option.outWidth >= resizeWidth &&
                option.outHeight >= resizeHeight) {

            // 縮尺計算
            final float scaleW = (float)resizeWidth/(float)option.outWidth;
            final float scaleH = (float)resizeHeight/(float)option.outHeight;

            // 縮尺が大きい側に合わせる
            int checkSize;
            int orizinalSize;
            // The side with the larger ratio needs less shrinking, so sampling against it keeps
            // both sides at or above the requested size. Example: 4000x3000 to 1000x1000 gives
            // 0.25 against 0.333, so the height of 3000 is compared with 1000.
            if (scaleW > scaleH) {
                checkSize = resizeWidth;
                orizinalSize = option.outWidth;
            } else {
                checkSize = resizeHeight;
                orizinalSize = option.outHeight;
            }

            // どれくらい縮小させるかを求める
            int size = 1;
            // size doubles until orizinalSize/size is no longer above checkSize, then steps back
            // once. For 3000 against 1000: 3000 gives size 2, 1500 gives size 4, 750 stops the
            // loop, and size ends at 2, decoding to 2000x1500.
            for (int origSize = orizinalSize; origSize > checkSize; origSize = orizinalSize/size) {
                size = size*2;
            }
            if (size != 1)
                size = size / 2;

            // 縮小サイズで再取得
            option.inJustDecodeBounds = false;
            // inSampleSize makes the decoder keep one pixel in every size pixels along each axis,
            // so the bitmap is loaded already reduced.
            option.inSampleSize = size;
            bitmap = BitmapFactory.decodeFile(path, option);

        } else {
            // An image smaller than the request on either side is decoded at full size.
            bitmap = BitmapFactory.decodeFile(path);
        }

        return bitmap;
    }

    /**
     * 引数のサイズ幅に収まるようにリサイズ
     * @param bitmap
     * @param resizeWidth
     * @param resizeHeight
     * @return Bitmapオブジェクト
     */
    public static Bitmap resize(Bitmap bitmap, final int resizeWidth, final int resizeHeight) {
        return resize(bitmap, resizeWidth, resizeHeight, 0);
    }

    /**
     * 引数のサイズ幅に収まるようにリサイズ
     * @param bitmap
     * @param resizeWidth
     * @param resizeHeight
     * @param rotate           回転度(正の場合のみ回転する)
     * @return Bitmapオブジェクト
     */
    public static Bitmap resize(Bitmap bitmap, final int resizeWidth, final int resizeHeight, int rotate) {

        // A null input passes through as null.
        if(bitmap == null) {
            return null;
        }

        // サイズ取得
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // An image strictly smaller than both limits is returned unchanged. Past this check at
        // least one side reaches its limit, so the min ratio below is at most 1 and images are
        // never enlarged.
        if (width < resizeWidth && height < resizeHeight) {
            return bitmap;
        }

        // 縮尺計算
        final float scalew = (float) resizeWidth / (float) width;
        final float scaleh = (float) resizeHeight / (float) height;
        // The smaller ratio fits both sides inside the box and keeps the aspect ratio. Example:
        // 2000x1000 into 500x500 gives min(0.25, 0.5) = 0.25, so the result is 500x250.
        final float scale = Math.min(scalew, scaleh);

        // リサイズ用Matrixオブジェクト生成
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Only positive angles rotate, so zero and negative values leave the image unrotated.
        // Rotation follows the scaling.
        if(rotate > 0) {
            //回転
            matrix.postRotate(rotate);
        }

        // 再リサイズ
        final Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, false);
        // When a new bitmap is made, the input is recycled, so the caller must use only the
        // returned bitmap afterwards. If createBitmap returns the same object, that object is
        // kept.
        if (bitmap != resizeBitmap) {
            bitmap.recycle();
            bitmap = resizeBitmap;
        }

        return bitmap;
    }

    /**
     * ビットマップをファイルに保存
     * @param image         保存するビットマップオブジェクト
     * @param filePath      保存先ファイル(フルパス)
     * @throws IOException
     */
    public static void save(final Bitmap image, final String filePath) throws IOException {
        save(image, Bitmap.CompressFormat.JPEG, filePath);
    }

    /**
     * ビットマップをファイルに保存
     * @param image         保存するビットマップオブジェクト
     * @param format        保存時の画像フォーマット
     * @param filePath      保存先ファイル(フルパス)
     * @throws IOException
     */
    public static void save(final Bitmap image, Bitmap.CompressFormat format, final String filePath) throws IOException {
        FileOutputStream fos = null;
        File file = new File(filePath);
        try {
            fos = new FileOutputStream(file);
            // Quality is fixed at 100, and FileOutputStream creates or overwrites the file.
            image.compress(format, 100, fos);
            fos.close();
        } finally {
            // An IOException from closing is swallowed here, while one from opening the file still
            // reaches the caller.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // Do Nothing.
            }
        }
    }

    /**
     * Bitmapをフルパスから読み込み
     * @param filePath              フルパス
     * @param retNullWhenNotExists  データが存在しない時nullを返すか（falseで適当なデータ生成）
     * @return Bitmapオブジェクト
     */
    public static Bitmap load(final String filePath, final boolean retNullWhenNotExists) {

        Bitmap bmp = null;
        File file = new File(filePath);

        // For an existing file the decoder's result is returned as it is, which can be null when
        // the data is not an image. Only a missing file or a read error reaches the fallback
        // below.
        if (file.exists()) {
            try {
                FileInputStream fInputStream = new FileInputStream(file);
                bmp = BitmapFactory.decodeStream(fInputStream);
                fInputStream.close();
                return bmp;
            } catch (final FileNotFoundException e) {
                /* Do Nothing */
            } catch (IOException e) {
                /* Do Nothing */
            }
        }
        if (retNullWhenNotExists) {
            return null;
        } else {
            // A blank 100x100 ARGB_8888 bitmap is returned, so the caller gets a usable object on
            // this path.
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Bitmapをフルパスから読み込み
     * @param filePath      フルパス
     * @return Bitmapオブジェクト
     */
    public static Bitmap load(final String filePath) {
        return load(filePath, false);
    }

    /**
     * 画像の回転度を取得
     * @param filePath      フルパス
     * @return 画像の回転度(0/90/180/270)。読み込みに失敗した場合は-1
     */
    public static int getRotateDegree(final String filePath) {
		// -1 remains only when opening or reading the EXIF data throws. Once the data is read,
		// every orientation other than the three rotations, including undefined and mirrored ones,
		// maps to 0.
		int rotatedDegreeNumber = -1;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int rotateOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			rotatedDegreeNumber = 0;
			if (rotateOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotatedDegreeNumber = 90;
			} else if (rotateOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotatedDegreeNumber = 180;
			} else if (rotateOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotatedDegreeNumber = 270;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return rotatedDegreeNumber;
	}

}
