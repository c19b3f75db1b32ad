/*
 * Cordova plugin that wipes the app's private data directory, can restart the app, and asks for
 * microphone or phone-call permission when the web layer requests it. initialize reads the
 * package's last update time and wipes data only if that time is within two minutes of now.
 * execute maps three action strings either to the wipe-and-restart path or to one of the two
 * permission requests. Deletion walks the data directory recursively through deleteDir, and the
 * restart depends on an alarm being scheduled before the process exits.
 */
package com.elnebex.androidutils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidUtils extends CordovaPlugin {

    private static String TAG = "AndroidUtils";
    
    private static final String REQUEST_MICROPHONE = android.Manifest.permission.RECORD_AUDIO;
    private static final String REQUEST_PHONE_CALL = android.Manifest.permission.CALL_PHONE;

    // Prepare the various permission codes
    private final int PERMISSIONS_CODE_MICROPHONE = 1;
    private final int PERMISSIONS_CODE_PHONECALL = 2;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Running Android Utils plugin");

        // This runs on every plugin initialization. An install or update less than two minutes old
        // triggers a wipe, so the first launch after an update starts without the previous data
        // files.
        if(this.shouldCleanUserData()){
            // Do android specific user data cleaning
            cleanUserData();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // No branch reads args or replies through callbackContext. Returning true only tells
        // Cordova the action was recognised, while returning false for any other string makes
        // Cordova report an invalid action.
        if ("clearUserData".equals(action)) {
            Log.d(TAG, "clearing user data [java]");
            // Wiping has to come before restartApp, because restartApp ends the process with
            // System.exit and nothing after it runs.
            cleanUserData();
            restartApp();
            return true;
        } else if("askMicPermission".equals(action)){
            Log.d(TAG, "Checking microphone permission");
            askForMicrophonePermission();
            return true;
        } else if("askPhoneCallPermission".equals(action)){
            Log.d(TAG, "Checking phone call permission");
            askForPhoneCallPermission();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Schedules the activity to be relaunched by the system one second from now, then kills the
     * current process. The alarm is set first because no code in this process runs after
     * System.exit. FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request
     * code, so the fresh intent is the one delivered.
     */
    private void restartApp(){
        Intent originalIntent = new Intent(getApplicationContext(), cordova.getActivity().getClass());
        PendingIntent intent = PendingIntent.getActivity(
            getApplicationContext(),
            123456,
            originalIntent,
            PendingIntent.FLAG_CANCEL_CURRENT );

        AlarmManager manager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        int oneSecond = 1000;
        // RTC uses wall-clock time and does not wake the device, so if the device is asleep the
        // relaunch waits until it next wakes.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + oneSecond, intent);
        System.exit(0);
    }

    private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    private void cleanUserData(){
        File cacheDirectory = getApplicationContext().getCacheDir();    
        // The parent of the cache directory is the app's private data directory, which holds the
        // cache alongside the other per-app folders, so every entry in it is a wipe target.
        File applicationDirectory = new File(cacheDirectory.getParent());
        Log.d(TAG, "Cleaning User Data");
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                // The entry named lib is kept, and every other top-level entry, files and folders
                // alike, is deleted.
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + fileName + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first, removing each child before its directory, because File.delete fails on
     * a non-empty directory. The first failing child stops the walk and returns false, leaving the
     * remaining entries in place. A plain file skips the loop and is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    private boolean shouldCleanUserData(){
        long lastUpdatedTime = lastUpdateTime();
        long updatedHowLongAgo = System.currentTimeMillis() - lastUpdatedTime;
        // Math.abs also accepts an update time slightly in the future. Example: an update 90
        // seconds ago gives 90000 < 120000, so the result is true. When lastUpdateTime returns 0,
        // the difference is the whole epoch time and the result is false.
        return Math.abs(updatedHowLongAgo) < 1000*60*2; // 2 Minutes
    }

    /*
     * Returns the time the app was last updated, or 0 if it cannot be determined
     */
    private long lastUpdateTime() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String thePackageName = getApplicationContext().getPackageName();
        long lastUpdateTime = 0;
        try {
            // Flags 0 asks only for the basic PackageInfo, which already carries lastUpdateTime in
            // milliseconds since the epoch.
            PackageInfo packageInfo = packageManager.getPackageInfo(thePackageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
            Date time = new Date(lastUpdateTime);
            Log.d(TAG, "Last update time: " + time);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }


    /*
    -----------------------------------------------------------------
    -------------------------PERMISSIONS-----------------------------
    -----------------------------------------------------------------
    */

    private void askForMicrophonePermission(){
        // The check runs on Cordova's background thread pool. If the permission is already granted
        // nothing happens; otherwise the system dialog is requested with code 1.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(cordova.getContext(),
                        android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted
                    ActivityCompat.requestPermissions(cordova.getActivity(),
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_CODE_MICROPHONE);
                }
            }
        });
        
    }
    
    private void askForPhoneCallPermission(){
        // Same pattern as the microphone request, using CALL_PHONE and request code 2 so the
        // activity's result callback can tell the two requests apart.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // If permission has not been granted, request permission
                if (ContextCompat.checkSelfPermission(cordova.getContext(), android.Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Request missing phone permission
                    ActivityCompat.requestPermissions(cordova.getActivity(),
                            new String[]{android.Manifest.permission.CALL_PHONE},
                            PERMISSIONS_CODE_PHONECALL);
                }
            }
        });
    }
    
}
