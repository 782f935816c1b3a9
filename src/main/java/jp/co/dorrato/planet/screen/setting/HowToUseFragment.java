package jp.co.dorrato.planet.screen.setting;

import jp.co.dorrato.planet.R;

/**
 * How to use the app: a page like the terms page.
 */
public class HowToUseFragment extends AgreementFragment {

    @Override
    protected int getTitleResourceId() {
        return R.string.header_title_how_to_use;
    }

    @Override
    protected String getPageUrl() {
        return "http://contents.example/Planet/app/howto.html";
    }
}
