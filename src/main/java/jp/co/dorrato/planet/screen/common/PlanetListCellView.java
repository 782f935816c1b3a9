/*
 * Base for list cell views built from XML. The AttributeSet constructor inflates the subclass's
 * layout into itself, then binds its outlet fields and click handlers.
 */
package jp.co.dorrato.planet.screen.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import jp.co.dorrato.zzlib.util.ViewUtils;

public abstract class PlanetListCellView extends RelativeLayout {
    public PlanetListCellView(Context context) {
        super(context);
    }

    public PlanetListCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getLayoutResourceId runs before subclass fields are set, so it should return a constant.
        // With this as the root, inflate returns this.
        RelativeLayout viewCell = (RelativeLayout) LayoutInflater.from(context).inflate(getLayoutResourceId(), this);
        ViewUtils.assignOutlets(this, viewCell);
        // Click wiring is skipped in the layout editor preview.
        if (!isInEditMode()) {
            ViewUtils.setupOnClicks(this, viewCell);
        }
    }

    public PlanetListCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    abstract protected int getLayoutResourceId();
}
