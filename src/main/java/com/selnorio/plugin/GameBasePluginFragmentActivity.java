/*
 * A base FragmentActivity that, while mFrom is 0, checks on every resume that write-storage and
 * phone-state permissions are granted. If either is missing it shows a dialog that offers to exit
 * or to request both.
 */
package com.selnorio.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.selnorio.plugin.utils.GameLog;

public class GameBasePluginFragmentActivity extends FragmentActivity{

	private static final String TAG = "DLBasePluginFragmentActivity";
	/**
	 * 0 marks the internal case. onCreate logs it as FROM_INTERNAL, and onResume runs its
	 * permission check only for this value.
	 */
	protected int mFrom = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameLog.log_d(TAG+" onCreate: from= "+((mFrom == 0) ? "DLConstants.FROM_INTERNAL" : "FROM_EXTERNAL"));
	}

	@Override
	public void onResume() {
		if (mFrom == 0) {
			super.onResume();
			// Ask the user to grant or exit when storage or phone-state permission is missing
			int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int hasReadPhonePermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE);
			// Either permission missing is enough to show the dialog, and since the check runs on
			// each resume the dialog can appear again after the user comes back from the system
			// permission prompt.
			if(hasWriteStoragePermission !=PackageManager.PERMISSION_GRANTED||
					hasReadPhonePermission !=PackageManager.PERMISSION_GRANTED)
			{
				final Activity activity = this;
				new AlertDialog.Builder(this)
						.setMessage("No permission,exit")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();

							}
						})
						.setNegativeButton("Open permission",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Asks for both permissions together under request code
										// 110, which identifies this request in the permission
										// result callback.
										ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
												Manifest.permission.READ_PHONE_STATE}, 110);
									}

								}).create().show();
			}
		}

	}

}
