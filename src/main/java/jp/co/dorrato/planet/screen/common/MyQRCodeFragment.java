/*
 * Screen that shows a QR image loaded from the API's profile/qr path, with a reload button in the
 * header that fetches it again.
 */
package jp.co.dorrato.planet.screen.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dorrato.planet.R;
import jp.co.dorrato.planet.common.ApiConsts;
import jp.co.dorrato.zzlib.util.ViewUtils;

public class MyQRCodeFragment extends PlanetBaseFragment {
	@ViewUtils.Outlet(R.id.imageViewQr)
	protected AsyncLoadImageView mImageViewQr;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
		final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_qr, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstancState) {
		// Must run first, because the base class assigns mImageViewQr and mViewHeader here.
		super.onViewCreated(view, savedInstancState);
		
		setHeaderTitle(getString(R.string.header_title_my_qr));
		
		// Adding the current time as tm makes every request URL distinct, so each load asks for a
		// new one.
		String qrcodeUrl = String.format("%s%s?tm=%d", ApiConsts.getInstance().getApiBaseUrl(),
			"profile/qr", System.currentTimeMillis());
		mImageViewQr.load(qrcodeUrl, 0);

		mViewHeader.setHideRightButton(false);
		mViewHeader.setRightButtonType(HeaderView.RightButtonTypeReload);
	}

	@Override
	protected void onTappedHeaderRightButton() {
		// Sends the same URL plus refresh=yes to the server on each reload tap.
		String qrcodeUrl = String.format("%s%s?tm=%d&refresh=yes",
			ApiConsts.getInstance().getApiBaseUrl(),
			"profile/qr",
			System.currentTimeMillis());
		mImageViewQr.load(qrcodeUrl, 0);
	}
}
