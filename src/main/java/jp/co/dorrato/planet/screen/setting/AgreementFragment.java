/*
 * Shows a titled WebView page. The title resource and URL come from two overridable methods, so
 * subclasses such as HowToUseFragment change only those and reuse the same layout and loading
 * steps.
 */
package jp.co.dorrato.planet.screen.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.zzlib.util.ViewUtils;

/**
 * The terms page, as the terms screen shows it, without the agree button.
 */
public class AgreementFragment extends PlanetBaseFragment {

    @ViewUtils.Outlet(R.id.webView)
    protected WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderTitle(getString(getTitleResourceId()));
        mWebView.loadUrl(getPageUrl());
    }

    /**
     * Subclasses override this method and getPageUrl() to show a different page through the same
     * screen.
     */
    protected int getTitleResourceId() {
        return R.string.header_title_agreement;
    }

    protected String getPageUrl() {
        return "http://contents.example/Planet/app/rule.html";
    }
}
