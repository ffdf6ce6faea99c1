package com.gallatra.gentlewakeup.Tools.PermissionProxy;

/**
 * Something that can ask the user for permissions and hand the answer to the given response.
 */
public interface PermissionRequester {
    void requestPermissions(String[] permissions, int requestCode, PermissionResponse permissionResponse);
}
