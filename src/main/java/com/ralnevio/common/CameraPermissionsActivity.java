package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for the camera permission when it is missing, then starts the activity class given in the
 * "camActivityType" extra with "cameraID", "PermissionGranted" and "AnyCameraAvailable", and
 * finishes. The started screen decides what a refused permission or a missing camera means.
 */
public class CameraPermissionsActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera(true);
        } else if (savedInstanceState == null) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            startCamera(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void startCamera(boolean permissionGranted) {
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra("camActivityType"));
        intent.putExtra("cameraID", getIntent().getIntExtra("cameraID", -1));
        intent.putExtra("PermissionGranted", permissionGranted);
        intent.putExtra("AnyCameraAvailable", getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || Camera.getNumberOfCameras() > 0);
        startActivity(intent);
        finish();
    }
}
