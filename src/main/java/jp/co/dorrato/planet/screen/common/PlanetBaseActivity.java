package jp.co.dorrato.planet.screen.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class PlanetBaseActivity extends AppCompatActivity {
    @ViewUtils.Outlet(R.id.viewHeader)
    protected HeaderView mViewHeader;

    @ViewUtils.Outlet(R.id.layoutContentsWrap)
    protected RelativeLayout mLayoutContentsWrap;

    protected boolean mFixedLayout = false;

    protected HeaderView.HeaderViewDelegate mHeaderViewDelegate = new HeaderView.HeaderViewDelegate() {
        @Override
        public void onTappedMenuButton() {
            onTappedHeaderMenuButton();
        }

        @Override
        public void onTappedEditButton() {
            onTappedHeaderEditButton();
        }

        @Override
        public void onTappedRightButton() {
            onTappedHeaderRightButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Set-up runs only on the first focus change of this activity instance. Later focus
        // changes return here.
        if (mFixedLayout) {
            return;
        }
        mFixedLayout = true;

        //recursively assign views which are hooked by ViewUtils.Outlet
        Class<?> currentClass = this.getClass();
        // Counts superclass steps from the runtime class up to this base class, capped at 10. A
        // direct subclass gives 1 and a subclass of that gives 2. The count is passed to
        // assignOutlets.
        int maxSuperClassCount = 0;
        while (currentClass != PlanetBaseActivity.class) {
            if (currentClass == Object.class) {
                break;
            }
            currentClass = currentClass.getSuperclass();
            if (++maxSuperClassCount >= 10) {
                break;
            }
        }
        ViewUtils.assignOutlets(this, findViewById(R.id.layoutContentsWrap), maxSuperClassCount);
        ViewUtils.setupOnClicks(this, findViewById(R.id.layoutContentsWrap));
        ViewUtils.fixRecursive(getApplicationContext(), findViewById(R.id.layoutContentsWrap));

        // Only set when a viewHeader outlet was found in the content.
        if (mViewHeader != null) {
            mViewHeader.setDelegate(mHeaderViewDelegate);
        }

        // The content is made visible only after outlets, clicks and fixes are applied.
        if (findViewById(R.id.layoutContentsWrap) != null) {
            findViewById(R.id.layoutContentsWrap).setVisibility(View.VISIBLE);
        }

        // Subclasses can rely on outlets being assigned by the time this runs.
        onFixedLayout();
    }

    protected void onFixedLayout() {
        //subclass should implement this method if they want to do something
        //after the content view is assigned
    }

    protected void onTappedHeaderMenuButton() {
        //subclass should implement this method if they want to do something
        //after the header menu button is pressed
    }

    protected void onTappedHeaderEditButton() {
        //subclass should implement this method if they want to do something
        //after the header edit button is pressed
    }

    protected void onTappedHeaderRightButton() {
        //subclass should implement this method if they want to do something
        //after the header right button is pressed
    }

    public ViewGroup getContentView() {
        return mLayoutContentsWrap;
    }
}
