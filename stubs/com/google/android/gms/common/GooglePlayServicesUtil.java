// Stand-in for Play services' availability check: reports resultCode, SUCCESS unless a run sets
// another code (2 asks for an update).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** Code returned by isGooglePlayServicesAvailable. */
	public static int resultCode = ConnectionResult.SUCCESS;

	/**
	 * Ignores the device and returns resultCode, unlike Play services, which checks the installed
	 * services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return resultCode;
	}

	/** Missing (1), outdated (2) or disabled (3) services can be fixed by the user. */
	public static boolean isUserRecoverableError(int code) {
		return code >= 1 && code <= 3;
	}

	public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Play services error " + code).create();
	}
}
