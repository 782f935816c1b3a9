/*
 * Chat row that shows an image asset with its send time and either a read mark or a read count.
 * setData builds the image URL from the message's asset id, loads it and remembers it in
 * mDisplayingImagePath. A tap hands that path to ChatImageActivity, and a long press opens the
 * base class's save dialog. setAlreadyRead and setAlreadyReadNum each hide what the other shows,
 * so the last call decides which read indicator is visible.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellMyAssetImageView extends ChatCellMessageView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.imageViewAsset) protected AsyncLoadImageView mImageViewAsset;
    @ViewUtils.Outlet(R.id.imageViewRead) protected ImageView mImageViewRead;
    @ViewUtils.Outlet(R.id.textViewAlreadyRead) protected TextView mTextViewAlreadyRead;

    public ChatCellMyAssetImageView(final Context context) {
        super(context);
    }

    /**
     * URL of the image last loaded by setData. It stays null until a message with a non-empty
     * asset id is bound. The tap handler passes it on as the "imagePath" extra, and
     * ChatImageActivity loads nothing when that extra is null.
     */
    protected String mDisplayingImagePath;

    public ChatCellMyAssetImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Listeners are attached only in this two-argument constructor, the one used when the view
        // is inflated from XML. Cells built with the other constructors respond to neither tap nor
        // long press.
        mImageViewAsset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveImageDialog();
                // Returning true consumes the long press, so lifting the finger does not also fire
                // the tap handler below.
                return true;
            }
        });

        mImageViewAsset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(App.getInstance(), ChatImageActivity.class);
                i.putExtra("imagePath", mDisplayingImagePath);
                getContext().startActivity(i);
            }
        });
    }

    public ChatCellMyAssetImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_my_asset_image;
    }

    @Override
    public void setData(ChatMessage data) {

        // The time is formatted as "HH:mm" in TimeZone.getDefault(), so the shown time follows the
        // device's zone setting.
        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );

        // With a null or empty asset id nothing is loaded, and the image view and
        // mDisplayingImagePath keep what they had.
        if (!TextUtils.isEmpty(data.attr.aid)) {
            String imageUrl = String.format("%s%s",
                    ApiConsts.getInstance().getApiBaseUrl(),
                    "assets/image?aid={aid}");

            // For aid "abc" the URL becomes the API base URL followed by "assets/image?aid=abc".
            imageUrl = imageUrl.replace("{aid}", data.attr.aid);
            mImageViewAsset.setFitMode(AsyncLoadImageView.FitMode.WrapImage);
            mImageViewAsset.load(imageUrl, 0);
            mDisplayingImagePath = imageUrl;

        }
    }

    @Override
    public void setAlreadyRead(boolean flg) {
        // Clears any count left by setAlreadyReadNum; with flg false neither indicator is shown.
        mTextViewAlreadyRead.setVisibility(View.GONE);
        mImageViewRead.setVisibility(flg ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setAlreadyReadNum(int num, int max) {
        // Shows the count text instead of the single read mark, e.g. "3/5" for 3 of 5.
        mImageViewRead.setVisibility(View.GONE);

        mTextViewAlreadyRead.setText(String.format("%d/%d", num, max));
        mTextViewAlreadyRead.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveImage() {
        // Passes the bitmap the asset view currently holds to the base class's saveImage.
        saveImage(mImageViewAsset.getImageBitmap());
    }

}
