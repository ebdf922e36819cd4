/*
 * Drives the scan flow end to end under Robolectric with native graphics. setUp writes a drawn
 * page photo and records it in ScanDatabase; start launches the main shell, sends a select
 * broadcast and builds the preview activity from the intent it started. Tests then step through
 * SelectFragment and EnhanceFragment by clicking menu items and views, wait for background work
 * with await, and check fragments, preferences and result extras. The shared state is the launch
 * intent, the preview controller and activity, and the default SharedPreferences, which several
 * tests read after pause and stop.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltator.android.droidscanbase.ConvertServiceRemote;
import com.teltator.android.droidscanbase.PreviewActivity;
import com.teltator.android.droidscanbase.TabButton;
import com.teltator.android.droidscanliteopenbeta.SolveToShell;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Capture to scan: from a to-do image, through the corners and the enhance step, to the finished settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * Prefix for the broadcast action and the extra keys used here; each key is built by appending
     * to it.
     */
    static final String K = "com.teltator.android.solveto.";
    /**
     * Shared with CornerDetectionTest, so the drawn photo and the expected corners come from one
     * array in top-left, top-right, bottom-right, bottom-left order.
     */
    static final float[] PAGE = CornerDetectionTest.PAGE;

    Application app;
    SolveToShell main;
    /**
     * Kept so a test can rebuild the preview from the same intent and hand its result back to
     * main.
     */
    ShadowActivity.IntentForResult launch;
    ActivityController<PreviewActivity> controller;
    PreviewActivity activity;

    /**
     * The preview ends the process when its looper thread is not ready in time (a race a loaded
     * machine can lose): from the app, that exit fails the test instead of the test JVM.
     */
    @BeforeClass
    public static void trapTheAppsExit() {
        // checkPermission allows everything, so only exits are filtered, for the whole test class.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission permission) { }
            @Override public void checkExit(int status) {
                // An exit is refused only when a frame from the app's base package is on the
                // stack, so exits started by the test runner still go through.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.teltator.android.droidscanbase.")) {
                        throw new SecurityException("the app ended the process");
                    }
                }
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage mounted and grants read and write access, so code that checks
        // them before using the imported directory goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Angles.PathConfig cfg = Angles.initPaths(app);
        cfg.importedDir.mkdirs();
        File photo = new File(cfg.importedDir, "page.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // JPEG compression adds slight noise along the page edge, which is why corner checks allow
        // a tolerance instead of exact values.
        CornerDetectionTest.page(PAGE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // This row is the image the preview loads. The conversion test later polls this same table
        // for the scan's row.
        new ScanDatabase(app).insertImageWithCategory(Uri.fromFile(photo), 1000L, "page.jpg", null, 0, 0, null, 0);
    }

    /** From the main screen: the select broadcast makes MainActivity start the preview (request 51). */
    void start(Bundle extras) {
        // Written before the shell is built, so its startup already finds both values set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("newsDate", System.currentTimeMillis() / 1000).putBoolean("consentInEea", false).commit();
        main = Robolectric.buildActivity(SolveToShell.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The first idle runs what setup queued on the main looper. The second delivers the
        // broadcast, since LocalBroadcastManager dispatches sendBroadcast through a main-looper
        // handler.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(K + "select").putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the started intent without launching it, so the preview is
        // built by hand from that intent and its extras.
        launch = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(51, launch.requestCode);
        controller = Robolectric.buildActivity(PreviewActivity.class, launch.intent).setup();
        activity = controller.get();
    }

    /** Runs the main looper (and draws the screen, as the display would) until done holds. */
    void await(Callable<Boolean> done) throws Exception {
        // At most 300 rounds of 50 ms looper time, about 15 s of simulated time, before the final
        // check fails with the timed-out message.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View root = activity.getWindow().getDecorView();
            // The decor view is drawn only once it has been laid out, since createBitmap throws on
            // a zero width or height.
            if (root.getWidth() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            // The real sleep gives background threads time to post their results to the looper.
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    SelectFragment select() {
        return (SelectFragment) activity.getSupportFragmentManager().findFragmentByTag("select fragment");
    }

    EnhanceFragment enhance() {
        return (EnhanceFragment) activity.getSupportFragmentManager().findFragmentByTag("enhance fragment");
    }

    /** Corners in the preview bitmap, which the looper decoded at 1/sampling of the photo. */
    void assertPageCorners(float[] points, float[] page) {
        // Example: at sampling 2, the photo corner (120, 90) is expected near (60, 45), with a
        // tolerance of 5 / 2 + 1 = 3.5 pixels.
        float scale = activity.extras.getInt(K + "sampling");
        for (int i = 0; i < 8; i++) {
            assertEquals("coordinate " + i, page[i] / scale, points[i], 5 / scale + 1);
        }
    }

    void openSelect() throws Exception {
        start(new Bundle());
        // The conditions short-circuit in order, so findPreview is never called on a missing
        // fragment.
        await(() -> select() != null && select().findPreview() != null && select().findPreview().drawState == 1);
    }

    void openEnhance() throws Exception {
        openSelect();
        shadowOf(activity).clickMenuItem(ViewIds.menu_select_next);
        // The next menu item replaces the select fragment with the enhance one. The wait ends once
        // its preview view reports state 1.
        await(() -> enhance() != null && enhance().getPreviewView() != null && enhance().getPreviewView().state == 1);
    }

    @Test
    public void withoutExtrasThePreviewOpensTheLatestTodo() throws Exception {
        // Built without the launch intent and without main, so the preview relies only on the
        // image recorded in setUp.
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        activity = controller.get();
        await(() -> select() != null && select().findPreview() != null && select().findPreview().drawState == 1);
        assertPageCorners(select().capturePoints, PAGE);
    }

    @Test
    public void findsThePageCornersTopLeftFirst() throws Exception {
        openSelect();
        assertPageCorners(select().capturePoints, PAGE);
        // In detected-corner mode the expand button shows. The whole-image test expects it hidden.
        assertEquals(View.VISIBLE, select().findPreview().expandButton.getVisibility());
    }

    @Test
    public void draggingACornerMovesWhatNextSendsOn() throws Exception {
        openSelect();
        CropView crop = select().findPreview();
        Point corner = CropView.points[0];
        float x = corner.x, y = corner.y;
        long t = SystemClock.uptimeMillis();
        // The three events share the down time t, with event times 50 and 90 ms later, so the view
        // sees one gesture starting on the first handle.
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 100, y + 50, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x + 100, y + 50, 0));
        // near a handle the drag is fine-grained: 12% of the finger's travel
        assertEquals(x + 12, CropView.points[0].x, 0.01);
        assertEquals(y + 6, CropView.points[0].y, 0.01);
        float[] view = { CropView.points[0].x, CropView.points[0].y };
        // inverseMatrix maps the handle from view coordinates back to bitmap coordinates, the
        // space in which enhance receives capture points.
        CropView.inverseMatrix.mapPoints(view);

        shadowOf(activity).clickMenuItem(ViewIds.menu_select_next);
        await(() -> enhance() != null);
        // Only the first corner, the one that was dragged, is compared.
        assertEquals(view[0], enhance().getCapturePoints()[0], 0.01);
        assertEquals(view[1], enhance().getCapturePoints()[1], 0.01);
    }

    @Test
    public void cyclingToTheWholeImageSelectsItsCorners() throws Exception {
        openSelect();
        CropView crop = select().findPreview();
        crop.cycleCheckBox.performClick();
        Bitmap bitmap = select().getScanBitmap();
        // The last pixel index is the size minus one, so a 320 by 240 bitmap would give corners up
        // to (319, 239).
        float r = bitmap.getWidth() - 1, b = bitmap.getHeight() - 1;
        float[] whole = { 0, 0, r, 0, r, b, 0, b };
        for (int i = 0; i < 8; i++) {
            assertEquals(whole[i], select().capturePoints[i], 0.01);
        }
        assertEquals(View.INVISIBLE, crop.expandButton.getVisibility());
        // The preference is read only after pause and stop, once the activity has been through
        // those callbacks.
        controller.pause().stop();
        assertEquals("ENTIRE", PreferenceManager.getDefaultSharedPreferences(app).getString("edgeMode", null));
    }

    @Test
    public void enhanceModesAndRotationChangeThePreviewAndAreSaved() throws Exception {
        openEnhance();
        activity.findViewById(ViewIds.actionbar_enhance_tools_gray).performClick();
        activity.findViewById(ViewIds.actionbar_enhance_tools_rotate_right).performClick();
        Thread.sleep(300); // the turn is animated in frames posted for 200 ms, as a user waits to see it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Grey", ((TextView) activity.findViewById(ViewIds.actionbar_enhance_tools_header)).getText().toString());
        assertEquals(90, enhance().manualRotation);
        assertEquals(2, enhance().enhancer.colorMode);
        activity.findViewById(ViewIds.action_custom_enhance_snap).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.action_custom_enhance_options).getVisibility());
        activity.findViewById(ViewIds.actionbar_enhance_tools_tools).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the size dialog, which the SMALL value checked below comes
        // from.
        shadowOf(sizes.getListView()).performItemClick(0);
        sizes.dismiss();
        enhance().edgeButton.performClick();
        // The edge button leaves the enhance step, so looking up the enhance fragment by tag finds
        // nothing afterwards.
        assertEquals(null, enhance());
        controller.pause().stop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // GRAY, SMALL and snapToSize come from the gray button, the first size entry and the snap
        // button clicked above.
        assertEquals("GRAY", prefs.getString("colorMode", null));
        assertEquals("SMALL", prefs.getString("scanSize", null));
        assertTrue(prefs.getBoolean("snapToSize", false));
    }

    @Test
    public void theZeroButtonTurnsThePageBackUpright() throws Exception {
        openEnhance();
        activity.findViewById(ViewIds.actionbar_enhance_tools_rotate_right).performClick();
        activity.findViewById(ViewIds.actionbar_enhance_tools_rotate_zero).performClick();
        assertEquals(0, enhance().manualRotation);
    }

    @Test
    public void backOnTheSelectStepItsTabsLeadOnAgain() throws Exception {
        openEnhance();
        enhance().edgeButton.performClick();
        TabButton colors = (TabButton) activity.findViewById(ViewIds.action_custom_preview_flow_colors);
        assertSame(select().colorsButton, colors);
        colors.performClick();
        await(() -> enhance() != null);
    }

    @Test
    public void doneHandsTheSettingsBackToTheMainScreen() throws Exception {
        openEnhance();
        shadowOf(activity).clickMenuItem(ViewIds.menu_enhance_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertPageCorners(result.getFloatArrayExtra(K + "capturePoints"), PAGE);
        assertEquals("BLEACHEDCOLOR", result.getStringExtra(K + "colorMode"));
        assertEquals(activity.extras.getInt(K + "sampling"), result.getIntExtra(K + "sampling", 0));
        // the main screen hands it to the conversion: the to-do row gives way to the scan's row
        ConvertServiceRemote service = Robolectric.buildService(ConvertServiceRemote.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConvertServiceRemote.class), service.onBind(null));
        // Delivers the preview's result to main as if the activity had returned, keyed by the
        // original launch intent.
        shadowOf(main).receiveResult(launch.intent, Activity.RESULT_OK, result);
        ScanDatabase db = new ScanDatabase(app);
        await(() -> {
            // Each poll opens a new cursor on categories 1 and 3 and closes it, checking only the
            // first row's display name prefix.
            Cursor rows = db.query(new String[] { "_display_name" }, "image_category IN (1, 3)", null);
            boolean converted = rows.moveToFirst() && rows.getString(0).startsWith("solveto-scan-");
            rows.close();
            return converted;
        });
    }

    @Test
    public void shortcutSendsTheDetectedCornersTopLeftFirst() throws Exception {
        Bundle extras = new Bundle();
        // With the shortcut extra the preview finishes on its own with the detected corners, and
        // no menu item is clicked.
        extras.putBoolean(K + "shortcut", true);
        start(extras);
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertPageCorners(shadowOf(activity).getResultIntent().getFloatArrayExtra(K + "capturePoints"), PAGE);
    }

    @Test
    public void enhanceStepComesBackAfterTheSystemEndedTheApp() throws Exception {
        // the whole image: the enhance step opens with its own default corners
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("edgeMode", "ENTIRE").commit();
        start(new Bundle());
        await(() -> enhance() != null && enhance().getPreviewView() != null && enhance().getPreviewView().state == 1);
        Bundle state = new Bundle();
        // The state is saved and the activity destroyed, as when the system ends the app. The new
        // activity then gets the same intent and the saved bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(PreviewActivity.class, launch.intent).setup(state).get();
        await(() -> enhance() != null && enhance().getPreviewView() != null && enhance().getPreviewView().state == 1);
    }
}
