/*
 * Drives MainActivity through Robolectric: creating an event through the name dialog, the song
 * pick result and the time picker, the once-only time callback of TimePickerFragment, when the
 * resume button shows, the help screen round trip, and the dialog shown on each return from the
 * player. Each test builds its own activity after AppTestBase has reset the store.
 */
package com.rr.synsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rr.synsong.event.TimePickerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class MainActivityTest extends AppTestBase {
    /**
     * Idles first so the picker opened by the previous step is the latest dialog; returns it so
     * callers can tell whether a new picker followed.
     */
    private TimePickerDialog pickTime(Calendar time) {
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        click(picker, DialogInterface.BUTTON_POSITIVE);
        return picker;
    }

    @Test
    public void createEventSavesItAndOpensThePlayer() throws Exception {
        Uri song = addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.mp3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnCreateEvent).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Party");
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);
        // The pick intent is answered with the song URI as if chosen in a picker.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));

        // The current hour and minute lie at or before now, so the expected result is the
        // early-time toast, no started activity and a fresh picker.
        TimePickerDialog early = pickTime(Calendar.getInstance());
        assertEquals(main.getString(R.string.err_eventime_early), toastText());
        assertNull(shadowOf(main).getNextStartedActivity());
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 2);
        // Two minutes ahead is accepted; seconds and milliseconds are zeroed because the picker
        // holds only hour and minute, so picking 14:37 at 14:35:48 expects 14:37:00.000.
        assertNotSame(early, pickTime(later));
        later.set(Calendar.SECOND, 0);
        later.set(Calendar.MILLISECOND, 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("Party", prefs.getString("eventName", ""));
        // Only the file name of "/sdcard/Music/song.mp3" is expected in the saved event.
        assertEquals("song.mp3", prefs.getString("eventFilename", ""));
        assertEquals(later.getTimeInMillis(), prefs.getLong("eventTimestamp", 0));
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timePickerForwardsOneTimeAndNoneOnCancel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An array so the lambda can raise the count it captures.
        int[] calls = {0};
        // Runs a cancelled round, then a confirmed one, calling onTimeSet directly after each
        // click.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.timeSetListener = (view, hour, minute) -> calls[0]++;
            fragment.show(main.getSupportFragmentManager(), "timePicker");
            shadowOf(Looper.getMainLooper()).idle();
            click((AlertDialog) ShadowDialog.getLatestDialog(), button);
            fragment.onTimeSet(null, 1, 2);
        }
        // One call over both rounds means cancel forwards nothing, even for the direct call, and
        // the confirmed round forwards once however often onTimeSet runs.
        assertEquals(1, calls[0]);
    }

    @Test
    public void resumeShowsOnlyForAnEventAheadAndOpensThePlayer() {
        // An event one second past must leave the resume button hidden.
        saveEvent(System.currentTimeMillis() - 1000, "Past", "song.mp3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnResumeEvent).getVisibility());

        saveEvent(System.currentTimeMillis() + 600000, "Party", "song.mp3");
        // Built again so the new activity reads the event saved ten minutes ahead.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View resume = main.findViewById(R.id.btnResumeEvent);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOpensHelpScreenAndBackReturns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.imageBtnHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        // The progress bar shows from the help tap until MainActivity resumes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar1).getVisibility());

        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        TextView text = helpScreen.findViewById(R.id.txtHelp);
        assertTrue(text.getText().toString().contains("Bluetooth"));
        // Main is stopped first, as when the help screen covers it, so the restart and resume
        // below hide the bar.
        controller.pause().stop();
        helpScreen.onBackPressed();
        assertTrue(helpScreen.isFinishing());
        controller.restart().start().resume();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void interstitialShowsAfterThePlayerAndReloadsWhenClosed() {
        saveEvent(System.currentTimeMillis() + 600000, "Party", "song.mp3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two rounds: the dialog must show again after the first is dismissed, which checks that
        // closing it prepares the next one.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.btnResumeEvent).performClick();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
