/*
 * Robolectric tests of what happens when the launcher activity SolveToShell starts: layout, the
 * storage permission flow, drawer actions, the first-start hello dialog, crash reports, ads
 * consent and cancelling a capture step. Static helpers prepare the state before start. grant
 * mounts storage and grants the permissions, and seenBefore writes preferences that suppress both
 * startup dialogs; a test that skips one of them gets that dialog. start launches from the
 * package's launch intent and drains the main looper, so anything posted during setup exists
 * before the assertions. dialog and press then act on the latest alert dialog. The shell is also a
 * MainActivity, which is how tests reach its drawer fields.
 */
package app.scan;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.teltator.android.droidscanbase.CameraPickGridActivity;
import com.teltator.android.droidscanbase.DroidPrefsActivity;
import com.teltator.android.droidscanbase.PermissionsActivity;
import com.teltator.android.droidscanliteopenbeta.SolveToShell;
import com.teltator.android.xcodeapps.ShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * This is the same store the activities read, so writes made here before start decide what
     * start shows.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Storage mounted and allowed, as on a device where the user granted it. */
    static void grant() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
    }

    /** No hello dialog (seen already) and no consent form (outside the EEA). */
    static void seenBefore() {
        // newsDate set to now, in seconds, marks the news as seen, and consentInEea false keeps
        // the consent form away. commit is used rather than apply so the values are written before
        // start runs.
        prefs().edit().putLong("newsDate", System.currentTimeMillis() / 1000).putBoolean("consentInEea", false).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launch intent is resolved from the package manager, so the activity receives the intent
     * a real launch gives. The idle afterwards lets dialogs and fragments posted during setup
     * appear before the test looks for them.
     */
    static SolveToShell start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.teltator.android.droidscanliteopenbeta");
        SolveToShell act = Robolectric.buildActivity(SolveToShell.class, launch).setup().get();
        idle();
        return act;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Drains the looper after the click so whatever the button posts, such as a next dialog or a
     * started activity, is in place.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Finds a drawer row by its visible label rather than its position. Each row view comes from
     * the adapter and its text is compared with the string resource. A missing label throws naming
     * that label instead of returning -1.
     */
    static int row(MainActivity main, int labelId) {
        ListAdapter rows = main.drawerList.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            TextView row = (TextView) rows.getView(i, null, main.drawerList);
            if (row.getText().toString().equals(main.getString(labelId))) return i;
        }
        throw new AssertionError("no row " + main.getString(labelId));
    }

    /**
     * Tests match the prefix of the ad view's first child, personalized or non-personalized, to
     * tell which kind of ad was loaded.
     */
    static String banner(SolveToShell act) {
        return ((TextView) act.adView.getChildAt(0)).getText().toString();
    }

    @Test
    public void launchShowsToolbarDrawerGalleryAndLooper() {
        grant();
        seenBefore();
        SolveToShell act = start();
        // Assigning the shell to a MainActivity variable exposes drawerList and drawerLayout.
        MainActivity main = act;
        assertNotNull(act.getSupportActionBar());
        assertEquals(8, main.drawerList.getAdapter().getCount());
        ScanGalleryFragment gallery = (ScanGalleryFragment) act.getSupportFragmentManager().findFragmentByTag("gallery fragment");
        // The gallery fragment's view must sit directly inside the placeholder container.
        assertEquals(ViewIds.placeholder, ((View) gallery.getView().getParent()).getId());
        TextView empty = (TextView) gallery.gridView.getEmptyView();
        // With nothing scanned yet, the grid shows its empty view with the no_items text.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(act.getString(StringIds.no_items), empty.getText().toString());
        assertNotNull(act.getSupportFragmentManager().findFragmentByTag("looper"));
        // Startup creates the imported-images folder on external storage, which works only because
        // grant mounted it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Droid Scan/Imported images").isDirectory());
        // outside the EEA the banner loads at once
        assertEquals(View.VISIBLE, act.adView.getVisibility());
        assertTrue(banner(act).startsWith("Ad (personalized)"));
    }

    @Test
    public void withoutStoragePermissionItAsksAndPermissionsActivityRestarts() {
        seenBefore();
        SolveToShell act = start();
        // Without grant, startup requests the permission with code 7. The test answers by hand
        // with a denial on that same code.
        assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);
        act.onRequestPermissionsResult(7, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        // A denial hands over to PermissionsActivity and finishes the shell, so the shell does not
        // carry on without storage.
        assertTrue(act.isFinishing());

        // Built twice from the same intent. Button 0 only closes, while button 1 asks again with
        // code 7, and a grant then relaunches the shell and finishes.
        PermissionsActivity cancelled = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        cancelled.findViewById(ViewIds.permissions_button_0).performClick();
        assertTrue(cancelled.isFinishing());
        PermissionsActivity perm = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        perm.findViewById(ViewIds.permissions_button_1).performClick();
        assertEquals(7, shadowOf(perm).getLastRequestedPermission().requestCode);
        // Granted before the result arrives, so a relaunched shell would find the permission
        // really held.
        grant();
        perm.onRequestPermissionsResult(7, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(SolveToShell.class.getName(), shadowOf(perm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(perm.isFinishing());
    }

    @Test
    public void drawerToggleSwapsBarsAndSettingsRowOpensSettings() {
        grant();
        seenBefore();
        SolveToShell act = start();
        MainActivity main = act;
        ActionBar bar = act.getSupportActionBar();
        main.drawerLayout.openDrawer(main.drawerList, false);
        assertTrue(main.drawerLayout.isDrawerOpen(main.drawerList));
        // Masking with both flags ignores all other display options. With the drawer open only the
        // title shows; once closed, only the custom view shows.
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM));
        main.drawerLayout.closeDrawer(main.drawerList, false);
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM));

        int pos = row(act, StringIds.prefs);
        main.drawerList.performItemClick(main.drawerList.getAdapter().getView(pos, null, main.drawerList), pos, pos);
        idle();
        // Settings are started for a result with code 68, which routes the consent row's reply
        // back to the shell. isEea is false because seenBefore stored consentInEea false.
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(DroidPrefsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(68, settings.requestCode);
        assertFalse(settings.intent.getBooleanExtra("isEea", true));
    }

    @Test
    public void longPressOnCameraRowStartsCaptureAsShortcut() {
        grant();
        seenBefore();
        SolveToShell act = start();
        MainActivity main = act;
        int pos = row(act, StringIds.choose_camera);
        View view = main.drawerList.getAdapter().getView(pos, null, main.drawerList);
        // The long-click listener is called directly and must return true to claim the event. The
        // capture intent then carries the shortcut extra set to true.
        assertTrue(main.drawerList.getOnItemLongClickListener().onItemLongClick(main.drawerList, view, pos, pos));
        idle();
        Intent capture = shadowOf(act).getNextStartedActivity();
        assertEquals(CameraPickGridActivity.class.getName(), capture.getComponent().getClassName());
        assertTrue(capture.getBooleanExtra("com.teltator.android.solveto.shortcut", false));
    }

    @Test
    public void firstStartHelloOffersTermsPrivacyGuideAndUpgrade() {
        grant();
        // Only consent is preset, not newsDate, so the hello dialog appears on start.
        prefs().edit().putBoolean("consentInEea", false).commit();
        SolveToShell act = start();
        AlertDialog hello = dialog();
        String name = act.getString(StringIds.app_name);
        assertTrue(((TextView) hello.findViewById(ViewIds.hello_thanks)).getText().toString().contains("Thank you for using " + name));
        assertTrue(((TextView) hello.findViewById(ViewIds.hello_news)).getText().toString().contains("Version 1 / 1.0"));

        hello.findViewById(ViewIds.hello_button_terms).performClick();
        assertTrue(((TextView) dialog().findViewById(ViewIds.terms_terms)).getText().toString().contains("Terms of Service"));
        // Accepting the terms dialog is what stores agreedTerms.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("agreedTerms", false));

        // Dialog 30 is shown again before each next button while the old hello reference keeps
        // being used. This relies on showDialog reusing the same managed dialog instance.
        act.showDialog(30);
        hello.findViewById(ViewIds.hello_button_privacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(act).getNextStartedActivity().getAction());

        act.showDialog(30);
        hello.findViewById(ViewIds.hello_button_guide).performClick();
        // The guide button writes a non-empty PDF to the public Documents folder. It then opens
        // the file through a content URI with the FileProvider authority, not a file URI.
        File guide = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "droid_scan_user_guide.pdf");
        assertTrue(guide.length() > 0);
        Intent pdf = shadowOf(act).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("com.teltator.android.droidscanliteopenbeta.fileprovider", pdf.getData().getAuthority());

        act.showDialog(30);
        hello.findViewById(ViewIds.hello_button_upgrade).performClick();
        assertEquals(ShopActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsWrittenPassedOnAndOfferedAtNextStart() throws Exception {
        grant();
        seenBefore();
        // The saved handler is swapped for one that only records what it receives. start then
        // installs the app's own handler on top, and that handler must write the report and pass
        // the same throwable on to the recorder.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            MainActivity main = start();
            File report = new File(main.storage.bugReportDir, "stacktrace.txt");
            RuntimeException boom = new RuntimeException("boom at scan");
            // Calling the handler directly, rather than throwing, keeps the test thread alive.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertSame(boom, passedOn[0]);
            assertTrue(new String(Files.readAllBytes(report.toPath())).contains("boom at scan"));

            // A second start finds the report and offers it in a dialog whose message is the
            // bugreport string plus a newline.
            SolveToShell next = start();
            assertEquals(next.getString(StringIds.bugreport) + "\n", shadowOf(dialog()).getMessage().toString());
            press(AlertDialog.BUTTON_POSITIVE);
            Intent chooser = shadowOf(next).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The positive answer sends the report through a chooser wrapping a mail intent whose
            // text contains the trace.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom at scan"));

            // The crash is repeated so a report exists again. This time the negative answer must
            // delete the file.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            start();
            press(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(report.exists());
        } finally {
            // Restored so later tests in the same JVM keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void consentAnswerLoadsBannerAndSettingsAskAgain() {
        grant();
        // consentInEea is left unset, so the consent dialog appears and the banner stays GONE
        // until it is answered.
        prefs().edit().putLong("newsDate", System.currentTimeMillis() / 1000).commit();
        SolveToShell act = start();
        assertEquals(View.GONE, act.adView.getVisibility());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, act.adView.getVisibility());
        assertTrue(banner(act).startsWith("Ad (non-personalized)"));

        // A local broadcast with the settings action makes the shell open settings for a result,
        // this time with isEea true.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("com.teltator.android.solveto.settings"));
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertTrue(settings.intent.getBooleanExtra("isEea", false));
        // Feeds back the consent row's result as SettingsTest checks it. The shell asks again, and
        // a positive answer switches the banner to personalized.
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_OK, new Intent("ADS_PREFS"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(banner(act).startsWith("Ad (personalized)"));
    }

    @Test
    public void cancelledCaptureStepDeletesItsTodoRow() throws Exception {
        grant();
        seenBefore();
        MainActivity main = start();
        ScanDatabase db = new ScanDatabase(main);
        // The last argument is the row's category, and 0 is the category the query below reads
        // back to get the id.
        db.insertImageWithCategory(Uri.parse("file:///sdcard/todo.jpg"), 1L, "todo.jpg", "", 0, 0, null, 0);
        Cursor row = db.query(new String[] {"_id"}, "image_category = '0'", null);
        row.moveToFirst();
        int id = row.getInt(0);
        row.close();

        // The enhance action makes the shell start a capture step for a result.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.teltator.android.solveto.enhance"));
        idle();
        Intent step = shadowOf(main).getNextStartedActivityForResult().intent;
        // PreviewActivity hands back EnhanceFragment's intent, which names the to-do by its full key
        shadowOf(main).receiveResult(step, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.teltator.android.solveto.todoId", id));
        // Starting at 1 enters the loop at least once. The row count is then polled every 20 ms
        // for at most 200 tries, about four seconds, so work finishing after receiveResult has
        // time to delete the row.
        int left = 1;
        for (int i = 0; i < 200 && left > 0; i++) {
            Thread.sleep(20);
            Cursor c = db.query(new String[] {"_id"}, "image_category = '0'", null);
            left = c.getCount();
            c.close();
        }
        assertEquals(0, left);
    }
}
