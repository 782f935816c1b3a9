/*
 * Robolectric tests of the agreement screen. The screen loads the terms page. The agree button
 * either asks for camera and storage permissions or, once they are held, shows an action dialog:
 * item 0 starts the QR scanner and item 1 asks for a typed code. A valid invitation code opens
 * RegisterActivity with the code as the "inviteCode" extra; a bad or empty code shows an alert and
 * starts nothing. The helpers tap agree and pick an action, and check that the intent started next
 * is the scanner or the register screen.
 */
package jp.co.dorrato.planet.screen.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    private AgreementActivity mActivity;

    @Before
    public void setUp() {
        // Sets up the stub server; this class does not use the returned server.
        Host.server();
        mActivity = Host.launch(AgreementActivity.class, new Intent());
    }

    /** The shown alert or action dialog (not the progress indicator), or null. */
    private static AlertDialog shownAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing or when the latest one is the ProgressDialog used
        // as the progress indicator.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /**
     * Only usable once permissions are granted; otherwise agree shows no action dialog and the
     * assertNotNull fails.
     */
    private void tapAgreeAndChoose(int item) {
        mActivity.findViewById(R.id.buttonAgreement).performClick();
        Host.idle();
        AlertDialog actions = shownAlert();
        assertNotNull(actions);
        shadowOf(actions).clickOnItem(item);
        Host.idle();
    }

    private Intent startedScanner() {
        // Checks the request code of the result request first, then the target class; the returned
        // intent is the one receiveResult answers.
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
        Intent scan = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    private Intent startedRegister() {
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void termsThenPermissionsThenAScannedCodeOpensRegister() {
        WebView terms = mActivity.findViewById(R.id.webView);
        assertEquals("http://contents.example/Planet/app/rule.html", shadowOf(terms).getLastLoadedUrl());

        // Without permissions, agree asks for them and shows nothing else.
        mActivity.findViewById(R.id.buttonAgreement).performClick();
        Host.idle();
        // The last permission request the activity made; the test answers it below with its own
        // request code.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertNull(shownAlert());
        // Dropping the queued intents means startedScanner below sees only what the activity
        // starts after permissions are granted.
        shadowOf(mActivity).clearNextStartedActivities();

        // The user grants both; the action dialog follows, and the first action opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The test calls the permission callback itself, with both results granted.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle();
        shadowOf(shownAlert()).clickOnItem(0);
        Host.idle();
        Intent scan = startedScanner();

        // A QR code that is not an invitation gives an alert and opens nothing.
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://example.com/WELCOME1"));
        Host.idle();
        assertNotNull(shownAlert());
        shownAlert().dismiss();
        // null means no activity was started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Permissions now held: agree goes straight to the actions.
        tapAgreeAndChoose(0);
        scan = startedScanner();
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "planet-chat-app://invitation=WELCOME1"));
        Host.idle();
        // The code after "invitation=" reaches RegisterActivity unchanged.
        assertEquals("WELCOME1", startedRegister().getStringExtra("inviteCode"));
    }

    @Test
    public void aTypedCodeOpensRegisterAndAnEmptyOneGivesAnAlert() {
        // Granting up front skips the permission request, so agree leads straight to the action
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        tapAgreeAndChoose(1);
        // The input dialog is a support-library AlertDialog, which is not an
        // android.app.AlertDialog, so it is taken from ShadowDialog.
        Dialog input = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) input).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming with the text field left empty gives an alert and starts nothing.
        assertNotNull(shownAlert());
        shownAlert().dismiss();
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        tapAgreeAndChoose(1);
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("WELCOME1");
        ((android.support.v7.app.AlertDialog) input).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("WELCOME1", startedRegister().getStringExtra("inviteCode"));
    }
}
