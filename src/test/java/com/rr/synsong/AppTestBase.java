/*
 * Base for the Robolectric tests: before each test it resets the NTP switches, starts the UDP time
 * server once, points NtpEventSync at the pool name, zeroes the store's clock offset and network
 * time, resets the saved event and registers MediaStoreProvider under the "media" authority.
 * Subclasses set up data with addSong and saveEvent, then drive activities, using waitFor to pump
 * the main looper while sync runs on background threads. Tests switch ntpAnswers off or raise
 * ntpDelay to play a silent or slow server.
 */
package com.rr.synsong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.rr.synsong.event.NtpEventSync;

import mediastore.MediaStoreProvider;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh event store, the media store stand-in and an NTP server on
 * 127.0.0.1:123 (the pool names point there through src/test/resources/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The test server's clock runs this far ahead of the local one. */
    protected static final long SERVER_SKEW = 3600000L;
    /**
     * When false the server still reads each request but drops it, so the client gets no reply.
     */
    protected static volatile boolean ntpAnswers = true;
    /** The test server holds each answer this many milliseconds. */
    protected static volatile long ntpDelay = 0;
    /**
     * Static so one bound socket and server thread serve every test in the run.
     */
    private static DatagramSocket ntpSocket;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected final NtpEventSync store = NtpEventSync.getInstance();

    @Before
    public void setUpStore() throws Exception {
        // Both switches are static and outlive a test, so each test starts from a prompt,
        // answering server.
        ntpAnswers = true;
        ntpDelay = 0;
        startNtpServer();
        NtpEventSync.ntpServer = "pool.ntp.org";
        // Cleared so a sync from an earlier test does not carry over; a test that needs an earlier
        // sync sets networkTime after this.
        store.clockOffset = 0;
        store.networkTime = 0;
        store.resetEventState(context);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private static synchronized void startNtpServer() throws Exception {
        if (ntpSocket != null) {
            return;
        }
        ntpSocket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    // A fresh packet each round, whose buffer receives the next request.
                    NtpV3Impl request = new NtpV3Impl();
                    DatagramPacket in = request.getDatagramPacket();
                    ntpSocket.receive(in);
                    if (!ntpAnswers) {
                        continue;
                    }
                    // The hold comes before the time is taken, so it looks like network delay to
                    // the client.
                    Thread.sleep(ntpDelay);
                    // The reported time is local time plus one hour, so a client that synced
                    // should find an offset near 3600000 ms.
                    TimeStamp now = new TimeStamp(new java.util.Date(System.currentTimeMillis() + SERVER_SKEW));
                    NtpV3Impl reply = new NtpV3Impl();
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    reply.setVersion(NtpV3Packet.VERSION_3);
                    reply.setStratum(1);
                    // Echoing the client's transmit time lets it match the reply and measure the
                    // round trip; with a 400 ms hold and equal receive and transmit times the
                    // standard offset formula gives about 3600200 ms, half the hold above the
                    // skew.
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(now);
                    reply.setTransmitTime(now);
                    DatagramPacket out = reply.getDatagramPacket();
                    // Sends back to the address and port the request came from.
                    out.setSocketAddress(in.getSocketAddress());
                    ntpSocket.send(out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so the blocked receive does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
    }

    /** Adds a song to the media store stand-in and makes it playable for the host. */
    protected Uri addSong(Uri volume, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, "Song");
        Uri uri = context.getContentResolver().insert(volume, values);
        // Registers a 3000 ms duration with no preparation delay for this content URI, so a
        // MediaPlayer given the URI can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return uri;
    }

    protected void saveEvent(long timestamp, String name, String filename) {
        // Sets the store's fields, then persists them through the store's own save.
        store.eventTimestamp = timestamp;
        store.eventName = name;
        store.eventFilename = filename;
        store.saveEventState(context);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 second limit; fail throws, ending the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks background threads posted to the main looper, then sleeps so those
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static AlertDialog waitForDialog() throws InterruptedException {
        // Checks both the type and isShowing, since the latest dialog may be another kind or one
        // already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posted so the caller can assert its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static String toastText() {
        // The toast carries a custom view whose text sits in R.id.textView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }
}
