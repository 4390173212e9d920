/*
 * Receives the outcome of a runtime permission request.
 */
package com.mimevel.mvp.screen;

public interface PermissionResultListener {
    void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    );
}
