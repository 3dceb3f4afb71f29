/*
 * Checks the first launch. start() resolves and opens the manifest's launcher, which must be
 * MenuActivity over a compendium holding monsters, spells and items. The campaign grid must show
 * one cell per stored campaign.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.ui.MenuActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): the launcher opens the main menu over the default compendium; a picture goes to target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void startShowsMainMenu() throws Exception {
        Activity menu = start();
        assertTrue(menu instanceof MenuActivity);
        DataStore db = AppManager.getDatabase();
        assertFalse(db.monsters.isEmpty());
        assertFalse(db.spells.isEmpty());
        assertFalse(db.items.isEmpty());
        RecyclerView grid = menu.findViewById(R.id.campaigns_grid);
        // Compares against the database's own campaign list, so the check holds for any number of
        // campaigns, including none.
        assertEquals(db.campaigns.size(), grid.getAdapter().getItemCount());
        assertTrue(menu.findViewById(R.id.button_add).isShown());
        // A non-empty PNG shows that the window actually drew something.
        assertTrue(picture(menu, "main-menu").length() > 0);
    }
}
