/*
 * Robolectric tests of the scan gallery fragment inside SolveToShell: listing, selecting,
 * deleting, moving and renaming projects, filtering, item info with map links, export choices,
 * to-do images, the magnifying viewer and pick mode. Each test writes JPEGs and matching
 * ScanDatabase rows before the shell starts. start() then waits until the fragment's allItems
 * holds the expected number of scans. Interaction goes through tap(), menu() and the dialogs these
 * return, and column() reads the database back to check what was stored.
 */
package app.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.teltator.android.droidscanbase.GridItemView;
import com.teltator.android.droidscanbase.JPEGGridActivity;
import com.teltator.android.droidscanbase.MagnifyViewerActivity;
import com.teltator.android.droidscanbase.PreviewActivity;
import com.teltator.android.droidscanliteopenbeta.SolveToShell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Native graphics are needed so thumbnails decode into real BitmapDrawables and the viewer can
 * draw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * These fields are shared by the helpers below: the application, its paths, the scan database
     * and the running shell with its gallery fragment.
     */
    Application app;
    Angles.PathConfig cfg;
    ScanDatabase db;
    ActivityController<SolveToShell> shell;
    ScanGalleryFragment gallery;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported mounted and permissions are granted before anything starts, so the
        // shell does not stop at a permission or storage prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the hello dialog of a first start has been seen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("newsDate", 1500000000L).commit();
        // initPaths gives the importedDir and solveToDir that scan() writes into, and ScanDatabase
        // opens the same database the gallery reads.
        cfg = Angles.initPaths(app);
        db = new ScanDatabase(app);
    }

    /** A scan as the conversion leaves it: a JPEG in solveToDir and a category 1 row. */
    File scan(String name, String project, long date, int category, double lat) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 180, 40));
        // Category 0 files go to importedDir as to-do images; every other category goes to
        // solveToDir.
        File f = new File(category == 0 ? cfg.importedDir : cfg.solveToDir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The lat value is passed for both coordinates, so 48.5 produces the map link
        // geo:48.5,48.5. A value of 0 is what itemInfoStepsAndMaps treats as having no location.
        db.insertImageWithCategory(Uri.fromFile(f), date, name, project, lat, lat, null, category);
        return f;
    }

    /**
     * Polls up to 300 times (about 6 s), idling the main looper between checks so the gallery's
     * reloads get delivered. It never fails on its own; the assertion that follows does.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The gallery fragment is found by its tag; waiting on allItems (the scans) rather than items
     * (scans plus project headers) avoids racing the initial load.
     */
    void start(Intent intent, int rows) throws Exception {
        shell = Robolectric.buildActivity(SolveToShell.class, intent.setClass(app, SolveToShell.class)).setup();
        gallery = (ScanGalleryFragment) shell.get().getSupportFragmentManager().findFragmentByTag("gallery fragment");
        await(() -> gallery.allItems.size() == rows);
    }

    /** Taps (or long-presses) the shown entry with this title or, for scans, file name. */
    void tap(String name, boolean longPress) {
        // Only entries currently shown in items are searched, so a filtered-out scan makes the
        // test fail with "not shown".
        for (int i = 0; i < gallery.items.size(); i++) {
            ScanEntry e = gallery.items.get(i);
            if (name.equals(e.title) || (e.uri != null && e.uri.getLastPathSegment().equals(name))) {
                // A long press calls the grid's listener directly with a null view. A normal tap
                // goes through performItemClick; in both, the position serves as the id.
                if (longPress) gallery.gridView.getOnItemLongClickListener().onItemLongClick(gallery.gridView, null, i, i);
                else gallery.gridView.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not shown: " + name);
    }

    /**
     * Clicks the shell's options item and returns the dialog it opened. The looper is idled first
     * because the dialog is shown from a posted message.
     */
    AlertDialog menu(int itemId) {
        shadowOf(shell.get()).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads one column from the first row matching the where clause, or null when no row matches;
     * the tests use that null to show a row was deleted.
     */
    String column(String column, String where) {
        Cursor c = db.query(new String[] {column}, where, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /**
     * The action bar's select label shows the selection count, e.g. "<items_selected> 2".
     */
    String title() {
        return ((TextView) gallery.actionBarView.findViewById(ViewIds.actionbar_select)).getText().toString();
    }

    @Test
    public void thumbnailBuildsLetGoOfThePhoto() throws Exception {
        // Builds the scaled thumbnail bytes 50 times and checks the number of open file
        // descriptors in /proc/self/fd. The allowed growth of fewer than 25 would be exceeded if
        // each call left even one descriptor open.
        Uri photo = Uri.fromFile(scan("t.jpg", "Trip", 1000, 1, 0));
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) assertNotNull(Angles.getScaledJpegBytes(photo, act, 85));
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
    }

    @Test
    public void listsScansAndCountsTheSelection() throws Exception {
        // With no rows the grid shows its empty view. Rows added afterwards only appear after
        // contentHasChanged triggers a reload.
        start(new Intent(Intent.ACTION_MAIN), 0);
        assertEquals(View.VISIBLE, gallery.gridView.getEmptyView().getVisibility());
        scan("a.jpg", "Trip", 2000, 1, 0);
        scan("b.jpg", "Trip", 1000, 1, 0);
        gallery.contentHasChanged();
        // Two scans in one project show as 3 items: the "Trip" header and then the scans, newest
        // first.
        await(() -> gallery.items.size() == 3);
        assertEquals("Trip", gallery.items.get(0).title);
        // the scans' thumbnails come from the looper
        await(() -> gallery.gridView.getChildCount() == 3
                && ((GridItemView) gallery.gridView.getChildAt(2)).imageView.getDrawable() instanceof BitmapDrawable);
        // Once loaded, the third cell's thumbnail is a BitmapDrawable.
        assertTrue(((GridItemView) gallery.gridView.getChildAt(2)).imageView.getDrawable() instanceof BitmapDrawable);
        // cells are sized once the grid shows, though it was hidden behind the empty view at first
        assertEquals(gallery.gridView.getWidth() / 2, gallery.gridView.getChildAt(2).getWidth());
        // Tapping one scan selects it (count 1). Long-pressing the project header then selects the
        // rest of its project as well, giving 2 rather than a toggle.
        tap("a.jpg", false);
        assertEquals(app.getString(StringIds.items_selected) + " 1", title());
        tap("Trip", true);
        assertEquals(app.getString(StringIds.items_selected) + " 2", title());
    }

    @Test
    public void deletesRowsAndWithExpungeTheFiles() throws Exception {
        // Removal happens twice: the first time the file is kept, and the second time, with the
        // expunge box checked, the file is deleted as well.
        File a = scan("a.jpg", "Trip", 2000, 1, 0), b = scan("b.jpg", "Trip", 1000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        tap("a.jpg", false);
        menu(ViewIds.menu_gallery_remove).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> gallery.allItems.size() == 1);
        // Without expunge the database row is gone but the JPEG stays on disk.
        assertNull(column("_id", "_display_name = 'a.jpg'"));
        assertTrue(a.exists());
        tap("b.jpg", false);
        AlertDialog d = menu(ViewIds.menu_gallery_remove);
        ((android.widget.CheckBox) d.findViewById(ViewIds.delete_expunge)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> gallery.allItems.isEmpty());
        assertFalse(b.exists());
    }

    @Test
    public void movesScansAndRenamesTheProject() throws Exception {
        // a.jpg starts in Trip and b.jpg in Work; a.jpg is then moved to Work and Work is renamed.
        scan("a.jpg", "Trip", 2000, 1, 0);
        scan("b.jpg", "Work", 1000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        tap("a.jpg", false);
        AlertDialog d = menu(ViewIds.menu_gallery_organize);
        // the projects: "Project 1" (new), "Trip", "Work"
        d.getListView().performItemClick(null, 2, 2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both scans belong to Work once allItems shows that name for the first two entries.
        await(() -> "Work".equals(gallery.allItems.get(0).name) && "Work".equals(gallery.allItems.get(1).name));
        // the scan joins the end of the project (fallback orders are row positions)
        assertEquals("Work::2", column("original_uri", "_display_name = 'a.jpg'"));
        // Tapping a project header opens the operation dialog, whose rename field and positive
        // button rename the whole project.
        tap("Work", false);
        ((OperationDialogFragment) gallery.getFragmentManager().findFragmentByTag("operation dialog")).renameInput.setText("Office");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Office".equals(gallery.allItems.get(0).name) && "Office".equals(gallery.allItems.get(1).name));
        // original_uri keeps "project::position". The rename replaces only the project part, so
        // a.jpg stays at position 2 and b.jpg at 0.
        assertEquals("Office::2", column("original_uri", "_display_name = 'a.jpg'"));
        assertEquals("Office::0", column("original_uri", "_display_name = 'b.jpg'"));
    }

    @Test
    public void groupFilterShowsOneProject() throws Exception {
        // Two projects with one scan each give 4 shown items, two headers and two scans. Filtering
        // to Trip leaves 2: its header and a.jpg.
        scan("a.jpg", "Trip", 2000, 1, 0);
        scan("b.jpg", "Work", 1000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        assertEquals(4, gallery.items.size());
        AlertDialog d = menu(ViewIds.menu_gallery_adjust);
        // "Project 1", "Trip", "Work", then the groups
        d.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, gallery.items.size());
        assertEquals("a.jpg", gallery.items.get(1).uri.getLastPathSegment());
        // Choosing the filter also makes Trip the project that new imports go to.
        assertEquals("Trip", gallery.getImportProject());
    }

    @Test
    public void itemInfoStepsAndMaps() throws Exception {
        // a.jpg has a location (48.5) and b.jpg has none (0), so the info dialog's map button
        // behaves differently for each.
        scan("a.jpg", "Trip", 2000, 1, 48.5);
        scan("b.jpg", "Trip", 1000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        // Long-pressing the header selects both scans, so the info dialog can step from a.jpg to
        // b.jpg.
        tap("Trip", true);
        AlertDialog d = menu(ViewIds.menu_gallery_info);
        TextView text = d.findViewById(ViewIds.iteminfo);
        // The info text starts with the file name and then the project, one per line.
        assertTrue(text.getText().toString().startsWith("a.jpg\nTrip\n"));
        d.findViewById(ViewIds.itemmap).performClick();
        assertEquals("geo:48.5,48.5?z=16", shadowOf(app).getNextStartedActivity().getDataString());
        d.findViewById(ViewIds.itemnext).performClick();
        assertTrue(text.getText().toString().startsWith("b.jpg"));
        d.findViewById(ViewIds.itemmap).performClick();
        // For a scan stored with coordinate 0, the map button shows the no_location toast and
        // starts no activity.
        assertEquals(app.getString(StringIds.no_location), ShadowToast.getTextOfLatestToast());
    }

    /** A device whose language writes decimals with a comma still gets a geo link with dots. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void itemInfoMapsInACommaLocale() throws Exception {
        // Under de-DE, locale-sensitive formatting writes 48.5 as "48,5". The link must still read
        // geo:48.5,48.5 so map apps can parse it.
        scan("a.jpg", "Trip", 2000, 1, 48.5);
        start(new Intent(Intent.ACTION_MAIN), 1);
        tap("a.jpg", false);
        menu(ViewIds.menu_gallery_info).findViewById(ViewIds.itemmap).performClick();
        assertEquals("geo:48.5,48.5?z=16", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void exportPicksJpegZipAndPdfBehindItsGate() throws Exception {
        scan("a.jpg", "Trip", 2000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 1);
        tap("a.jpg", false);
        AlertDialog d = menu(ViewIds.menu_gallery_share_jpeg_1);
        assertEquals(View.GONE, d.findViewById(ViewIds.picktype_button_pdf).getVisibility());
        d.findViewById(ViewIds.picktype_button_jpeg).performClick();
        Intent jpeg = shadowOf(app).getNextStartedActivity();
        assertEquals(JPEGGridActivity.class.getName(), jpeg.getComponent().getClassName());
        // The JPEG choice opens JPEGGridActivity with one URI per selected scan, here 1.
        assertEquals(1, jpeg.getStringArrayExtra("com.teltator.android.solveto.jpegUris").length);
        menu(ViewIds.menu_gallery_share_jpeg_1).findViewById(ViewIds.picktype_button_zip).performClick();
        // The ZIP is prepared in the background, so the test waits for the started activity. Its
        // EXTRA_INTENT then holds the application/zip send.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent zip = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        // a VIEW_SCAN app installed opens the gate
        IntentFilter filter = new IntentFilter("com.teltator.android.solveto.VIEW_SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName viewer = new android.content.ComponentName("com.teltator.android.solveto", "Viewer");
        // Registering an activity with a VIEW_SCAN filter in the default category is what makes
        // the PDF button usable on the next dialog.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        d = menu(ViewIds.menu_gallery_share_jpeg_1);
        d.findViewById(ViewIds.picktype_button_pdf).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
    }

    @Test
    public void todoImagesOpenTheScanScreensOrAreSkipped() throws Exception {
        // Category 0 rows are imported photos that have not been turned into scans yet.
        File todo = scan("photo.jpg", "Trip", 2000, 0, 0);
        scan("other.jpg", "Trip", 1000, 0, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        tap("photo.jpg", false);
        // A tap opens PreviewActivity with the image's file URI as a string extra, to start the
        // scan steps.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Uri.fromFile(todo).toString(), preview.getStringExtra("com.teltator.android.solveto.JPEG"));
        // A long press on a to-do image removes its row instead of selecting it, so allItems
        // shrinks to 1.
        tap("other.jpg", true);
        await(() -> gallery.allItems.size() == 1);
        assertNull(column("_id", "_display_name = 'other.jpg'"));
    }

    @Test
    public void viewerShowsTheScanAndTogglesTheMagnifier() throws Exception {
        scan("a.jpg", "Trip", 2000, 1, 0);
        scan("b.jpg", "Trip", 1000, 1, 0);
        start(new Intent(Intent.ACTION_MAIN), 2);
        // Selecting both scans of Trip lets the viewer step from a.jpg to b.jpg.
        tap("Trip", true);
        menu(ViewIds.menu_gallery_view);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(MagnifyViewerActivity.class.getName(), view.getComponent().getClassName());
        MagnifyViewerActivity viewer = Robolectric.buildActivity(MagnifyViewerActivity.class, view).setup().get();
        MagnifyFragment frag = (MagnifyFragment) viewer.getSupportFragmentManager().findFragmentById(ViewIds.container);
        await(() -> frag.findMagnifierView() != null);
        MagnifierView mv = frag.findMagnifierView();
        // the screen draws it: the page is fitted into the view
        mv.draw(new android.graphics.Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1, mv.state);
        // Entries 2 and 5 of dstCorners must stay inside the view's width and height.
        assertTrue(mv.dstCorners[2] <= mv.getWidth() && mv.dstCorners[5] <= mv.getHeight());
        boolean magnify = frag.magnifyEnabled;
        // A down/up pair 50 ms apart at the magnifier's centre counts as a tap and must flip
        // magnifyEnabled, whatever its starting value.
        float x = MagnifierView.magnifierCenter[0], y = MagnifierView.magnifierCenter[1];
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertNotEquals(magnify, frag.magnifyEnabled);
        shadowOf(viewer).clickMenuItem(ViewIds.menu_magnify_next);
        // The next-page menu item moves the pager to the second selected scan.
        assertEquals("b.jpg", Uri.parse(frag.imagePager.current.filePath).getLastPathSegment());
    }

    @Test
    public void arrowCellShowsItsSelection() throws Exception {
        start(new Intent(Intent.ACTION_MAIN), 0);
        // The cell is inflated by hand so bind() can be called without a database row behind it.
        GridItemView cell = (GridItemView) android.view.LayoutInflater.from(shell.get()).inflate(LayoutIds.griditem, null);
        cell.bind(gallery, "next", 0, null, 0, 106, 0);
        cell.setSelected(true);
        // A selected "next" cell shows the close icon.
        assertEquals(DrawableIds.ic_close_white_24dp, shadowOf(cell.iconView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickModeReturnsTheTappedScan() throws Exception {
        scan("a.jpg", "Trip", 2000, 1, 0);
        // Starting with GET_CONTENT for images puts the gallery in pick mode: one tap ends the
        // shell with a result instead of selecting.
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        tap("a.jpg", false);
        assertTrue(shell.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shell.get()).getResultCode());
        Intent result = shadowOf(shell.get()).getResultIntent();
        assertEquals("content", result.getData().getScheme());
        assertTrue(result.getBooleanExtra("com.teltator.android.solveto.pickResult", false));
    }
}
