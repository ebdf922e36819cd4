/*
 * Robolectric tests of every way images enter the app: the import grid over the device gallery,
 * the archive of earlier scans, another app's image picker, the camera, shared-in images and the
 * Box OneCloud edit flow. A test MediaStore provider is registered under the "media" authority in
 * setUp, and media() inserts rows whose _data points at real JPEGs. rows() and where() count the
 * resulting ScanDatabase rows. SlowMedia and closeDuring() hold a looper job inside a provider
 * query while the app is destroyed; ExportTest uses the same pair. The import grid is the "import
 * fragment", and the tests use its disappearance (host() == null) as the sign that an import has
 * finished.
 */
package app.scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.teltator.android.droidscanbase.CameraPickGridActivity;
import com.teltator.android.droidscanbase.ImagePickGridActivity;
import com.teltator.android.droidscanliteopenbeta.SolveToShell;
import com.teltator.android.droidscanliteopenbeta.StartApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Bringing images in: device gallery, archive, image source, camera, share-in and Box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
    /**
     * Prefix for the app's local broadcast actions, intent extras and the VIEW_SCAN action, e.g. K
     * + "turboimport".
     */
    static final String K = "com.teltator.android.solveto.";

    /**
     * Shared state set up by setUp(): the application, its paths, the scan database and the shell
     * under test.
     */
    Application app;
    Angles.PathConfig cfg;
    ScanDatabase db;
    ActivityController<SolveToShell> shell;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("newsDate", 1500000000L).commit();
        // StartApp.Media answers the "media" authority, so inserts to
        // MediaStore.Images.Media.EXTERNAL_CONTENT_URI and the app's gallery queries both go to
        // it.
        Robolectric.setupContentProvider(StartApp.Media.class, "media");
        cfg = Angles.initPaths(app);
        db = new ScanDatabase(app);
    }

    /**
     * Creates the directory if needed and writes a small 60x80 JPEG, so imports have a real file
     * to decode and copy.
     */
    File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xffe0c040);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A photo in the device gallery (a MediaStore row), taken at this time. */
    Uri media(String authority, String name, long taken) throws Exception {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        // _data points at a real file under the app's external DCIM folder, and datetaken sets
        // where the photo sorts and which month header it falls under.
        v.put("_data", jpeg(app.getExternalFilesDir("DCIM"), name).getPath());
        v.put("datetaken", taken);
        // With no authority the row goes to the device MediaStore table; otherwise it goes to that
        // provider's /images table, which imitates a file shared from another app.
        Uri table = authority == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : Uri.parse("content://" + authority + "/images");
        return app.getContentResolver().insert(table, v);
    }

    /** Installs the companion app that handles VIEW_SCAN (the licence), or another app for an action. */
    void install(String pkg, String action, String type) throws Exception {
        // Registers a fake activity whose filter matches the action in the default category.
        // Passing a MIME type also adds CATEGORY_OPENABLE and the type, which is how a GET_CONTENT
        // picker is found.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType(type);
        }
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    void license() throws Exception {
        install("com.teltator.android.solveto", K + "VIEW_SCAN", null);
    }

    /**
     * Unlike the other test classes' versions, this one advances the main looper's clock by 20 ms
     * each round so delayed posts run, and it fails with "timed out" if the condition never holds.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    void start(Intent intent) {
        shell = Robolectric.buildActivity(SolveToShell.class, intent.setClass(app, SolveToShell.class)).setup();
    }

    /**
     * Local broadcasts are how the shell's menu commands are triggered, e.g. "turboimport" opens
     * the gallery import grid. Idling delivers the broadcast before the method returns.
     */
    void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(K + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no import grid is showing, either because it was refused or because it
     * closed after importing.
     */
    PageGridHost host() {
        return (PageGridHost) shell.get().getSupportFragmentManager().findFragmentByTag("import fragment");
    }

    /**
     * Counts rows matching the clause; null counts every row.
     */
    int rows(String where) {
        Cursor c = db.query(new String[] {"_data"}, where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Builds the clause with the URI string placed directly inside quotes.
     */
    String where(Uri uri) {
        // rows the scans gallery shows (category 4 rows are thumbnails)
        return "_data = '" + uri + "' and image_category in (0, 1)";
    }

    /** Taps the cell showing grid entry n. */
    void tap(GridView grid, int n) {
        // performItemClick needs the cell's view, so the adapter position is turned into a child
        // index by subtracting the first visible position.
        grid.performItemClick(grid.getChildAt(n - grid.getFirstVisiblePosition()), n, n);
    }

    /** Opens the grid, waits for its cells, taps the entry and imports the selection. */
    void importEntry(int cells, int entry) throws Exception {
        // Waits for host(), its grid and exactly cells children before tapping, because the cells
        // are laid out after the data loads.
        await(() -> host() != null && host().mGridView != null && host().mGridView.getChildCount() == cells);
        tap(host().mGridView, entry);
        shadowOf(shell.get()).clickMenuItem(ViewIds.menu_turbo_import);
    }

    /**
     * The gallery import grid opens only after the licence handler is installed, and it imports
     * just the tapped photo.
     */
    @Test
    public void galleryImportIsLicensedAndImportsTheSelection() throws Exception {
        long now = System.currentTimeMillis();
        Uri a = media(null, "a.jpg", now), b = media(null, "b.jpg", now - 1000);
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("turboimport");
        // Without a VIEW_SCAN handler the turboimport broadcast opens no grid.
        assertNull(host());
        license();
        broadcast("turboimport");
        // Two photos taken a second apart fall under one month header: 3 items, header first.
        await(() -> host() != null && host().items.size() == 3);
        assertEquals(100, host().items.get(0).quality);
        // nothing selected: the help shows
        shadowOf(shell.get()).clickMenuItem(ViewIds.menu_turbo_import);
        assertTrue(PageGridHost.SnackbarHolder.snackbar.isShown());
        // the photo's cell shows its thumbnail
        await(() -> host().mGridView.getChildCount() == 3
                && ((ImageView) host().mGridView.getChildAt(1).findViewById(ViewIds.gridimage)).getDrawable() instanceof BitmapDrawable);
        // Entry 1 is a.jpg, the newest photo, right after the header; b.jpg must not be imported.
        importEntry(3, 1);
        await(() -> rows(where(a)) == 1 && host() == null);
        assertEquals(0, rows(where(b)));
    }

    /** The device gallery; the next query on one thread waits until the test lets it go. */
    public static class SlowMedia extends StartApp.Media {
        /**
         * The thread whose next query is held. It is cleared before blocking, so the test can see
         * that the query has started.
         */
        static volatile Thread slow;
        /**
         * Released by the test once the app has been closed; the query then continues normally.
         */
        static volatile CountDownLatch go;

        /**
         * Only the first query on the marked thread blocks; every other query goes straight to
         * StartApp.Media.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            if (Thread.currentThread() == slow) {
                slow = null;
                try { go.await(); } catch (InterruptedException e) { }
            }
            return super.query(uri, cols, sel, args, order);
        }
    }

    /** Sends a job to the looper and closes the app while the job reads from the gallery. */
    static void closeDuring(ActivityController<SolveToShell> shell, int what, Object job, Handler replies) throws Exception {
        // The job is sent straight to the looper fragment's thread handler with what and job as
        // given, and replyTo carries any answer to replies.
        ScanLooperFragment looper = (ScanLooperFragment) shell.get().getSupportFragmentManager().findFragmentByTag("looper");
        SlowMedia.go = new CountDownLatch(1);
        // Marking the looper thread makes its first media query block on the new latch.
        SlowMedia.slow = looper.scanLooper;
        Message m = looper.scanLooper.getHandler().obtainMessage(what, job);
        m.replyTo = new Messenger(replies);
        m.sendToTarget();
        // Waits until the job is inside the blocked query before the activity is finished and
        // taken through pause, stop and destroy. Only then is the latch released, so the job must
        // finish with no activity left.
        await(() -> SlowMedia.slow == null);
        shell.get().finish();
        shell.pause().stop().destroy();
        SlowMedia.go.countDown();
    }

    @Test
    public void importRunningWhenTheAppClosesIsFinished() throws Exception {
        // SlowMedia is registered here to replace setUp's provider for "media".
        Robolectric.setupContentProvider(SlowMedia.class, "media");
        Uri a = media(null, "a.jpg", 1000), b = media(null, "b.jpg", 2000);
        start(new Intent(Intent.ACTION_MAIN));
        ArrayList<ScanEntry> batch = new ArrayList<>();
        for (Uri u : new Uri[] {a, b}) {
            batch.add(new ScanEntry());
            batch.get(batch.size() - 1).uri = u;
        }
        // what=7 carries a list of ScanEntry whose uri fields name the photos to import. Both rows
        // must appear even though the shell was destroyed mid-job.
        closeDuring(shell, 7, batch, new Handler(Looper.getMainLooper()));
        await(() -> rows(where(a)) == 1 && rows(where(b)) == 1);
    }

    @Test
    public void longPressOnAMonthSelectsItsImages() throws Exception {
        long now = System.currentTimeMillis();
        media(null, "a.jpg", now);
        media(null, "b.jpg", now - 1000);
        // the same month a year before has its own header
        java.util.Calendar lastYear = java.util.Calendar.getInstance();
        lastYear.add(java.util.Calendar.YEAR, -1);
        // A photo from the same month a year earlier gets its own header, so the grid shows 5
        // cells: two headers and three photos.
        media(null, "c.jpg", lastYear.getTimeInMillis());
        license();
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("turboimport");
        await(() -> host() != null && host().mGridView != null && host().mGridView.getChildCount() == 5);
        GridView grid = host().mGridView;
        // Long-pressing header 0 selects the current month's photos; countSelected must report {2,
        // 1}, with 2 matching that month's two photos.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertArrayEquals(new int[] {2, 1}, host().countSelected());
    }

    @Test
    public void archiveImportsAScanFileBack() throws Exception {
        // A JPEG already in solveToDir is listed by the archive grid, which shows a header and
        // this file: 2 cells, the file at entry 1.
        File scan = jpeg(cfg.solveToDir, "solveto-scan-1.jpg");
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("turbo_archive");
        importEntry(2, 1);
        await(() -> rows(where(Uri.fromFile(scan))) == 1 && host() == null);
    }

    @Test
    public void imageSourceResultIsImportedOnResume() throws Exception {
        install("org.example.picker", Intent.ACTION_GET_CONTENT, "image/*");
        Uri photo = media(null, "picked.jpg", 1000);
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("import");
        Intent pick = shadowOf(app).getNextStartedActivity();
        ImagePickGridActivity grid = Robolectric.buildActivity(ImagePickGridActivity.class, pick).setup().get();
        GridView view = grid.gridLayout.findViewById(ViewIds.sharegrid_grid);
        // Tapping the first source launches the registered picker app.
        view.performItemClick(grid.adapter.getView(0, null, view), 0, 0);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.picker", picker.getComponent().getPackageName());
        // The picker's result finishes the source grid. The shell is paused, receives the grid's
        // result and imports it on resume.
        shadowOf(grid).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(grid.isFinishing());
        shell.pause();
        shadowOf(shell.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        shell.resume();
        await(() -> rows(where(photo)) == 1);
    }

    @Test
    public void cameraCaptureIsImportedByDateOnReturn() throws Exception {
        // A capture handler plus a launcher entry for the same component let the camera be opened
        // through its launcher entry.
        install("org.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        // the camera is opened by its launcher entry
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.camera", "org.example.camera.Main"), main);
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("convert");
        Intent launch = shadowOf(app).getNextStartedActivity();
        CameraPickGridActivity pick = Robolectric.buildActivity(CameraPickGridActivity.class, launch).setup().get();
        // The pick screen starts the camera and finishes at once.
        assertEquals("org.example.camera", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(pick.isFinishing());
        // The photo's datetaken falls between the camera launch and the shell's resume; the short
        // sleeps keep those times distinct, so the import by date finds only this photo.
        Thread.sleep(5);
        Uri photo = media(null, "IMG_1.jpg", System.currentTimeMillis());
        Thread.sleep(5);
        shell.pause().resume();
        await(() -> rows(where(photo)) == 1);
    }

    @Test
    public void captureWithoutCameraOrNewPhotoShowsTheHelp() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        broadcast("convert");
        // With no camera installed the pick screen only shows a toast naming the capture option.
        Robolectric.buildActivity(CameraPickGridActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(StringIds.capture_name) + ": " + app.getString(StringIds.choose_camera_auto_0),
                ShadowToast.getTextOfLatestToast());
        // Coming back with no new photo opens dialog 5 on the shell.
        shell.pause().resume();
        assertNotNull(shadowOf(shell.get()).getDialogById(5));
    }

    @Test
    public void sharedImageIsCopiedIntoImportedImages() throws Exception {
        // A second authority imitates another app's provider; a URI from it must be copied, since
        // the app cannot refer to it later.
        Robolectric.setupContentProvider(StartApp.Media.class, "org.example.files");
        Uri shared = media("org.example.files", "shared.jpg", 1000);
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared));
        // The copy is a category 0 row named copy_*.jpg under the Imported images folder, with the
        // same size as the shared file.
        await(() -> rows("_data like '%/Imported%images/copy_%.jpg' and image_category = 0") == 1);
        Cursor c = db.query(new String[] {"_data"}, "image_category = 0", null);
        c.moveToFirst();
        File copy = new File(Uri.parse(c.getString(0)).getPath());
        c.close();
        assertEquals(cfg.importedDir, copy.getParentFile());
        assertEquals(new File(app.getExternalFilesDir("DCIM"), "shared.jpg").length(), copy.length());
    }

    @Test
    public void sendMultipleIsLicensed() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(media(null, "a.jpg", 1000));
        uris.add(media(null, "b.jpg", 2000));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without the licence, half a second of idling adds no rows at all.
        start(send);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, rows(null));
        license();
        // Sending the same intent again through onNewIntent after installing the licence imports
        // both images.
        shell.pause().newIntent(send).resume();
        await(() -> rows(where(uris.get(0))) == 1 && rows(where(uris.get(1))) == 1);
    }

    @Test
    public void boxEditImportsTheFileAndSendsTheScanBack() throws Exception {
        // The file given to the OneCloud receiver, and a scan row already in the Receipts project
        // that will be sent back.
        File boxFile = jpeg(new File(app.getCacheDir(), "box"), "receipt.jpg");
        File scan = jpeg(cfg.solveToDir, "solveto-scan-2.jpg");
        db.insertImageWithCategory(Uri.fromFile(scan), 1000, scan.getName(), "Receipts", 0, 0, null, 1);
        app.sendBroadcast(new Intent(BoxOneCloudReceiver.ACTION_EDIT)
                .putExtra(BoxOneCloudReceiver.EXTRA_DATA, new OneCloudData(boxFile, "image/jpeg")));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver hands the edit on as an ACTION_EDIT intent, which is then used to start the
        // shell.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        start(edit);
        // The Box file is copied to boxCacheFile in the app's files dir and imported as a row, and
        // dialog 34 is shown.
        Uri cache = Uri.fromFile(new File(app.getFilesDir(), "boxCacheFile"));
        await(() -> rows(where(cache)) == 1 && shadowOf(shell.get()).getDialogById(34) != null);
        ScanGalleryFragment gallery = (ScanGalleryFragment) shell.get().getSupportFragmentManager().findFragmentByTag("gallery fragment");
        await(() -> gallery.allItems.size() > 0);
        // Tapping the existing scan in the gallery chooses it as the edited result.
        for (ScanEntry e : gallery.allItems) {
            if (e.uri != null && e.uri.getLastPathSegment().equals(scan.getName())) gallery.onItemTap(e);
        }
        // The result is written next to the original as receipt_1.jpg with the scan's exact
        // length. Dialog 33 appears and the cache file's row is removed.
        File sent = new File(boxFile.getParentFile(), "receipt_1.jpg");
        await(() -> sent.length() == scan.length() && shadowOf(shell.get()).getDialogById(33) != null);
        assertEquals(0, rows(where(cache)));
    }
}
