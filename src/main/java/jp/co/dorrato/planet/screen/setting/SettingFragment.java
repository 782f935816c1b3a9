/*
 * Builds the settings menu screen as a grid of tappable tiles, each opening the profile editor, an
 * in-app fragment or an external address. onCreateView inflates the layout. onViewCreated hides
 * every tile, drops the invite tile for users without an invitation, then shows the rest in list
 * order on a three-column, four-row grid scaled to screen width. Each tile's @Outlet id matches
 * the @OnClick id of its handler, so adding a tile takes a field, an entry in the list in
 * onViewCreated and a handler.
 */
package jp.co.dorrato.planet.screen.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.App;
import jp.co.dorrato.planet.common.SharedData;
import jp.co.dorrato.planet.screen.common.MyQRCodeFragment;
import jp.co.dorrato.planet.screen.common.PlanetBaseFragment;
import jp.co.dorrato.planet.screen.invite.InviteFriendTwitterFragment;
import jp.co.dorrato.planet.screen.login.ProfileSettingActivity;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class SettingFragment extends PlanetBaseFragment {

    /**
     * Where each tile appears on the grid is set by the list order in onViewCreated, not by the
     * field order here.
     */
    @ViewUtils.Outlet(R.id.layoutProfileWrap)
    protected ViewGroup mLayoutProfileWrap;

    @ViewUtils.Outlet(R.id.layoutMyCodeWrap)
    protected ViewGroup mLayoutMyCodeWrap;

    @ViewUtils.Outlet(R.id.layoutInviteFriendWrap)
    protected ViewGroup mLayoutInviteFriendWrap;

    @ViewUtils.Outlet(R.id.layoutOfficialSiteWrap)
    protected ViewGroup mLayoutOfficialSiteWrap;

    @ViewUtils.Outlet(R.id.layoutTwitterWrap)
    protected ViewGroup mLayoutTwitterWrap;

    @ViewUtils.Outlet(R.id.layoutCatCapWrap)
    protected ViewGroup mLayoutCatCapWrap;

    @ViewUtils.Outlet(R.id.layoutIwaiffWrap)
    protected ViewGroup mLayoutIwaiffWrap;

    @ViewUtils.Outlet(R.id.layoutShopWrap)
    protected ViewGroup mLayoutShopWrap;

    @ViewUtils.Outlet(R.id.layoutMusicWrap)
    protected ViewGroup mLayoutMusicWrap;

    @ViewUtils.Outlet(R.id.layoutBookWrap)
    protected ViewGroup mLayoutBookWrap;

    @ViewUtils.Outlet(R.id.layoutTosWrap)
    protected ViewGroup mLayoutTosWrap;

    @ViewUtils.Outlet(R.id.layoutHowToUseWrap)
    protected ViewGroup mLayoutHowToUse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHeaderTitle(getString(R.string.header_title_others));
        // The grid is filled row by row in this order. With the invite tile dropped, 11 tiles
        // remain, so the last entry, Tos, lands at index 10: row 4, column 2.
        List<ViewGroup> buttons = Arrays.asList(
                mLayoutProfileWrap, mLayoutMyCodeWrap, mLayoutInviteFriendWrap,
                mLayoutOfficialSiteWrap, mLayoutTwitterWrap, mLayoutIwaiffWrap,
                mLayoutShopWrap, mLayoutMusicWrap, mLayoutBookWrap,
                mLayoutCatCapWrap, mLayoutHowToUse, mLayoutTosWrap
        );

        // The tiles are copied into an ArrayList because the fixed-size list from Arrays.asList
        // throws UnsupportedOperationException on remove. Because every tile is hidden first, a
        // removed tile stays GONE.
        List<ViewGroup> visibleButtons = new ArrayList<ViewGroup>(buttons);
        for (ViewGroup group : visibleButtons) {
            group.setVisibility(View.GONE);
        }

        // Removing the tile shifts every later tile back one slot, so the grid shows no gap where
        // it was.
        if (!SharedData.getInstance().getMe().invitation) {
            visibleButtons.remove(mLayoutInviteFriendWrap);
        }

        // 表示する
        float scale = (float) ViewUtils.getScreenWidthScale(App.getInstance());
        final int x[] = new int[] {20, 220, 420};
        final int y[] = new int[] {80, 284, 488, 692};
        int index = 0;
        // Rows are filled left to right, three tiles per row, until the visible tiles run out. The
        // grid has 12 slots, so any tile past the twelfth would stay GONE.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3 && visibleButtons.size() > index; ++j, ++index) {
                visibleButtons.get(index).setVisibility(View.VISIBLE);
                // The cast relies on the tile's parent supplying MarginLayoutParams. The margins
                // are edited in place on that existing params object.
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) visibleButtons.get(index).getLayoutParams();
                mp.leftMargin = (int) (x[j] * scale);
                mp.topMargin = (int) (y[i] * scale);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Eventハンドリング
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @ViewUtils.OnClick(R.id.layoutProfileWrap)
    protected void onTappedProfile(View view) {
        // Starts ProfileSettingActivity with the boolean extra editMode set to true. The intent is
        // built from the application context, not the hosting activity.
        Intent intent = new Intent(App.getInstance(), ProfileSettingActivity.class);
        intent.putExtra("editMode", true);
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutMyCodeWrap)
    protected void onTappedMyCode(View view) {
        // In-app destinations go through the base class's showFragment with an empty Bundle, so
        // these screens receive no arguments.
        showFragment(MyQRCodeFragment.class, new Bundle());
    }

    @ViewUtils.OnClick(R.id.layoutInviteFriendWrap)
    protected void onTappedInviteFriend(View view) {
        showFragment(InviteFriendTwitterFragment.class, new Bundle());
    }

    @ViewUtils.OnClick(R.id.layoutOfficialSiteWrap)
    protected void onTappedOfficialSite(View view) {
        // ACTION_VIEW hands the address to whatever installed app can show it. If no app can,
        // Android throws ActivityNotFoundException from startActivity. The other external tiles
        // below work the same way.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://official-site.example/"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutTwitterWrap)
    protected void onTappedTwitter(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutCatCapWrap)
    protected void onTappedCatCap(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutIwaiffWrap)
    protected void onTappedIwaiff(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://festival.example/"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutShopWrap)
    protected void onTappedShop(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutTosWrap)
    protected void onTappedTos(View view) {
        showFragment(AgreementFragment.class, new Bundle());
    }

    @ViewUtils.OnClick(R.id.layoutHowToUseWrap)
    protected void onTappedHowToUse(View view) {
        showFragment(HowToUseFragment.class, new Bundle());
    }

    @ViewUtils.OnClick(R.id.layoutMusicWrap)
    protected void onTappedMusic(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/music/album/example_album?id=Bexamplealbumid&hl=ja"));
        startActivity(intent);
    }

    @ViewUtils.OnClick(R.id.layoutBookWrap)
    protected void onTappedBook(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.co.jp/example-book/dp/0000000000"));
        startActivity(intent);
    }

}
