/*
 * Shows a preference screen whose six switches read and write app options held by AppManager. The
 * activity puts a SettingsFragment in its content area and sets up an action bar with an up arrow.
 * The fragment seeds each switch from the stored option when created and, on each click, writes
 * the switch's new state back. Back and up both end with RESULT_OK, and onResume hands AppManager
 * this activity as its context.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AppCompatActivity;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

/**
 * The settings for this app. We alter stored values with this - and all frontend features
 * grab those stored values in their functionality.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Uses the framework PreferenceFragment, which is why the activity adds it through
     * getFragmentManager rather than the support manager.
     */
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Keeps the dark-mode notice to once per fragment instance; a new fragment, as created on
         * each activity onCreate, shows it again.
         */
        private Boolean dialogPending = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be loaded before the findPreference calls below, or they find
            // nothing and setChecked fails on null.
            addPreferencesFromResource(R.xml.settings);

            SwitchPreference mode = (SwitchPreference) findPreference("settings_dark");
            // Switch state is taken from AppManager rather than the preference's own saved value
            // each time the screen opens.
            mode.setChecked(AppManager.getOption(AppManager.Option.DARK_MODE));
            mode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The switch has already toggled when this listener runs, so isChecked is the
                    // new value to store.
                    AppManager.setOption(AppManager.Option.DARK_MODE, ((SwitchPreference) preference).isChecked());
                    if (dialogPending) {
                        dialogPending = false;
                        // The dialog is built on AppManager's context, not the fragment's
                        // activity.
                        new AlertDialog.Builder(AppManager.getAppContext())
                                .setMessage("To have this change take effect you must return to the main menu")
                                .setPositiveButton("Got It", null)
                                .show();
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            // The remaining switches follow the same read-then-write pattern with no notice.
            SwitchPreference easy = (SwitchPreference) findPreference("settings_easy");
            easy.setChecked(AppManager.getOption(AppManager.Option.EASY_MODE));
            easy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppManager.setOption(AppManager.Option.EASY_MODE, ((SwitchPreference) preference).isChecked());
                    return true;
                }
            });

            SwitchPreference autoRoll = (SwitchPreference) findPreference("settings_auto_roll");
            autoRoll.setChecked(AppManager.getOption(AppManager.Option.AUTO_ROLL));
            autoRoll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppManager.setOption(AppManager.Option.AUTO_ROLL, ((SwitchPreference) preference).isChecked());
                    return true;
                }
            });

            SwitchPreference autoRecharge = (SwitchPreference) findPreference("settings_auto_recharge");
            autoRecharge.setChecked(AppManager.getOption(AppManager.Option.AUTO_RECHARGE));
            autoRecharge.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppManager.setOption(AppManager.Option.AUTO_RECHARGE, ((SwitchPreference) preference).isChecked());
                    return true;
                }
            });

            SwitchPreference groupCreatures = (SwitchPreference) findPreference("settings_group_creatures");
            groupCreatures.setChecked(AppManager.getOption(AppManager.Option.GROUP_CREATURES));
            groupCreatures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppManager.setOption(AppManager.Option.GROUP_CREATURES, ((SwitchPreference) preference).isChecked());
                    return true;
                }
            });

            SwitchPreference sfx = (SwitchPreference) findPreference("settings_sfx");
            sfx.setChecked((AppManager.getOption(AppManager.Option.SFX)));
            sfx.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppManager.setOption(AppManager.Option.SFX, ((SwitchPreference) preference).isChecked());
                    return true;
                }
            });

        }
    }

    /**
     * Handle us just hitting the back button.
     */
    @Override
    public void onBackPressed() {
        // The result is OK whether or not any option changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate replaces the content with a fresh fragment, which also resets
        // dialogPending.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        getSupportActionBar().setTitle(R.string.action_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning here from another screen hands AppManager this
        // activity again.
        AppManager.setContext(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through the same path as back, so both finish with RESULT_OK.
        onBackPressed();
        return true;
    }
}
