/*
 * Manages the device's GCM registration id through static state shared by a lazily created
 * instance. Construction loads the stored id and registers when none is usable. checkPlayServices
 * must succeed before any registration is attempted, because registerGCM does nothing until it
 * sets the availability flag. Ids are saved in shared preferences together with the app version
 * code, and a saved id from another version counts as missing.
 */
package br.art.iai.mymotoboy.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import br.art.iai.mymotoboy.AtualizarGooglePlayServicesActivity;
import br.art.iai.mymotoboy.LoginActivity;
import br.art.iai.mymotoboy.MainActivity;
import br.art.iai.mymotoboy.util.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class SrvGCM {
	/**
	 * Set by each constructor call; the preference helpers and registerGCM read this instead of a
	 * passed context.
	 */
	private static Context sAppContext;
	private static GoogleCloudMessaging sGcm;
	static final String TAG = "GCM_mymotoboy";
	//Qdo a versao do app muda o token do GCM deve der gerado novamente!!!!
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Result of the latest checkPlayServices call, reused by displayGCMErrMsg to build its dialog.
	 */
	private static int sResultCode;
	public static SrvGCM sSharedInstance = null;
	
	
	/**
	 * Only checkPlayServices sets this; while false, registerGCM returns the current id without
	 * contacting GCM.
	 */
	public static boolean sGooglePlayAvailable = false;
	public static String sRegDevId = "";
	
	//Singleton pos-construtor
	private SrvGCM(Context context){
		sAppContext = context;
		try {
			sGcm = GoogleCloudMessaging.getInstance(sAppContext);
			sRegDevId = getRegistrationId(sAppContext);
			if (sRegDevId == ""){
				registerGCM();
			}
		} catch (Exception e) {
			Log.e(TAG, "Problem to get the GCM token");
		}
	}

	public static SrvGCM get(Context c){
		if (sSharedInstance == null){
			// The application context is kept, not the caller's context, so the static field
			// outlives any activity.
			sSharedInstance = new SrvGCM(c.getApplicationContext());
		}
		return sSharedInstance;
	}
	
	public static boolean checkPlayServices(Activity act) {
	    
		boolean result = false;
		
		// Any code other than SUCCESS takes the failure branch, and the result stays false.
		sResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act.getApplicationContext());
	    if (sResultCode != ConnectionResult.SUCCESS) {
	        if (!GooglePlayServicesUtil.isUserRecoverableError(sResultCode)) {
	            Log.e(TAG, "This device is not supported.");
	        }
	        
	        // A Play Services update is required: the login screen is closed, and the update
	        // screen is launched from MainActivity's current instance, which must therefore exist.
	        if (sResultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){//PLEASE UPDATE YOUR PLAY SERVICES!!!!!!
	        	
	        	LoginActivity.googlePlayServices = false;
	        	
	        	try{
	        		if (LoginActivity.thisInstance != null)
	        			LoginActivity.thisInstance.finish();
	        	}catch(Exception ex){}
	        	
	        	MainActivity.currentInstace.startActivity(new Intent(MainActivity.currentInstace, AtualizarGooglePlayServicesActivity.class));
	        	
	        } else {
	        	// Every other failure code only marks GCM unavailable, which stops later
	        	// registration attempts.
	        	Log.e(TAG, "Running in debug mode! No GCM available!!!!");
	        	sGooglePlayAvailable = false;
	        	
	        }
	        
	    } else {
	    	result = true;
	    	sGooglePlayAvailable = true;
	    }
	    
		return result;
	}

	public static void displayGCMErrMsg(Activity act){
		Log.e(TAG, "error reporting GCM error.");
		try{
			// The request code is passed so a resolution started from the dialog reports back to
			// the activity under it; any failure to show the dialog is ignored.
			GooglePlayServicesUtil.getErrorDialog(sResultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();			
		}catch(Exception ex){}
	}
	
	private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // Storing the version code alongside the id lets getRegistrationId discard the id after an
        // app update.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
	
	public static int counter = 0;
	
	private static String getRegistrationId(Context context) {
        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing id bumps a static counter, and every tenth miss (counter 10, 20, ...) retries
        // registration from here.
        if ("".equals(registrationId)) {
        	counter++;
        	if ((counter % 10) == 0){
        		Log.d(TAG, "Reregister.");
        		registerGCM();
        	}
            Log.d(TAG, "Registration not found."+counter);
            registrationId = "";
        } else {
            // The default of Integer.MIN_VALUE stands for no saved version; whenever the saved
            // version code differs from the installed one, the id is treated as absent.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }
	
	public static String registerGCM() {	
		if (sGooglePlayAvailable){
			try { 
				if (sGcm == null){
					sGcm = GoogleCloudMessaging.getInstance(sAppContext);
				}
				// register contacts GCM over the network and blocks until it replies; on success
				// the new id is saved.
				sRegDevId = sGcm.register(SENDER_ID);
				// Save the regid - no need to register again. 
				SrvGCM.storeRegistrationId(SrvGCM.sAppContext, sRegDevId);
			} catch (IOException ex) {
				Log.e(TAG,"Error :" + ex.getMessage());
				// On failure "" is returned, while sRegDevId keeps its previous value.
				return "";
			}
		}
		return sRegDevId;
	}
	
	private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	private static SharedPreferences getGcmPreferences(Context context) {
	    return sAppContext.getSharedPreferences(Util.SHARED_PREFERENCES_APP,
	            Context.MODE_PRIVATE);
	}

	public static String getsRegDevId() {
		// Returns "" instead of null, so callers always get a string.
		if (sRegDevId == null)
			return "";
		
		return sRegDevId;
	}
	
	public static String getsRegDevId(Context c) {
		// Builds a new instance each time, outside the shared singleton, so the stored id is
		// re-read (and registration possibly retried) on every call.
		new SrvGCM(c);
		return sRegDevId;
	}
	
}
