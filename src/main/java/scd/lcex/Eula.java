/*
 * Shows the license text from the EULA asset in a dialog until the user accepts it, and stores
 * acceptance in private shared preferences. When acceptance is already stored, show starts the
 * main screen's logcat at once and returns true. Otherwise it returns false and leaves that call
 * to accept. Refusing or cancelling the dialog finishes the activity. The activity is kept in a
 * static field for the accept callback and must be an ActivityMain, since it is cast to one.
 */
package scd.lcex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class Eula {

	private static final String PREFERENCES_EULA = "lcex_preferences";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String ASSET_EULA = "EULA";

	/**
	 * Set on each show call and read by accept after the user answers.
	 */
	private static Activity cActivity;

	// ---------------------------------------------------------------- SHOW //

	@SuppressLint("CommitPrefEdits")
	static boolean show(final Activity activity) {
		boolean result = false;
		cActivity = activity;
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// A missing key counts as not accepted, so a first run always shows the dialog.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(activity);
			builder.setTitle("Logcat Extreme License");
			// Cancelable, so Back closes the dialog, which the cancel listener treats as a
			// refusal.
			builder.setCancelable(true);
			builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
				}
			});
			builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});
			builder.setMessage(readEula(activity));
			builder.create().show();
		} else {
			((ActivityMain)cActivity).setLogcat();
			result = true;
		}
		return result;
	}

	// --------------------------------------------------------------- ACCEPT //

	private static void accept(SharedPreferences preferences) {
		// commit writes synchronously, so the flag is stored before the logcat starts.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
		((ActivityMain)cActivity).setLogcat();
	}

	// --------------------------------------------------------------- REFUSE //

	private static void refuse(Activity activity) {
		activity.finish();
	}

	// ------------------------------------------------------------ READ EULA //

	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		CharSequence result = "";
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			result = buffer;
		} catch (IOException e) {
			// Do nothing
		} finally {
			// Runs whether reading succeeded or not; in is still null if the asset never opened.
			closeStream(in);
		}
		// Empty if opening or reading the asset fails, since result is only set after the whole
		// file is read.
		return result;
	}

	// --------------------------------------------------------- CLOSE STREAM //

	private static void closeStream(Closeable aStream) {
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
	}

}
