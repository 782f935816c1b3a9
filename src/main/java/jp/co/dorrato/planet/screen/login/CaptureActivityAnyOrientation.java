/*
 * Empty subclass of the barcode scanner's CaptureActivity, given to IntentIntegrator as the
 * capture screen.
 */
package jp.co.dorrato.planet.screen.login;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {

}
