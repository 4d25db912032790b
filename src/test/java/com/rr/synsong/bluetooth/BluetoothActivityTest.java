/*
 * Drives the Bluetooth screen under Robolectric with the shadowed default adapter: each test
 * builds BluetoothActivity, answers the activities it starts through receiveResult, and reads
 * private state such as chatService and its listenThread by reflection. Sending picks a peer
 * through DeviceListActivity, writes the encoded event on the connected socket and then offers the
 * song file. Receiving makes the device discoverable, feeds bytes into an accepted socket, and
 * checks the dialog, the saved timestamp and the toasts. The tests lean on AppTestBase helpers
 * such as saveEvent, store, toastText and waitForDialog.
 */
package com.rr.synsong.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.rr.synsong.AppTestBase;
import com.rr.synsong.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

public class BluetoothActivityTest extends AppTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The activity under test uses this same adapter, so enabling or disabling it through its
     * shadow changes what the activity sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * The adapter is enabled before setup, so the activity starts without asking the user to turn
     * Bluetooth on.
     */
    private BluetoothActivity startEnabled() {
        shadowOf(adapter).setEnabled(true);
        return Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    /**
     * Reads the activity's private chatService field, which the tests use to check connection
     * state and to reach the listening thread.
     */
    private static BluetoothChatService service(Activity activity) {
        return ReflectionHelpers.getField(activity, "chatService");
    }

    @Test
    public void asksToEnableBluetoothAndTurnsItOffAgainOnLeaving() {
        shadowOf(adapter).setEnabled(false);
        BluetoothActivity declined = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        Intent ask = shadowOf(declined).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Declining the enable request must toast and finish the activity.
        shadowOf(declined).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(declined.getString(R.string.bt_not_enabled_leaving), toastText());
        assertTrue(declined.isFinishing());

        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        BluetoothActivity enabled = controller.get();
        // The adapter is enabled before RESULT_OK is delivered, so the activity finds Bluetooth on
        // when it handles the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(enabled).receiveResult(shadowOf(enabled).getNextStartedActivity(), Activity.RESULT_OK, null);
        // A pause and resume cycle runs the activity's resume path for the service, after which
        // the service state must read 1.
        controller.pause().resume();
        assertEquals(1, service(enabled).getState());
        // Destroying the activity must switch off the adapter that was turned on through it.
        controller.pause().stop().destroy();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void withoutAnAdapterItLeavesAtOnce() {
        // With no Bluetooth support, the activity must toast and finish during create alone, and
        // destroy then ends its life cycle.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).create();
        assertEquals(controller.get().getString(R.string.bt_not_available), toastText());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void sendWritesTheEventOnceConnectedThenOffersTheSong() throws Exception {
        // The song sits on the external volume and the event names it by file name, so the
        // activity can look it up later for sharing.
        Uri song = addSong(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/song.mp3");
        // The event starts 600000 ms, ten minutes, from now.
        saveEvent(System.currentTimeMillis() + 600000, "Party", "song.mp3");
        BluetoothActivity activity = startEnabled();
        activity.findViewById(R.id.btnSend).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // Returning an address from the device list makes the activity connect to that device and
        // send.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));

        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.str_ask_send_file), message(dialog));
        // The test takes the bytes in this socket's output sink as what the activity wrote to the
        // device, and they must equal the encoded event payload.
        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() sizes the buffer, so one read takes everything already written.
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals(store.encodeEventPayload(), new String(sent));

        // Registers a handler for ACTION_SEND of audio/mp3 under the platform Bluetooth sharing
        // package, so the positive button has a target to start.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new android.content.pm.ActivityInfo();
        share.activityInfo.packageName = "com.android.bluetooth";
        share.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/mp3"), share);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(share.activityInfo.name, shared.getComponent().getClassName());
        // The shared intent must carry, as EXTRA_STREAM, the content uri of the song added above.
        assertEquals(song, shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void receiveStoresAValidEventAndRejectsABadOne() throws Exception {
        BluetoothActivity activity = startEnabled();
        activity.findViewById(R.id.btnReceive).performClick();
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The scan mode is set before the result arrives, so the activity finds the device
        // discoverable and starts listening.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(activity).receiveResult(discoverable, Activity.RESULT_OK, null);
        TextView status = activity.findViewById(R.id.txtStatus);
        assertEquals(activity.getString(R.string.title_listen), status.getText().toString());

        // Reaches the listening thread's server socket by reflection and then simulates a peer
        // connecting to it.
        Object listener = ReflectionHelpers.getField(service(activity), "listenThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(listener, "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice(ADDRESS));
        // Builds a payload for an event at timestamp 90000 and then clears the stored event, so
        // the saved value checked later can only come from the received bytes.
        saveEvent(90000, "Party", "song.mp3");
        String payload = store.encodeEventPayload();
        store.resetEventState(context);
        shadowOf(socket).getInputStreamFeeder().write(payload.getBytes());
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).contains("Party"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(90000, PreferenceManager.getDefaultSharedPreferences(context).getLong("eventTimestamp", 0));
        // No song named song.mp3 was added in this test, so accepting the event reports it
        // missing.
        assertEquals(activity.getString(R.string.str_no_song_on_device, "song.mp3"), toastText());

        // A payload with the right prefix whose body is not a valid event must bring up the
        // receive-error dialog.
        shadowOf(socket).getInputStreamFeeder().write("synsong|bm90IGFuIGV2ZW50".getBytes());
        // Waits until a newer dialog replaces the accepted one before reading its message.
        waitFor(() -> dialog != org.robolectric.shadows.ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.str_notify_rec_err), message(waitForDialog()));
    }

    @Test
    public void deviceListReturnsTheChosenAddress() {
        BluetoothDevice paired = adapter.getRemoteDevice(ADDRESS);
        shadowOf(paired).setName("Peer");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Opening the list must start discovery, and the one bonded device is the first row.
        assertTrue(adapter.isDiscovering());
        ListView devices = list.findViewById(R.id.listDevices);
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
