/*
 * Robolectric tests that run the export screens end to end and check their output files byte by
 * byte: PDF building, JPEG sharing one at a time, ZIP creation and copying a file to storage. Each
 * test writes real JPEG scans to disk with scan(), starts an activity with the intent extras the
 * app uses, and waits with await() for background workers that report through the main looper. The
 * PDF test parses the written file's cross-reference table and checks each object offset and each
 * embedded image. The ZIP-on-close test reuses ImportTest's slow media provider and closeDuring()
 * to end the app while a job is still running.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.TextView;

import com.teltator.android.droidscanbase.CreateZipActivity;
import com.teltator.android.droidscanbase.ExportFileActivity;
import com.teltator.android.droidscanbase.JPEGGridActivity;
import com.teltator.android.droidscanextras.PDFGridActivity;
import com.teltator.android.droidscanliteopenbeta.SolveToShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Native graphics mode makes Bitmap.compress produce real JPEG bytes, which the tests later
 * compare against the bytes found inside the PDF and ZIP files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /** A scan as the app writes it: a JPEG file in solveToDir. */
    File scan(String name, int w, int h) throws Exception {
        // createPaths with true gives the directory layout the export screens read from, so files
        // written here are the ones they will find.
        File dir = Angles.createPaths(RuntimeEnvironment.getApplication(), true).solveToDir;
        // The flat fill colour only gives the encoder a non-empty image; the byte comparisons
        // below work on whatever bytes this call writes, not on the pixels.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 180, 40));
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Polls the condition up to 500 times, idling the main looper and sleeping 20 ms each round
     * (about 10 s at most), so worker threads can run and their posted replies get handled. The
     * loop gives up without failing; the callers' later assertions catch a timeout. The last idle
     * runs anything posted just as the condition became true.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the grid index of the share target with this exact label, so a test can call
     * onItemChosen as a tap would; if no label matches it throws instead of returning an index.
     */
    int target(ShareAppGridActivity act, String label) {
        for (int i = 0; i < act.gridItems.size(); i++) if (act.gridItems.get(i).label.equals(label)) return i;
        throw new AssertionError("no target " + label);
    }

    /**
     * Builds a two-page PDF under an Arabic default locale, checks the file's structure, and then
     * shares it.
     */
    @Test
    public void pdfIsValidInAnyLocaleAndShared() throws Exception {
        Locale saved = Locale.getDefault();
        // In this locale, locale-sensitive number formatting can produce digits other than ASCII
        // ones. Byte offsets in the xref table and the object numbers must still be plain ASCII
        // for the regexes below to match. The finally block puts the old locale back so later
        // tests are not affected.
        Locale.setDefault(new Locale("ar"));
        try {
            // The two pages have swapped dimensions, one portrait at 300x400 and one landscape at
            // 400x300, so both orientations are embedded.
            File a = scan("a.jpg", 300, 400), b = scan("b.jpg", 400, 300);
            // No pageSize extra: the activity falls back to LETTER like the looper.
            Intent in = new Intent(RuntimeEnvironment.getApplication(), PDFGridActivity.class)
                    .putExtra("com.teltator.android.solveto.jpegUris",
                            new String[] {Uri.fromFile(a).toString(), Uri.fromFile(b).toString()})
                    .putExtra("com.teltator.android.solveto.groupinfo", "My Scan");
            final PDFGridActivity act = Robolectric.buildActivity(PDFGridActivity.class, in).setup().get();
            // The PDF is written in the background; shareUri stays null until the file is ready.
            await(() -> act.shareUri != null);
            // The expected name comes from the group info and the page count: "My Scan" with 2
            // scans becomes My_Scan2_page_pdf.pdf in the documents directory.
            File pdf = new File(act.paths.documentsDir, "My_Scan2_page_pdf.pdf");
            assertEquals(pdf.getPath(), act.shareUri.getPath());
            assertEquals("Sharing a PDF of 2 scans.",
                    ((TextView) act.optionsPanel.findViewById(ViewIds.pdfgrid_details)).getText().toString());

            byte[] bytes = Files.readAllBytes(pdf.toPath());
            // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets
            // in the file, and the JPEG data survives the decoding unchanged.
            String s = new String(bytes, StandardCharsets.ISO_8859_1);
            // The file must end exactly with startxref, the xref offset and %%EOF, each followed
            // by a newline; the $ anchors the match at the end of the file.
            Matcher m = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(s);
            assertTrue(m.find());
            int xref = Integer.parseInt(m.group(1));
            // The recorded offset must point at the start of the xref table, whose first
            // subsection begins at object 0.
            assertTrue(s.startsWith("xref\n0 ", xref));
            // Only in-use entries are matched: a ten-digit offset, generation 00000 and the flag
            // n. The free entry for object 0 is skipped.
            Matcher e = Pattern.compile("(\\d{10}) 00000 n \n").matcher(s.substring(xref));
            int n = 0;
            while (e.find()) {
                n++;
                int off = Integer.parseInt(e.group(1));
                // Entries are numbered from 1 in order, so the nth entry's offset must land
                // exactly on the header "n 0 obj" of object n.
                assertTrue("object " + n, s.startsWith(n + " 0 obj\n", off));
            }
            // The expected count is four objects for each page plus two more: 2 pages give 10
            // objects.
            assertEquals(2 * 4 + 2, n);
            // One matcher is shared across both loop passes, so the images are found in page
            // order; a's JPEG must come before b's.
            Matcher img = Pattern.compile("/Subtype /Image[^>]*>>\nstream\n").matcher(s);
            for (File f : new File[] {a, b}) {
                assertTrue(img.find());
                byte[] jpeg = Files.readAllBytes(f.toPath());
                byte[] embedded = new byte[jpeg.length];
                // The bytes right after "stream\n" must be the scan's JPEG file copied verbatim,
                // with no re-encoding.
                System.arraycopy(bytes, img.end(), embedded, 0, jpeg.length);
                assertArrayEquals(jpeg, embedded);
            }
            // The page tree lists objects 4 and 8 as its kids, one every four objects, matching
            // the count checked above.
            assertTrue(s.contains("/Type /Pages /Kids [ 4 0 R 8 0 R ] /Count  2"));

            // A tap on a PDF target shares the file through the FileProvider.
            act.onItemChosen(target(act, act.getString(StringIds.export_desc)));
            Intent sent = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(ExportFileActivity.class.getName(), sent.getComponent().getClassName());
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.teltator.android.droidscanliteopenbeta.fileprovider", stream.getAuthority());
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * Shares three JPEGs one at a time, then sends the remaining ones together as a ZIP.
     */
    @Test
    public void jpegShareSendsOneThenAll() throws Exception {
        String[] uris = new String[3];
        for (int i = 0; i < 3; i++) uris[i] = Uri.fromFile(scan("s" + i + ".jpg", 60, 80)).toString();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), JPEGGridActivity.class)
                .putExtra("com.teltator.android.solveto.jpegUris", uris);
        // The controller is kept so the test can pause and resume the activity, which is how
        // returning from a share target looks to the screen.
        ActivityController<JPEGGridActivity> ctl = Robolectric.buildActivity(JPEGGridActivity.class, in).setup();
        JPEGGridActivity act = ctl.get();
        assertEquals("Sharing 3 JPEG(s).", act.detailsView.getText().toString());

        act.onItemChosen(target(act, act.getString(StringIds.export_desc)));
        Intent one = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertTrue(((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("s0.jpg"));
        // Coming back after a single-file share drops the sent file from the queue, so 3 becomes
        // 2.
        ctl.pause().resume();
        assertEquals("Sharing 2 JPEG(s).", act.detailsView.getText().toString());

        act.onItemChosen(target(act, act.getString(StringIds.create_zip_name)));
        Intent all = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
        assertEquals(CreateZipActivity.class.getName(), all.getComponent().getClassName());
        // The ZIP target receives only the two files not shared yet. After the next resume the
        // screen finishes, because nothing is left to share.
        assertEquals(2, all.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        ctl.pause().resume();
        assertTrue(act.isFinishing());
    }

    /**
     * Zips two scans under a name the user typed and checks each entry against its source file.
     */
    @Test
    public void zipHoldsEachImageUnderItsName() throws Exception {
        File a = scan("z1.jpg", 50, 50), b = scan("z2.jpg", 70, 40);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(a));
        uris.add(Uri.fromFile(b));
        Intent in = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), CreateZipActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        final CreateZipActivity act = Robolectric.buildActivity(CreateZipActivity.class, in).setup().get();
        // The worker's handler is created on its own thread; clicking before it exists would have
        // nowhere to send the job.
        await(() -> act.worker.handler != null);
        // "_jpg" is plain text in the name, not a ".jpg" extension to strip.
        act.docNameField.setText("scans_jpg_set");
        act.actionButton.performClick();
        // uiState 4 is the state this test pairs with the "Saved" help text checked below.
        await(() -> act.uiState == 4);
        File zip = new File(Angles.createPaths(act, true).documentsDir, "scans_jpg_set.zip");
        assertEquals("Saved scans_jpg_set.zip to the documents folder.", act.helpText.getText().toString());
        // There must be exactly one entry per input, named by the source file's name, holding
        // byte-identical data; readFully fails if an entry is shorter than its source.
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(2, z.size());
            for (File f : new File[] {a, b}) {
                ZipEntry entry = z.getEntry(f.getName());
                byte[] data = new byte[(int) f.length()];
                new java.io.DataInputStream(z.getInputStream(entry)).readFully(data);
                assertArrayEquals(Files.readAllBytes(f.toPath()), data);
            }
        }
    }

    /**
     * Starts a ZIP job on the scan looper and closes the app while the job is blocked reading the
     * media provider; the ZIP must still be written.
     */
    @Test
    public void zipRunningWhenTheAppClosesIsMade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // SlowMedia replaces the media authority so the looper's first query can be held until the
        // app has been destroyed.
        Robolectric.setupContentProvider(ImportTest.SlowMedia.class, "media");
        ContentValues v = new ContentValues();
        v.put("_display_name", "p.jpg");
        v.put("_data", scan("p.jpg", 60, 80).getPath());
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        ArrayList<Object> replies = new ArrayList<>();
        // closeDuring sends what=202 with the intent as the job, and any reply's obj is collected
        // in replies on the main looper.
        ImportTest.closeDuring(Robolectric.buildActivity(SolveToShell.class, new Intent(app, SolveToShell.class)).setup(), 202,
                new Intent().putExtra("com.teltator.android.solveto.jpegUris", new String[] {photo.toString()})
                        .putExtra("com.teltator.android.solveto.groupinfo", "Held"),
                new Handler(Looper.getMainLooper()) {
                    @Override public void handleMessage(Message msg) { replies.add(msg.obj); }
                });
        // Exactly one reply is expected once the blocked job is released and finishes.
        await(() -> replies.size() == 1);
        assertEquals(1, replies.size());
        // Only a ZIP whose name starts with the group info "Held" counts; the full name is not
        // checked, only that the photo is inside under its display name.
        File[] zips = Angles.createPaths(app, true).documentsDir.listFiles((d, name) -> name.startsWith("Held") && name.endsWith(".zip"));
        try (ZipFile z = new ZipFile(zips[0])) {
            assertNotNull(z.getEntry("p.jpg"));
        }
    }

    /**
     * Runs a single-file export of uri under the typed name and returns once the activity reaches
     * state 4 or state 5. The tests below pair state 4 with a saved result and state 5 with an
     * unreadable stream.
     */
    ExportFileActivity export(Uri uri, String name) throws Exception {
        Intent in = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .setClass(RuntimeEnvironment.getApplication(), ExportFileActivity.class)
                .putExtra(Intent.EXTRA_STREAM, uri);
        final ExportFileActivity act = Robolectric.buildActivity(ExportFileActivity.class, in).setup().get();
        await(() -> act.worker.handler != null);
        act.nameField.setText(name);
        act.actionButton.performClick();
        // Waits for either end state, so a failing export returns as well instead of polling until
        // the timeout.
        await(() -> act.state == 4 || act.state == 5);
        return act;
    }

    @Test
    public void exportCopiesToStorageRoot() throws Exception {
        File a = scan("e.jpg", 64, 48);
        // The typed name "report" gets the source's .jpg extension, and the copy lands directly in
        // the external storage root.
        ExportFileActivity act = export(Uri.fromFile(a), "report");
        assertEquals(4, act.state);
        assertEquals("Saved report.jpg to storage.", act.helpText.getText().toString());
        File out = new File(Environment.getExternalStorageDirectory(), "report.jpg");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void exportOfUnreadableStreamIsNotReportedSaved() throws Exception {
        // A file URI with no file behind it has to end in state 5 without the saved message being
        // shown.
        ExportFileActivity act = export(Uri.fromFile(new File("/nonexistent/gone.jpg")), "gone");
        assertEquals(5, act.state);
        assertNotEquals("Saved gone.jpg to storage.", act.helpText.getText().toString());
    }
}
