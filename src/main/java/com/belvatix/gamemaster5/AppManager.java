/*
 * Holds app-wide state as the Android Application subclass: on creation it loads the DataStore,
 * restores the current selections from SharedPreferences and queues startup tips. Static setters
 * keep the selected campaign, adventure, encounter, monster, action, item, note and spell both in
 * static fields and as ids in preferences, and restoreState turns those ids back into objects on
 * the next launch. Premium access is a device-derived key stored in preferences, written after a
 * purchase through either Amazon IAP or Google Play Billing, as chosen by isAmazonDevice. The Play
 * path runs startPurchase, onBillingSetupFinished, onSkuDetailsResponse, then onPurchasesUpdated,
 * and the purchase dialogs are shown on the activity kept by showUpgradeDialog.
 */
package com.belvatix.gamemaster5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.ui.MenuActivity;
import com.belvatix.gamemaster5.ui.WebActivity;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Application singleton registered for both billing libraries' callbacks. Static helpers reach it
 * through instance, which is set in onCreate, so they must not be called before the application is
 * created.
 */
@SuppressWarnings("unchecked")
public class AppManager extends Application implements PurchasesUpdatedListener, PurchasingListener, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Boolean settings stored in preferences under key. getOption falls back to defaultValue when
     * the key was never written, so AUTO_RECHARGE and SFX read as on until the user changes them.
     */
    public enum Option {
        DARK_MODE("DARK", false),
        EASY_MODE("EASY", false),
        AUTO_ROLL("AUTO_ROLL", false),
        AUTO_RECHARGE("AUTO_RECHARGE", true),
        GROUP_CREATURES("GROUP_CREATURES", false),
        SFX("SFX", true);

        private String key;
        private Boolean defaultValue;

        Option(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() { return key; }
        public Boolean getDefaultValue() { return defaultValue; }
    }

    /**
     * Kinds of one-time startup dialog that showNextTip knows how to present.
     */
    public enum Tip {
        FC5,
        RECHARGES
    }

    /**
     * Current selections shared across screens. Each is set through its setter so the matching
     * preference id stays in step, and restoreState fills them again at launch.
     */
    public static Monster.Action action;
    public static Adventure adventure;
    public static Campaign campaign;
    public static Encounter encounter;
    public static Item item;
    public static Monster monster;
    public static Note note;
    public static Spell spell;
    /**
     * Set in onCreate; every static helper that reads preferences or the context goes through it.
     */
    private static AppManager instance;

    public static int startIndex = 1;
    public static int minLevel = 1;
    public static int maxCount = 3;

    /**
     * Context used to start activities from tip buttons. setContext stores it, and getAppContext
     * falls back to the application context while it is null.
     */
    private Context appContext = null;
    private DataStore database = null;
    /**
     * Rebuilt on each Play purchase attempt in startPurchase, then used by the later billing
     * callbacks to query details, launch the flow and acknowledge.
     */
    private BillingClient billingClient = null;
    /**
     * Host for purchase dialogs. showUpgradeDialog sets it and its Cancel button clears it, after
     * which startPurchase does nothing.
     */
    private Activity currentActivity = null;
    /**
     * Amazon product for the premium SKU, filled by onProductDataResponse. queryAmazonPurchases
     * clears it first so an earlier product is not reused.
     */
    private Product premiumProduct = null;

    /**
     * When set, hasTrialUses returns true whatever count is stored.
     */
    public static boolean debugUnlocked = false;
    /**
     * When set, hasPremium returns true whatever key is stored.
     */
    public static boolean testUnlocked = false;
    public static boolean inCompendium;
    public static boolean premiumUnlocked;

    /**
     * First-in, first-out queue of tips: onCreate may add to it, and showNextTip takes one tip per
     * dialog.
     */
    public Queue<Tip> tipQueue = new LinkedList<>();

    /**
     * Shows a help dialog whose buttons send plain feedback, send feedback with the save files
     * attached, or open the FAQ page in WebActivity. c must be able to host a dialog and start
     * activities.
     */
    public static void showHelpDialog(Context c) {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle("Help");
        String msg = "E-mail any questions or feedback to Maple Works. Before doing so, please check the FAQ for answers. If you have a data related issues, please attach your save data to the e-mail.";
        b.setMessage(msg);

        b.setPositiveButton("E-mail", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { AppManager.getInstance().sendFeedback(c, false); }
        });

        b.setNegativeButton("E-mail Save Data", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { AppManager.getInstance().sendFeedback(c, true); }
        });

        b.setNeutralButton("View FAQ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AppManager.getAppContext(), WebActivity.class);
                // The PAGE extra tells WebActivity which page to load.
                intent.putExtra("PAGE", "FAQ");
                c.startActivity(intent);
            }
        });

        b.create().show();
    }

    public void enqueueTip(Tip t) {
        tipQueue.add(t);
    }

    /**
     * Takes the head of tipQueue and shows it in a dialog, returning false only when the queue is
     * empty. Both the action button and Skip call showNextTip again while tips remain, so a queue
     * of two tips is shown as two dialogs one after the other.
     */
    public boolean showNextTip(Context c) {
        if (tipQueue.size() > 0) {
            final Tip tip = tipQueue.remove();
            String title = "";
            String msg = "";
            String positive = "";
            String negative = "Skip";
            switch (tip) {
                case FC5:
                    title = "Fight Club 5th Edition";
                    msg = "The original version of Fight Club 5 was removed from the Play Store and will no longer be updated. A new version is now available for download. Please install the new version and let your players know. Sorry for the inconvenience.";
                    positive = "Go To Play Store";
                    break;
                case RECHARGES:
                    title = "Recharging Abilities";
                    msg = "A new feature has been added that will allow you to track special abilities with limited uses and recharge them in battle.\n\nThe Compendium has been updated to include this feature. To apply this update, press the button below. Warning, doing so will undo any changes you have made to the default content. Also note, this will not apply to creatures that have previously been added to your campaigns and encounters.";
                    positive = "Update";
                    break;
                // Any other tip gets an empty title and message, and its empty negative label
                // stops a Skip button from being added.
                default:
                    negative = "";
                    break;
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(c);
            ab.setTitle(title);
            ab.setMessage(msg);
            // Because the dialog is not cancelable, the user must pick a button, and the chaining
            // in the click handlers is the only way to reach the next tip.
            AlertDialog d = new AlertDialog.Builder(c).setCancelable(false).setTitle(title).setMessage(msg).
                    setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (tip) {
                                case FC5:
                                    try {
                                        // Opens the store listing through a market URI. When no
                                        // app handles it, the exception is printed and the chain
                                        // to the next tip still runs.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvatix.fc5"));
                                        appContext.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case RECHARGES:
                                    // Re-applies the default compendium content, which the
                                    // RECHARGES message warns will overwrite changes to the
                                    // defaults.
                                    database.mergeDefaults();
                                    break;
                            }
                            if (tipQueue.size() > 0) {
                                showNextTip(c);
                            }
                        }
                    }).
                    create();
            // A negative button is added only when a label was set for this tip.
            if (!negative.isEmpty()) {
                d.setButton(DialogInterface.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (tipQueue.size() > 0) {
                            showNextTip(c);
                        }
                    }
                });
            }
            d.show();
            return true;
        }

        return false;
    }

    /**
     * Startup order matters: the database must be loaded before restoreState, because restoring
     * the selections looks each stored id up in it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        database = new DataStore();
        database.loadData();
        database.refreshRecharges();

        restoreState();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        SharedPreferences prefs = getPreferences();
        // A stored SPFX value of 1037 grants premium for this device. The value is then reset to
        // 0, so the grant is not repeated on later launches.
        Integer key = Integer.valueOf(prefs.getInt("SPFX", 0));
        if (key == 1037) {
            setPremium(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("SPFX", 0);
            editor.apply();
        }

        // The FC5 tip is considered only while its trial count is above zero, or when
        // debugUnlocked is set.
        if (hasTrialUses("tip_fc5")) {
            try
            {
                // createPackageContext throws NameNotFoundException when that package is not
                // installed, so the tip is queued only if the package is present. The empty catch
                // simply skips the tip.
                if (instance.getApplicationContext().createPackageContext("com.belvatix.fightclub5", Context.CONTEXT_IGNORE_SECURITY) != null) {
                    enqueueTip(Tip.FC5);
                    // Clearing the count to 0 makes hasTrialUses false on later launches, so the
                    // tip is queued at most once unless debugUnlocked is set.
                    consumeTrialUse("tip_fc5", true);
                }
            }
            catch (PackageManager.NameNotFoundException ex)
            {
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("AppManager", "onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("AppManager", "onLowMemory");

        // Drops the cached flags held by the data store to free memory.
        database.clearAllFlags();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("AppManager", "onTrimMemory(" + level + ")");
    }

    /**
     * Plays one of four dice sounds when the SFX option is on, which it is by default.
     */
    public static void playRollSound() {
        if (getOption(AppManager.Option.SFX)) {
            // The index selects from the four-entry array below, so the range must stay within 0
            // to 3.
            int index = UiUtils.randomInRange(0, 3);
            int[] sounds = { R.raw.roll_1, R.raw.roll_2, R.raw.roll_3, R.raw.roll_4 };
            MediaPlayer mp = MediaPlayer.create(instance.getApplicationContext(), sounds[index]);
            mp.start();
            // Each call creates its own MediaPlayer, and releasing it on completion frees that
            // player once its sound ends.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    /**
     * Actions are stored by hashCode, and restoreState finds them again by comparing hash codes
     * against the restored monster's actions. A null action stores 0.
     */
    public static void setAction(Monster.Action a) {
        action = a;
        getPreferences().edit().putInt("ACTION_ID", (action != null) ? action.hashCode() : 0).apply();
    }

    /**
     * Before switching, the flags of a different previous adventure are reset. A new adventure
     * with uid 0 gets the next uid so that findAdventure can resolve the stored ADVENTURE_ID
     * later. Null stores 0, which restoreState skips.
     */
    public static void setAdventure(Adventure a) {
        if (adventure != null && adventure != a) adventure.resetFlags();
        if (a != null && a.uid == 0) a.uid = DataStore.nextUid();
        adventure = a;
        getPreferences().edit().putInt("ADVENTURE_ID", (adventure != null) ? adventure.uid : 0).apply();
    }

    /**
     * Follows the same steps as setAdventure, except that the previous campaign's flags are
     * cleared with clearFlags.
     */
    public static void setCampaign(Campaign c) {
        if (campaign != null && campaign != c) campaign.clearFlags();
        if (c != null && c.uid == 0) c.uid = DataStore.nextUid();
        campaign = c;
        getPreferences().edit().putInt("CAMPAIGN_ID", (campaign != null) ? campaign.uid : 0).apply();
    }

    /**
     * Passing null resets the stored context to the application context.
     */
    public static void setContext(Context context) {
        instance.appContext = (context == null) ? instance.getApplicationContext() : context;
    }

    /**
     * Follows the same steps as setAdventure, for encounters.
     */
    public static void setEncounter(Encounter e) {
        if (encounter != null && encounter != e) encounter.resetFlags();
        if (e != null && e.uid == 0) e.uid = DataStore.nextUid();
        encounter = e;
        getPreferences().edit().putInt("ENCOUNTER_ID", (encounter != null) ? encounter.uid : 0).apply();
    }

    /**
     * Persisted because restoreState uses it to decide whether the monster, item and spell ids
     * refer to the compendium or to campaign content.
     */
    public static void setInCompendium(boolean inCompendium) {
        AppManager.inCompendium = inCompendium;
        getPreferences().edit().putBoolean("IN_COMPENDIUM", AppManager.inCompendium).apply();
    }

    public static void setItem(Item i) {
        item = i;
        getPreferences().edit().putInt("ITEM_ID", (item != null) ? item.hashCode() : 0).apply();
    }

    /**
     * Monsters are stored by uniqueId rather than uid or hashCode. restoreState looks them up
     * either in the database or in the current campaign.
     */
    public static void setMonster(Monster m) {
        monster = m;
        getPreferences().edit().putInt("MONSTER_ID", (monster != null) ? monster.uniqueId : 0).apply();
    }

    public static void setNote(Note n) {
        note = n;
        getPreferences().edit().putInt("NOTE_ID", (note != null) ? note.hashCode() : 0).apply();
    }

    /**
     * Premium is stored as this device's key, so hasPremium matches only on a device with the same
     * ANDROID_ID. Passing false stores 0.
     */
    public static void setPremium(boolean value) {
        getPreferences().edit().putInt("KEY", value ? AppManager.getDeviceKey(): 0).apply();
    }

    public static void setOption(Option k, boolean value) {
        getPreferences().edit().putBoolean(k.getKey(), value).apply();
    }

    public static void setSpell(Spell s) {
        spell = s;
        getPreferences().edit().putInt("SPELL_ID", (spell != null) ? spell.hashCode() : 0).apply();
    }

    /**
     * Keys that were never set start at 2 uses. With clear the count becomes 0; otherwise it drops
     * by one. For example, the first call on a new key stores 1 and the second stores 0, after
     * which hasTrialUses is false unless debugUnlocked is set.
     */
    public static void consumeTrialUse(String key, boolean clear) {
        SharedPreferences prefs = getPreferences();
        int count = prefs.getInt(key, 2);
        prefs.edit().putInt(key, clear ? 0 : --count).apply();
    }

    /**
     * Looks up the platform status_bar_height dimension and sets it as the view's top margin for
     * the four handled layout param types. Returns the height in pixels, or 0 when the context or
     * view is null or the resource is missing.
     */
    public static int applyStatusBarPadding(Context context, View v) {
        int result = 0;
        if (context == null || v == null) return result;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);

            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).topMargin = result;
            }
            else if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).topMargin = result;
            }
            else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).topMargin = result;
            }
            else if (params instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) params).topMargin = result;
            }
            else {
                // For any other layout param type, the height is returned without changing the
                // view.
                return result;
            }
            // Assigning the params back makes the view apply the new margin.
            v.setLayoutParams(params);
        }

        return result;
    }

    /**
     * True when this device has no matching premium key, or when premiumUnlocked is set.
     */
    public static Boolean isTrialLocked() {
        return (!hasPremium()) || premiumUnlocked;
    }

    /**
     * Setting every selection to null also writes 0 to each stored id, so the next launch restores
     * nothing. The setters still reset flags on the previous adventure, campaign and encounter.
     */
    public static void clearState() {
        setInCompendium(false);
        setAction(null);
        setAdventure(null);
        setCampaign(null);
        setEncounter(null);
        setItem(null);
        setMonster(null);
        setNote(null);
        setSpell(null);
    }

    /**
     * Derives the premium key from Settings.Secure.ANDROID_ID through hashDeviceId.
     */
    public static Integer getDeviceKey() {
        String id = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return hashDeviceId(id);
    }

    // Returns the first or last six digits of the string, or 0 if it has six digits or fewer.
    public static Integer parseDigits(String s, Integer getFirst) {
        Integer result = 0;
        // Non-digits are stripped first. For "ab1234567" the digits are "1234567", which gives
        // 123456 when getFirst is 1 and 234567 otherwise.
        String d = s.replaceAll("[^0-9]","");
        if (d.length() > 6) {
            // Any getFirst value other than 1 selects the last six digits.
            String p = (getFirst == 1) ? d.substring(0, 6) : d.substring(d.length() - 6);
            result = Integer.parseInt(p);
        }

        return result;
    }

    /**
     * Marks the current campaign as imported, then saves everything. With no campaign it only
     * saves.
     */
    public static void resetCampaign() {
        if (campaign != null) {
            campaign.imported = Boolean.TRUE;
        }

        getDatabase().saveAll(false);
    }

    public static void saveData() {
        getDatabase().saveAll(false);
    }

    public static Context getAppContext() {
        return instance.appContext == null ? instance.getApplicationContext() : instance.appContext;
    }

    public static DataStore getDatabase() { return instance.database; }
    public static AppManager getInstance() {
        return instance;
    }
    /**
     * All state in this class lives in one private preference file, named by the
     * preference_file_key string resource.
     */
    public static SharedPreferences getPreferences() {
        return instance.getApplicationContext().getSharedPreferences(instance.getApplicationContext().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the static selections from the preference ids written by the setters. Every field
     * is nulled first, so a failed lookup leaves that selection empty.
     */
    private void restoreState() {
        SharedPreferences prefs = getPreferences();
        inCompendium = prefs.getBoolean("IN_COMPENDIUM", false);

        action = null;
        adventure = null;
        campaign = null;
        encounter = null;
        item = null;
        monster = null;
        note = null;
        spell = null;

        // A default of 0 means nothing was stored for that selection.
        int actionId = prefs.getInt("ACTION_ID", 0);
        int adventureId = prefs.getInt("ADVENTURE_ID", 0);
        int campaignId = prefs.getInt("CAMPAIGN_ID", 0);
        int encounterId = prefs.getInt("ENCOUNTER_ID", 0);
        int itemId = prefs.getInt("ITEM_ID", 0);
        int monsterId = prefs.getInt("MONSTER_ID", 0);
        int noteId = prefs.getInt("NOTE_ID", 0);
        int spellId = prefs.getInt("SPELL_ID", 0);

        // Campaign, adventure and encounter are restored first because the later lookups search
        // inside them. The uid-based ids are tested with > 0, while the hashCode-based ids below
        // use != 0, since a hash code can be negative.
        if (campaignId > 0) {
            campaign = database.findCampaign(campaignId);
        }

        if (adventureId > 0) {
            adventure = database.findAdventure(adventureId);
        }

        if (encounterId > 0) {
            encounter = database.findEncounter(encounterId);
        }

        if (monsterId > 0) {
            // In the compendium the monster is a database entry; otherwise it is searched for in
            // the current campaign. With neither, it stays null.
            if (inCompendium) {
                monster = database.findMonster(monsterId);
            } else if (campaign != null) {
                monster = campaign.findCreature(monsterId);
            }
        }

        // The action is searched only among the restored monster's actions, matched by hash code
        // as setAction stored it.
        if (actionId != 0 && monster != null) {
            for (Monster.Action a : monster.allActions()) {
                if (a.hashCode() == actionId) {
                    action = a;
                    break;
                }
            }
        }

        // The item lookup uses the narrowest container available: the compendium, else the
        // encounter, else the adventure, else the campaign.
        if (itemId != 0) {
            if (inCompendium) {
                item = database.findItem(itemId);
            } else if (encounter != null) {
                item = encounter.findItem(itemId);
            } else if (adventure != null) {
                item = adventure.findItem(itemId);
            } else if (campaign != null) {
                item = campaign.findItem(itemId);
            }
        }

        // Notes are looked up only in the encounter, adventure or campaign, in that order of
        // preference.
        if (noteId != 0) {
            if (encounter != null) {
                note = encounter.findNote(noteId);
            } else if (adventure != null) {
                note = adventure.findNote(noteId);
            } else if (campaign != null) {
                note = campaign.findNote(noteId);
            }
        }

        // Spells are restored only when inCompendium is true.
        if (spellId != 0) {
            if (inCompendium) {
                spell = database.findSpell(spellId);
            }
        }
    }

    public static boolean isLandscape() {
        return getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Premium holds when the stored key equals the device key, or when testUnlocked is set.
     * Because setPremium(false) stores 0 and hashDeviceId returns at least 1, a cleared key never
     * matches.
     */
    public static Boolean hasPremium() {
        SharedPreferences prefs = getPreferences();
        Integer key = Integer.valueOf(prefs.getInt("KEY", 0));
        return (key == getDeviceKey().intValue()) || testUnlocked;
    }

    public static Boolean getOption(Option o) {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean(o.getKey(), o.getDefaultValue());
    }

    /**
     * Treats a smallest screen width of 600dp or more as a tablet.
     */
    public static boolean isTablet() {
        int smallestWidth = getAppContext().getResources().getConfiguration().smallestScreenWidthDp;
        return smallestWidth >= 600;
    }

    /**
     * Keys that were never set count as 2 remaining uses.
     */
    public static Boolean hasTrialUses(String key) {
        SharedPreferences prefs = getPreferences();
        int count = prefs.getInt(key, 2);
        return count > 0 || debugUnlocked;
    }

    // Multiplies the first and last six digits of the id; never less than 1.
    public static Integer hashDeviceId(String s) {
        // getFirst 0 gives the last six digits and 1 gives the first six; the product is the same
        // either way round. An id with six or fewer digits gives 0 * 0, so the key becomes 1.
        Integer f = parseDigits(s, 0);
        Integer l = parseDigits(s, 1);
        // The product uses int arithmetic, so two six-digit numbers can wrap. Math.max turns any
        // zero or negative result into 1.
        return Math.max(f * l, 1);
    }

    /**
     * Does nothing without a current activity. On Amazon devices it buys the cached premium
     * product, or, if onProductDataResponse has not supplied one, shows an error and queries again
     * so that a later attempt can succeed. Otherwise it builds a new BillingClient with this
     * object as purchase listener and connects, and onBillingSetupFinished continues the flow.
     */
    public void startPurchase() {
        if (currentActivity != null) {
            if (isAmazonDevice(currentActivity)) {
                if (premiumProduct != null) {
                    String skuToPurchase = premiumProduct.getSku();
                    PurchasingService.purchase(skuToPurchase);
                }
                else {
                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Error")
                            .setMessage("Unable to complete purchase. Please try again.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                    queryAmazonPurchases(currentActivity);
                }
            }
            else {
                BillingClient.Builder builder = BillingClient.newBuilder(currentActivity);
                // The Play Billing builder requires pending purchases to be enabled before build.
                builder.enablePendingPurchases();
                builder.setListener(this);
                billingClient = builder.build();
                billingClient.startConnection(this);
            }
        }
    }

    public void showUpgradeDialog(Activity a) {
        // Kept so that the later billing callbacks can show their dialogs on this activity.
        currentActivity = a;

        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle("Premium Version");
        String msg = "Thank you for downloading Game Master 5th Edition! In the trial version, you are limited to creating one campaign and adventure, and three encounters. To create more, please upgrade to the premium version.\n\n" +
                "If you have previously purchased the upgrade, select UPGRADE to attempt to restore that purchase.";
        b.setMessage(msg);

        b.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { startPurchase(); }
        });

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { currentActivity = null; }
        });

        b.create().show();
    }

    /**
     * Opens an email chooser addressed to the support address. With addSave it sends multiple
     * attachments: files in the app's files directory whose names contain saveData, saveCompendium
     * or saveCampaign are shared as FileProvider content URIs.
     */
    public void sendFeedback(Context c, boolean addSave) {
        Intent i = addSave ? new Intent(Intent.ACTION_SEND_MULTIPLE) : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Lets the receiving app read the attached content URIs.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { "help@support.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, "Game Master 5E Feedback v1.27");
        i.putExtra(Intent.EXTRA_TEXT, "");

        if (addSave) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file: c.getFilesDir().listFiles()) {
                String name = file.getName();
                if (name.contains("saveData") || name.contains("saveCompendium") || name.contains("saveCampaign")) {
                    Uri u = FileProvider.getUriForFile(c.getApplicationContext(), c.getResources().getString(R.string.file_provider), file);
                    if (u != null) uris.add(u);
                }
            }

            i.putExtra(Intent.EXTRA_STREAM, uris);
            // The mailto selector limits the chooser to email apps, while the send-multiple intent
            // still carries the attachments.
            i.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }

        c.startActivity(Intent.createChooser(i, "Send email..."));
    }

    /**
     * Stores the Amazon product whose SKU is gm5_premium. Other statuses are ignored, leaving
     * premiumProduct as queryAmazonPurchases left it, which is null.
     */
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> products = productDataResponse.getProductData();
                Set<String> keys = products.keySet();
                for (String key : keys) {
                    final Product product = products.get(key);
                    if (product.getSku().equals("gm5_premium")) premiumProduct = products.get(key);
                }
                break;
        }
    }

    /**
     * Handles an Amazon purchase result. SUCCESSFUL and ALREADY_PURCHASED both report fulfillment
     * for the premium receipt, store premium and refresh the menu, while the error statuses show a
     * retry dialog. All dialogs are hosted by currentActivity.
     */
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        final Receipt receipt = purchaseResponse.getReceipt();
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                if (receipt.getSku().equals("gm5_premium")) {
                    // notifyFulfillment tells the Amazon IAP service that the purchase was
                    // delivered.
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    setPremium(true);

                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Upgrade Complete")
                            .setMessage("The premium version is unlocked. Thank you!")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();

                    MenuActivity.getInstance().refreshMenu();
                }
                break;
            case ALREADY_PURCHASED:
                if (receipt.getSku().equals("gm5_premium")) {
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    setPremium(true);

                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Upgrade Complete")
                            .setMessage("The upgrade has previously been purchased. The premium version has been unlocked. Thank you!")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();

                    MenuActivity.getInstance().refreshMenu();
                }
                break;
            case INVALID_SKU:
            case FAILED:
            case NOT_SUPPORTED:
                new AlertDialog.Builder(currentActivity)
                        .setTitle("Error")
                        .setMessage("Unable to complete purchase. Please try again.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
                break;
        }
    }

    /**
     * Restores earlier Amazon purchases: any receipt for gm5_premium stores premium. When more
     * receipts remain, another request is made, and its answer comes back through this method
     * again.
     */
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts()) {
                    if (receipt.getSku().equals("gm5_premium")) {
                        setPremium(true);
                        MenuActivity.getInstance().refreshMenu();
                    }
                }
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
        }
    }

    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final String userId = response.getUserData().getUserId();
                final String marketplace = response.getUserData().getMarketplace();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * Play Billing purchase callback. On OK, each purchase in state 1 that includes the premium
     * SKU stores premium, shows a thank-you dialog, refreshes the menu and is acknowledged if it
     * has not been already.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == (1)) {
                            for (String sku : purchase.getSkus()) {
                                if (sku.equals("gm5_premium")) {
                                    setPremium(true);
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle("Upgrade Complete")
                                            .setMessage("The premium version is unlocked. Thank you!")
                                            .setPositiveButton("OK", null)
                                            .create()
                                            .show();

                                    MenuActivity.getInstance().refreshMenu();

                                    // Play Billing expects each purchase to be acknowledged, so
                                    // purchases already acknowledged are skipped. The
                                    // acknowledgement result is not examined.
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams.Builder b = AcknowledgePurchaseParams.newBuilder();
                                        b.setPurchaseToken(purchase.getPurchaseToken());
                                        AcknowledgePurchaseParams p = b.build();
                                        billingClient.acknowledgePurchase(p, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult result) {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // This branch runs for OK with a null list. The code here is OK rather than -1
                    // or 2, so the message shows the numeric response code.
                    String msg = "Service Unavailable";
                    if (billingResult.getResponseCode() == -1) msg = "Service Disconnected";
                    else if (billingResult.getResponseCode() == 2) msg = "Service Unavailable";
                    else msg = "Error code " + Integer.toString(billingResult.getResponseCode());

                    new AlertDialog.Builder(currentActivity)
                            .setTitle("Error")
                            .setMessage("Unable to complete purchase (" + msg + "). Please try again.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                // Codes -1 and 2 get named messages; any other code in this group is shown as its
                // number.
                String msg = "Service Unavailable";
                if (billingResult.getResponseCode() == -1) msg = "Service Disconnected";
                else if (billingResult.getResponseCode() == 2) msg = "Service Unavailable";
                else msg = "Error code " + Integer.toString(billingResult.getResponseCode());

                new AlertDialog.Builder(currentActivity)
                        .setTitle("Error")
                        .setMessage("Unable to complete purchase (" + msg + "). Please try again. If the issue persist, please contact help@support.example with details.")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
                break;
            // Response code 7 is handled as an earlier purchase of the upgrade: premium is stored,
            // a dialog says so and the menu is refreshed.
            case 7:
                setPremium(true);
                new AlertDialog.Builder(currentActivity)
                        .setTitle("Upgrade Complete")
                        .setMessage("The upgrade has previously been purchased. The premium version has been unlocked. Thank you!")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();

                MenuActivity.getInstance().refreshMenu();
                break;
        }
    }

    /**
     * Once the client is connected, asks for details of the premium in-app SKU, and the answer
     * comes to onSkuDetailsResponse. On any other response code the purchase attempt stops here.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  (BillingClient.BillingResponseCode.OK)) {
            final List<String> skuList = new ArrayList<>();
            skuList.add("gm5_premium");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            params.setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Launches the Play purchase flow for the premium SKU on currentActivity, and the result
     * arrives in onPurchasesUpdated. Exceptions are printed rather than passed on.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (SkuDetails skuDetails : list) {
                if (skuDetails.getSku().equals("gm5_premium")) {
                    try {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setSkuDetails(skuDetails);
                        BillingFlowParams flowParams = builder.build();
                        billingClient.launchBillingFlow(currentActivity, flowParams);
                    }
                    catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registers this object for Amazon IAP callbacks on Amazon devices only. The sandbox check
     * only logs.
     */
    public void registerAmazonListener(Context context) {
        if (isAmazonDevice(context)) {
            PurchasingService.registerListener(context, this);
            if (PurchasingService.IS_SANDBOX_MODE == true) {
                Log.d("AMZ", "IS_SANDBOX_MODE:");
            }
        }
    }

    /**
     * Clears the cached product, then on Amazon devices registers and requests user data, purchase
     * updates and premium product data. Each answer arrives in the matching on...Response method.
     */
    public void queryAmazonPurchases(Context context) {
        premiumProduct = null;
        if (isAmazonDevice(context)) {
            final Set<String> productSkus = new HashSet<String>();
            productSkus.add("gm5_premium");

            PurchasingService.registerListener(context, this);
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
            PurchasingService.getProductData(productSkus);
        }
    }

    /**
     * True only on hardware whose manufacturer is Amazon, and only when the app's installer is
     * unknown or contains "amazon". Other hardware returns false.
     */
    public boolean isAmazonDevice(Context context) {
        if (Build.MANUFACTURER.equals("Amazon")) {
            String installer = null;
            if (context != null) installer = context.getPackageManager().getInstallerPackageName("com.belvatix.gamemaster5");

            return (installer == null || installer.contains("amazon"));
        }

        return false;
    }
}
