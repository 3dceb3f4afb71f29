/*
 * Provides the skeleton of a list screen that subclasses fill in through the abstract hooks.
 * onCreate reads the extras and sets up the toolbar, adapter, search box and add button. It then
 * calls loadItems() before handing getItems() and getEmptyHint() to the adapter, so the list must
 * be ready when loadItems returns. Row binding and taps go from the adapter's listener straight to
 * bindView and onItemClicked, guarded by a launching flag that onResume clears. Back and the up
 * arrow both go through cancel(), which reports RESULT_CANCELED.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

import java.util.ArrayList;

/**
 * Base of the Select* list screens: a toolbar title, a list of rows through CombatantAdapter, an optional
 * search box, an add button and, for multi-select screens, a select menu item (confirmButton).
 * Extras: "SLIDE" slides the screen in and out; "SELECT" marks a step inside a pick flow (back arrow),
 * without it the screen is the start of the flow and shows a close icon.
 * Children are started for a result (10000); their RESULT_OK is handed up the chain.
 */
public abstract class ListBaseActivity extends AppCompatActivity {
    protected Context context;
    protected CombatantAdapter adapter;
    /**
     * This stays null until onCreateOptionsMenu runs and remains null on screens that are not
     * multi-select.
     */
    protected MenuItem confirmButton;

    protected boolean isSelect = false;
    protected boolean slide = false;
    /**
     * Set only when onItemClicked reports that it opened another screen, and cleared again in
     * onResume.
     */
    private boolean launching = false;

    abstract protected ArrayList<?> getItems();
    abstract protected void loadItems();
    abstract protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object);
    // returns true when the click started another screen
    abstract protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object);
    abstract protected SpannableStringBuilder getEmptyHint();
    abstract protected String getScreenTitle();
    abstract protected void onAddClicked(View view);
    abstract protected void onSearchChanged(String text);

    /**
     * Returning false hides the search box, but the text watcher is still attached to it.
     */
    protected boolean isSearchable() { return true; }
    /**
     * Only multi-select screens inflate menu_select; other screens get no menu items from this
     * class.
     */
    protected boolean isMultiSelect() { return false; }
    /**
     * Called right after confirmButton is found, so an override can update the select item as soon
     * as it exists.
     */
    protected void updateActionButton() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        context = this;

        Intent intent = getIntent();
        isSelect = intent.getBooleanExtra("SELECT", false);
        slide = intent.getBooleanExtra("SLIDE", false);
        // The enter animation is set as the screen starts, and cancel() plays the reverse pair on
        // the way out.
        if (slide) overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getScreenTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without SELECT, the up arrow is drawn as a close icon, but a tap still goes through
        // onSupportNavigateUp and cancel().
        if (!isSelect) getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        adapter = new CombatantAdapter(this, new CombatantAdapter.ClickListener() {
            @Override
            public void onItemClick(CombatantAdapter.CombatantViewHolder holder, Object object) {
                // After a click returns true, later taps are ignored until onResume, so a fast
                // double tap cannot open two screens.
                if (!launching) launching = onItemClicked(holder, object);
            }

            @Override
            public void bindViewHolder(CombatantAdapter.CombatantViewHolder holder, Object object) {
                bindView(holder, object);
            }
        });
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        EditText search = findViewById(R.id.search);
        search.setVisibility(isSearchable() ? View.VISIBLE : View.GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit with the whole current text, including an empty string
                // when the box is cleared.
                onSearchChanged(s.toString());
            }
        });

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked(v);
            }
        });

        // The order matters: the items and the hint are read only after loadItems() has run.
        loadItems();
        adapter.update(getItems(), getEmptyHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppManager.setContext(this);
        launching = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMultiSelect()) {
            getMenuInflater().inflate(R.menu.menu_select, menu);
            confirmButton = menu.findItem(R.id.action_select);
            updateActionButton();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that finishes with RESULT_OK ends this screen with RESULT_OK too, whatever the
        // request code, and its data is not passed on. A pick made deep in the flow therefore
        // closes each screen back to the one that started it. A cancelled child leaves this screen
        // open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    protected void cancel() {
        setResult(RESULT_CANCELED);
        finish();
        // The transition is set after finish() so that it replaces the default closing animation.
        if (slide) overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() { cancel(); }

    @Override
    public boolean onSupportNavigateUp() {
        cancel();
        return true;
    }
}
