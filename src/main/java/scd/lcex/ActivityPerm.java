/*
 * Asks for storage read and write access as soon as it is created, and closes itself once the user
 * answers. A grant is reported to the rest of the app by a local broadcast with action
 * lc_start_rec. A denial first shows an error dialog, and both its OK button and cancelling it
 * finish the activity. Tapping the root layout finishes it early.
 */
package scd.lcex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

public class ActivityPerm extends Activity {

	/**
	 * Echoed back in onRequestPermissionsResult to tie the answer to this request.
	 */
	private static final int PERMISSION_REQUEST_CODE_STORAGE_RW = 40;
	
	// ------------------------------------------------------------ ON CREATE //
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_perm);
        // Tapping anywhere on the layout closes the screen without waiting for the answer.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				finish();
			}
		});
        // Runs on every creation, including recreation after a configuration change.
        requestStoragePermissions();
    }
    
    // ----------------------------------------- REQUEST STORAGE PERMISSIONS //
    
    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermissions() {
    	// Both permissions go in one request; the answer arrives in onRequestPermissionsResult
    	// with the code above.
    	ActivityCompat.requestPermissions(ActivityPerm.this,
				new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						PERMISSION_REQUEST_CODE_STORAGE_RW);
    }
    
    // ---------------------------------------- ON REQUEST PERMISSION RESULT //
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result, the read permission, is tested; an empty array, which the
		// platform gives when the request is interrupted, counts as denied.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case PERMISSION_REQUEST_CODE_STORAGE_RW : {
				CustomDialog mDialog = new CustomDialog(this, CustomDialog.MODE_DEFAULT);
				mDialog.setTitle(R.string.error_title);
				mDialog.setMessage(getResources().getString(R.string.error_noaccess));
				// Cancelable, so Back closes the dialog, which runs the cancel listener and
				// finishes the activity.
				mDialog.setCancelable(true);
				mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
				mDialog.show();
			} break;
			}
		} else {
			switch (requestCode) {
			case PERMISSION_REQUEST_CODE_STORAGE_RW : {
				// Received by whatever registered for lc_start_rec with LocalBroadcastManager; no
				// data is attached.
				sendLocalBroadcast("lc_start_rec", null);
				finish();
			} break;
			}
		}
	}
	
	// ---------------------------------------------- SEND LOCAL BROADCAST //
	
    public void sendLocalBroadcast(String aEvent, String aData) {
		// The action is always lc_start_rec; the data goes under the scd.lcex.local_broadcast_data
		// extra, and the broadcast stays inside the app's process.
		Intent result = new Intent("lc_start_rec");
		result.putExtra("scd.lcex.local_broadcast_data", aData);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
    
}
