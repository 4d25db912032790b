package com.rr.synsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rr.synsong.event.NtpEventSync;

/**
 * Entry screen that confirms an NTP sync works before continuing to MainActivity.
 */
public class SplashscreenActivity extends Activity{
	public Context appContext = null;
	private NtpEventSync eventData = null;
	/**
	 * Keeps onStart from launching a second sync while one is running or its error dialog is open.
	 */
	private Boolean syncInProgress = false;
	
    private class SplashNtpTask extends AsyncTask<Void, Void, Long> {
        /**
         * @brief Asynchronous thread to perform NTP time query
         */
    	protected Long doInBackground(Void... params){
    		// A result of 0 counts as a failed sync in onPostExecute.
    		return eventData.getNetworkTime(); //NTP socket fails when on UI thread
    	}
    	
        protected void onPreExecute(){
			// indicate any async processing underway as UI thread is not blocked
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
    	}
    	
        protected void onPostExecute(Long ntpTime){
            // indicate async processing finished on UI thread
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
			if (isFinishing() || isChangingConfigurations()) {
				return; // this splash is gone: no dialog on its window, a new one syncs by itself
			}
    		if (ntpTime.longValue()==0L) {
          		// unable to get ntp time query
             	AlertDialog.Builder netBuilder = new AlertDialog.Builder(appContext); 
                netBuilder.setCancelable(false);
                netBuilder.setTitle(R.string.str_error);
                netBuilder.setMessage(R.string.err_nontp_sync);
                netBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                // syncInProgress is still true here, so a retry goes through startSync directly
                // rather than through onStart.
                netBuilder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
          			public void onClick(DialogInterface dialog, int id) {
          				startSync();
          			}
                });
                netBuilder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
          			public void onClick(DialogInterface dialog, int id) {
          				finish(); //terminate activity 
          			}
                });
                netBuilder.create().show();	    			        		    			
        	} else {
    			// allow user to proceed to main activity which allows selection of scheduled event
        		syncInProgress=false;				// allows a new sync in onStart()
    			findViewById(R.id.txtSync).setVisibility(View.INVISIBLE);
    			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
        	}
    	}
    }
    
	/**
	 * @brief Checks for network connectivity and then starts NtpClient
	 */
	private void startSync() {
		// first ensure device is set to connect via GPRS or wifi
		if (eventData.isNetworkAvailable(appContext)) {
   			// call getNetworkTime() as an asyncTask without any paramaters and with result Long
			eventData.selectNtpServerForLocale(appContext);
			(new SplashNtpTask()).execute();
		} else {
    		// Without a network connection, the user can open the wireless settings or exit. Both
    		// choices are non-cancelable.
    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext); 
    		alertBuilder.setCancelable(false);
    		alertBuilder.setTitle(R.string.str_error);
    		alertBuilder.setMessage(R.string.err_nodata_connector);    		
			alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertBuilder.setPositiveButton(R.string.btn_activate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
    				openWirelessSettings();
				}
    		});
    		alertBuilder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				finish(); //terminate activity 
    			}
    		});
    		AlertDialog alertDlg = alertBuilder.create();
    		alertDlg.show();
		}
	}

	private void openWirelessSettings() {
		// Ask user to setup this device to be able to make internet connections 
		Intent openNwSettings = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		openNwSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1000 is matched in onActivityResult.
		startActivityForResult(openNwSettings, 1000);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);
	     // onStart has already run and skipped the sync, as the flag is still set, so the return
	     // from wireless settings runs it here.
	     if (requestCode==1000) {
	    	 // returning from the Android wireless settings activity
	    	 startSync();
	     }
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splashscreen);

        appContext = this;
        eventData = NtpEventSync.getInstance();
        
    	// Kept in the shared singleton so other screens can reuse the loaded font.
    	eventData.typeface = Typeface.createFromAsset(getAssets(), "fonts/modeo.ttf");
        
    	Button proceedButton = (Button) findViewById(R.id.btn_next);
   		proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//hide button and progress spinner to prevent return to this activity when 
    			//navigating using android back button
                findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
    			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
    			progressBar.setVisibility(View.VISIBLE);
                // This activity finishes after launching MainActivity, so Back does not return
                // here.
                Intent mainIntent = new Intent(appContext, MainActivity.class);
                startActivity(mainIntent);
                finish(); //terminate this activity
            }
      });
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// if not already in progress of getting network time
    	if (!syncInProgress) {
        	// Set before startSync so a repeated onStart during the request does not start another
        	// one.
        	syncInProgress=true;
    		findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
        	findViewById(R.id.txtSync).setVisibility(View.VISIBLE);
        	// set the title typeface
        	TextView titleTextView = (TextView) findViewById(R.id.txtTitle);
        	titleTextView.setTypeface(eventData.typeface); // loaded from assets/fonts folder in onCreate
        	// start NTP sync process
        	startSync();
    	}
    }
}
