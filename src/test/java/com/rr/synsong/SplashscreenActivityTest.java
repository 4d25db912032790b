/*
 * Checks the splash screen's startup sync against AppTestBase's time server. A successful sync
 * reveals Next, which opens MainActivity and finishes the splash. No answer brings a retry and
 * exit dialog, no network a dialog leading to wireless settings with a sync on return, and leaving
 * during a failing sync must show no dialog later.
 */
package com.rr.synsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SplashscreenActivityTest extends AppTestBase {
    @Test
    public void syncShowsNextWhichOpensMain() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        View next = splash.findViewById(R.id.btn_next);
        waitFor(() -> next.getVisibility() == View.VISIBLE);
        // The sync text must be hidden once Next shows.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.txtSync).getVisibility());
        next.performClick();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noAnswerOffersRetryAndExit() throws Exception {
        ntpAnswers = false;
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        AlertDialog dialog = waitForDialog();
        assertEquals(splash.getString(R.string.err_nontp_sync), message(dialog));
        // The positive button retries; the negative one below must finish the splash.
        assertEquals(splash.getString(R.string.btn_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noNetworkOffersWirelessSettingsAndSyncsOnReturn() throws Exception {
        // Every network is marked disconnected before the activity is built, so the startup check
        // finds none and the dialog exists straight after setup, without waiting.
        NetworkInfo[] networks = context.getSystemService(ConnectivityManager.class).getAllNetworkInfo();
        for (NetworkInfo network : networks) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        ActivityController<SplashscreenActivity> controller = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        SplashscreenActivity splash = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.err_nodata_connector), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());

        // One network is reconnected, then the activity cycles through stop and restart before the
        // settings result arrives and sync runs again.
        shadowOf(networks[0]).setConnectionStatus(NetworkInfo.State.CONNECTED);
        controller.pause().stop().restart();
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(() -> splash.findViewById(R.id.btn_next).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingDuringAFailingSyncShowsNoDialogLater() throws Exception {
        ntpAnswers = false;
        ActivityController<SplashscreenActivity> controller = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        SplashscreenActivity splash = controller.get();
        // Finished and destroyed while the silent server keeps the sync waiting.
        splash.finish();
        controller.pause().stop().destroy();
        // Once the bar hides the sync has ended, and no dialog may have appeared for the gone
        // activity.
        waitFor(() -> splash.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
