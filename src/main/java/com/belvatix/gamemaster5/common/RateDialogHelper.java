/*
 * Decides when to ask for a store rating and shows the dialog. Activity counters in the app's
 * private SharedPreferences file are raised through incrementCounter. showRateDialog checks them
 * against thresholds and the premium state, and does nothing once the rate_complete flag is set.
 * The Rate and No, Thanks buttons set that flag for good. Later zeroes the counters, so every
 * threshold must be reached again.
 */
package com.belvatix.gamemaster5.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

public class RateDialogHelper {
	/**
	 * True only if the flag is unset, premium is active and every counter meets its minimum. For
	 * example, 2 hp, 12 rolls, 2 advantage rolls and 1 round still return false, because rounds is
	 * below 2.
	 */
	private static boolean shouldShowRate() {
		// Don't show if we've already decided we're done
		if (!isRated()) {
			Context context = AppManager.getInstance().getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);
			int hp = prefs.getInt("rate_hp", 0);
			int rolls = prefs.getInt("rate_rolls", 0);
			int advantageRolls = prefs.getInt("rate_roll_advantage", 0);
			int rounds = prefs.getInt("rate_round", 0);

			// Need premium, and we need some activity, more or less
			if (AppManager.hasPremium() && hp >= 2 && rolls >= 10 && advantageRolls >= 2 && rounds >= 2)
				return true;
		}
		return false;
	}

	public static void incrementCounter(String key) {
		Context context = AppManager.getInstance().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		// A missing key starts at 0, so the first call stores 1. apply updates the in-memory value
		// at once and writes to disk asynchronously.
		prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
	}

	private static boolean isRated() {
		Context context = AppManager.getInstance().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		return prefs.getBoolean("rate_complete", false);
	}

	public static void showRateDialog(final Context context) {
		if (shouldShowRate()) {
			new AlertDialog.Builder(context)
					.setTitle("Rate Game Master 5th Edition")
					.setMessage("If you've enjoyed TPK'ing the party using Game Master please help spread the word and " +
							"leave a review. Thanks for your support!")
					.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// If no app can handle the view intent, the exception is only
								// logged and the flag is still set below, so the dialog is not
								// shown again.
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvatix.gamemaster5")));
							} catch (ActivityNotFoundException ex) {
								ex.printStackTrace();
							}
							RateDialogHelper.markRated();
						}
					})
					.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RateDialogHelper.markRated();
						}
					})
					.setNeutralButton("Later", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reset activity counts to wait longer before asking again
							SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
									Context.MODE_PRIVATE);
							// Only the counters are reset here. rate_complete stays false, so the
							// dialog can appear again once all thresholds are met anew.
							prefs.edit().putInt("rate_hp", 0).apply();
							prefs.edit().putInt("rate_rolls", 0).apply();
							prefs.edit().putInt("rate_roll_advantage", 0).apply();
							prefs.edit().putInt("rate_round", 0).apply();
						}
					})
					.create()
					.show();
		}
	}

	private static void saveRatedFlag() {
		Context context = AppManager.getInstance().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		prefs.edit().putBoolean("rate_complete", true).apply();
	}

	/**
	 * Package-visible entry point used by the dialog buttons; it only stores the flag.
	 */
	static void markRated() {
		saveRatedFlag();
	}
}
