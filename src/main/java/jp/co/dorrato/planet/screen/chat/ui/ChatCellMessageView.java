/*
 * Base class for chat message cells. A subclass provides the layout and fills it in setData. This
 * class inflates that layout into itself and binds outlets and click handlers. It also offers
 * shared helpers: placing the date label by balloon type and side, saving a bitmap as a new JPEG
 * that the media scanner is told about, and a yes/no prompt that calls onSaveImage on yes.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import jp.co.dorrato.planet.common.AlertUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.zzlib.util.BitmapUtil;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * Chatのセル（吹き出し部分）
 */
public abstract class ChatCellMessageView extends RelativeLayout {

    /**
     * Called from the two-argument constructor before the subclass's own fields are initialised,
     * so it must not depend on them.
     */
    abstract protected int getLayoutResourceId();

    public abstract void setData(ChatMessage message);

    /**
     * This constructor and the three-argument one inflate nothing; only the AttributeSet
     * constructor builds the layout and binds outlets.
     */
    public ChatCellMessageView(Context context) {
        super(context);
    }

    public ChatCellMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(getLayoutResourceId(), this);

        // Counts superclass steps from the runtime class up to this class, capped at 10, and
        // passes the count to assignOutlets. A direct subclass gives 1, and a subclass of that
        // gives 2.
        Class<?> clazz = getClass();
        int i = 0;
        while (clazz != ChatCellMessageView.class && clazz != Object.class) {
            clazz = clazz.getSuperclass();

            i++;
            if (i >= 10)
                break;
        }
        ViewUtils.assignOutlets(this, view, i);

        // Click handlers are skipped in the layout editor preview.
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, view);
        }
    }

    public ChatCellMessageView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    // 吹き出しの種類と向きに応じて日付表示の位置を調整する
    protected void fixDateTextPos(TextView textViewDate, int type, final ChatMessageBalloonView.BalloonDirection direction) {

        // 吹き出しの種類ごとの余白（0始まり）
        final int[] paddingY = {42, 22, 28, 52, 41, 33, 26, 31, 1, 9};
        final int[] paddingX = {53, 19, 51, 24, 53, 41, 35, 33, 0, 16};

        // Types are 1-based, so type 1 uses entry 0. Types outside 1 to 10 leave the margins
        // untouched.
        type = type - 1;

        if (0 <= type && type < paddingY.length) {
            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) textViewDate.getLayoutParams();

            marginLayoutParams.bottomMargin = paddingY[type];
            if (direction == ChatMessageBalloonView.BalloonDirection.Right) {
                // A right-side balloon gets a left margin of minus the label width plus the x
                // padding: width 120 with type 1 gives -120 + 53 = -67. Other directions get the x
                // padding as a right margin.
                marginLayoutParams.leftMargin = -marginLayoutParams.width + paddingX[type];
            } else {
                marginLayoutParams.rightMargin = paddingX[type];
            }

            textViewDate.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Read-state hooks for subclasses; empty here.
     */
    public void setAlreadyRead(boolean alreadyRead) {
    }

    public void setAlreadyReadNum(int readNum, int readMaxNum) {
    }

    protected void saveImage(Bitmap bmp) {
        // Each save goes to a new file named by a random UUID in a chat-images folder under the
        // package name on external storage.
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName() + "/chat-images");
        dir.mkdirs();
        String uuid = UUID.randomUUID().toString();
        String dest_path = String.format("%s/%s", dir.getAbsolutePath(), uuid + ".jpg");
        try {
            BitmapUtil.save(bmp, dest_path);
            File file = new File(dest_path);
            // Registered with the media scanner so the file is added to the device's media store;
            // the completion callback does nothing.
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, new String[]{"image/jpg"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (IOException e) {
            AlertUtil.showAlert(getContext(), "画像が保存できませんでした");
        }
    }

    protected void onSaveImage() {
    }

    /**
     * Yes calls onSaveImage, which is empty here, so a subclass must override it for the prompt to
     * save anything.
     */
    protected void showSaveImageDialog() {
        AlertUtil.showAlert(getContext(), "画像を保存しますか？", true, new AlertUtil.ShowAlertDelegate() {
            @Override
            public void onTappedPositiveButton() {
                onSaveImage();
            }

            @Override
            public void onTappedNegativeButton() {

            }

            @Override
            public String getPositiveButtonTitle() {
                return "はい";
            }

            @Override
            public String getNegativeButtonTitle() {
                return "いいえ";
            }
        });
    }
}
