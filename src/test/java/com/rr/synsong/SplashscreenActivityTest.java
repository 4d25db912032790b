package com.rr.synsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashscreenActivityTest extends AppTestBase {
    @Test
    public void syncShowsNextWhichOpensMain() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        View next = splash.findViewById(R.id.btn_next);
        waitFor(() -> next.getVisibility() == View.VISIBLE);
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
        assertEquals(splash.getString(R.string.btn_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
    }
}
