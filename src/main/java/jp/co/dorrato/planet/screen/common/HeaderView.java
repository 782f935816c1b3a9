/*
 * Common header bar inflated from view_header, with a title, a menu button, an edit button and a
 * right-hand button. The inflating constructor hides the menu and edit buttons, so a screen must
 * show them explicitly, while the right button keeps the state the layout gives it. The three
 * @OnClick handlers forward taps to the single delegate set with setDelegate and drop them while
 * it is null. setRightButtonType swaps the right button's icon between two system drawables.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * 共通で使用するHeaderViewです。
 *
 * Header viewのレイアウト「view_header」を利用しています。
 *
 * メニューボタン、編集ボタン、付属ボタンのタップを受け付けるHeaderViewDelegateのインタフェースを持っています。このインタフェースを実装することで自画面での処理に活用します。
 */
public class HeaderView extends RelativeLayout {
    // メニュー、編集、その他ボタンのタップを共通処理ではなく個別のデリゲートへ実装します。
    public interface HeaderViewDelegate {
        void onTappedMenuButton();
        void onTappedEditButton();
        void onTappedRightButton();
    }

    protected HeaderViewDelegate mDelegate;
    public void setDelegate(HeaderViewDelegate delegate) {
        this.mDelegate = delegate;
    }


    @ViewUtils.Outlet(R.id.buttonMenu)
    protected ImageButton mButtonMenu;

    @ViewUtils.Outlet(R.id.textViewTitle)
    protected TextView mTextViewTitle;

    @ViewUtils.Outlet(R.id.buttonEdit)
    protected ImageButton mButtonEdit;

    @ViewUtils.Outlet(R.id.buttonRight)
    protected ImageButton mButtonRight;

    /**
     * コンストラクタ
     */
    public HeaderView(Context context) {
        super(context);
    }

    /**
     * 拡張コンストラクタ
     *
     * XMLレイアウトview_header.xmlをinflateします。
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.view_header, this);
        // Outlets are bound before the visibility calls below, which use the button fields. Unlike
        // the click wiring, binding and hiding also run in the layout editor.
        ViewUtils.assignOutlets(this, layout);

        this.setHideMenu(true);
        this.setHideEditButton(true);

        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, layout);
        }
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Values accepted by setRightButtonType; any other value leaves the current icon unchanged.
     */
    public static final int RightButtonTypeAdd = 1;
    public static final int RightButtonTypeReload = 2;


    public void setTitle(String title) {
        mTextViewTitle.setText(title);
    }

    public String getTitle() {
        return mTextViewTitle.getText().toString();
    }

    // メニューボタンの表示切り替え（true=非表示）。
    public void setHideMenu(boolean hidden) {
        mButtonMenu.setVisibility(hidden ? GONE : VISIBLE);
    }

    // 編集ボタンの表示切り替え（true=非表示）。
    public void setHideEditButton(boolean hidden) {
        mButtonEdit.setVisibility(hidden ? GONE : VISIBLE);
    }

    /**
     * Only toggles the selected state; how it looks depends on the button's drawable.
     */
    public void setEditButtonSelected(boolean selected) {
        mButtonEdit.setSelected(selected);
    }

    /**
     * Hidden buttons use GONE, so they take no space and the remaining header views can shift.
     */
    public void setHideRightButton(boolean hidden) {
        mButtonRight.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setRightButtonType(int type) {
        if (type == RightButtonTypeAdd) {
            mButtonRight.setImageResource(android.R.drawable.ic_menu_add);
        }
        else if (type == RightButtonTypeReload) {
            mButtonRight.setImageResource(android.R.drawable.stat_notify_sync_noanim);
        }
    }




    // Eventハンドリング。
    @ViewUtils.OnClick(R.id.buttonMenu)
    protected void onTappedMenuButton(View view) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedMenuButton();
        }
    }
    @ViewUtils.OnClick(R.id.buttonEdit)
    protected void onTappedEditButton(View view) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedEditButton();
        }
    }
    @ViewUtils.OnClick(R.id.buttonRight)
    protected void onTappedRightButton(View view) {
        if (this.mDelegate != null) {
            this.mDelegate.onTappedRightButton();
        }
    }

}
