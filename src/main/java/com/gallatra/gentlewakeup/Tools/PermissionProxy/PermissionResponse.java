/*
 * AppCompatActivityWithPermissionProxy forwards each permission result to the latest response it
 * was given.
 */
package com.gallatra.gentlewakeup.Tools.PermissionProxy;

public interface PermissionResponse {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
