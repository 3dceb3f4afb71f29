/*
 * Gives editor screens a shared base. It reads mode flags from the launching intent, sets up the
 * toolbar and drives the subclass hooks. onCreate restores any saved state before initViews() and
 * updateViews(), and onResume refreshes the views again. Back and Up both go through
 * confirmDiscard(), which cancels in select mode, asks before discarding a new item, and otherwise
 * saves. Saving validates, writes the shared campaign to the database and finishes with RESULT_OK,
 * or shows an alert when validation fails.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

public abstract class EditorActivity extends AppCompatActivity {
	protected Context baseContext = null;

	protected boolean isCreate = false;
	protected boolean isSelect = false;
	protected boolean isCompendium = false;
	protected boolean slideIn = false;
	protected boolean slideOut = false;
	protected boolean promptAdd = false;
	/**
	 * Filled in onCreate from the TITLE extra or defaultTitle(), and used in the toolbar and the
	 * alert texts.
	 */
	protected String title = "";
	protected String missingFieldMessage = "Please fill in the required content";

	abstract protected String defaultTitle();
    abstract protected int getLayoutId();
	abstract protected void initViews();
	abstract protected void updateViews();
	protected void saveState(Bundle state) {}
	protected void restoreState(Bundle state) {}

	/**
	 * Called with true before an explicit save and with false before refreshing or saving state. A
	 * true result lets save() write the campaign.
	 */
	abstract protected boolean validate(boolean fullValidation);

	/**
	 * Does nothing when no view has focus. Otherwise it clears focus and hides the soft keyboard
	 * using that view's window token.
	 */
	public void hideKeyboard() {
		View viewForFocus = this.getCurrentFocus();
		if (viewForFocus != null){
			viewForFocus.clearFocus();
			InputMethodManager inputManager = (InputMethodManager)
					getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(
						viewForFocus.getWindowToken(), 0);
			}

		}
	}

	/**
	 * The keyboard is hidden before finishing so it does not stay on screen over the previous
	 * activity.
	 */
	protected void finishWithResult(int result) {
		hideKeyboard();
		setResult(result);
		finish();
	}

	protected void confirmDiscard() {
		if (isSelect) {
			finishWithResult(RESULT_CANCELED);
			// Set after finish() so that the slide-out animation replaces the default exit
			// transition.
			if (slideOut) overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		} else if (isCreate) {
			// Inside this branch isCreate is true, so a title of "Monster" gives "Are you sure you
			// want to discard this monster?".
			String message = "Are you sure you want to discard " + ((isCreate) ? ("this " + title.toLowerCase()) : "your changes") + "?";
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(message)
					.setPositiveButton("Keep Editing", null)
					.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
						// Only Discard finishes the activity; Keep Editing closes the dialog and
						// leaves the editor open.
						public void onClick(DialogInterface dialog, int whichButton) { finishWithResult(RESULT_CANCELED); }
					})
					.create()
					.show();
		} else {
			// save the changes without prompting
			save(true);
		}
	}

	protected void save(final boolean animate) {
		if (this.validate(true)) {
			// The whole campaign is saved, not just the edited item, and only after full
			// validation passes.
			AppManager.getDatabase().saveCampaign(AppManager.campaign, false);
			if (promptAdd) {
				finishAfterPrompt(new Runnable() {
					@Override
					public void run() {
                        finishWithResult(RESULT_OK);
					}
				});
			} else {
				finishWithResult(RESULT_OK);
				if (animate && slideOut) overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle("Invalid " + title)
					.setMessage(missingFieldMessage)
					.setPositiveButton("Keep Editing", null)
					.create()
					.show();
		}
	}

	/**
	 * Subclasses can override this to prompt before finishing and then run onComplete. This
	 * version finishes with RESULT_OK directly.
	 */
	protected void finishAfterPrompt(final Runnable onComplete) {
		finishWithResult(RESULT_OK);
	}

	protected void refreshAfterSave(boolean deepRefresh) {
		// A deep refresh runs lenient validation before redrawing the views.
		if (deepRefresh) validate(false);
		updateViews();
	}

	public void onBackPressed() { confirmDiscard(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

		final Intent launchIntent = getIntent();
		// Each flag defaults to false when its extra is absent.
		isCreate = launchIntent.getBooleanExtra("CREATE", false);
		isSelect = launchIntent.getBooleanExtra("SELECT", false);
		isCompendium = launchIntent.getBooleanExtra("COMPENDIUM", false);
		slideIn = launchIntent.getBooleanExtra("SLIDE_IN", false);
		slideOut = launchIntent.getBooleanExtra("SLIDE_OUT", false);
		promptAdd = launchIntent.getBooleanExtra("PROMPT_ADD", false);
        title = launchIntent.hasExtra("TITLE") ? launchIntent.getStringExtra("TITLE") : defaultTitle();
		baseContext = getBaseContext();

		// SLIDE is shorthand that turns on both the slide-in and slide-out animations.
		if (launchIntent.getBooleanExtra("SLIDE", false)) {
			slideIn = true;
			slideOut = true;
		}

		if (slideIn) {
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A new item shows a close icon instead of the back arrow, unless the screen is in select
        // mode.
        if (isCreate && !isSelect) getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // Restored before initViews() so subclasses can build their views from the restored state.
        if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		initViews();
		updateViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The activity registers itself with AppManager on every resume, and the views are redrawn
		// to pick up changes made while it was paused.
		AppManager.setContext(this);
        updateViews();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save menu only appears when creating or selecting. Otherwise leaving the screen
		// saves through confirmDiscard().
		if (isCreate || isSelect) getMenuInflater().inflate(R.menu.menu_edit_add, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Store the current data in the database
        validate(false);
        AppManager.getDatabase().saveCampaign(AppManager.campaign, false);
        AppManager.getDatabase().commit();

        if (outState != null) {
			saveState(outState);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == R.id.action_save) {
			save(false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// The keyboard is hidden before every child activity starts.
		hideKeyboard();

		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onSupportNavigateUp() {
		confirmDiscard();
		return true;
	}
}
