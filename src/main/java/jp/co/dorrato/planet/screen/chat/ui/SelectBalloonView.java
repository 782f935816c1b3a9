/*
 * A picker of ten balloon ImageButtons that keeps the chosen button's position in mSelectedIndex.
 * Taps go through mOnTappedBalloon and programmatic choices through setSelectedIndex; both paint
 * the chosen button light gray and the rest transparent. The two-argument constructor inflates the
 * layout, binds outlets, attaches the tap listener and highlights index 0.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * 吹き出しを選択するViewController
 *
 */
public class SelectBalloonView extends RelativeLayout {

    private static final int LayoutResourceId = R.layout.fragment_chat_select_balloon;
    private static final int BackgroundColorSelected = Color.parseColor("#d0d0d0");
    private static final int BackgroundColorNormal = Color.parseColor("#00ffffff");// Color.TRANSPARENT
    /**
     * Button ids in display order; a position in this array is the value stored in mSelectedIndex.
     */
    private static int[] mBalloons = {
            R.id.buttonMsgBalloon1,
            R.id.buttonMsgBalloon2,
            R.id.buttonMsgBalloon3,
            R.id.buttonMsgBalloon4,
            R.id.buttonMsgBalloon5,
            R.id.buttonMsgBalloon6,
            R.id.buttonMsgBalloon7,
            R.id.buttonMsgBalloon8,
            R.id.buttonMsgBalloon9,
            R.id.buttonMsgBalloon10
    };
    private int mSelectedIndex = 0;

    public int getSelectedIndex() { return mSelectedIndex; }
    /**
     * Needs the inflated layout, since it looks each button up. An index outside 0–9 highlights
     * nothing but is still stored and returned by getSelectedIndex.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        for (int i = 0; i < mBalloons.length; i++) {
            ImageButton button = findViewById(mBalloons[i]);
            if (i == index) {
                button.setBackgroundColor(BackgroundColorSelected);
            } else {
                button.setBackgroundColor(BackgroundColorNormal);
            }
        }
    }

    // 吹き出しを押した場合の処理
    protected View.OnClickListener mOnTappedBalloon = new View.OnClickListener() {
        // Checks all ten buttons, stores the position of the one equal to the tapped view and
        // clears the others, so the tapped one is the only one highlighted.
        @Override
        public void onClick(View v) {
            // 選択状態を変更
            for (int i = 0; i < mBalloons.length; i++) {
                ImageButton button = findViewById(mBalloons[i]);
                if (v.equals(button)) {
                    mSelectedIndex = i;
                    button.setBackgroundColor(BackgroundColorSelected);
                } else {
                    button.setBackgroundColor(BackgroundColorNormal);
                }
            }
        }
    };

    public SelectBalloonView(Context context) {
        super(context);
    }

    public SelectBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 配置するViewをxmlから読み込む
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(context).inflate(LayoutResourceId, this);

        {
            // Outletはサブクラスのものも考慮するため、このクラスまでの階層の深さを数える
            int superDivCnt = 0;
            // For SelectBalloonView itself the loop stops at once with 0; for a direct subclass it
            // steps up once and gives 1; Object or a count of 10 also ends it.
            findSuper:
            for (Class<?> _class = this.getClass(); ; ) {
                // このクラスかObjectに到達 || クラス階層が10より深い
                if (_class == SelectBalloonView.class || _class == Object.class || superDivCnt >= 10) {
                    break findSuper;
                }
                _class = _class.getSuperclass();
                ++superDivCnt;
            }

            // outletをアサイン
            ViewUtils.assignOutlets(this, layout, superDivCnt);
        }

        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, layout);

            // Attached after setupOnClicks, and a View keeps one click listener, so on these ten
            // ids it replaces any set there. The field initializer for mOnTappedBalloon has
            // already run. setSelectedIndex(0) then highlights the first balloon before any tap.
            for (int i = 0; i < mBalloons.length; i++) {
                findViewById(mBalloons[i]).setOnClickListener(mOnTappedBalloon);
            }

            // 初期選択状態
            setSelectedIndex(mSelectedIndex);
        }
    }

    public SelectBalloonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
