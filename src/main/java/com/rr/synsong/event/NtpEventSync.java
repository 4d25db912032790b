/*
 * Keeps one shared event (timestamp, name, song filename) plus NTP clock data, and moves that
 * event between storage, the Bluetooth payload and the media library. saveEventState and
 * loadEventState persist the three event fields in default SharedPreferences. encodeEventPayload
 * turns them into 'synsong|' plus Base64 of 'timestamp|name|filename', and a receiver runs
 * decodeEventPayload and then parseEventPayload to get them back as an array.
 * selectNtpServerForLocale sets the static host that getNetworkTime queries through NtpQuery.
 */
package com.rr.synsong.event;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class NtpEventSync {
    public static final Boolean ENABLED = true;
    /**
     * Read by getNetworkTime and overwritten by selectNtpServerForLocale, so the most recent
     * locale selection decides which pool is queried.
     */
    public static String ntpServer = "pool.ntp.org";

    public String eventNote = "";
    /**
     * 0 means no event: loadEventState and resetEventState use it as the empty value, and
     * parseEventPayload rejects a payload whose timestamp is 0.
     */
    public long eventTimestamp = 0;
    public String eventName = "";
    public String eventFilename = "";
    public Typeface typeface=null;
    /**
     * Both are in milliseconds, are written only by a successful getNetworkTime, and stay 0 until
     * then.
     */
    public long clockOffset = 0;
    public long networkTime = 0;


    private static NtpEventSync instance = null;
	private NtpEventSync() {
    }
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so fields
	 * set through one caller are seen by all of them.
	 */
	public static NtpEventSync getInstance() {
		if (instance == null) {
			instance = new NtpEventSync();
		}
		return instance;
	}

    /**
     * Returns a real path from an uri.
     */
    public String getFilePathFromUri(Context context,Uri contentUri) {
        // Reads the DATA column of the first row. Returns null when the query yields no rows.
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri,
                filePathColumn, null, null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }
    public String decodeEventPayload(String encEvent) {
        String result = "";
        // replace removes every occurrence of the prefix, not only a leading one. A Base64 failure
        // is swallowed and yields an empty string, which parseEventPayload then rejects because it
        // splits into one part.
        encEvent = encEvent.replace("synsong|", "");
        try {
            byte[] data = Base64.decode(encEvent, Base64.DEFAULT);
            result = new String(data);
        }
        catch(Exception ex) {
        }
        return result;
    }

    public void saveEventState(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();

        ed.putLong("eventTimestamp", eventTimestamp);
        ed.putString("eventName", eventName);
        ed.putString("eventFilename", eventFilename);
        ed.commit();
    }
    public String [] parseEventPayload(Context context, String rawData) {
        String [] res = null;
        try {
            // The bar is escaped because split takes a regex. Exactly three parts are required, so
            // a name containing '|' makes four and is rejected. split also drops trailing empties,
            // so '1000|Party|' gives two parts and is rejected.
            String [] splitted = rawData.split("\\|");
            if (splitted.length == 3) {
                long ts = Long.parseLong(splitted[0]);
                String ev = splitted[1];
                String fn = splitted[2];

                // On success the split array itself is returned: index 0 holds the timestamp text,
                // 1 the name and 2 the filename. A non-numeric timestamp throws, is caught, and
                // leaves null.
                if (ts != 0 && !ev.isEmpty() && !fn.isEmpty()) {
                    res = splitted;
                }
            }
        }
        catch(Exception ex) {
        }
        return res;
    }
    /**
     * Returns 0 on any failure. On emulator builds (fingerprint starting with "generic") it
     * instead returns local time plus 3000 ms. With getDelay() = 40 and getOffset() = 100, the offset is 100 -
     * 40/2 = 80 and the returned time grows by 20.
     */
    public long getNetworkTime() {
        // These locals shadow the fields. The singleton fields are written only on success, so
        // after a failure, including the emulator path, they keep their earlier values.
        long networkTime = 0;
        try {
            Long clockOffset = 0L;

            TimeInfo response = NtpQuery.queryNtp(NtpEventSync.ntpServer);
            NtpV3Packet ntpMsg = response.getMessage();

            // Offset and delay are filled only by computeDetails. If either is still null, the raw
            // receive timestamp is returned and clockOffset stays 0.
            response.computeDetails();

            networkTime = ntpMsg.getReceiveTimeStamp().getTime();

            Long offset = response.getOffset();
            Long delay = response.getDelay();
            if (delay != null && offset != null) {
                clockOffset = offset - (delay / 2);
                networkTime += delay / 2;
            }
            NtpEventSync.getInstance().clockOffset = clockOffset;
            NtpEventSync.getInstance().networkTime = networkTime;
        }
        catch(Exception ex) {
            Log.e("executeNTPrequest", "EXCEPTION ERROR: socket timeout or protocoll error");
            if (Build.FINGERPRINT.startsWith("generic")) {
                Log.e("executeNTPrequest", "Use current device DateTime because running on emulator :-)");
                networkTime = new Date().getTime() + 3000;
            }
        }
        return networkTime;
    }

    public Uri findSongUri(Context context, String filename) {
        Uri result = null;
        Uri uri = null;
        Cursor cursor = null;

        // Searches the internal volume first, then the external one. The first match wins, and
        // break leaves that cursor open for the close after the loop.
        for(int i=0; i<2; i++) {
            if (i==0) {
                uri = MediaStore.Audio.Media.getContentUri("internal");
            }
            else {
                uri = MediaStore.Audio.Media.getContentUri("external");
            }
            String[] projection = new String[] {
                    MediaStore.Audio.Media._ID,
            };
            String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            // The leading wildcard matches any stored path ending in the filename, e.g. 'song.mp3'
            // matches '/sdcard/Music/song.mp3'.
            String[] selectionArgs = new String[] {
                    "%"+filename
            };
            if (cursor != null) {
                cursor.close(); // the internal volume's cursor, before it is replaced
            }
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if(cursor.moveToFirst()) {
                int id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                result = ContentUris.withAppendedId(uri, cursor.getLong(id));
                break;
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Missing keys fall back to 0 and empty strings, the same no-event state that resetEventState
     * writes.
     */
    public void loadEventState(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        eventTimestamp = settings.getLong("eventTimestamp", 0);
        eventName = settings.getString("eventName", "");
        eventFilename = settings.getString("eventFilename", "");
    }
    public String encodeEventPayload() {
        String result = "";
        String base64Data = "";

        // Reads the singleton's fields, which is the same object as this. Example: timestamp 1000,
        // name Party and file a.mp3 give '1000|Party|a.mp3' before Base64 encoding.
        String rawData = instance.eventTimestamp + "|" + instance.eventName+"|"+instance.eventFilename;
        byte[] data = null;
        try {
            data = rawData.getBytes("UTF-8");
        }catch(UnsupportedEncodingException ex) {
            data = null;
        }
        base64Data = Base64.encodeToString(data, Base64.DEFAULT);
        result = "synsong|" + base64Data;

        return result;
    }

    public void resetEventState(Context context) {
        eventTimestamp = 0;
        eventName = "";
        eventFilename = "";
        saveEventState(context);
    }
	/**
	 * Returns true as soon as any network reports CONNECTED. Returns false when there is no
	 * ConnectivityManager or no network info.
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean res = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}
	
    public void selectNtpServerForLocale(Context context) {
	   String country = context.getResources().getConfiguration().locale.getCountry();
	   String localeName = context.getResources().getConfiguration().locale.getISO3Country();
	   Locale currentLocale = context.getResources().getConfiguration().locale;
	   
	   // Locale.equals compares the whole locale, not just its language or country. So en_AU, for
	   // instance, equals none of these and falls through to the global pool.
	   if (currentLocale.equals(Locale.CANADA) ||
	    	currentLocale.equals(Locale.CANADA_FRENCH) ||
	    	currentLocale.equals(Locale.US)) {
		   NtpEventSync.ntpServer = "north-america.pool.ntp.org";
	   }
	   else if (currentLocale.equals(Locale.UK) ||
		    currentLocale.equals(Locale.ENGLISH) ||
	    	currentLocale.equals(Locale.FRANCE) ||
	    	currentLocale.equals(Locale.FRENCH) ||
	    	currentLocale.equals(Locale.GERMAN) ||
	    	currentLocale.equals(Locale.GERMANY) ||
	    	currentLocale.equals(Locale.ITALIAN) ||
	    	currentLocale.equals(Locale.ITALY)) { 
		   NtpEventSync.ntpServer = "europe.pool.ntp.org";
	   }
	   else if (currentLocale.equals(Locale.CHINA) ||
		   currentLocale.equals(Locale.CHINESE) ||
		   currentLocale.equals(Locale.JAPAN) ||
		   currentLocale.equals(Locale.JAPANESE) ||
		   currentLocale.equals(Locale.KOREA) ||
		   currentLocale.equals(Locale.KOREAN) ||
		   currentLocale.equals(Locale.PRC) ||
		   currentLocale.equals(Locale.TAIWAN) ||
		   currentLocale.equals(Locale.TRADITIONAL_CHINESE) ||
		   currentLocale.equals(Locale.SIMPLIFIED_CHINESE)) { 
		   NtpEventSync.ntpServer = "asia.pool.ntp.org";			
       }
	   else {
		   NtpEventSync.ntpServer = "pool.ntp.org";
	   }
    }
}
