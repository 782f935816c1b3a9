package jp.co.dorrato.planet;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dorrato.planet.screen.splash.SplashActivity;

/**
 * The start command (README), not a test: launches the manifest's launcher with the real App
 * under Robolectric and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.server();
        Activity activity = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        while (activity != null) {
            System.out.println("SCREEN " + Host.screen(activity));
            activity = Host.follow(activity);
        }
    }
}
