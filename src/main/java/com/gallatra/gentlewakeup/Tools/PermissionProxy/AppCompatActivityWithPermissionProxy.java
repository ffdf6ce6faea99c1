package com.gallatra.gentlewakeup.Tools.PermissionProxy;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * An AppCompatActivity that asks for permissions on behalf of others, as BaseSettingsActivity
 * does for the settings screens.
 */
public class AppCompatActivityWithPermissionProxy extends AppCompatActivity implements PermissionRequester {
    PermissionResponse mPermissionResponse;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionResponse permissionResponse) {
        // Only the latest response is kept, as in BaseSettingsActivity.
        mPermissionResponse = permissionResponse;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionResponse != null)
            mPermissionResponse.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
