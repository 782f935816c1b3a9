/*
 * Chat row for an image asset in the others layout, which adds the sender's name and round profile
 * picture from ChatCellOthersView. setData always writes the HH:mm time first and stops there when
 * the asset id is empty. Otherwise it builds the asset URL, loads it and keeps it in
 * mDisplayingImagePath. A tap opens ChatImageActivity with that path, and a long press opens the
 * base class's save dialog. It has no read indicators.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.TimeZone;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.DateUtil;
import jp.co.dorrato.planet.screen.chat.module.ChatMessage;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class ChatCellOthersAssetImageView extends ChatCellOthersView {

    @ViewUtils.Outlet(R.id.textViewDate) protected TextView mTextViewDate;
    @ViewUtils.Outlet(R.id.imageViewAsset) AsyncLoadImageView mImageViewAsset;

    public ChatCellOthersAssetImageView(final Context context) {
        super(context);
    }

    public ChatCellOthersAssetImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Listeners exist only on cells built through this two-argument constructor. Its
        // super(context, attrs) call also wires the profile-picture tap in ChatCellOthersView.
        mImageViewAsset.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveImageDialog();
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

    public ChatCellOthersAssetImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_chat_cell_others_asset_image;
    }

    /**
     * Null until setData loads an asset. A tap sends it as the "imagePath" extra, and
     * ChatImageActivity loads nothing for a null extra.
     */
    protected String mDisplayingImagePath;

    @Override
    public void setData(ChatMessage data) {

        mTextViewDate.setText(
                DateUtil.convertUtcDateStringToFormat(data.date, "HH:mm", TimeZone.getDefault())
        );
        // Returning here skips only the load: the time set above still shows, and the image and
        // path keep their earlier values.
        if (TextUtils.isEmpty(data.attr.aid)) {
            return;
        }

        String imageUrl = String.format("%s%s",
                ApiConsts.getInstance().getApiBaseUrl(),
                "assets/image?aid={aid}");

        // An aid of "abc" gives the API base URL followed by "assets/image?aid=abc".
        imageUrl = imageUrl.replace("{aid}", data.attr.aid);
        mImageViewAsset.setFitMode(AsyncLoadImageView.FitMode.WrapImage);
        mImageViewAsset.load(imageUrl, 0);
        mDisplayingImagePath = imageUrl;
    }

    @Override
    protected void onSaveImage() {
        // Saves the bitmap currently held by the asset view through the base class.
        saveImage(mImageViewAsset.getImageBitmap());
    }
}
