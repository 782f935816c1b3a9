/*
 * Reflection helpers fill @Outlet fields with views found by id and attach @OnClick methods as
 * click listeners, and layout helpers rescale views designed for a reference screen to the current
 * display. The scaling settings live in static fields shared by every caller: a default mode, a
 * reference screen size and a cap on the display size. fix reads them on each call, and
 * fixRecursive applies fix to a view and every descendant. Each fix call multiplies the view's
 * current values again, so a view should be fixed only once.
 */
package jp.co.dorrato.zzlib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.dorrato.zzlib.ZzLog;

public class ViewUtils {

    /**
     * Viewを調整するモード定義
     * enum
     */
    public enum VIEW_UTIL_LAYOUT_FIX_MODE {
        /** 横幅基準で調整. */
        FIX_MODE_WIDTH  , //デフォルト
        /** 縦幅基準で調整. */
        FIX_MODE_HEIGHT ,
        /** 横幅縦幅基準で、 拡大率が大きい方に合わせる */
        FIX_MODE_MAX    ,
        /** 横幅縦幅基準で、 拡大率が小さい方に合わせる */
        FIX_MODE_MIN    ,
    };

    /**
     * This field is public and mutable, and the overloads without a mode read it at call time.
     */
    public static VIEW_UTIL_LAYOUT_FIX_MODE defaultLayoutFixMode    = VIEW_UTIL_LAYOUT_FIX_MODE.FIX_MODE_WIDTH;

    /**
     * These are the reference size in pixels that layouts are designed for, and each scale factor
     * is display size divided by them.
     */
    private static int targetScreenSizeWidth    = 640;
    private static int targetScreenSizeHeight   = 1136;
    /**
     * Display pixels beyond these are ignored, which caps the factors at 1280/640 = 2.0 and
     * 1920/1136 with the default values.
     */
    private static int scaleMaxSizeWidth        = 1280;
    private static int scaleMaxSizeHeight       = 1920;

    /**
     * プロパティのアノテーション Outlet
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Outlet {
        int value(); //resId
    }

    /**
     * @Outletが付いたフィールドに、viewから取得したViewを設定する
     * @param t 設定対象のオブジェクト
     * @param view findViewByIdを呼び出すView
     * @param depth 辿る親クラスの階層数
     */
    public static boolean assignOutlets(Object t,View view,final int depth){



        // The scan starts with the runtime class of t, so subclass fields are handled first.
        Class<? extends Object> cls = t.getClass();

        //クラス自身の処理
        boolean ret = assignOutletsProc(cls, t, view);

        //親クラスを辿る場合のみ
        if(ret==true){
            // Superclasses are visited only if the class itself succeeded, and depth counts the
            // getSuperclass steps taken. Because ret is already true here, the |= keeps it true,
            // so the result reflects only the first class.
            for(int i = 0; i < depth; ++i ){

                cls = cls.getSuperclass();
                ret |= assignOutletsProc(cls, t, view);

            }
        }


        return ret;


    }

    public static boolean assignOutlets(Object t,View view){
        return assignOutlets(t,view, 0);

    }

    private static boolean assignOutletsProc(Class<? extends Object> cls,Object t,View view){
        // getDeclaredFields covers private fields of this one class only, not inherited ones.
        for(Field field : cls.getDeclaredFields()) {

            Outlet outlet = field.getAnnotation(Outlet.class);
            if(outlet!=null) {

                Method method = null;
                try {
                    // findViewById is looked up as a public method on the runtime class of view.
                    // If it is missing, the scan stops and returns false, and fields already set
                    // stay set.
                    method = view.getClass().getMethod("findViewById", int.class);

                    int id=outlet.value();
                    if(field.isAccessible()==false){
                        field.setAccessible(true);
                    }

                    try {
                        View value = (View)method.invoke(view,id);
                        // The found view, or null when the id is absent, is stored. An
                        // IllegalArgumentException, such as a field type that cannot hold the
                        // view, is logged with the field name, and other failures skip the field
                        // silently.
                        field.set(t, value);
                    } catch (final IllegalAccessException e) {
                    } catch (final IllegalArgumentException e) {
                        ZzLog.e(e.getMessage() + " : " + field.getName() );
                    } catch (InvocationTargetException e) {
                    }

                } catch (NoSuchMethodException e1) {
                    return false;
                }

            }
        }
        // The result is true even when no field carries @Outlet.
        return true;
    }

    public static boolean assignOutlets(Object t){
        // t must itself be a View, or the cast throws ClassCastException, and it also serves as
        // the root of the id search.
        return assignOutlets(t, ((View)t));
    }


    /**
     * メソッドのアノテーション OnClick
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface OnClick {
        int value(); //resId
    }

    public static boolean setupOnClicks(final Object t,View view) {


        Method method = null;
        try {
            // The lookup is done once and reused for every annotated method.
            method = view.getClass().getMethod("findViewById",int.class);
        } catch (NoSuchMethodException e1) {
            return false;
        }

        if(method.isAccessible()==false){
            method.setAccessible(true);
        }

        Class<? extends Object> cls = t.getClass();
        // Only methods declared on the runtime class of t are scanned, not inherited ones.
        for (final Method clickHandler : cls.getDeclaredMethods()) {

            OnClick onClick = clickHandler.getAnnotation(OnClick.class);
            if(onClick!=null) {

                final int id=onClick.value();

                View v = null;
                try {
                    // Ids that find no view are skipped. An IllegalArgumentException ends setup
                    // early, and listeners attached before that stay attached.
                    v = (View)method.invoke(view,id);

                    if(v==null){
                        continue;
                    }

                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (InvocationTargetException e) {
                    continue;
                }

                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {
                            if(clickHandler.isAccessible()==false){
                                clickHandler.setAccessible(true);
                            }
                            // The handler gets the clicked view as its only argument, so it must
                            // take exactly one View parameter. A mismatched signature throws
                            // IllegalArgumentException, which is rethrown to the click dispatch.
                            clickHandler.invoke(t,view);
                        } catch (final IllegalAccessException e) {
                            return;
                        } catch (final IllegalArgumentException e) {
                            throw e;
                        } catch (InvocationTargetException e) {
                            // The handler's exception is passed on, not hidden.
                            throw new RuntimeException(e.getCause());
                        }

                    }
                });




            }
        }
        return true;


    }

    public static boolean setupOnClicks(final Object t) {
        return setupOnClicks(t, ((View)t));
    }




    /**
     * 横幅縦幅調整モードの変更
     */
    public static void setDefaultLayoutFixMode(VIEW_UTIL_LAYOUT_FIX_MODE mode) {
        defaultLayoutFixMode = mode;
    }

    /**
     * ターゲットとなるスクリーンサイズを変更
     * fixの計算に利用するのみで書き替えを実施したい場合は必ず
     * fixRecursiveでviewを呼び出す事
     */
    public static void setTargetScreenSize(int width, int height) {
        // Views already fixed keep their sizes, and only later fix calls use the new values.
        targetScreenSizeWidth  = width;
        targetScreenSizeHeight = height;
    }

    /**
     * 拡大上限のスクリーンサイズを変更
     * fixの計算に利用するのみで書き替えを実施したい場合は必ず
     * fixRecursiveでviewを呼び出す事
     */
    public static void setScaleMaxSize(int width, int height) {
        scaleMaxSizeWidth  = width;
        scaleMaxSizeHeight = height;
    }

    /**
     * ViewUtils.defaultLayoutFixModeによる自動調整を行う
     */
    public static void fix(Context context, View view) {
        fix(context,view, defaultLayoutFixMode);
    }

    /**
     * ViewUtils.defaultLayoutFixModeによる自動調整を再帰的に行う
     */
    public static void fixRecursive(final Context context, final View view) {
        fixRecursive(context, view, defaultLayoutFixMode);
    }

    /**
     * 再帰的に幅調整
     */
    public static void fixRecursive(final Context context, final View view, VIEW_UTIL_LAYOUT_FIX_MODE fixMode) {

        //このView自身を調整
        ViewUtils.fix(context,view, fixMode);

        //子Viewを調整
        if(view instanceof ViewGroup){

            final ViewGroup parent = (ViewGroup)view;
            final int cnt = parent.getChildCount();

            for(int i=0;i<cnt;++i){

                // The traversal is depth-first: a group is scaled before its children, and every
                // child uses the same mode.
                ViewUtils.fixRecursive(context, parent.getChildAt(i), fixMode);

            }

        }
    }

    /**
     * 調整メソッド
     * @param context context
     * @param view the manipulated
     * @param fixMode mode
     */
    @SuppressLint("NewApi")
    public static void fix(Context context, View view, VIEW_UTIL_LAYOUT_FIX_MODE fixMode) {

        final double wlate = getScreenWidthScale(context);
        final double hlate = getScreenHeightScale(context);

        double mlate = 1.0;
        // The mode picks one factor for all dimensions, and a null mode matches no branch and
        // leaves 1.0. Example with defaults: a 1080x1920 display gives 1.6875 and about 1.690, so
        // MIN picks 1.6875 and MAX picks 1.690.
        if(fixMode==VIEW_UTIL_LAYOUT_FIX_MODE.FIX_MODE_WIDTH) {
            mlate = wlate;
        } else if(fixMode==VIEW_UTIL_LAYOUT_FIX_MODE.FIX_MODE_HEIGHT){
            mlate = hlate;
        } else if(fixMode==VIEW_UTIL_LAYOUT_FIX_MODE.FIX_MODE_MAX){
            mlate = Math.max(wlate, hlate);
        } else if(fixMode==VIEW_UTIL_LAYOUT_FIX_MODE.FIX_MODE_MIN){
            mlate = Math.min(wlate, hlate);
        }

        // Sizes, margins and padding are scaled only when the params carry margins. Otherwise a
        // warning is logged and only the text size below changes.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();


            // 最小幅の調整
            if (AppUtil.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
                // The minimum-size getters need API 16, and zero minimums are skipped.
                if (view.getMinimumWidth() != 0) {
                    view.setMinimumWidth((int) (view.getMinimumWidth() * mlate));
                }
                if (view.getMinimumHeight() != 0) {
                    view.setMinimumHeight((int) (view.getMinimumHeight() * mlate));
                }
            }

            // 幅・高さの調整
            params.width    = (params.width>0)?(int) (params.width * mlate):params.width;
            // Only positive sizes scale, and the negative MATCH_PARENT and WRAP_CONTENT constants
            // stay as they are. The int cast truncates, so 20 px times 1.6875 becomes 33.
            params.height   = (params.height>0)?(int) (params.height * mlate):params.height;

            // マージンの調整
            params.setMargins(
                    (int)(params.leftMargin * mlate)
                    ,(int)(params.topMargin * mlate)
                    ,(int)(params.rightMargin * mlate)
                    ,(int)(params.bottomMargin * mlate)
            );

            // The changed params are set back on the view so that the new size and margins take
            // effect.
            view.setLayoutParams(params);

            // パディングの調整
            view.setPadding(
                (int)(view.getPaddingLeft() * mlate),         //左
                (int)(view.getPaddingTop() * mlate),          //上
                (int)(view.getPaddingRight() * mlate),        //右
                (int)(view.getPaddingBottom() * mlate)        //下
            );


        } else {
            ZzLog.w("instanceof MarginLayoutParams : false");
        }

        // タイプ別処理（テキストサイズの調整）
        if (view instanceof TextView) {
            TextView tv = (TextView)view;
            // getTextSize returns pixels, so the new size is set in the pixel unit and density is
            // not applied a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(tv.getTextSize() * mlate));
        } else if (view instanceof EditText) {
            EditText tv = (EditText)view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(tv.getTextSize() * mlate));
        } else if (view instanceof Button) {
            Button tv = (Button)view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(tv.getTextSize() * mlate));
        }
    }


    /**
     * 基準スクリーンサイズに対する画面の拡大率を取得
     * @param min implies min/max
     * @return factor
     */
    public static double getScreenScale(Context context, boolean min) {
        double wlate = getScreenWidthScale(context);
        double hlate = getScreenHeightScale(context);

        // With min set to true the smaller factor is returned, otherwise the larger one.
        return (min)?Math.min(wlate, hlate):Math.max(wlate, hlate);
    }

    public static double getScreenWidthScale(Context context) {

        double targetSize   = targetScreenSizeWidth;
        double maxSize  = scaleMaxSizeWidth;
        // maxSize holds the width cap. Example: a 1080 px wide display gives 1080/640 = 1.6875.
        double rWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, maxSize);

        return rWidth/targetSize;
    }

    public static double getScreenHeightScale(Context context) {

        double targetSize   = targetScreenSizeHeight;
        double maxSize  = scaleMaxSizeHeight;
        // Example with defaults: a 2400 px tall display is capped to 1920, giving 1920/1136, about
        // 1.69.
        double rHeight  = Math.min(context.getResources().getDisplayMetrics().heightPixels, maxSize);

        return  rHeight/targetSize;
    }

    /**
     * @param v 変更対象のテキストビュー
     * @param dangerousMinimumTextSize 最小フォントサイズ <br>
     * <b>注意</b> <br>
     * 調整用変数として、単位はpx<br>
     * テキストが -1px など分けわからなくなると困るから、下限決めてます。  <br>
     */
    public static void fitTextViewFontSize(TextView v, int dangerousMinimumTextSize) {

        Paint paint = new Paint();
        float strWidth;

        // This is the layout parameter, not the measured width, so it must be a fixed positive
        // size. MATCH_PARENT or WRAP_CONTENT are negative, so any non-empty text counts as too
        // wide and shrinks to the minimum.
        final int width = v.getLayoutParams().width;
        float textSize = v.getTextSize();
        // A new Paint with only the text size set measures the text, so the view's own typeface is
        // not taken into account.
        paint.setTextSize(textSize);
        strWidth = paint.measureText(v.getText().toString());

        while (width < strWidth) {

            // The size drops by 1 px per pass until the text fits or reaches the minimum, and the
            // minimum is then used even if the text still overflows.
            if (dangerousMinimumTextSize >= textSize) {
                textSize = dangerousMinimumTextSize;
                break;
            }

            --textSize;
            paint.setTextSize(textSize);
            strWidth = paint.measureText(v.getText().toString());
        }

        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

}
