/*
 * Receives the outcome of a permission request: granted or denied.
 */
package com.torletro.you.utility.Permission;

public interface PermissionCallback {
    public void onGranted();
    public void onDenied();
}
