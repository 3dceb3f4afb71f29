/*
 * Runs the start screen that lists every campaign in the shared database. From it the user opens,
 * edits, copies, deletes and reorders campaigns, and reaches backup, compendium and settings
 * actions. The chosen campaign reaches other screens through static AppManager state rather than
 * intent extras: each path sets the current campaign, then starts an activity with a request code.
 * onActivityResult uses that code to keep, open or drop the campaign. CampaignAdapter reads the
 * database list on every bind, so each change to that list needs a notify call or refreshMenu. Two
 * AsyncTasks write and read backup files off the UI thread while a spinner covers the screen and
 * touches are blocked.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.RateDialogHelper;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.belvatix.gamemaster5.util.ItemTouchCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

public class MenuActivity extends AppCompatActivity {

    /**
     * Floating add button. refreshMenu replaces its icon and click listener on each call,
     * switching it between creating a campaign and opening the upgrade dialog.
     */
    FloatingActionButton addButton;

    /**
     * Set to the most recently created activity in onCreate. The copy action in the row menu reads
     * it to find an activity for the upgrade dialog.
     */
    private static MenuActivity instance;
    public static MenuActivity getInstance() {
        return instance;
    }

    /**
     * Created in onCreate and null before then, which is why refreshMenu checks it before
     * notifying.
     */
    private CampaignAdapter campaignAdapter;

    /**
     * Builds a copy with the Campaign copy constructor, adds it to the database at once and makes
     * it current, then opens the editor in create mode under request 3002. The copy stays in the
     * list only if the editor returns RESULT_OK. On RESULT_CANCELED, onActivityResult removes it
     * again.
     */
    public void copyCampaign(Campaign campaign) {
        Campaign newCampaign = new Campaign(campaign);
        newCampaign.imported = true;
        AppManager.setCampaign(newCampaign);
        AppManager.setInCompendium(false);
        DataStore db = AppManager.getDatabase();
        db.campaigns.add(newCampaign);
        Intent intent = new Intent(this, EditCampaignActivity.class);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 3002);
    }

    /**
     * Redraws the whole list, then rebuilds the add button. The icon is a plus when premium is
     * held or the campaign count is below AppManager.startIndex, and a cart otherwise. The click
     * handler tests the same condition again when tapped, so a count that changed since this
     * refresh still gets the right action.
     */
    public void refreshMenu() {
        if (campaignAdapter != null) {
            campaignAdapter.notifyDataSetChanged();
        }
        final boolean addMode =
                AppManager.hasPremium() || AppManager.getDatabase().campaigns.size() < AppManager.startIndex;

        addButton.setImageResource(addMode ? R.drawable.ic_add_white_24dp :
                R.drawable.ic_shopping_cart_white_24dp);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppManager.hasPremium() || AppManager.getDatabase().campaigns.size() < AppManager.startIndex) {
                    // Clearing the listener stops a second quick tap from adding a second blank
                    // campaign before the editor opens. The refreshMenu call in onResume installs
                    // it again.
                    view.setOnClickListener(null);
                    createCampaign(view);                }
                else {
                    AppManager.getInstance().showUpgradeDialog(MenuActivity.this);
                }
            }
        });
    }

    /**
     * Makes a new campaign holding one player character, flagged nameOnly and ally. It adds the
     * campaign to the database and makes it current before the editor opens with the SELECT and
     * CREATE extras under request 3000. As with copies, onActivityResult keeps it on RESULT_OK and
     * removes it on RESULT_CANCELED.
     */
    public void createCampaign(View view) {
        Monster character = new Monster();
        character.nameOnly = character.ally = Boolean.TRUE;

        Campaign campaign = new Campaign();
        campaign.imported = true;
        campaign.playerCharacters.add(character);

        AppManager.setCampaign(campaign);
        AppManager.getDatabase().campaigns.add(campaign);

        Intent intent = new Intent(MenuActivity.this, EditCampaignActivity.class);
        intent.putExtra("SELECT", true);
        intent.putExtra("CREATE", true);
        startActivityForResult(intent, 3000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 3000 (new campaign) and 3002 (copy) share handling. Both left an
        // unconfirmed campaign in the database list and in AppManager.campaign.
        if (requestCode == 3000 || requestCode == 3002) {
            if (resultCode == RESULT_OK) {
                // The new or copied campaign was accepted: open it
                Campaign campaign = AppManager.campaign;

                // The campaign is held in a local so it can be set current again after clearState.
                // Its adventures and combatants are linked first.
                campaign.linkAdventures();
                campaign.relinkCombatants();

                campaign.imported = Boolean.TRUE;

                // Clears shared state, restores this campaign as current outside the compendium
                // and resets it. It then refreshes the list so the accepted campaign shows, and
                // opens the campaign screen under 3001.
                AppManager.clearState();
                AppManager.setCampaign(campaign);
                AppManager.setInCompendium(false);

                AppManager.resetCampaign();
                refreshMenu();

                Intent intent = new Intent(MenuActivity.this, CampaignActivity.class);
                startActivityForResult(intent, 3001);

            } else if (resultCode == RESULT_CANCELED) {
                // The new or copied campaign was discarded
                AppManager.getDatabase().campaigns.remove(AppManager.campaign);
                AppManager.clearState();
            }
        } else {
            // Every other result clears shared state first. A return from a campaign (3001, any
            // result code) also resets the campaign and calls the rate dialog helper. A chosen
            // backup (1000 with RESULT_OK) starts a load. The compendium result (100) needs
            // nothing more.
            AppManager.clearState();
            if (requestCode == 3001) {
                // Returning from a campaign
                AppManager.resetCampaign();

                RateDialogHelper.showRateDialog(this);

            } else if (requestCode == 1000 && resultCode == RESULT_OK) {
                // A backup file was chosen to load
                new LoadBackupTask(this).execute(data.getData());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Published here so nested listeners can reach this activity through getInstance.
        instance = this;

        // Registers the purchase listener only when AppManager already has an instance.
        if (AppManager.getInstance() != null) {
            AppManager.getInstance().registerAmazonListener(getApplicationContext());
        }

        addButton = findViewById(R.id.button_add);

        final boolean isTablet = AppManager.isTablet();
        final boolean isLandscape = AppManager.isLandscape();
        // Landscape scrolls campaigns horizontally and portrait vertically. Both branches build
        // the same manager, so tablet status does not change the direction.
        final LinearLayoutManager manager = isTablet ?
                new LinearLayoutManager(MenuActivity.this, isLandscape ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false) :
                new LinearLayoutManager(MenuActivity.this, isLandscape ?  RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false);

        campaignAdapter = new CampaignAdapter(this);

        RecyclerView grid = findViewById(R.id.campaigns_grid);
        grid.setLayoutManager(manager);
        grid.setAdapter(campaignAdapter);
        // Adds the box gap before the first card only, on the leading edge of the scroll
        // direction: left in landscape, top in portrait. Later cards get no offset from this
        // decoration.
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    // Apply the top/left padding only to the first item.
                    if (isLandscape) {
                        outRect.left = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
                    } else {
                        outRect.top = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
                    }
                }
            }
        });
        // Padding follows the scroll direction. Landscape gets it on the right, or on both sides
        // for tablets; portrait gets it at the bottom, after the last card.
        int padding = Math.round(getResources().getDimension(R.dimen.menu_padding));
        if (isLandscape) {
            if (isTablet) {
                grid.setPadding(padding, 0, padding, 0);
            } else {
                grid.setPadding(0, 0, padding, 0);
            }
        } else {
            grid.setPadding(0, 0, 0, padding);
        }

        // Long-press drags reorder campaigns through CampaignAdapter.onItemMove. The adapter
        // reports swipe as disabled and long-press drag as enabled.
        final ItemTouchCallback touchCallback = new ItemTouchCallback(campaignAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(grid);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        // Hides the purchase entry whenever premium is held at the time the menu is built.
        menu.findItem(R.id.action_purchase).setVisible(!AppManager.hasPremium());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MenuActivity", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears the compendium's current entry and sets compendium mode before opening its main
        // page under request 100. onActivityResult only clears state for that code.
        if (id == R.id.action_compendium) {
            CompendiumActivity.currentEntry = null;
            AppManager.setInCompendium(true);

            Intent intent = new Intent(MenuActivity.this, CompendiumActivity.class);
            intent.putExtra("PAGE", CompendiumActivity.Page.MAIN);
            startActivityForResult(intent, 100);
            return true;
        }

        if (id == R.id.action_rules) {
            Intent intent = new Intent(MenuActivity.this, RulesActivity.class);
            startActivity(intent);
            return true;
        }

        // Offers three actions. Create writes a backup and offers to share it. Load picks a file
        // whose Uri comes back under request 1000. Recover opens the file selection screen.
        if (id == R.id.action_backup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Backup Data")
                    .setMessage("LOAD or CREATE a backup file with your campaigns and compendium content.\n\n" +
                            "RECOVER allows you to attempt undo the deletion of any campaigns that had been saved on this device.")
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new SaveBackupTask(MenuActivity.this).execute();
                        }
                    })
                    .setNegativeButton("Load", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Any openable content type may be chosen. loadFromUri decides whether
                            // the file is usable, and a false result shows the Load Failed dialog.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            try {
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select a file to load"),
                                        1000);
                            } catch (android.content.ActivityNotFoundException ex) {
                                // When no app can handle the chooser, the failure is only logged
                                // and nothing is shown to the user.
                                ex.printStackTrace();
                                Log.e("BACKUP", ex.toString());
                            }
                        }
                    })
                    .setNeutralButton("Recover", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(MenuActivity.this, SelectFileActivity.class);
                            startActivity(intent);
                        }
                    })
                    ;
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.action_purchase) {
            AppManager.getInstance().showUpgradeDialog(this);
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_help) {
            AppManager.showHelpDialog(this);
            return true;
        } else if (id == R.id.action_about) {
            // The about popup is anchored to the add button.
            AboutPopup popup = new AboutPopup(this);
            popup.show(addButton);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen returns to the front, it makes itself the AppManager context and
        // queries purchases. It then rebuilds the list and button, since premium status or the
        // campaign count may have changed on other screens.
        AppManager.setContext(this);
        AppManager.getInstance().queryAmazonPurchases(getApplicationContext());
        refreshMenu();

        AppManager.getInstance().showNextTip(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("MenuActivity", "onSaveInstanceState");
    }

    /**
     * Writes every campaign, item, monster, spell and token in the database into one XML document
     * in the cache, then offers to share it. onPreExecute and onPostExecute run on the UI thread
     * around the background write. They show a spinner and block touches, then remove both.
     */
    private class SaveBackupTask extends AsyncTask<Void, Void, File> {

        private Context context = null;
        private ProgressBar progressBar = null;

        SaveBackupTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(Void... args) {
            File savedFile = null;
            try {
                // getUriForFile in onPostExecute can only build a Uri if the provider covers this
                // cache directory. Otherwise its exception is caught there and nothing is shared.
                final File tempDir = new File(MenuActivity.this.getCacheDir(), "xml");
                if (!tempDir.exists())
                    //noinspection ResultOfMethodCallIgnored
                    tempDir.mkdirs();
                // The file name is fixed, so each backup overwrites the previous file in the
                // cache.
                savedFile = new File(tempDir, "GameMaster5.backup");
                FileWriter fw = new FileWriter(savedFile.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);

                DataStore db = AppManager.getDatabase();

                // Sections follow this order, each element produced by the model's own serializer.
                // Three DataStore statics come last: the version, the uid counter, and
                // playerCount, which is written under the maxEncounters tag.
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
                for (Campaign c : db.campaigns)
                    bw.write(c.toXml());
                for (Item i : db.items)
                    bw.write(i.toSaveXml());
                for (Monster m : db.monsters)
                    bw.write(m.toMonsterXml());
                for (Spell s : db.spells)
                    bw.write(s.toXmlFull());
                for (Picture p : db.getTokens())
                    bw.write(p.toXmlEncoded(true));

                bw.write("<version>" + DataStore.version + "</version>");
                bw.write("<uid>" + DataStore.uidCounter + "</uid>");
                bw.write("<maxEncounters>" + DataStore.playerCount + "</maxEncounters>");
                bw.write("</data>");

                // Closing flushes the buffered text to disk. Any exception before this point skips
                // the close and leaves the result null.
                bw.close();

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to
                // keep it from escaping the task. The null result tells onPostExecute to skip
                // sharing.
                e.printStackTrace();
                savedFile = null;
                // Dialogs can only be shown from the UI thread
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error")
                                .setMessage("Out of memory. Please try again.")
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    }
                });
            } catch (Exception ex) {
                // Any other failure shows its localized message on the UI thread and returns null,
                // so nothing is shared.
                ex.printStackTrace();
                savedFile = null;
                MenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error")
                                .setMessage(ex.getLocalizedMessage())
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    }
                });
            }
            return savedFile;
        }

        @Override
        protected void onPostExecute(File result) {
            // Shares through a FileProvider content Uri with read permission granted, so the
            // receiving app can read a file in this app's private cache.
            if (result != null) {
                try {
                    Uri contentUri = FileProvider.getUriForFile(
                            MenuActivity.this.getApplicationContext(),
                            MenuActivity.this.getResources().getString(R.string.file_provider),
                            result);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.setDataAndType(contentUri, "text/*");
                    MenuActivity.this.startActivity(Intent.createChooser(intent, "Select location to store backup..."));
                    // deleteOnExit only removes the file when the VM exits, so the file stays in
                    // place while the receiving app reads it.
                    result.deleteOnExit();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Removes the spinner and touch block set in onPreExecute, whether or not the backup
            // succeeded.
            if (progressBar != null) {
                ContentFrameLayout contentGroup = (ContentFrameLayout) MenuActivity.this.findViewById(android.R.id.content);
                contentGroup.removeView(progressBar);
            }

            MenuActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        /**
         * Adds a centred, indeterminate spinner on top of the content view and blocks every touch
         * on the window until onPostExecute clears the flag. setKeepScreenOn keeps the display
         * awake while the spinner is attached.
         */
        @Override
        protected void onPreExecute() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setLayoutParams(params);
            progressBar.setIndeterminate(true);
            progressBar.setKeepScreenOn(true);
            ContentFrameLayout contentGroup = (ContentFrameLayout) MenuActivity.this.findViewById(android.R.id.content);
            contentGroup.addView(progressBar);
            MenuActivity.this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Loads a chosen backup Uri into the database in the background, then reports the outcome and
     * lifts the same spinner and touch block that SaveBackupTask uses.
     */
    private class LoadBackupTask extends AsyncTask<Uri, Void, Boolean> {

        private Context context = null;
        private ProgressBar progressBar = null;

        LoadBackupTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Uri... args) {
            // With no Uri the result is false and the database is not touched. Otherwise
            // loadFromUri's result decides success.
            return args.length > 0 && AppManager.getDatabase().loadFromUri(args[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After a successful load, recharges are refreshed and everything is saved before the
            // list is redrawn with the loaded campaigns.
            if (result) {
                new AlertDialog.Builder(MenuActivity.this)
                        .setTitle("Load Complete")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
                AppManager.getDatabase().refreshRecharges();
                AppManager.getDatabase().saveAll(true);
                refreshMenu();
            } else {
                new AlertDialog.Builder(MenuActivity.this)
                        .setTitle("Load Failed")
                        .setMessage("Please check that the mFile you are attempting to load is valid")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
            if (progressBar != null) {
                ContentFrameLayout contentGroup = (ContentFrameLayout) MenuActivity.this.findViewById(android.R.id.content);
                contentGroup.removeView(progressBar);
            }
            MenuActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        protected void onPreExecute() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            progressBar.setLayoutParams(params);
            progressBar.setIndeterminate(true);
            progressBar.setKeepScreenOn(true);
            final ContentFrameLayout contentGroup = (ContentFrameLayout) MenuActivity.this.findViewById(android.R.id.content);
            contentGroup.addView(progressBar);
            MenuActivity.this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Binds each row to the campaign at the same position in db.campaigns, reading the list from
     * AppManager on every call rather than holding a copy. Drag moves and removals are applied to
     * that list directly, followed by the matching notify call.
     */
    public class CampaignAdapter
            extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder>
            implements ItemTouchAdapter {

        private LayoutInflater inflater;
        Context context;

        CampaignAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_campaign, parent, false);
            return new CampaignViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CampaignViewHolder holder, int position) {
            final DataStore db = AppManager.getDatabase();
            final Campaign campaign = db.campaigns.get(position);
            // The listener clears itself on the first tap so a double tap cannot start two
            // campaign screens. refreshMenu in onResume notifies the adapter, which rebinds and
            // restores it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.itemView.setOnClickListener(null);
                    AppManager.setCampaign(campaign);
                    AppManager.setInCompendium(false);
                    Intent intent = new Intent(MenuActivity.this, CampaignActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 3001);
                }
            });

            // Campaigns without a portrait bitmap get a default image chosen by position, so that
            // image can change when the list is reordered.
            if (campaign.portrait.getBitmap() != null) {
                holder.thumbnail.setImageBitmap(campaign.portrait.getBitmap());
            } else {
                holder.thumbnail.setImageResource(Campaign.defaultImageId(position));
            }
            holder.thumbnail.setVisibility(View.VISIBLE);

            // In portrait, the image matrix scales the drawable so its intrinsic width fills the
            // screen width less 8dp. For example, a 1080 px screen at density 3 with a 540 px
            // drawable gives (1080 - 24) / 540 ≈ 1.96.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Matrix matrix = holder.thumbnail.getImageMatrix();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                float width = holder.thumbnail.getDrawable().getIntrinsicWidth();
                float scaleWidth = (metrics.widthPixels - 8*metrics.density)/width;
                matrix.setScale(scaleWidth, scaleWidth);
                holder.thumbnail.setImageMatrix(matrix);
            }

            holder.title.setText(campaign.name);

            // A new menu listener is made on each bind, capturing this row's campaign and the
            // database.
            holder.menuButton.setOnClickListener(new CampaignMenuClickListener(this, campaign, db));
        }

        @Override
        public int getItemCount() {
            return AppManager.getDatabase().campaigns.size();
        }

        /**
         * Moves the campaign one step at a time with adjacent swaps, which keeps the others in
         * order. Moving from 1 to 3 swaps (1,2) then (2,3), so the item ends at 3 and the former
         * items 2 and 3 shift to 1 and 2. Returning true tells the touch helper the move was done.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(AppManager.getDatabase().campaigns, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(AppManager.getDatabase().campaigns, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
            // Removes the campaign at this position from the database list, then animates the
            // row's removal.
            AppManager.getDatabase().campaigns.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Opens the per-row action menu. The ids 50001 (Edit), 50002 (Copy) and 50003 (Delete)
         * given here are what CampaignActionListener switches on.
         */
        class CampaignMenuClickListener implements View.OnClickListener {

            final CampaignAdapter adapter;
            final Campaign campaign;
            final DataStore database;

            CampaignMenuClickListener(CampaignAdapter adapter, Campaign campaign, DataStore database) {
                this.adapter = adapter;
                this.campaign = campaign;
                this.database = database;
            }

            @Override
            public void onClick(View view) {
                ArrayList<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                menuItems.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                menuItems.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                ActionMenu menu = new ActionMenu(adapter.context, menuItems, new CampaignActionListener(this, view));
                menu.show(view);
            }

            /**
             * Carries out the action picked in the row menu, using the campaign and database
             * captured by the enclosing listener.
             */
            class CampaignActionListener implements ActionMenu.ActionMenuListener {

                final CampaignMenuClickListener menu;
                final View anchor;

                CampaignActionListener(CampaignMenuClickListener menu, View anchor) {
                    this.menu = menu;
                    this.anchor = anchor;
                }

                @Override
                public void onItemSelected(ActionMenu.ActionMenuItem item) {
                    switch (item.id) {
                        case 50001: {
                            // Clears the menu button's listener so a second tap cannot open the
                            // editor twice. Editing uses 3001, so on return state is cleared, the
                            // campaign is reset and the rate dialog helper is called.
                            anchor.setOnClickListener(null);
                            AppManager.setCampaign(menu.campaign);
                            AppManager.setInCompendium(false);

                            Intent intent = new Intent(MenuActivity.this, EditCampaignActivity.class);
                            startActivityForResult(intent, 3001);

                        } break;
                        case 50002: {
                            // Copying is offered only with premium or when the database holds no
                            // campaigns. Otherwise the upgrade dialog opens on the static activity
                            // instance.
                            if (AppManager.hasPremium() || menu.database.campaigns.size() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(menu.adapter.context)
                                        .setMessage("Would you like to create a copy of this campaign?")
                                        .setPositiveButton("Copy", new CopyClickListener(this))
                                        .setNegativeButton("Cancel", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                AppManager.getInstance().showUpgradeDialog(MenuActivity.getInstance());
                            }
                        } break;
                        case 50003: {
                            // Keep is on the positive button and does nothing. Delete is on the
                            // negative button and is the only path to DeleteClickListener.
                            AlertDialog.Builder builder = new AlertDialog.Builder(menu.adapter.context)
                                    .setMessage("Are you sure you want to delete this campaign?")
                                    .setPositiveButton("Keep", null)
                                    .setNegativeButton("Delete", new DeleteClickListener(this));
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } break;
                    }
                }

                /**
                 * Passes the campaign from the row menu to copyCampaign, which starts the 3002
                 * create-and-confirm flow.
                 */
                class CopyClickListener implements DialogInterface.OnClickListener {

                    final CampaignActionListener action;

                    CopyClickListener(CampaignActionListener action) {
                        this.action = action;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyCampaign(action.menu.campaign);
                    }
                }

                class DeleteClickListener implements DialogInterface.OnClickListener {

                    final CampaignActionListener action;

                    DeleteClickListener(CampaignActionListener action) {
                        this.action = action;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks the campaign up again rather than trusting a bound position, since
                        // a drag may have moved it after the menu opened. If the campaign is no
                        // longer in the list, indexOf gives -1 and nothing is removed.
                        DataStore db = action.menu.database;
                        int index = db.campaigns.indexOf(action.menu.campaign);
                        if (index >= 0 && index < db.campaigns.size()) {
                            db.campaigns.remove(index);
                            action.menu.adapter.notifyItemRemoved(index);

                            // After refreshMenu, the icon is set once more from a different test:
                            // premium held or an empty list. The click handler installed by
                            // refreshMenu keeps its own startIndex test.
                            refreshMenu();

                            final boolean addMode =
                                    AppManager.hasPremium() || AppManager.getDatabase().campaigns.size() == 0;

                            addButton.setImageResource(addMode ? R.drawable.ic_add_white_24dp :
                                    R.drawable.ic_shopping_cart_white_24dp);
                        }
                    }
                }
            }

        }

        /**
         * Holds the thumbnail, title and menu button, each looked up once when an item_campaign
         * row is inflated.
         */
        public class CampaignViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public ImageButton menuButton;
            CampaignViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.image);
                title = itemView.findViewById(R.id.text);
                menuButton = itemView.findViewById(R.id.button);
            }
        }
    }

}
