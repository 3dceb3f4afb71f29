/*
 * Lists campaign save files in the app's private files directory whose first campaign is not in
 * the database, and lets the user recover or permanently delete each one. loadDeletedCampaigns
 * rebuilds the shared entries list, with one map per row. bindView reads a row's "campaign" and
 * "date" keys, and onItemClicked reads its "campaign" and "file" keys. After a recover or a
 * delete, the list is rebuilt and handed to the adapter along with the empty hint. onStop saves
 * the database, so a recovered campaign is kept.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.XmlDataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SelectFileActivity extends ListBaseActivity {

    /**
     * Rows backing the list, each holding the save File, the first Campaign parsed from it and a
     * formatted modified time. getItems returns this same object, so rebuilding it in place
     * changes what the adapter is given on the next update.
     */
    private ArrayList<Map<String, Object>> entries = new ArrayList<>();

    /**
     * Keeps a file only if its name contains "saveCampaign", it parses as XML, and its first
     * campaign has a non-empty name and a uid the database does not find. Files that fail to parse
     * or hold no campaigns are skipped without a message. A FileNotFoundException is logged and
     * the scan moves on to the next file.
     */
    private void loadDeletedCampaigns(){
        DataStore database = AppManager.getDatabase();
        // Clearing first lets this run again after each recover or delete without duplicating
        // rows.
        entries.clear();

        Context context = AppManager.getInstance().getApplicationContext();

        File dir = context.getFilesDir();
        File[] campaignFiles = dir.listFiles();

        for (File item : campaignFiles) {
            String name = item.getName();
            // This is a substring test, so a name such as "old_saveCampaign2.xml" also qualifies.
            if (!name.contains("saveCampaign"))
                continue;
            // Should have filename and last updated
            try {
                FileInputStream stream = new FileInputStream(item);
                XmlDataLoader loader = new XmlDataLoader();
                if (loader.load(stream)) {
                    if (loader.campaigns.size() > 0){
                        // Only the first campaign in a file is considered; any others in the same
                        // file are ignored.
                        Campaign c = loader.campaigns.get(0);
                        // A campaign whose uid the database still finds is treated as live, so it
                        // is left out of the list.
                        if (!c.name.isEmpty() && database.findCampaign(c.uid) == null){
                            Date modified = new Date(item.lastModified());
                            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
                            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                            Map<String, Object> entry = new HashMap<>();
                            entry.put("file", item);
                            entry.put("campaign", c);
                            // The locale's long date and time format are joined with " at ";
                            // bindView shows the result after "Last modified: ".
                            entry.put("date", dateFormat.format(modified) + " at " + timeFormat.format(modified));
                            entries.add(entry);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("LOAD PC", e.getMessage());
            }
        }

        // The dialog is not cancelable, so Close is the only way out, and it finishes the
        // activity. This also happens after a delete or recover empties the list.
        if (entries.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("No deleted campaigns found")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        // Rows come from loadDeletedCampaigns as HashMaps. Each key is checked and its value
        // type-tested, so a missing or odd value leaves that text view unchanged.
        if (!(object instanceof HashMap))
            return;

        HashMap<String, Object> entry = (HashMap<String, Object>)object;
        if (entry.containsKey("campaign")) {
            Object o = entry.get("campaign");
            if (o instanceof Campaign) {
                Campaign c = (Campaign) o;

                holder.title.setText(c.name);
            }
        }
        if (entry.containsKey("date")){
            Object o = entry.get("date");
            if (o instanceof String){
                holder.subtitle.setText("Last modified: " + o);
            }
        }
    }

    @Override
    protected ArrayList<?> getItems() {
        return entries;
    }

    /**
     * Opens an action menu anchored to the row, offering Recover (id 0) and Delete (id 1). The
     * method returns false whatever is chosen.
     */
    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (!(object instanceof HashMap))
            return false;

        HashMap<String, Object> entry = (HashMap<String, Object>)object;
        if (!entry.containsKey("campaign") || !entry.containsKey("file"))
            return false;

        Object campaign = entry.get("campaign");
        Object file = entry.get("file");

        if (!(campaign instanceof Campaign))
            return false;

        final Campaign c = (Campaign) campaign;
        // The "file" value is cast without a check; loadDeletedCampaigns always stores a File
        // under that key.
        final File f = (File) file;

        ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
        items.add(new ActionMenu.ActionMenuItem("Recover", R.drawable.ic_replay_white_24dp, 0));
        items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 1));

        ActionMenu menu = new ActionMenu(this, items, new ActionMenu.ActionMenuListener() {
            @Override
            public void onItemSelected(ActionMenu.ActionMenuItem item) {
                switch (item.id){
                    case 0:
                        // Recover
                        if (AppManager.hasPremium() || AppManager.getDatabase().campaigns.size() < AppManager.startIndex) {
                            // The parsed campaign is flagged as imported and appended to the
                            // database's list; it is written out when onStop calls saveData.
                            c.imported = true;
                            AppManager.getDatabase().campaigns.add(c);

                            // The file list is re-read from disk, and the adapter is given the new
                            // list so the screen shows it.
                            loadDeletedCampaigns();
                            adapter.update(getItems(), getEmptyHint());
                        }
                        else{
                            AppManager.getInstance().showUpgradeDialog(SelectFileActivity.this);
                        }
                        break;
                    case 1:
                        // "Keep" has no listener, so it only dismisses the dialog; "Delete"
                        // removes the file and rebuilds the list.
                        new AlertDialog.Builder(SelectFileActivity.this)
                                .setMessage("Are you sure you want to permanently delete this campaign?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        f.delete();

                                        loadDeletedCampaigns();
                                        adapter.update(getItems(), getEmptyHint());
                                    }
                                })
                                .create()
                                .show();
                        // Delete
                        break;
                }
            }
        });

        menu.show(holder.anchor);

        return false;
    }

    /**
     * Saves the database every time the screen stops, which persists any campaigns added by
     * Recover.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppManager.saveData();
    }

    @Override
    protected SpannableStringBuilder getEmptyHint() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return "Recover";
    }

    @Override
    protected void onAddClicked(View view) {

    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected void onSearchChanged(String text) {

    }

    /**
     * Called by the base class to fill rows; the "No deleted campaigns found" dialog may appear
     * from here.
     */
    @Override
    protected void loadItems() {
        loadDeletedCampaigns();

        RollDialog.reset();
    }
}
