/*
 * Stamp picker view with a row of stamp-type tabs above a grid of that type's images. The
 * inflating constructor builds one tab per type from StampManager. Tapping a tab calls
 * setSelectedTypeIndex, which highlights the tab, clears the image choice and rebuilds the grid in
 * rows of three through updateImages. Tapping a cell calls setSelectedImageIndex, which moves the
 * selected state across the grid. Tabs and cells carry their integer index as a tag, which the
 * click listeners read back, and getSelectedStampImageId turns the two indexes into an id.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.screen.chat.module.StampManager;
import jp.co.dorrato.planet.screen.common.AsyncLoadImageView;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class SelectStampView extends RelativeLayout {

    private static final int LayoutResourceId = R.layout.fragment_chat_select_stamp;

    @ViewUtils.Outlet(R.id.layoutStampTypesWrap)
    protected LinearLayout mLayoutStampTypesWrap;

    @ViewUtils.Outlet(R.id.layoutStampImagesWrap)
    protected LinearLayout mLayoutStampImagesWrap;


    /**
     * Position in StampManager's stamp id list; it starts at 0, so getSelectedStampTypeId works
     * before any tab is tapped.
     */
    private int mSelectedTypeIndex = 0;
    /**
     * -1 means no image is chosen; every type change resets it to -1.
     */
    private int mSelectedImageIndex = -1;


    public SelectStampView(Context context) {
        super(context);
    }

    public SelectStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(LayoutResourceId, this);
        // サブクラスからSelectStampViewまでのクラス階層の深さを数え、outletのアサインに渡す。
        int depth = 0;
        // Counts superclass steps from the runtime class up to SelectStampView, stopping at 10. A
        // direct instance gives 0, and a subclass of a subclass gives 2.
        for (Class cls = this.getClass(); cls != SelectStampView.class && cls != Object.class; cls = cls.getSuperclass()) {
            if (++depth >= 10) break;
        }
        ViewUtils.assignOutlets(this, layout, depth);

        // In the layout editor the stamp data and click wiring are skipped, so only the inflated
        // layout is shown.
        if (!this.isInEditMode()) {
            ViewUtils.setupOnClicks(this, layout);
            initTypes();
        }
    }

    public SelectStampView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public String getSelectedStampImageId()
    {
        // Both indexes are needed: the type index picks the stamp id, and the image index picks
        // the image within that type.
        return mSelectedImageIndex >= 0
            ? StampManager.getInstance().getStampImageIdForId(getSelectedStampTypeId(), mSelectedImageIndex)
            : null;
    }


    /**
     * Unboxes the Integer tag set in initTypes, so every view using this listener must carry one.
     */
    protected OnClickListener mOnTappedType = new OnClickListener() {
        public void onClick(View v) {
            setSelectedTypeIndex((int)v.getTag(), true);
        }
    };

    protected OnClickListener mOnTappedImage = new OnClickListener() {
        public void onClick(View v) {
            setSelectedImageIndex((int)v.getTag(), true);
        }
    };


    /**
     * Appends one tab per stamp type, each a 130x80 wrapper around a 70x70 centered icon. Sizes
     * are set after addView because a view built in code gets its layout params only when added to
     * a parent.
     */
    public void initTypes() {
        StampManager stampManager = StampManager.getInstance();
        int cnt = stampManager.getTypeCount();
        for (int cntIdx = 0; cntIdx < cnt; cntIdx ++) {
            // Tabs are added in getStampIds order, so a tab's tag is also the list position that
            // getSelectedStampTypeId reads.
            String stampId = stampManager.getStampIds().get(cntIdx);

            RelativeLayout layoutWrap = new RelativeLayout(App.getInstance(), null);
            layoutWrap.setTag(Integer.valueOf(cntIdx));
            mLayoutStampTypesWrap.addView(layoutWrap);
            layoutWrap.getLayoutParams().width = 130;
            layoutWrap.getLayoutParams().height = 80;
            layoutWrap.setOnClickListener(mOnTappedType);

            AsyncLoadImageView icon = new AsyncLoadImageView(getContext(), null);
            layoutWrap.addView(icon);
            RelativeLayout.LayoutParams innerlp = (RelativeLayout.LayoutParams)(icon.getLayoutParams());
            innerlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            innerlp.width = 70;
            innerlp.height = 70;
            icon.setImageResourceId(stampManager.getStampIconResourceIdForId(stampId));
        }
    }


    /**
     * Clears and rebuilds the grid for the current type, three cells per row. For example, 7
     * images give rows starting at 0, 3 and 6, and the last row holds one cell.
     */
    public void updateImages() {
        mLayoutStampImagesWrap.removeAllViews();
        StampManager stampManager = StampManager.getInstance();
        int cnt = stampManager.getImageCountForId(getSelectedStampTypeId());
        int cntPerRow = 3;
        for (int cntIdx = 0; cntIdx < cnt; cntIdx += cntPerRow) {
            int itemWidth = 180;
            LinearLayout rowWrap = new LinearLayout(App.getInstance(), null);
            rowWrap.setOrientation(LinearLayout.HORIZONTAL);
            mLayoutStampImagesWrap.addView(rowWrap);
            LinearLayout.LayoutParams rowWrapLp = (LinearLayout.LayoutParams)(rowWrap.getLayoutParams());
            rowWrapLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            rowWrapLp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            rowWrapLp.gravity = Gravity.CENTER_HORIZONTAL;
            rowWrap.setLayoutParams(rowWrapLp);
            rowWrap.setPadding(0, 4, 0, 4);
            // Every row is at least three cells wide (3 x 180 = 540), so a short last row is as
            // wide as full rows and its cells line up under their columns when centered.
            rowWrap.setMinimumWidth(cntPerRow * itemWidth);

            for (int cntIdxInRow = 0; cntIdxInRow < cntPerRow && cntIdx+cntIdxInRow < cnt; cntIdxInRow++) {
                int index = cntIdx+cntIdxInRow;

                // レイアウトを配置
                RelativeLayout layoutWrap = new RelativeLayout(App.getInstance(), null);
                // The tag is the flat index (row start + column), which setSelectedImageIndex
                // recomputes as row * 3 + column.
                layoutWrap.setTag(index);
                layoutWrap.setBackgroundResource(R.drawable.stamp_image_background_stateful);
                // The selected state drives the stateful background; after a type change the index
                // is -1, so no cell starts selected.
                layoutWrap.setSelected(index == mSelectedImageIndex);
                rowWrap.addView(layoutWrap);
                layoutWrap.getLayoutParams().width = itemWidth;
                layoutWrap.getLayoutParams().height = itemWidth;
                layoutWrap.setOnClickListener(mOnTappedImage);

                // 画像を表示
                AsyncLoadImageView icon = new AsyncLoadImageView(getContext(), null);
                layoutWrap.addView(icon);
                RelativeLayout.LayoutParams innerlp = (RelativeLayout.LayoutParams)(icon.getLayoutParams());
                innerlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // The icon takes 90% of the cell: (int)(180 * 0.9) = 162.
                innerlp.width = innerlp.height = (int)(itemWidth * 0.9);
                icon.setImageResourceId(stampManager.getStampThumbImageResourceIdForId(getSelectedStampTypeId(), index));
            }
        }
        ViewUtils.fixRecursive(App.getInstance(), mLayoutStampImagesWrap);
    }




    protected String getSelectedStampTypeId() {
        // Requires mSelectedTypeIndex to be a valid position in getStampIds.
        return StampManager.getInstance().getStampIds().get(mSelectedTypeIndex);
    }


    /**
     * Without refreshUI only the indexes change, and the tabs and grid keep their old look.
     */
    public void setSelectedTypeIndex(int index, boolean refreshUI) {
        mSelectedTypeIndex = index;
        mSelectedImageIndex = -1;
        if (refreshUI) {
            int cnt = mLayoutStampTypesWrap.getChildCount();
            for (int cntIdx = 0; cntIdx < cnt; cntIdx++) {
                if (cntIdx == index) {
                    mLayoutStampTypesWrap.getChildAt(cntIdx).setBackgroundColor(Color.parseColor("#c0c0c0"));
                }
                else {
                    mLayoutStampTypesWrap.getChildAt(cntIdx).setBackgroundColor(Color.TRANSPARENT);
                }
            }
            this.updateImages();
        }
    }

    /**
     * Walks rows and cells and recomputes each cell's flat index as row * 3 + column; this 3 must
     * match cntPerRow in updateImages. For example, index 4 selects row 1, column 1, and -1
     * selects nothing. Children of the grid container that are not LinearLayout rows are skipped.
     */
    public void setSelectedImageIndex(int index, boolean refreshUI) {
        mSelectedImageIndex = index;
        if (refreshUI) {
            int cnt = mLayoutStampImagesWrap.getChildCount();
            for (int cntIdx = 0; cntIdx < cnt; cntIdx++) {
                View rowLayout = mLayoutStampImagesWrap.getChildAt(cntIdx);
                if (rowLayout instanceof LinearLayout) {
                    int cnt2 = ((LinearLayout)rowLayout).getChildCount();
                    for (int cntIdx2 = 0; cntIdx2 < cnt2; cntIdx2++) {
                        ((LinearLayout)rowLayout).getChildAt(cntIdx2).setSelected(cntIdx * 3 + cntIdx2 == index);
                    }
                }
            }
        }
    }


}
