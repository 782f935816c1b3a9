/*
 * Checks the login screen's two buttons with the stub server running: About opens AboutActivity,
 * whose screen text contains "[Planet 1.0]", and register or login opens AgreementActivity;
 * Host.follow gives the activity that login started.
 */
package jp.co.dorrato.planet.screen.login;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dorrato.planet.Host;
import jp.co.dorrato.planet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void aboutShowsTheAppVersionAndRegisterOpensTheTerms() throws Exception {
        Activity login = Host.launch(LoginActivity.class, new Intent());

        login.findViewById(R.id.buttonAbout).performClick();
        Activity about = Host.follow(login);
        assertEquals(AboutActivity.class, about.getClass());
        // The screen text is the failure message, so a failing run shows what was displayed.
        assertTrue(Host.screen(about), Host.screen(about).contains("[Planet 1.0]"));

        login.findViewById(R.id.buttonRegisterOrLogin).performClick();
        assertEquals(AgreementActivity.class, Host.follow(login).getClass());
    }
}
