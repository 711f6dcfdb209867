/*
 * Stand-in for com.gun0912.tedpermission.PermissionListener (TedPermission 2.x), written from the
 * calls this app makes, because the library is not served by the package registries.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
