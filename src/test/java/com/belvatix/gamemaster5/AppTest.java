package com.belvatix.gamemaster5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.ui.EditMonsterActivity;
import com.belvatix.gamemaster5.ui.RollDialog;
import com.belvatix.gamemaster5.ui.RulesActivity;
import com.belvatix.gamemaster5.util.UiUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The app as Android starts it under Robolectric: AppManager from the manifest, then the manifest's launcher.
 * Before the start, the host's part (a device id, the media the device plays), and each test is a new process:
 * the app's statics, which Robolectric's one class loader keeps from the last test, start over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The screens this test opened, each driven through its lifecycle as Android does. */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /**
     * Order matters: every static is reset before restart(), so AppManager's onCreate runs on
     * initial values and never on the last test's.
     */
    @Before
    public void host() {
        // Runs whatever is still queued on the main looper before the state it would touch is
        // reset beneath it.
        idle();
        // Controllers of the last test's screens; left in the map, they would outlive their test.
        screens.clear();
        // A fixed device id, so whatever the app derives from it is the same in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Every media source reports a 100 ms duration and no preparation delay, so playback
        // neither fails nor waits.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The app's AsyncTasks run where they are started, so a test sees their result once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The statics at their declared initial values (DataStore.version 0: the default compendium is loaded).
        DataStore.version = 0;
        DataStore.uidCounter = 1000;
        DataStore.playerCount = AppManager.maxCount;
        UiUtils.random = new Random();
        RandomEncounter.selectionMode = Encounter.Difficulty.RANDOM;
        RandomEncounter.minChallenge = -3;
        RandomEncounter.maxChallenge = 30;
        RandomEncounter.typeFilter = RandomEncounter.flagFilter = 0;
        EditMonsterActivity.quantity = 1;
        EditMonsterActivity.numbering = EditMonsterActivity.LabelStyle.NUMERIC;
        // Private statics go through reflection; a renamed field throws here instead of leaving
        // last test's value in place.
        ReflectionHelpers.setStaticField(RulesActivity.class, "scrollPosition", 0);
        ReflectionHelpers.setStaticField(RollDialog.class, "current", null);   // reset() would dismiss it in the last test's window
        // Cleared before restart(), which then builds AppManager's state again through onCreate.
        AppManager.clearState();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();   // the last test's cache dir
        restart();
    }

    /** A new start of the app on the same device: once its saves have run, AppManager loads everything
     *  again from the files it saved. */
    protected static void restart() {
        // Pending saves run first, so onCreate reads what the last step wrote.
        idle();
        // onCreate again on the same Application object: only what onCreate sets is rebuilt.
        AppManager.getInstance().onCreate();
        idle();
    }

    /** Launches the activity the manifest names as MAIN/LAUNCHER. */
    protected Activity start() throws ClassNotFoundException {
        // The package keeps the lookup to this app; if the manifest has no launcher,
        // resolveActivity gives null and the next line throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return open(info.activityInfo.name, main);
    }

    /** Opens the activity that {@code from} started last, as Android would: {@code from} is covered first. */
    protected Activity next(Activity from) throws ClassNotFoundException {
        cover(from);
        // Pops the intent: a second next() on the same screen opens the screen started after it,
        // or throws once none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(intent.getComponent().getClassName(), intent);
    }

    /** Covers a screen as Android does when another opens over it: paused, stopped, its state saved. */
    protected static void cover(Activity activity) {
        idle();   // a user's next step comes after the last step's save (DataStore posts it to the main looper)
        // Only a resumed screen is paused and stopped, so covering a screen twice does nothing
        // more.
        if (activity.isResumed()) screens.get(activity).pause().stop().saveInstanceState(new Bundle());
        idle();
    }

    /** Brings {@code parent} back with the result that {@code child} finished with: restart, start, the result, resume. */
    protected static void returnTo(Activity parent, Activity child) {
        // The child's own intent stands as the request, which is how receiveResult matches it to
        // what the parent started.
        returnTo(parent, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Brings {@code parent} back with the answer to the request it started (e.g. of a system picker). */
    protected static void returnTo(Activity parent, Intent request, int resultCode, Intent result) {
        toFront(parent, () -> shadowOf(parent).receiveResult(request, resultCode, result));
    }

    /** Back from {@code child}: its result goes to {@code parent}, which comes to the front again. */
    protected static void back(Activity parent, Activity child) {
        // The back press is what makes the child set its result and finish; idle() lets that run
        // before the result is read.
        child.onBackPressed();
        idle();
        returnTo(parent, child);
    }

    /** Brings {@code activity} to the front again, without a result. */
    protected static void resume(Activity activity) {
        toFront(activity, () -> { });
    }

    /** Restarted and started if it was covered (performRestart does nothing otherwise), then {@code result}, then resumed. */
    private static void toFront(Activity activity, Runnable result) {
        idle();
        // On a screen that was never covered this restart does nothing, so toFront() also serves
        // screens that are only paused.
        screens.get(activity).restart();
        // The result arrives after start and before resume, in the order Android delivers
        // onActivityResult.
        result.run();
        screens.get(activity).resume();
        idle();
    }

    @SuppressWarnings("unchecked")
    private Activity open(String name, Intent intent) throws ClassNotFoundException {
        // setup() runs create, start, postCreate, resume and visible, so the screen comes back
        // resumed.
        ActivityController<?> screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        Activity activity = screen.get();
        // Kept for cover() and toFront(); a screen not opened here has no controller and makes
        // them throw.
        screens.put(activity, screen);
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only tasks already due; delayed work such as layout passes needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Draws the activity's window into a PNG under target/. */
    protected static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which an unlaid window has; Math.max keeps
        // it at 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target/ must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
