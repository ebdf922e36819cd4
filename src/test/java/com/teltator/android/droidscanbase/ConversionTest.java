/*
 * Robolectric tests of turning imported to-do photos into finished scans, with native graphics so
 * bitmaps really draw and encode. setUp mounts storage, grants permissions, creates the paths and
 * database, and registers a real ConvertServiceRemote binder so binding reaches it. Helpers draw a
 * synthetic photo of a light page with a dark mark at known corners and insert it as a to-do row.
 * They also build the result intent a capture would deliver, and poll the database and main looper
 * until background conversion finishes. assertPage checks the output by sampling pixels, so a
 * wrong crop, rotation or mirror shows up as a dark patch in the wrong place.
 */
package com.teltator.android.droidscanbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import app.scan.Angles;
import app.scan.ImageRecord;
import app.scan.MainActivity;
import app.scan.ScanDatabase;
import app.scan.ScanEntry;
import app.scan.ScanGalleryFragment;
import app.scan.ScanLooperFragment;
import app.scan.StringIds;
import app.scan.ViewIds;

import com.teltator.android.droidscanliteopenbeta.SolveToShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionTest {
    /**
     * Prefix of every extra key and action the conversion code reads.
     */
    static final String K = "com.teltator.android.solveto.";
    // the page's corners on the photo, top-left first and clockwise
    static final float[] PAGE = {80, 40, 330, 60, 320, 260, 70, 250};

    // an APP1 segment whose one EXIF tag is Orientation (0x112) = 6
    static final byte[] EXIF_ORIENTATION_6 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};

    Application app;
    Angles.PathConfig cfg;
    ScanDatabase db;
    ConvertServiceRemote service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        cfg = Angles.initPaths(app);
        db = new ScanDatabase(app);
        // the host's part: Robolectric creates no service on bind, so hand the real one over
        service = Robolectric.buildService(ConvertServiceRemote.class).create().get();
        // Any bind to this component now receives the service's binder. The test keeps service
        // itself to read its fields.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConvertServiceRemote.class), service.onBind(null));
    }

    /** A photo of a light page (a dark mark at its top-left) on a dark ground, as an imported to-do. */
    Uri todo(String name) throws Exception {
        return todo(name, false);
    }

    /** turned: stored a quarter turn back, with EXIF orientation 6 saying to turn it. */
    Uri todo(String name, boolean turned) throws Exception {
        Uri uri = photo(new File(cfg.importedDir, name), turned);
        // The last argument is the row's category; 0 is what countCameraImages and StartupTest
        // treat as a to-do.
        db.insertImageWithCategory(uri, 1000L, name, null, 0, 0, null, 0);
        return uri;
    }

    static Uri photo(File f, boolean turned) throws Exception {
        // A turned photo is portrait, 300 by 400, and the canvas is turned so the same landscape
        // drawing lands a quarter turn back. Translating to (0, 400) and rotating -90 maps drawing
        // point (x, y) to (y, 400 - x). For example, the corner (80, 40) lands at (40, 320).
        Bitmap photo = turned ? Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(0xFF303030);
        if (turned) {
            c.translate(0, 400);
            c.rotate(-90);
        }
        Matrix m = new Matrix();
        // Maps the 100 by 100 square onto the four PAGE corners, so the page and its mark are
        // drawn in perspective. The mark spans 5 to 30 and so lies near the page's top-left
        // corner.
        m.setPolyToPoly(new float[]{0, 0, 100, 0, 100, 100, 0, 100}, 0, PAGE, 0, 4);
        c.concat(m);
        android.graphics.Paint p = new android.graphics.Paint();
        c.drawRect(0, 0, 100, 100, paint(p, 0xFFF0F0F0));
        c.drawRect(5, 5, 30, 30, paint(p, 0xFF101010));
        f.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        byte[] jpeg = bytes.toByteArray();
        FileOutputStream out = new FileOutputStream(f);
        // The APP1 segment goes straight after the two-byte start-of-image marker, where JPEG
        // readers look for EXIF. The rest of the encoded data follows unchanged.
        out.write(jpeg, 0, 2);
        if (turned) out.write(EXIF_ORIENTATION_6);
        out.write(jpeg, 2, jpeg.length - 2);
        out.close();
        return Uri.fromFile(f);
    }

    static android.graphics.Paint paint(android.graphics.Paint p, int color) {
        p.setColor(color);
        return p;
    }

    int todoId(Uri uri) {
        Cursor c = db.query(new String[]{"_id"}, "_data = '" + uri + "'", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 1200 times. Each round advances the main looper by 50 ms and sleeps 50 ms
        // of real time for background threads, about a minute in all. A timeout returns quietly,
        // which is why callers assert the condition again. The final idle runs anything posted by
        // the last step.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    int count(String where) {
        Cursor c = db.query(new String[]{"_id"}, where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Waits for n finished scans (category 1 with a thumbnail) and returns their files. */
    List<File> awaitScans(int n) throws Exception {
        // A scan counts as finished only once its thumbnail is stored, not merely when its row
        // reaches category 1.
        String where = "image_category = 1 AND thumb_blob NOT NULL";
        await(() -> count(where) == n);
        List<File> files = new ArrayList<>();
        Cursor c = db.query(new String[]{"_data"}, where, null);
        while (c.moveToNext()) files.add(new File(Uri.parse(c.getString(0)).getPath()));
        c.close();
        // This catches an await that timed out with a different count.
        assertEquals(n, files.size());
        return files;
    }

    /** The progress notification's text. */
    String notice() {
        // The service's progress text is read from notification id 1, which must be on the Main
        // channel.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Main", n.getChannelId());
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    MainActivity start() {
        return Robolectric.buildActivity(SolveToShell.class).setup().get();
    }

    /** The page fills the scan upright and not mirrored: its mark is at the top-left only. */
    static void assertPage(File scan) throws Exception {
        // Finished scans must carry the solveto-scan- prefix and a jpg suffix.
        assertTrue(scan.getName(), scan.getName().matches("solveto-scan-.*\\.jpg"));
        Bitmap b = BitmapFactory.decodeStream(new FileInputStream(scan));
        int w = b.getWidth(), h = b.getHeight();
        assertTrue(w > 150 && h > 150);
        // Samples at 17% and 83% of each side fall in the mark's quadrant and in the three others;
        // for w = 400 these are x = 68 and x = 332. Only the top-left may be dark. The centre and
        // a point 3 pixels from the left edge must be light, so no dark ground is left at the
        // border.
        assertTrue(dark(b.getPixel(w * 17 / 100, h * 17 / 100)));
        assertFalse(dark(b.getPixel(w * 83 / 100, h * 17 / 100)));
        assertFalse(dark(b.getPixel(w * 17 / 100, h * 83 / 100)));
        assertFalse(dark(b.getPixel(w * 83 / 100, h * 83 / 100)));
        assertFalse(dark(b.getPixel(w / 2, h / 2)));
        assertFalse(dark(b.getPixel(3, h / 2)));
    }

    static boolean dark(int color) {
        // Only green is tested. The drawn shades are greys, so 128 separates the light page from
        // the dark mark and ground.
        return Color.green(color) < 128;
    }

    Intent done(Uri todo, boolean batch) {
        // Builds the result a capture delivers for one to-do. It carries the to-do's path, name,
        // row id and date, the chosen modes, the PAGE corners as capture points, and the batch
        // flag. The clone keeps PAGE intact if a receiver changes the array.
        return new Intent(K + "gallery")
                .putExtra(K + "todoPath", todo.toString())
                .putExtra(K + "todoName", todo.getLastPathSegment())
                .putExtra(K + "todoId", todoId(todo))
                .putExtra(K + "todoDate", 1000L)
                .putExtra(K + "edgeMode", 1)
                .putExtra(K + "sampling", 1)
                .putExtra(K + "scanSizeIndex", 1)
                .putExtra(K + "capturePoints", PAGE.clone())
                .putExtra(K + "colorMode", "COLOR")
                .putExtra(K + "batch", batch);
    }

    @Test
    public void doneConvertsTheTodoIntoAScan() throws Exception {
        MainActivity main = start();
        Uri todo = todo("todo.jpg");
        // With batch false, result code 903 converts only this to-do.
        main.onFragmentResult(903, 0, done(todo, false));
        File scan = awaitScans(1).get(0);
        assertPage(scan);
        assertEquals(cfg.solveToDir, scan.getParentFile());
        // After conversion the imported copy is gone and no to-do rows remain.
        assertFalse("the imported copy is removed", new File(todo.getPath()).exists());
        assertEquals(0, Angles.countCameraImages(db));
        ScanGalleryFragment gallery = (ScanGalleryFragment) main.getSupportFragmentManager().findFragmentByTag("gallery fragment");
        // The gallery list fills in later, so it is polled for the new file's URI.
        Callable<Boolean> listed = () -> {
            for (ScanEntry e : gallery.allItems) if (Uri.fromFile(scan).equals(e.uri)) return true;
            return false;
        };
        await(listed);
        assertTrue(listed.call());
    }

    @Test
    public void skipRemovesTheTodoAndWakesTheServiceAfterTheLast() throws Exception {
        MainActivity main = start();
        Uri a = todo("a.jpg"), b = todo("b.jpg");
        // Code 902 removes a to-do without making a scan. One to-do remains after the first call,
        // and the wake activity starts only after the last.
        main.onFragmentResult(902, 0, done(a, false));
        await(() -> Angles.countCameraImages(db) == 1);
        main.onFragmentResult(902, 0, done(b, false));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(0, Angles.countCameraImages(db));
        assertEquals(WakeConvertServiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The null proves the wake activity was started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batchResultConvertsEveryTodoBehindTheVeil() throws Exception {
        MainActivity main = start();
        Uri a = todo("a.jpg");
        todo("b.jpg", true);
        // With batch true the shell starts ConvertActivityRemote instead of converting. The test
        // builds that activity from the captured intent because Robolectric does not launch it.
        main.onFragmentResult(903, 0, done(a, true));
        Intent batch = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvertActivityRemote.class.getName(), batch.getComponent().getClassName());
        ConvertActivityRemote veil = Robolectric.buildActivity(ConvertActivityRemote.class, batch).setup().get();
        await(veil::isFinishing);
        assertTrue(veil.isFinishing());
        // Finishing leaves the queue caption at zero.
        assertEquals(app.getString(StringIds.scans_in) + ": 0",
                ((TextView) veil.findViewById(ViewIds.queuecaption)).getText().toString());
        // the first carries the chosen corners, the second's are found and turned as its EXIF says
        for (File scan : awaitScans(2)) assertPage(scan);
    }

    @Test
    public void batchSkipsAPathThatIsNoLongerATodo() throws Exception {
        start();
        // The path extra is replaced by a file with no row. The batch must still convert the real
        // to-do a.jpg, yielding exactly one scan.
        Intent batch = done(todo("a.jpg"), true).setClass(app, ConvertActivityRemote.class)
                .putExtra(K + "todoPath", Uri.fromFile(new File(cfg.importedDir, "gone.jpg")).toString());
        ConvertActivityRemote veil = Robolectric.buildActivity(ConvertActivityRemote.class, batch).setup().get();
        await(veil::isFinishing);
        assertTrue(veil.isFinishing());
        assertPage(awaitScans(1).get(0));
    }

    @Test
    public void serviceReportsPausesResumesStopsAndClearsStaleConversions() throws Exception {
        start();
        // A category 3 row with nothing queued is what the wake-up clears as a stale conversion.
        db.insertImageWithCategory(Uri.fromFile(new File(cfg.solveToDir, "solveto-scan-stale.jpg")), 1, "stale", null, 0, 0, null, 3);
        // with nothing queued, the wake-up's resume has MainActivity clear the stale conversion
        Robolectric.buildActivity(WakeConvertServiceActivity.class).setup();
        await(() -> count("image_category = 3") == 0);
        assertEquals(0, count("image_category = 3"));

        // a batch item that is not the last waits: paused
        Uri scanUri = Uri.fromFile(new File(cfg.solveToDir, "solveto-scan-1.jpg"));
        db.insertImageWithCategory(scanUri, 1, "solveto-scan-1.jpg", null, 0, 0, null, 3);
        // The task is the done extras plus the scanUri of the category 3 row it will fill.
        Bundle task = done(todo("a.jpg"), false).getExtras();
        task.putString(K + "scanUri", scanUri.toString());
        List<Message> replies = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Copied because the original message is recycled once handleMessage returns.
                replies.add(Message.obtain(m));
            }
        });
        Messenger svc = new Messenger(service.onBind(null));
        // Message 4 carries the task bundle and a reply messenger. The reply's mapSize counts the
        // queue, and the notification shows Paused.
        Message m = Message.obtain(null, 4);
        m.setData(task);
        m.replyTo = client;
        svc.send(m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused.", notice());
        assertEquals("the status reply counts the queue", 1, replies.get(0).getData().getInt("mapSize"));
        // resume (7) runs it
        m = Message.obtain(null, 7);
        m.replyTo = client;
        svc.send(m);
        // awaitScans keeps advancing the looper, so the resumed conversion and its replies can
        // progress.
        assertPage(awaitScans(1).get(0));
        assertEquals("Waiting.", notice());
        // idle for over a minute: it stops itself
        service.lastActivity -= 61000;
        service.thread.handler.sendEmptyMessage(6);
        await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wakeClosedBeforeTheServiceConnectsStopsWaiting() throws Exception {
        // Destroyed right after create, before any service connection is made.
        WakeConvertServiceActivity wake = Robolectric.buildActivity(WakeConvertServiceActivity.class).create().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After destroy no message 7 stays queued, so the closed activity schedules nothing
        // further.
        assertFalse(wake.handler.hasMessages(7));
    }

    @Test
    public void looperBuildsAndCachesThumbnails() throws Exception {
        MainActivity main = start();
        ImageRecord todo = new ImageRecord();
        todo.uri = todo("t.jpg");
        todo.imageId = 1000L;
        // a scan whose row has no thumbnail yet
        ImageRecord scan = new ImageRecord();
        scan.uri = photo(new File(cfg.solveToDir, "solveto-scan-2.jpg"), false);
        scan.imageId = 5L;
        // Category 1 with no thumbnail, so the looper must build one and store it in this row.
        db.insertImageWithCategory(scan.uri, 5L, "solveto-scan-2.jpg", null, 0, 0, null, 1);
        ScanGalleryFragment gallery = (ScanGalleryFragment) main.getSupportFragmentManager().findFragmentByTag("gallery fragment");
        // Both requests must end with a bitmap in the looper's memory cache.
        gallery.sendToLooper(10, scan);
        gallery.sendToLooper(11, todo);
        ScanLooperFragment looper = gallery.getLooper();
        await(() -> looper.getBitmapFromCache(scan) != null && looper.getBitmapFromCache(todo) != null);
        assertNotNull(looper.getBitmapFromCache(scan));
        assertNotNull(looper.getBitmapFromCache(todo));
        assertNotNull("in the scan's row", db.getThumbnail(scan));
        // Besides the scan's own row, exactly one category 4 row holds a cached thumbnail.
        assertEquals("in the cache rows", 1, count("image_category = 4 AND thumb_blob NOT NULL"));
    }
}
