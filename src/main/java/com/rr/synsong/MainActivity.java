/*
 * Runs the main screen, which creates a timed song event in three steps: a name dialog, the system
 * audio picker (request 1000), then a time picker. onTimeSet rejects times less than a minute
 * ahead. Otherwise it writes name, time and song filename into the NtpEventSync singleton, saves
 * it and opens PlayerActivity (request 1001), and an interstitial ad is offered when that returns.
 * The pickingSong flag links pickSong and onStart so that returning from the picker skips the
 * resume-button refresh and the first-run toast. Help and Bluetooth screens open from here, and
 * banner and interstitial ads are managed across the lifecycle callbacks.
 */
package com.rr.synsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rr.synsong.event.NtpEventSync;
import com.rr.synsong.event.TimePickerFragment;
import com.rr.synsong.bluetooth.BluetoothActivity;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Main activity of this application.
 */
public class MainActivity extends FragmentActivity implements TimePickerDialog.OnTimeSetListener {
    private Context appContext = null;
    /**
     * Static reference to the shared singleton, fetched in onCreate; it carries the event
     * timestamp, name, filename, clock offset and typeface used across this screen.
     */
    private static NtpEventSync eventStore;
    private String eventName;
    /**
     * Epoch milliseconds built in onTimeSet; it is only copied to the store once it passes the
     * one-minute check.
     */
    private long eventTime;
    /**
     * Holds just the filename after the last '/', not the full path.
     */
    private String songPath;
    /**
     * Set true right before the picker launches; onStart reads it and always clears it.
     */
    private Boolean pickingSong;
    /**
     * Reset to true in onCreate, so each new instance of the activity shows the welcome toast once
     * on its first onStart.
     */
    private Boolean firstRun;
    private AdView adView;
    private InterstitialAd interstitialAd;

    public MainActivity() {
        eventName = "";
        eventTime = 0;
        songPath = "";
        pickingSong = false;
        firstRun = true;
    }

    // This is the callback after choosing a song to schedule an event to
    private void loadSongFromUri(Uri uri) {
        // The whole method body runs from the finally block onward, so a failed metadata read
        // still leads to the time picker.
        String unknown = appContext.getString(R.string.str_unknown);
        String songInfo = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(appContext, uri);
            songInfo += mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) + "|";
            songInfo += mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) + "|";
            songInfo += mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            // Any failure while reading, including a bad data source, replaces all three fields
            // with the localized unknown text.
            songInfo = unknown + "|" + unknown + "|" + unknown;
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                // release declares IOException from API 29 on; nothing is left to free
            }

            // Get only the filename part from the URI
            songPath = eventStore.getFilePathFromUri(appContext, uri);
            // For example "/storage/music/a.mp3" becomes "a.mp3"; with no '/', lastIndexOf gives
            // -1 and substring(0) keeps the whole string.
            songPath = songPath.substring(songPath.lastIndexOf('/') + 1);

            showTimePicker();
        }
    }

    // Shows a toast with the custom layout
    private void showToast(String text, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        // The activity's own root view is passed as parent, so the inflated layout keeps its
        // layout parameters.
        View layout = inflater.inflate(R.layout.toast_custom_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView txt = (TextView) layout.findViewById(R.id.textView);

        txt.setText(text);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    private void updateResumeButton() {
        // Current time corrected by the store's clock offset, so the event is compared against the
        // same synced clock it was scheduled with.
        long time = new Date().getTime() + eventStore.clockOffset;
        // A timestamp of 0 means no event; the button shows only for a set event that has not yet
        // passed.
        if (eventStore.eventTimestamp != 0 && eventStore.eventTimestamp >= time) {
            Button resumeBtn = (Button) findViewById(R.id.btnResumeEvent);
            resumeBtn.setVisibility(View.VISIBLE);
        } else {
            // Expired events are cleared in memory here, but nothing is saved, so stored state
            // keeps the old value until the next save.
            eventStore.eventTimestamp = 0;
            Button resumeBtn = (Button) findViewById(R.id.btnResumeEvent);
            resumeBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void showInterstitialAd() {
        // If the ad has not finished loading, nothing is shown and the player return passes
        // silently.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    // Dialog for creating a new time event
    private void showCreateEventDialog() {
        // Clears values from any earlier attempt so a cancelled or partial run cannot leak a stale
        // name, time or song.
        eventName = "";
        eventTime = 0;
        songPath = "";

        // Setup alert dialog to request event name
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Outside taps and back cannot dismiss it, so only OK or Cancel ends the dialog.
        alert.setCancelable(false);
        alert.setTitle(R.string.str_new_event);

        final EditText edtInput = new EditText(this);
        // Event names are cut at 24 characters; an empty name is still accepted by OK.
        edtInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
        edtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        alert.setView(edtInput);

        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                eventName = edtInput.getText().toString();
                pickSong();
            }
        });

        alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    // Open pick song intent
    private void pickSong() {
        // Do not display interstitial
        pickingSong = true;

        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/audio");
        // Picks from the shared external audio collection; the chosen item's content URI comes
        // back in onActivityResult.
        i.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Show the intent and wait for the result
        startActivityForResult(i, 1000);
    }

    // Display the time picker
    private void showTimePicker() {
        TimePickerFragment newFragment = new TimePickerFragment();

        // This activity receives onTimeSet through the fragment's listener field, set before show.
        newFragment.timeSetListener = this;
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    private void openPlayer() {
        // Display the progress bar
        ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);
        // The bar stays visible until onStart or onResume hides it when this screen comes back.
        progBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(appContext, PlayerActivity.class);
        // Request code 1001 makes onActivityResult offer the interstitial when the player closes.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only 1000 and 1001 are handled; the help screen's 1002 result matches no case and does
        // nothing.
        switch (requestCode) {
            case 1000:
                // Result for pick song, get uri
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    loadSongFromUri(uri);
                }
            break;

            case 1001:
                showInterstitialAd();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The context is set on every create, so callbacks and dialogs use this instance.
        appContext = this;
        eventStore = NtpEventSync.getInstance();
        // The event is reloaded from saved state on every create, so a scheduled event survives
        // the activity being recreated.
        eventStore.loadEventState(appContext);

        // Load the font
        eventStore.typeface = Typeface.createFromAsset(getAssets(), "fonts/modeo.ttf");
        TextView titleTextView = (TextView) findViewById(R.id.txtTitle);
        titleTextView.setTypeface(eventStore.typeface);

        // Setup event handler for View current event
        Button resumeBtn = (Button) findViewById(R.id.btnResumeEvent);
        resumeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPlayer();
            }
        });

        // Setup event handler for Create New Event
        Button createBtn = (Button) findViewById(R.id.btnCreateEvent);
        createBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCreateEventDialog();
            }
        });

        // Setup event handler for open Help
        ImageButton helpBtn = (ImageButton) findViewById(R.id.imageBtnHelp);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Display the progress bar
                ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);
                progBar.setVisibility(View.VISIBLE);

                Intent helpIntent = new Intent(appContext, HelpActivity.class);
                startActivityForResult(helpIntent, 1002);
            }
        });

        // Setup event handler for open Bluetooth view
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // BT not available
            Button bluetoothBtn = (Button) findViewById(R.id.btnBluetooth);
            // With no adapter the button is hidden and never gets a click listener.
            bluetoothBtn.setVisibility(View.INVISIBLE);
        } else {
            // BT available
            Button bluetoothBtn = (Button) findViewById(R.id.btnBluetooth);
            bluetoothBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Display the progress bar
                    ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);
                    progBar.setVisibility(View.VISIBLE);

                    Intent bluetoothIntent = new Intent(appContext, BluetoothActivity.class);
                    startActivity(bluetoothIntent);
                }
            });
        }

        // Setup ads
        adView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Registers the emulator as a test device so it receives test ads.
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        adView.loadAd(adRequestBuilder.build());

        // Create the interstitial.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.str_admobid_interstitial));

        // Set the AdListener
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each close starts loading a fresh ad, so the next player return has one ready.
                AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                interstitialAd.loadAd(interstitialRequest);
            }
        });

        // Load the interstitial ad.
        AdRequest interstitialRequest = adRequestBuilder.build();
        // Reuses the banner's builder, so this first request carries the same test-device setting.
        interstitialAd.loadAd(interstitialRequest);

        // Repeats the constructor defaults for this new instance.
        pickingSong = false;
        firstRun = true;
    }

    @Override
    protected void onDestroy() {
        // Guards against adView being unset if onCreate stopped before finding it.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Hide the progress bar
        ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Clears the bar shown before launching player, help or Bluetooth screens.
        progBar.setVisibility(View.INVISIBLE);

        // Start ad display
        adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Hide the progress bar
        ProgressBar progBar = (ProgressBar) findViewById(R.id.progressBar1);
        progBar.setVisibility(View.INVISIBLE);

        // If not coming back from Pick A Song
        if (!pickingSong) {
            // Keeps the banner from taking focus away from the main buttons.
            adView.setFocusable(false);
            adView.setFocusableInTouchMode(false);
            
            updateResumeButton();
            
            // If first run, display message
            if (firstRun == true) {
                showToast(getString(R.string.str_main_toast), Toast.LENGTH_LONG);
                firstRun = false;
            }
        }
        // Cleared on every start, so only the single onStart right after the picker is skipped.
        pickingSong = false;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The calendar starts at today's date; only hour and minute are replaced, and a time
        // earlier today is not moved to tomorrow.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(GregorianCalendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes the event start exactly on the minute.
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        long timeNow = new Date().getTime();
        eventTime = calendar.getTimeInMillis();

        // If the event time-stamp is not at least a minute ahead, display time
        // picker again
        if (eventTime <= (timeNow + eventStore.clockOffset + 60000)) {
            showToast(getString(R.string.err_eventime_early), Toast.LENGTH_LONG);
            // Reopens the picker so the user must choose again; the saved name and song are kept.
            showTimePicker();
        } else {
            // New event created, start the player
            eventStore.eventTimestamp = eventTime;
            eventStore.eventName = eventName;
            eventStore.eventFilename = songPath;
            // Persists the new event so onCreate's load restores it later.
            eventStore.saveEventState(appContext);

            Button resumeBtn = (Button) findViewById(R.id.btnResumeEvent);
            resumeBtn.setVisibility(View.VISIBLE);

            // The resume button is already visible, so returning from the player can reopen the
            // same event.
            openPlayer();
        }
    }
}
