/*
 * Wraps one activity and the permissions it needs. checkPermission reports whether all of them are
 * already held. handlePermissionResult is meant to be called from the activity's permission
 * callback and shows a toast when the request sent under PERMISSION_REQUEST_CODE comes back
 * refused.
 */
package com.rentevan.tubevideocutter.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.rentevan.tubevideocutter.R;

/**
 * Checks the permissions an activity needs, and tells the user when a request for them
 * (request code 2) comes back refused.
 */
public class PermissionsManager {

    /**
     * The activity must request with this code, or handlePermissionResult ignores the answer.
     */
    public static final int PERMISSION_REQUEST_CODE = 2;

    private Activity activity;
    private String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Returns false at the first permission not granted; an empty permission array yields true.
     */
    public boolean checkPermission() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // Results for other request codes are left to the caller.
        if (requestCode != PERMISSION_REQUEST_CODE)
            return;
        // An empty result means the request was cancelled, which counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        if (!granted)
            Toast.makeText(activity, R.string.permission_refused, Toast.LENGTH_LONG).show();
    }
}
