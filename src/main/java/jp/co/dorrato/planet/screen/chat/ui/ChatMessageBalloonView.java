/*
 * Draws a chat speech balloon behind a TextView. It cuts one bitmap resource into four corners and
 * four edge pieces, and onDraw tiles the edges and fills the middle. mType picks the resource and
 * the TextView margins. mDir mirrors the bitmap for Left and tints it light green for Right, and
 * setType and setDirection rebuild pieces and margins together. Sizing spans several measure
 * passes: setText clears two flags, the first onMeasure records a width cap, and fixTextViewSize
 * then sets the width on one call and the height on a later one, each in whole edge-piece steps.
 */
package jp.co.dorrato.planet.screen.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.UUID;

import jp.co.dorrato.planet.R;

/**
 * メッセージバルーン
 *
 */
public class ChatMessageBalloonView extends RelativeLayout {
    /**
     * The one- and two-argument constructors inflate the layout and set these, and only outside
     * edit mode. With the three-argument constructor they stay null.
     */
    protected RelativeLayout mLayoutMessageWrap;
    protected TextView mTextView;

    // デザインの方向
    public static enum BalloonDirection {
        Left,
        Right,
    }

    // デザインの種類 (内部ではデザインの番号)
    public static enum BalloonType {
        /**
         * Each constant carries its design number; None carries 0 and is drawn with the same
         * resource and margins as TYPE1.
         */
        TYPE1(1),
        TYPE2(2),
        TYPE3(3),
        TYPE4(4),
        TYPE5(5),
        TYPE6(6),
        TYPE7(7),
        TYPE8(8),
        TYPE9(9),
        TYPE10(10),
        None(0),
        ;

        private final int val;
        private BalloonType(int val) {
            this.val = val;
        }
        public int getVal() {
            return val;
        }

        /**
         * Maps a design number back to a constant by scanning values(); a number with no match,
         * such as 11 or -1, gives None instead of throwing, unlike the name-based valueOf(String).
         */
        public static BalloonType valueOf(int val) {
            for (BalloonType type : BalloonType.values()) {
                if (type.getVal() == val) {
                    return type;
                }
            }
            return None;
        }
    };

    /**
     * Used until setType or setDirection is called; the two-argument constructor builds the first
     * bitmaps from these defaults.
     */
    protected BalloonType mType = BalloonType.TYPE1;
    protected BalloonDirection mDir = BalloonDirection.Left;
    /**
     * The corner pieces (top-left, top-right, bottom-left, bottom-right), then top, bottom, left
     * and right edge tiles, all cut by makeBackgroundImages. onDraw and fixTextViewSize read their
     * sizes, so they must exist before the first measure or draw.
     */
    protected Bitmap mBgTL;
    protected Bitmap mBgTR;
    protected Bitmap mBgBL;
    protected Bitmap mBgBR;
    protected Bitmap mBgTC;
    protected Bitmap mBgBC;
    protected Bitmap mBgML;
    protected Bitmap mBgMR;

    protected String mUuid = UUID.randomUUID().toString();

    /**
     * Passes null attributes so the two-argument constructor still inflates the layout and builds
     * the bitmaps.
     */
    public ChatMessageBalloonView(Context context) {
        this(context, null);
    }

    public ChatMessageBalloonView(Context context, AttributeSet attrs) {
        // The layout is then inflated with this view as root, so its views become children here
        // and findViewById can reach them.
        super(context, attrs);
        // 配置するViewをxmlから読み込む
        LayoutInflater.from(context).inflate(R.layout.view_chat_message_balloon, this);

        if (!isInEditMode()) {
            // エディタ上では下記を行うとエラーが出る
            mLayoutMessageWrap = findViewById(R.id.layoutMessageWrap);
            mTextView = findViewById(R.id.textView);

            mTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                        }
                    });

            // Built here so the pieces exist before the first onMeasure reaches fixTextViewSize
            // and before onDraw.
            makeBackgroundImages();

            // onDrawを呼ばせるため
            setWillNotDraw(false);
        }
    }

    public ChatMessageBalloonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // filter stays null for Left, so drawBitmap uses default painting and the pieces keep the
        // resource's colors.
        Paint filter = null;
        int colorWhenRight = Color.parseColor("#c4f281");

        // 右側の場合のみ色を変える
        if (mDir == BalloonDirection.Right) {
            // LightingColorFilter multiplies each color channel by the tint's channel and adds the
            // second argument, so white pixels take the tint and darker outline pixels stay dark.
            filter = new Paint();
            // フィルタ生成
            ColorFilter cf = new LightingColorFilter(colorWhenRight, 1);
            // フィルタを塗料にセット
            filter.setColorFilter(cf);
        }

        // x2 is where the right-hand pieces start and y2 where the bottom pieces start; everything
        // between the corners is edge tiles or the fill.
        int x2 = getWidth() - mBgTR.getWidth();
        int y2 = getHeight() - mBgBL.getHeight();
        // Tiles step by the piece width from the end of the left corner while x < x2. With 164 and
        // 82, tiles start at 164, 246 and 328, and the last one runs into the right corner, so the
        // corners are drawn after the tiles, over that overrun.
        for (int x = mBgTL.getWidth(); x < x2; x += mBgTC.getWidth()) {
            canvas.drawBitmap(mBgTC, x, 0, filter);
            canvas.drawBitmap(mBgBC, x, y2, filter);
        }
        // Side tiles step by the tile height (39) from below the top corners while y < y2; a last
        // tile running past y2 is covered by the 78-pixel bottom corners drawn next.
        for (int y = mBgTL.getHeight(); y < y2; y += mBgML.getHeight()) {
            canvas.drawBitmap(mBgML, 0, y, filter);
            canvas.drawBitmap(mBgMR, x2, y, filter);
        }
        canvas.drawBitmap(mBgTL, 0, 0, filter);
        canvas.drawBitmap(mBgTR, x2, 0, filter);
        canvas.drawBitmap(mBgBL, 0, y2, filter);
        canvas.drawBitmap(mBgBR, x2, y2, filter);
        // 塗りつぶし処理
        // アルファ値のせいで新たにfilterを作ってしまう
        Paint fill = new Paint();
        // The interior between the corners is not in any piece, so it is painted solid: white for
        // Left, and for Right the tint itself, matching what the filter turns white pixels into.
        fill.setColor(mDir == BalloonDirection.Right ? colorWhenRight : Color.WHITE);
        canvas.drawRect(mBgTL.getWidth(), mBgTL.getHeight(), x2, y2, fill);
    }

    /**
     * タイプの変更
     */
    public void setType(BalloonType type) {
        // Rebuilds the bitmaps because the resource depends on the type, and resets the text
        // inset; the size flags are not cleared, so width and height stay as they are until the
        // next setText.
        mType = type;
        makeBackgroundImages();
        fixTextViewMargin();
    }

    public BalloonType getType() {
        return mType;
    }

    /**
     * 向きの変更
     */
    public void setDirection(BalloonDirection dir) {
        // Left uses a mirrored bitmap and margins with left and right swapped, Right the bitmap as
        // is; as with setType, size is not recomputed.
        mDir = dir;
        makeBackgroundImages();
        fixTextViewMargin();
    }

    public BalloonDirection getDirection() {
        return mDir;
    }

    /**
     * 本文
     */
    private boolean mFixedWidth = false;
    /**
     * mFixedWidth and mFixedHeight record that fixTextViewSize has already set the width or height
     * for the current text; setText clears both.
     */
    private boolean mFixedHeight = false;
    /**
     * The view must already have layout params, as it writes getLayoutParams() directly. Widening
     * to MATCH_PARENT and returning the TextView to WRAP_CONTENT lets the next measure report the
     * text's natural width, undoing a clamp left by an earlier long message.
     */
    public void setText(String str) {
        mFixedHeight = false;
        mFixedWidth = false;
        // 高さはテキストに合わせる
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        // 幅は一旦親いっぱいにする
        getLayoutParams().width = LayoutParams.MATCH_PARENT;
        mTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

        mTextView.setText(str);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    /**
     * 上位viewのサイズ
     */
    private int mMaxWidth = -1;
    /**
     * mMaxWidth holds -1 until the first measure. After that pass it stays fixed and caps how far
     * fixTextViewSize widens the balloon.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // super measures the children first, so mTextView's measured size is current when
        // fixTextViewSize reads it.
        super.onMeasure(widthSpec, heightSpec);
        // 最初に測定したサイズを、親のViewの最大サイズとして記憶
        if (!isInEditMode()) {
            // 最大サイズは幅だけ固定にする
            if (mMaxWidth == -1) {
                // Only the first measured width is kept; later passes, including ones after the
                // balloon has been narrowed, don't change the cap.
                mMaxWidth = getMeasuredWidth();
            }
            // Runs while either size is still open; once both are set, later measures leave the
            // size alone until setText.
            if (!mFixedWidth || !mFixedHeight) {
                fixTextViewSize();
            }
        }
    }

    /**
     * TextViewのmarginを現在のタイプ(Type/方向)に合わせて変更する
     */
    protected void fixTextViewMargin() {
        // The cast requires the TextView's params to be MarginLayoutParams; setLayoutParams makes
        // the new margins take effect.
        Margin margin = getMargin();
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)mTextView.getLayoutParams();
        p.leftMargin = margin.left;
        p.topMargin = margin.top;
        p.rightMargin = margin.right;
        p.bottomMargin = margin.bottom;
        mTextView.setLayoutParams(p);
    }

    /**
     * TextViewのサイズを自分のサイズに合わせて変更する
     *
     * 縦横どちらのサイズも計算が必要なので、１回のレイアウトの変化で２回呼ばれることは想定済み
     */
    public void fixTextViewSize() {
        getText();

        Margin margin = getMargin();

        // 幅の変更は１回のみ
        if (!mFixedWidth) {
            mFixedWidth = true;

            // Starts from the two corners (164 + 164 = 328) and grows by the top tile width (82)
            // until the padded text fits. Example, TYPE1 Left with text 300 wide: textWidth = 300
            // + 79 + 82 = 461; 328 → 410 → 492, and 461 ≤ 492 stops at 492.
            final int balloonWidthMin = mBgTL.getWidth() + mBgTR.getWidth();
            final int balloonWidthMax = mMaxWidth;
            int balloonWidth = balloonWidthMin;
            // マージン込みの文字幅
            int textWidth = mTextView.getMeasuredWidth() + margin.left + margin.right;

            // 必要なだけ幅を大きくしていく
            boolean protrudedWidth = false;
            for (int safetyCnt = 0; ; safetyCnt++) {
                // バルーンのサイズ
                int newBalloonWidth = balloonWidth + mBgTC.getWidth();
                // The cap is tested before the fit, so a width that already fits is still marked
                // protruded when one more step would pass mMaxWidth. With a cap of 1080, widths
                // reach 1066, the next would be 1148, so the width stays 1066 and the TextView
                // gets 1066 − 161 = 905.
                if (newBalloonWidth > balloonWidthMax) {
                    // サイズ最大(はみ出し)の場合
                    protrudedWidth = true;
                    break;
                }

                // 文字幅判定
                if (textWidth <= balloonWidth) {
                    break;
                }

                balloonWidth = newBalloonWidth;

                // 無限ループ対策
                if (safetyCnt >= 100) {
                    // Limits the loop to about 100 growth steps.
                    break;
                }
            }

            // 文字幅を修正 (はみ出さない場合は、そのままでよい)
            if (protrudedWidth) {
                // Narrows the TextView to the balloon's inner width so long text wraps inside it.
                mTextView.getLayoutParams().width = balloonWidth - (margin.left + margin.right);
            }

            // サイズを設定
            getLayoutParams().width = balloonWidth;

            // Height waits for a later call, when the TextView has been measured at its new width
            // and its wrapped height is known.
            return;
        }

        // 高さの変更は１回だけ
        if (!mFixedHeight) {
            mFixedHeight = true;

            // Starts at the two corner heights (78 + 78 = 156) and adds the side tile height (39)
            // until the padded text fits. Example, TYPE1 with text 100 high: 100 + 51 + 55 = 206;
            // 156 → 195 → 234.
            int balloonHeight = mBgTL.getHeight() + mBgBL.getHeight();
            // マージン込みの文字高さ
            int textHeight = mTextView.getMeasuredHeight() + margin.top + margin.bottom;

            // 必要なだけ高さを大きくしていく
            for (int safetyCnt = 0; textHeight > balloonHeight; safetyCnt++) {
                balloonHeight += mBgML.getHeight();

                // 無限ループ対策
                if (safetyCnt >= 100) {
                    break;
                }
            }

            // サイズを設定
            getLayoutParams().height = balloonHeight;

            return;
        }
    }

    /**
     * Drawableから背景ビットマップを作成する
     * (四隅・辺の部品に切り分ける)
     */
    protected void makeBackgroundImages() {
        // インセット
        int ml = 164;
        // ml and mr are corner widths, mt and mb corner heights, cw the top and bottom tile width
        // and ch the side tile height, all in source pixels. The resource must be at least 246
        // wide and 117 tall or createBitmap throws.
        int mt = 78;
        int mr = 164;
        int mb = 78;
        // 辺の部品のサイズ
        int cw = 82;
        int ch = 39;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // リサイズを抑制
        options.inScaled = false;
        // inScaled = false keeps the bitmap at its stored pixel size regardless of screen density,
        // so the fixed offsets above land on the same pixels.
        Bitmap background = BitmapFactory.decodeResource(getResources(), getBackgroundResource(), options);

        Bitmap src = background;
        // Left cuts its pieces from a horizontally flipped copy (preScale(-1, 1)); Right cuts
        // straight from the decoded bitmap.
        if (mDir == BalloonDirection.Left) {
            Matrix m = new Matrix();
            m.preScale(-1, 1); //反転
            src = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), m, false);
        }

        // 作成
        mBgTL = Bitmap.createBitmap(src, 0,                 0, ml, mt);
        // Right pieces come from the last mr columns and bottom pieces from the last mb rows; each
        // edge tile is the one strip just past the top-left corner, repeated by onDraw.
        mBgTR = Bitmap.createBitmap(src, src.getWidth()-mr, 0, mr, mt);
        mBgBL = Bitmap.createBitmap(src, 0,                 src.getHeight()-mb, ml, mb);
        mBgBR = Bitmap.createBitmap(src, src.getWidth()-mr, src.getHeight()-mb, mr, mb);
        mBgTC = Bitmap.createBitmap(src, ml, 0,             cw, mt);
        mBgBC = Bitmap.createBitmap(src, ml, src.getHeight()-mb, cw, mb);
        mBgML = Bitmap.createBitmap(src, 0, mt, ml, ch);
        mBgMR = Bitmap.createBitmap(src, src.getWidth()-mr, mt, mr, ch);
    }

    protected int getBackgroundResource() {
        // Starts at balloon 1, and every case below then assigns a resource.
        int resourceId = R.drawable.msg_balloon_1;
        switch(mType) {
            case None: // ないのはTYPE1にしておく
            case TYPE1:
                resourceId = R.drawable.msg_balloon_1;
                break;
            case TYPE2:
                resourceId = R.drawable.msg_balloon_2;
                break;
            case TYPE3:
                resourceId = R.drawable.msg_balloon_3;
                break;
            case TYPE4:
                resourceId = R.drawable.msg_balloon_4;
                break;
            case TYPE5:
                resourceId = R.drawable.msg_balloon_5;
                break;
            case TYPE6:
                resourceId = R.drawable.msg_balloon_6;
                break;
            case TYPE7:
                resourceId = R.drawable.msg_balloon_7;
                break;
            case TYPE8:
                resourceId = R.drawable.msg_balloon_8;
                break;
            case TYPE9:
                resourceId = R.drawable.msg_balloon_9;
                break;
            case TYPE10:
                resourceId = R.drawable.msg_balloon_10;
                break;
        }
        return resourceId;
    }

    /**
     * 描画計算用の定数群
     */
    private static class Margin {
        /**
         * The TextView's inset inside the balloon on each side, in pixels.
         */
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Margin(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Returns a new Margin scaled by f; with 1.0 the values come back unchanged, so each
         * caller gets its own copy.
         */
        public Margin fixScale() {
            // 倍率は等倍
            float f = 1.0f;
            return new Margin(
                    (int)(left * f),
                    (int)(top * f),
                    (int)(right * f),
                    (int)(bottom * f));
        }
    }

    private Margin getMargin() {
        // Every case replaces this starting value. For each type the Right margins are the Left
        // ones with left and right swapped, following the mirrored artwork.
        Margin retMargin = new Margin(60, 45, 60, 48);
        switch(mType) {
            case None: // ないのはTYPE1にしておく
            case TYPE1:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(79, 51, 82, 55);
                } else {
                    retMargin = new Margin(82, 51, 79, 55);
                }
                break;
            case TYPE2:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(66, 50, 84, 68);
                } else {
                    retMargin = new Margin(84, 50, 66, 68);
                }
                break;
            case TYPE3:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(82, 54, 80, 54);
                } else {
                    retMargin = new Margin(80, 54, 82, 54);
                }
                break;
            case TYPE4:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(92, 52, 84, 68);
                } else {
                    retMargin = new Margin(84, 52, 92, 68);
                }
                break;
            case TYPE5:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(76, 50, 80, 54);
                } else {
                    retMargin = new Margin(80, 50, 76, 54);
                }
                break;
            case TYPE6:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(82, 52, 84, 68);
                } else {
                    retMargin = new Margin(84, 52, 82, 68);
                }
                break;
            case TYPE7:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(82, 52, 84, 60);
                } else {
                    retMargin = new Margin(84, 52, 82, 60);
                }
                break;
            case TYPE8:
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(82, 58, 84, 60);
                } else {
                    retMargin = new Margin(84, 58, 82, 60);
                }
                break;
            case TYPE9:
                // 余白が左右同じではない。左右は80/42になります。
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(80, 44, 42, 66);
                } else {
                    retMargin = new Margin(42, 44, 80, 66);
                }
                break;
            case TYPE10:
                // 余白が左右同じではない。左右は76/30になります。
                if (mDir == BalloonDirection.Left) {
                    retMargin = new Margin(76, 46, 30, 42);
                } else {
                    retMargin = new Margin(30, 46, 76, 42);
                }
                break;
        }
        return retMargin.fixScale();
    }
}
