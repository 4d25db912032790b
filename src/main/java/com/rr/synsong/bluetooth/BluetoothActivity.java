package com.rr.synsong.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rr.synsong.R;
import com.rr.synsong.event.NtpEventSync;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Sender flow: Send opens the device list, connecting writes the encoded event, and the write
 * offers to share the song file. Receiver flow: Receive makes the device discoverable, and a read
 * decodes, parses and, on OK, stores the event.
 */
public class BluetoothActivity extends Activity {
	
	private AdView adView=null;
	
	private static NtpEventSync eventSync;
	
	private Button sendButton;
	private Button receiveButton;
	
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";	

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    

    
    // Name of the connected device
    private String connectedDeviceName = null;
    // String buffer for outgoing messages
    
    private StringBuffer outgoingBuffer;
    private String receivedText;
    
    // Member object for the chat services
    private BluetoothChatService chatService = null;
    
    private Boolean adapterWasEnabled;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_DISCOVERABLE = 4;
    private Boolean enableRequested=false;
    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Decides whether reaching the connected state writes the event. Send sets it true and Receive
     * sets it false. It is static, so it survives a new activity instance.
     */
    private static Boolean sending = false;
    /**
     * Set in onCreate. The receive and send dialogs are built on it.
     */
    private Context this_context = null;
    
	/**
	 * data must carry DeviceListActivity.EXTRA_DEVICE_ADDRESS.
	 */
	private void connectToDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        chatService.connect(device, secure);
	}

    /**
     * Display toast
     */
    private void showToast(String message, int duration) {
    	LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_custom_layout,	(ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.textView);
		text.setText(message);/* custom text message */

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); // position message		
		toast.setDuration(duration);
		toast.setView(layout);
        toast.show();
    }

    /**
     * Set up the Bluetooth services.
     */
    private void setupBluetooth() {
        Log.d("BluetoothActivity", "setupBluetooth()");

        sendButton = (Button) findViewById(R.id.btnSend);
        // With no stored event (timestamp 0) the Send button stays hidden and gets no listener, so
        // only a device holding an event can send.
        if (eventSync.eventTimestamp == 0) {
            sendButton.setVisibility(View.INVISIBLE);
        }
        else {
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sending = true;
                    openDeviceList();
                }
            });       	
        }
        
        receiveButton = (Button) findViewById(R.id.btnReceive);
        receiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sending = false;
                requestDiscoverable();
            }
        });       
        

        // Initialize the Bluetooth service
        if (chatService == null) {
            // Created once. Later setup calls reuse the running service and its handler.
            chatService = new BluetoothChatService(this, messageHandler);
        }

        // Initialize the buffer for outgoing messages
        outgoingBuffer = new StringBuffer("");
    }

    /**
     * Opens a list of the devices we can connect with.
     */
    private void openDeviceList() {	
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        serverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    /**
     *  Ensure this device is discoverable by others
     *  This method is for the receiving device.
     */
    private void requestDiscoverable() {
        // Ensure bluetooth is discoverable	
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // Make this phone discoverable.
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When already discoverable, nothing is started, so REQUEST_DISCOVERABLE never returns
            // and the status does not change to the listening text.
            startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
        }   	
    }
    
    private void showReceiveResult() {
        String content = "";
    	AlertDialog.Builder builder = null;
    	
    	// receivedText is overwritten with the decoded text. The OK listener below therefore
    	// parses plain text again, not Base64.
    	receivedText = eventSync.decodeEventPayload(receivedText);
        builder = new AlertDialog.Builder(this_context);
        
        String[] evData = eventSync.parseEventPayload(this_context, receivedText);
        if (evData != null) {
            builder.setTitle(R.string.str_new_event);
            content = getString(R.string.str_notify_rec_ok,
                    evData[1], DateFormat.getInstance().format(new Date(Long.parseLong(evData[0]))), evData[2]);
            builder.setMessage(content);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String[] evData = eventSync.parseEventPayload(this_context, receivedText);
                    long timestamp = Long.parseLong(evData[0]);
                    NtpEventSync ntpEventSync = NtpEventSync.getInstance();
                    NtpEventSync.getInstance().eventName = evData[1];
                    NtpEventSync.getInstance().eventTimestamp = timestamp;
                    NtpEventSync.getInstance().eventFilename = evData[2];
                    // The event is stored before the song lookup. A missing song only shows a
                    // toast and the event is kept.
                    NtpEventSync.getInstance().saveEventState(this_context);
                    Uri uri = ntpEventSync.findSongUri(this_context, ntpEventSync.eventFilename);
                    if (uri == null) {
                        showToast( getString(R.string.str_no_song_on_device, evData[2]), Toast.LENGTH_LONG);
                    }
                    // Every button clears receivedText, so the next read starts from an empty
                    // value.
                    receivedText = "";
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    receivedText = "";
                }
            });
        }

        else {
            builder.setTitle(R.string.str_error);
            content = getString(R.string.str_notify_rec_err);
            builder.setMessage(content);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    receivedText = "";
                }
            });
        }
        AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     *  Ask whether or not we should send the file.
     *  This is for the sending device.
     */
    private void confirmSendFile() {
    	AlertDialog.Builder builder = null;
    	
        builder = new AlertDialog.Builder(this_context);
        builder.setTitle(R.string.str_send_file);
        builder.setMessage(R.string.str_ask_send_file);
        // Not cancelable, so only Yes or No closes it. Only Yes shares the file.
        builder.setCancelable(false);	
        builder.setIcon(android.R.drawable.ic_dialog_info);

    	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// Send the song file
    	        sendFileViaBluetooth();
    	    }
    	});
    	builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	    	// nothing to do
    	    }
    	});

    	AlertDialog dlg = builder.create();
    	dlg.show();
    }
   
    /**
     *  Sends the song file to the other Bluetooth device
     *  This is for the sending device.
     */
    private void sendFileViaBluetooth() {
        Intent bluetoothSendIntent;
        Uri uri = eventSync.findSongUri(this_context, eventSync.eventFilename);
        if (uri == null) {
            showToast(getString(R.string.str_no_song_on_device, eventSync.eventFilename), Toast.LENGTH_LONG);
            return;
        }

        bluetoothSendIntent = new Intent();

        bluetoothSendIntent.setAction(Intent.ACTION_SEND);
        bluetoothSendIntent.setType("audio/mp3");
        bluetoothSendIntent.putExtra(Intent.EXTRA_STREAM, uri);           

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities( bluetoothSendIntent, 0); 

        boolean found = false;
        String targetPackage = null;
        String targetClass = null;

        if(appList.size() > 0) { 
           // proceed
           for(ResolveInfo info : appList) {

              String packageName = info.activityInfo.packageName;

              // Only the system Bluetooth share activity is targeted, so the file goes over
              // Bluetooth without a chooser. If it is absent, nothing is started and no message is
              // shown.
              if( packageName.equals("com.android.bluetooth") ){

                 targetPackage = packageName;
                 targetClass = info.activityInfo.name;
                 found = true;
                 break;
              }
           }
        }

        if( found) {

           bluetoothSendIntent.setClassName(targetPackage, targetClass);
           bluetoothSendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(bluetoothSendIntent);
        }           
    }
    
    /**
     * Handler for messages coming back from BluetoothChatService.
     * This will show the device name to the user, etc.
     */
    @SuppressLint("HandlerLeak")
	private final Handler messageHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView statusView = (TextView) findViewById(R.id.txtStatus);
            // In state-change messages, arg1 is the service state. 3 and 2 change the text, and 1
            // and 0 both show not connected.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                    // connected
                    case 3:
                        statusView.setText(getString(R.string.title_connected_to, connectedDeviceName));  
                    	// Only the sending side writes on connect. The receiving side waits for
                    	// MESSAGE_READ.
                    	if (sending == true) {
                    		sendPendingMessage();
                    	}
                        break;
                    // connecting
                    case 2:
                        statusView.setText(R.string.title_connecting);
                        break;
                    case 1:
                        statusView.setText(R.string.title_not_connected);
                        break;
                    case 0:
                        statusView.setText(R.string.title_not_connected);
                        break;
                    }
                    break;
                case MESSAGE_WRITE:
                	// The event was written; offer to send the song file too
                	confirmSendFile();
                    break;
                case MESSAGE_READ:
                	// We've received data from the other device!
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // Each read is handled as one complete payload and shown at once. The text is
                    // "synsong|" plus Base64, which is plain ASCII, so the default charset used
                    // here and in sendPendingMessage decodes it unchanged.
                    receivedText = readMessage;
                    showReceiveResult();
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    showToast(getString(R.string.title_connected_to, connectedDeviceName), Toast.LENGTH_SHORT);
                    break;
                case MESSAGE_TOAST:
                	showToast(msg.getData().getString(TOAST), Toast.LENGTH_SHORT);
                    break;
            }
        }

		private void sendPendingMessage() {
	        // Check that we're actually connected (state 3) before trying anything
	        if (chatService.getState() != 3) {
	            showToast(getString(R.string.not_connected), Toast.LENGTH_SHORT);
	            return;
	        }

	        // Check that there's actually something to send
	        String encodedEvent = eventSync.encodeEventPayload();
	        if (encodedEvent.length() > 0) {
	            // Transmit the encoded event over Bluetooth
	        	// Change to byte array
	            byte[] send = encodedEvent.getBytes();
	            // Tell the BluetoothChatService to write
	            chatService.write(send);
	            // Reset the string buffer to zero
	            outgoingBuffer.setLength(0);
	        }
		}
    };



    /**
     * This is called if the server sends us a result. 
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, so a later onStart may ask to enable Bluetooth again if it is
        // still off.
        enableRequested = false;

        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE_SECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectToDevice(data, true);
            }
            break;
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                connectToDevice(data, false);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up Bluetooth
                setupBluetooth();
            } else {
                // User did not enable Bluetooth or an error occured
                Log.d("BluetoothActivity", "BT not enabled");
                showToast(getString(R.string.bt_not_enabled_leaving), Toast.LENGTH_SHORT);
                finish();
            }
            break;
        case REQUEST_DISCOVERABLE:
        	// Called when the "discoverable" activity exits
        	if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            	// this means that our BT state changed and we are discoverable - "connectable by another device"
        		TextView statusView = (TextView) findViewById(R.id.txtStatus);
        		statusView.setText(getString(R.string.title_listen));
        	}
        	break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView. Android throws if the window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_bluetooth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Must be set before any dialog can be built from it.
        this_context = this;
        eventSync = NtpEventSync.getInstance();
        
    	// Display "offline" text
        TextView statusView = (TextView) findViewById(R.id.txtStatus);
        statusView.setText(R.string.title_not_connected);
    	
        /*
         * Get the local BT adapter.
         */
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	
        if (bluetoothAdapter == null) {
            // There is no Bluetooth adapter present, give up
            showToast(getString(R.string.bt_not_available), Toast.LENGTH_LONG);
            // Without an adapter the activity finishes at once.
            finish();
        }
        else {
        	
            /*
             * Set up ads.
             */

            adView = (AdView) this.findViewById(R.id.adView);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            AdRequest adRequest = adRequestBuilder.build();
            adView.loadAd(adRequest);

            adapterWasEnabled = bluetoothAdapter.isEnabled(); // used to put bt state  back to original  state at shutdown (so we do not change behaviour of the system)
            enableRequested = false;
        }
    }
 
    @Override
	public void onDestroy() {
    	if (adView != null) {
            adView.destroy();
		}

        // If Bluetooth was not enabled when we started, then turn it off. Otherwise leave it on.
        if (chatService != null) {
        	chatService.stop(); //Stop the Bluetooth services
        }
        
        if (Boolean.FALSE.equals(adapterWasEnabled)) { // i.e. No; null when there is no adapter
            bluetoothAdapter.disable();
        }
        
        super.onDestroy();
    }

    @Override
    public synchronized void onPause() {
        adView.pause();
    	
        super.onPause();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (chatService != null) {
            // Only if the state is none (0), do we know that we haven't started
            // already
            if (chatService.getState() == 0) {
              // Start the Bluetooth services
              chatService.start();
            }
        }


        adView.resume();
    }
    
    @Override
    public void onStart() {
        super.onStart();

    	/*
         * If BT is not enabled, ask user to enable it.
         * chatService is initialized properly in the onActivityResult() method
       	 * after getting permission to enable bluetooth.
		 */
        if (!bluetoothAdapter.isEnabled()) {
            // The flag stops onStart from launching a second enable request while the first is
            // still pending.
            if (!enableRequested) {
            	enableRequested = true;
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        } else {
            // Setup runs only once per chat service. Returning to the activity keeps the existing
            // buttons and service.
            if (chatService == null) {
                setupBluetooth();
            }
        }  	  	
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
