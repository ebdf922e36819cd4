package com.teltator.android.droidscanbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.scan.Angles;
import app.scan.MainActivity;
import app.scan.ScanDatabase;

import com.teltator.android.droidscanliteopenbeta.SolveToShell;

import java.io.File;
import java.io.FileOutputStream;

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
    static final String K = "com.teltator.android.solveto.";
    // the page's corners on the photo, top-left first and clockwise
    static final float[] PAGE = {80, 40, 330, 60, 320, 260, 70, 250};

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
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConvertServiceRemote.class), service.onBind(null));
    }

    /** A photo of a light page (a dark mark at its top-left) on a dark ground, as an imported to-do. */
    Uri todo(String name) throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(0xFF303030);
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[]{0, 0, 100, 0, 100, 100, 0, 100}, 0, PAGE, 0, 4);
        c.concat(m);
        android.graphics.Paint p = new android.graphics.Paint();
        c.drawRect(0, 0, 100, 100, paint(p, 0xFFF0F0F0));
        c.drawRect(5, 5, 30, 30, paint(p, 0xFF101010));
        cfg.importedDir.mkdirs();
        File f = new File(cfg.importedDir, name);
        FileOutputStream out = new FileOutputStream(f);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        Uri uri = Uri.fromFile(f);
        db.insertImageWithCategory(uri, 1000L, name, null, 0, 0, null, 0);
        return uri;
    }

    static android.graphics.Paint paint(android.graphics.Paint p, int color) {
        p.setColor(color);
        return p;
    }

    int todoId(Uri uri) {
        Cursor c = db.query2(new String[]{"_id"}, "_data = '" + uri + "'", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    /** Runs the main looper until a scan row of category 1 has a thumbnail; returns its file. */
    File awaitScan() throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = db.query2(new String[]{"_data"}, "image_category = 1 AND thumb_blob NOT NULL", null);
            if (c.moveToFirst()) {
                File f = new File(Uri.parse(c.getString(0)).getPath());
                c.close();
                return f;
            }
            c.close();
            Thread.sleep(50);
        }
        fail("no scan");
        return null;
    }

    /** The page fills the scan upright and not mirrored: its mark is at the top-left only. */
    static void assertPage(File scan) {
        assertTrue(scan.getName(), scan.getName().matches("solveto-scan-.*\\.jpg"));
        Bitmap b = BitmapFactory.decodeFile(scan.getPath());
        int w = b.getWidth(), h = b.getHeight();
        assertTrue(w > 150 && h > 150);
        assertTrue(dark(b.getPixel(w * 17 / 100, h * 17 / 100)));
        assertFalse(dark(b.getPixel(w * 83 / 100, h * 17 / 100)));
        assertFalse(dark(b.getPixel(w * 17 / 100, h * 83 / 100)));
        assertFalse(dark(b.getPixel(w * 83 / 100, h * 83 / 100)));
        assertFalse(dark(b.getPixel(w / 2, h / 2)));
        assertFalse(dark(b.getPixel(3, h / 2)));
    }

    static boolean dark(int color) {
        return Color.green(color) < 128;
    }

    Intent done(Uri todo, boolean batch) {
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
        MainActivity main = Robolectric.buildActivity(SolveToShell.class).setup().get();
        Uri todo = todo("todo.jpg");
        main.onActivityResult2(903, 0, done(todo, false));
        assertPage(awaitScan());
        assertEquals(cfg.solveToDir, awaitScan().getParentFile());
        assertFalse("the imported copy is removed", new File(todo.getPath()).exists());
        assertEquals(0, Angles.countCameraImages(db));
    }
}
