package com.rr.synsong;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rr.synsong.event.NtpEventSync;

import java.net.InetAddress;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down to a shared event timestamp using network time, then plays a song that was
 * pre-buffered silently. eventData and lastTickTime are static and shared with PlayerNtpTask,
 * which writes them from a background thread.
 */
public class PlayerActivity extends Activity {
	private Context appContext = null;
	private static NtpEventSync eventData; //reference to shared data in POJO
	
	private static long lastTickTime = 0L;
	private NTPUDPClient ntpClient = null;
	private Timer progressTimer = null;
	private Timer displayTimer = null;
	private CountDownTimer syncRetryTimer = null;
	private MediaPlayer player = null;
	private int savedVolume = -1;
	/**
	 * Set in onStart before any sync starts, so the unboxing checks never see null once a song was
	 * found.
	 */
	private Boolean syncPending; //true until the first sync result has been handled
	private Boolean lowLatency; //true once an NTP reply arrived with a low round-trip delay
	
	/**
	 * @brief Handler used to poll the player until it has been paused
	 */
	private Handler handler = new Handler();
    public Typeface digitalFont = null;

	//---------------------------------
	// UIThread callable functions
	//---------------------------------
	private void startTimers() {
		// progress timer will trigger playback
		stopProgressTimer();
		// Replaces any running progress timer, so a repeated sync never leaves two timers ticking.
		progressTimer = new Timer();		
		progressTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				PlayerActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// Advances the synced network time by the monotonic time since the last
						// tick, so wall-clock changes have no effect. For example, with
						// lastTickTime at 1000 and elapsedRealtime at 1250, networkTime grows by
						// 250 ms.
						eventData.networkTime = eventData.networkTime + (SystemClock.elapsedRealtime() - lastTickTime); 
						lastTickTime = SystemClock.elapsedRealtime();
						if (eventData.networkTime >= eventData.eventTimestamp) {
							// time span reached so execute playback
							if (eventData.eventTimestamp > 0L) {
								// An eventTimestamp of 0 means nothing is pending. The > 0 check
								// above then always fails, so playback starts only once.
								eventData.eventTimestamp = 0L; //reset to prevent retrigger
								progressTimer.cancel();
								// Once playback is triggered, further NTP retries serve no
								// purpose.
								if (syncRetryTimer!=null) {
									syncRetryTimer.cancel();	
								}
								
								startPlayback();
							}
						}
					}
				});
			}
		}, 0, 250);
		stopSyncRetryTimer();
		if (lowLatency!=true) {
			// timer to reping for time sync in worst case devices
			syncRetryTimer = new CountDownTimer(2*60000L, 15000L) {
			     public void onTick(long millisUntilFinished) {
			    	 new PlayerNtpTask().execute();
			     }
	
			     public void onFinish() {
			    	 //do nothing
			     }
			}.start();
		}
	}
	
	private void startDisplayTimer() {
		// display timer updates the countdown once per second
		stopDisplayTimer();
		displayTimer = new Timer();		
		displayTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				PlayerActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// Whole seconds left, truncated. For example, 10,999 ms gives 10. A time
						// already past is clamped to 0 below.
						long timeDiff = (eventData.eventTimestamp - eventData.networkTime) / 1000L;
						if (timeDiff<0L) {
							timeDiff=0L;
						}
						String timeText = DateUtils.formatElapsedTime(timeDiff);
						// Any remainder under one second already counts as zero here. The start
						// text can therefore appear up to a second before startPlayback runs.
						if (timeDiff==0L) {
				        	speakerAnim.start();
				        	countDownView.setText(R.string.str_start);
				        	// stop after first trigger
							displayTimer.cancel();
						} else {
							countDownView.setText(timeText);
							// Beeps once per second during the last 10 seconds, when timeDiff is 1
							// to 10.
							if (timeDiff < 11L) {
					        	beepTone.startTone(ToneGenerator.TONE_PROP_BEEP, 250);
							}
						}
					}
				});
			}
		}, 1000, 1000);
	}
	
	private void stopAllTimers() {
		stopProgressTimer();
		stopDisplayTimer();
		stopSyncRetryTimer();
	}

	private void stopProgressTimer() {
		if (progressTimer!=null) {
			progressTimer.cancel();
			// Removes the cancelled tasks from the timer queue before the reference is dropped.
			progressTimer.purge();
			progressTimer=null;
		}
	}
	
	private void stopSyncRetryTimer() {
		if (syncRetryTimer!=null) {
			syncRetryTimer.cancel();
			syncRetryTimer=null;
		}
	}
	
	private void stopDisplayTimer() {
		if (displayTimer!=null) {
			displayTimer.cancel();
			displayTimer.purge();
			displayTimer=null;
		}
	}

	/**
	 * Relies on player having been created, started and paused in onStart. Timers are only started
	 * after that branch has run.
	 */
	private void startPlayback() {
		player.setVolume(1, 1);		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Overrides the user's music volume. releasePlayer restores it from savedVolume.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		player.start();
		// once music starts the playback is finished by the OnCompletionListener
	}

	private void releasePlayer() {
		// the silent start may not be paused yet, so its poll must not reach the released player
		handler.removeCallbacks(pauseChecker);
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		speakerAnim.stop();
        // -1 means no volume was saved. It is reset after restoring so the restore happens only
        // once, even though releasePlayer runs from onStop, onDestroy and cancel.
        if (savedVolume!=-1) {
        	((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        	savedVolume=-1;
        }
	}
	
	private AnimationDrawable speakerAnim;
	private ToneGenerator beepTone;
	private TextView countDownView;
	private TextView eventNameView;
	private Button cancelButton;
    private AdView adView;
    
    /**
	 * @brief Checks for network connectivity and then starts NtpClient
	 */
	private void checkNetworkThenSync() {
		// first ensure device is set to connect via GPRS or wifi
		if (eventData.isNetworkAvailable(appContext)) {
			new PlayerNtpTask().execute();			
		} else {
    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext); 
    		alertBuilder.setTitle(R.string.str_error);
    		alertBuilder.setMessage(R.string.err_nodata_connector);    		
			alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			alertBuilder.setPositiveButton(R.string.btn_activate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
    				Intent openNwSettings = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    				openNwSettings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				// This activity does not handle request code 0.
    				startActivityForResult(openNwSettings, 0);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
        setContentView(R.layout.activity_player);
        
        // The dialogs and the nested task need an Activity context.
        appContext = this;
        eventData = NtpEventSync.getInstance();
        
        digitalFont = Typeface.createFromAsset(getAssets(), "fonts/digital_mono.ttf");
        // prepare dynamic layout items
        ImageView iv = (ImageView) findViewById(R.id.imgSpeaker); 
        iv.setBackgroundResource(R.drawable.speaker_anim);
        speakerAnim = (AnimationDrawable)iv.getBackground();
        beepTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        countDownView = (TextView) findViewById(R.id.txtCountDown);
        eventNameView = (TextView) findViewById(R.id.txtEventName);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(cancelListener);
        adView = (AdView) this.findViewById(R.id.adView);
        
        ntpClient = new NTPUDPClient();
        ntpClient.setDefaultTimeout(6000);
    }
    
    @Override
    protected void onDestroy() {
    	stopAllTimers();
    	releasePlayer();
        if (adView!=null) {
        	adView.destroy();
        }
        if (ntpClient!=null) {
        	ntpClient.close();
        }
        beepTone.release();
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
        adView.resume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStop will always interrupt playback and timers must only run when 
		// activity is running to ensure playback active
		// ensure ad controls are inactive
        adView.setFocusable(false);
        adView.setFocusableInTouchMode(false);
		countDownView.setTypeface(digitalFont);
        eventNameView.setText(eventData.eventName);
        countDownView.setText("00:00:00");
        // keep cancel button hidden until the time sync succeeded
        cancelButton.setVisibility(View.INVISIBLE);
        // validate file exists and can be opened: MediaPlayer.create gives null for a file it
        // cannot open
        Uri songFileUri = eventData.findSongUri(appContext, eventData.eventFilename);
        player = songFileUri==null ? null : MediaPlayer.create(this, songFileUri);
        if (player==null) {
            String errorMsg = getString(R.string.str_no_song_on_device, eventData.eventFilename);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext); 
            alertBuilder.setTitle(R.string.str_warning);
            alertBuilder.setMessage(errorMsg);
    		alertBuilder.setCancelable(false);
            alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
    		alertBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				finish(); //terminate activity 
    			}
    		});
    		AlertDialog alertDlg = alertBuilder.create();
    		alertDlg.show();
        } else {
        	// prepare the player by starting it silently
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	// MediaPlayer.create above returns a player that is already prepared, so start() can
        	// follow directly.
        	player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	    public void onCompletion(MediaPlayer mp) {                  //sets UI to completed state
        	    	speakerAnim.stop();
        	    	countDownView.setText(R.string.str_end);
        	    	eventData.resetEventState(appContext);
        	    }
        	});
        	// The player and the music stream are both muted so the buffering start is inaudible.
        	// The previous stream level is kept in savedVolume.
        	player.setVolume(0, 0);
    		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        	player.start(); // start silently; MediaPlayer.create() has already prepared the player
            // keep checking until the player has played briefly and then pause it
			handler.postDelayed(pauseChecker, 500);
			// Only the first NTP result may show dialogs or start timers. Later retries only
			// update the shared time.
			syncPending = true;
			// reset the averaged clock offset and the network time of any earlier sync for a fresh sync
			NtpEventSync.getInstance().clockOffset = 0L;
			NtpEventSync.getInstance().networkTime = 0L;
			lowLatency=false;
			// initialise network check to enable ntp client to sync network time
			checkNetworkThenSync();
        }
	}

	@Override
	protected void onStop() {
		// Always stop the timers and player or app will continue running
    	stopAllTimers();
    	releasePlayer();
    	// a sync that answers after this starts no timers; onStart runs a fresh one
    	syncPending = false;
		super.onStop();
	}
    
    /**
     * @brief Click handler for the Cancel button, asks for confirmation before aborting the event
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
  	  public void onClick(View v) {
          AlertDialog.Builder confirmExitBuilder = new AlertDialog.Builder(appContext);
          confirmExitBuilder.setCancelable(false);
          confirmExitBuilder.setTitle(R.string.str_warning);
          confirmExitBuilder.setMessage(R.string.str_confirm_cancel);
          confirmExitBuilder.setIcon(android.R.drawable.ic_dialog_alert);
          confirmExitBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
    		    	  stopAllTimers();
                      releasePlayer();
    		    	  eventData.resetEventState(appContext);
    		    	  finish(); //terminate activity 
				}
          });
          confirmExitBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int id) {}
          });
          AlertDialog confirmExitDlg = confirmExitBuilder.create();
          confirmExitDlg.show();	
  	  }
    };
    	
    /**
     * @brief AsyncTask encapsulating creation of working thread to make
     *        an NTP request to synchronise the network time
     */
    private class PlayerNtpTask extends AsyncTask<Void, Void, Long>{
    	/**
    	 * @brief Asynchronous thread to perform NTP time query
    	 */
    	protected Long doInBackground(Void... params){
    		long ntpTime = 0L;
    		try {
    			Long averageOffset = NtpEventSync.getInstance().clockOffset;
     			ntpClient.open();
    			InetAddress host = InetAddress.getByName(NtpEventSync.ntpServer);
    			TimeInfo timeInfo = ntpClient.getTime(host);
    			NtpV3Packet ntpMsg = timeInfo.getMessage();
    			timeInfo.computeDetails();
    			Long offsetValue = timeInfo.getOffset();
    			Long delayValue = timeInfo.getDelay();
    		    if ((delayValue!=null)&&(offsetValue!=null)) {
    		    	// A previous offset of 0 counts as no earlier sample. The first sample is then
    		    	// averaged with itself and stays unchanged.
    		    	if (averageOffset.longValue()==0L) {
    		    		// first measurement is used as the starting value
    		    		averageOffset = offsetValue;
    		    	}
    		    	// average the current measurement with the previous one
    		    	averageOffset = (averageOffset + offsetValue) / 2L;
    		    	// with a low round-trip delay the server time is used directly
    		    	if (delayValue <= 250L) {
    					NtpEventSync.getInstance().networkTime = ntpMsg.getReceiveTimeStamp().getTime();
    				        			    		    	
        		    	lowLatency=true;
        		    	stopSyncRetryTimer();
    		    	} else {
    					// For example, a 400 ms round trip adds 200 ms to the server's transmit time.
    					long correction = delayValue.longValue()/2; // assumes near equal transmission between server-client and client-server
    					long transmitTimestamp = ntpMsg.getTransmitTimeStamp().getTime(); 
    					NtpEventSync.getInstance().networkTime = correction + transmitTimestamp;
    		    	}
				}
				// Written even when delay or offset was null. In that case the previous value is
				// kept.
				NtpEventSync.getInstance().clockOffset = averageOffset;
    			// Restarts the progress timer's elapsed-time base at the moment networkTime was
    			// set.
    			lastTickTime = SystemClock.elapsedRealtime();
				// onPostExecute decides success from eventData.networkTime, not from this return
				// value.
				ntpTime = ntpMsg.getReceiveTimeStamp().getTime();		
			} catch (Exception ioe) {
				Log.e("GetNTPTime", "EXCEPTION ERROR: socket timeout or protocoll error");
				// Emulator builds have a fingerprint starting with "generic".
				if (Build.FINGERPRINT.startsWith("generic")) {
					Log.e("executeNTPrequest", "Use current device DateTime because running on emulator :-)");
            		// Use current device DateTime so emulators can be used 
            		// for debugging GUI
            		ntpTime = new Date().getTime() + 3*1000; // test time is 3 seconds after now
            		NtpEventSync.getInstance().networkTime = ntpTime; // onPostExecute reads it from here
            		lastTickTime = SystemClock.elapsedRealtime();
        		}
			} 
    		return ntpTime;
    	}

        /**
         * @brief Displays a progressbar as a spinner that is always spinning hence not requiring updates
         */
    	protected void onPreExecute() {
			// indicate any async processing underway as UI thread is not blocked
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
    	}
    	
        /**
         * @brief If successfull will cancel the spinner and start the timers for feedback for successfull event launch
         */
    	protected void onPostExecute(Long ntpTime){
            // indicate async processing finished on UI thread
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
        	if (syncPending) {
        		syncPending=false;
        		// A networkTime of 0 means no sync has succeeded.
        		if (eventData.networkTime == 0L) {
                  AlertDialog.Builder netBuilder = new AlertDialog.Builder(appContext); 
                  netBuilder.setCancelable(false);
                  netBuilder.setTitle(R.string.str_error);
                  netBuilder.setMessage(R.string.err_nontp_sync);
                  netBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                  netBuilder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            				syncPending = true; // the retried result is handled like a first one
            				checkNetworkThenSync(); 
            			}
                  });
                  netBuilder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int id) {
            			    finish();
            			}
                  });
                  netBuilder.create().show();
        		} else {
        			// check if server has passed the scheduled event launch timestamp and reject if so
        			if (eventData.networkTime > eventData.eventTimestamp) {
        				// send a warning to the user indicating server has passed the timestamp already
        				eventData.resetEventState(appContext);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(appContext); 
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle(R.string.str_warning);
                        alertBuilder.setMessage(R.string.err_event_expired);
                        alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
                		alertBuilder.setCancelable(false);
                		alertBuilder.setPositiveButton(R.string.btn_abort, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				finish(); //terminate activity 
                			}
                		});
                		AlertDialog alertDlg = alertBuilder.create();
                		alertDlg.show();
            		} else {
            			PlayerActivity.this.cancelButton.setVisibility(View.VISIBLE);
        				// time sync gave valid value and not in the past thus start timers
        				PlayerActivity.this.startTimers();
        				PlayerActivity.this.startDisplayTimer();
            		}
                    // An ad is requested only after a successful first sync, whether or not the
                    // event had expired.
                    AdRequest.Builder adRequestBld = new AdRequest.Builder();
                    adRequestBld.addTestDevice(AdRequest.DEVICE_ID_EMULATOR); //debug testmode
                    adView.loadAd(adRequestBld.build()); //load Google Ad
        		}
        	}
    	}
    }
    
    /**
     * @brief Pauses the silently started player once it has played 500 ms,
     *        polling every 100 ms until then
     */
	final Runnable pauseChecker = new Runnable() {
		public void run() {
			boolean continueChecks = true;
			// Until the player is actually playing, polling continues every 100 ms. It stops once
			// the position reaches 500 ms.
			if (player.isPlaying()) {
				if (player.getCurrentPosition() >= 500) {
					player.pause();
					continueChecks=false;
				}
			} 
			if (continueChecks) {
				handler.postDelayed(this, 100);
			}
		}
	};
}
