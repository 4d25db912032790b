/*
 * Drives PlayerActivity against AppTestBase's time server, whose clock runs an hour ahead, so the
 * player only times the event right after syncing. startPlayer saves an event a given distance
 * from the server's now and starts the player. Tests cover the countdown, playback and volume,
 * missing or unreadable songs, leaving during sync, a slow answer, an expired event, a failed sync
 * with retry, and cancelling. The saved timestamp is read from default SharedPreferences, where 0
 * means cleared.
 */
package com.rr.synsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

public class PlayerActivityTest extends AppTestBase {
    private long savedTimestamp() {
        // The default of -1 tells a missing key from a cleared one.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("eventTimestamp", -1);
    }

    private ActivityController<PlayerActivity> startPlayer(long fromServerNow) {
        addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.mp3");
        // With fromServerNow 8000 the event is 8 seconds ahead on the server clock but about an
        // hour and 8 seconds ahead locally, so a player without the offset would not start within
        // the test.
        saveEvent(System.currentTimeMillis() + SERVER_SKEW + fromServerNow, "Party", "song.mp3");
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    @Test
    public void countsDownPlaysAtTheEventAndEnds() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 3 is set to check the cycle: muted during the countdown, raised to the maximum
        // for the start and back to 3 after destroy.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<PlayerActivity> controller = startPlayer(8000);
        PlayerActivity player = controller.get();
        TextView countDown = player.findViewById(R.id.txtCountDown);
        waitFor(() -> player.findViewById(R.id.btnCancel).getVisibility() == View.VISIBLE);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The event starts 8 seconds ahead, so the countdown is expected between "00:01" and
        // "00:09".
        waitFor(() -> countDown.getText().toString().matches("00:0[1-9]"));
        String first = countDown.getText().toString();
        // Moves the looper clock 20 ms per poll until the text changes; equal-width "mm:ss"
        // strings compare in time order, so "00:06" sorts before "00:07".
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return !countDown.getText().toString().equals(first);
        });
        assertTrue(countDown.getText().toString().compareTo(first) < 0);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return audio.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume;
        });
        waitFor(() -> countDown.getText().toString().equals(player.getString(R.string.str_start)));
        // Five seconds past the start outlasts the 3000 ms song registered by addSong, so the end
        // text and a cleared timestamp are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(player.getString(R.string.str_end), countDown.getText().toString());
        assertEquals(0, savedTimestamp());
        controller.pause().stop().destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void songMissingOrUnplayableWarnsAndLeaves() throws Exception {
        Uri bad = addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/bad.mp3");
        // bad.mp3 fails with an IOException when the player sets it as data source, while gone.mp3
        // has no media-store row at all; both must show the message naming the file and finish
        // after OK.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, bad), new IOException("unreadable"));
        for (String file : new String[] {"gone.mp3", "bad.mp3"}) {
            saveEvent(System.currentTimeMillis() + SERVER_SKEW + 60000, "Party", file);
            PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            AlertDialog dialog = waitForDialog();
            assertEquals(player.getString(R.string.str_no_song_on_device, file), message(dialog));
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void leavingBeforeTheSyncAnswersStartsNothing() throws Exception {
        // The server holds its answer 2 seconds while the activity is paused and stopped; once
        // sync ends and the bar hides, a further second must pass without the countdown starting.
        ntpDelay = 2000;
        ActivityController<PlayerActivity> controller = startPlayer(8000);
        PlayerActivity player = controller.get();
        controller.pause().stop();
        View progress = player.findViewById(R.id.progressBar1);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btnCancel).getVisibility());
        controller.destroy();
    }

    @Test
    public void slowAnswerCountsDownOnTheServerTime() throws Exception {
        // With a 400 ms hold and an event a minute ahead, the countdown must still start; the wait
        // also ends on a dialog so a wrong result fails the assertion rather than timing out.
        ntpDelay = 400;
        ActivityController<PlayerActivity> controller = startPlayer(60000);
        PlayerActivity player = controller.get();
        View cancel = player.findViewById(R.id.btnCancel);
        waitFor(() -> cancel.getVisibility() == View.VISIBLE || ShadowDialog.getLatestDialog() != null);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void pastEventExpiresAndIsCleared() throws Exception {
        // A minute before the server's now: the expired message is expected and the timestamp must
        // already be 0 before OK is pressed.
        PlayerActivity player = startPlayer(-60000).get();
        AlertDialog dialog = waitForDialog();
        assertEquals(player.getString(R.string.err_event_expired), message(dialog));
        assertEquals(0, savedTimestamp());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
    }

    @Test
    public void noAnswerAfterAnEarlierSyncOffersRetry() throws Exception {
        // A nonzero network time marks an earlier sync; with the server silent the retry dialog
        // must show and no countdown start.
        store.networkTime = System.currentTimeMillis();
        ntpAnswers = false;
        ActivityController<PlayerActivity> controller = startPlayer(60000);
        PlayerActivity player = controller.get();
        AlertDialog dialog = waitForDialog();
        assertEquals(player.getString(R.string.err_nontp_sync), message(dialog));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.btnCancel).getVisibility());
        // Answers are switched back on before retry so the second sync succeeds and the countdown
        // appears.
        ntpAnswers = true;
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> player.findViewById(R.id.btnCancel).getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelAsksFirstThenClearsTheEvent() throws Exception {
        PlayerActivity player = startPlayer(60000).get();
        View cancel = player.findViewById(R.id.btnCancel);
        waitFor(() -> cancel.getVisibility() == View.VISIBLE);
        long saved = savedTimestamp();
        // Cancel is tapped twice: the negative answer keeps the player open, the positive one
        // finishes it.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            cancel.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(player.getString(R.string.str_confirm_cancel), message(dialog));
            click(dialog, button);
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, player.isFinishing());
        }
        assertTrue(saved > 0);
        // The event saved before the confirmation must then read 0.
        assertEquals(0, savedTimestamp());
    }
}
