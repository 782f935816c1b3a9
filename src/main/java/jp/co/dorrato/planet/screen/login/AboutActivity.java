/*
 * Sets the header title and fills one text view with the app name and version name.
 */
package jp.co.dorrato.planet.screen.login;

import android.os.Bundle;
import android.widget.TextView;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.common.PlanetBaseActivity;
import jp.co.dorrato.zzlib.util.AppUtil;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends PlanetBaseActivity {

    @ViewUtils.Outlet(R.id.textView)
    protected TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);
    }

    @Override
    protected void onFixedLayout() {
        mViewHeader.setTitle(getString(R.string.header_title_about));
        // If the package lookup fails, the version name is "", which leaves the text as the app
        // name followed by a space.
        mTextView.setText(getString(R.string.app_name) + " " + AppUtil.getAppVersionName(this));
    }
}
