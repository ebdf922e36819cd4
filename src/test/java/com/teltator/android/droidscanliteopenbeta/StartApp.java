/*
 * Plays a scripted user session against the app inside Robolectric and prints each resulting
 * screen. main runs Session through JUnitCore and exits with 0 or 1. Session.run grants storage
 * unless the script answers the permission request itself, hands the real ConvertServiceRemote
 * binder to bindService, and opens the launcher activity. After that, each command goes through
 * run, then settle, then print. The app's screens live in stack, with requests holding each
 * screen's request code at the same index. settle follows activity starts and finishes and
 * delivers results through finishTop. Media is registered the first time an installapp app saves a
 * photo.
 */
package com.teltator.android.droidscanliteopenbeta;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.teltator.android.droidscanbase.ConvertServiceRemote;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, inside Robolectric (the app's host here), and plays the
 * user's part: each command of the system property "start" (separated by ';') is a tap or a key,
 * and after each the screen is printed (view tree with ids and texts, dialog, toast, notifications). The last screen is also
 * written as a PNG (property "shot", default target/screen.png).
 *
 * Commands: click ID | longclick ID | row ID N | longrow ID N | item ID (options menu) |
 * type ID TEXT (ID "-": the first text field) | button N (dialog button: -1 positive, -2 negative, -3 neutral) |
 * back (a dialog of the top screen first, else the screen; once the app's last screen is closed, commands other than
 * launch, box, installapp, wait, shot and pull fail) |
 * drag ID X1 Y1 X2 Y2 (a finger on view ID, screenshot pixels) |
 * send PATH... (share images to the app) | wait | shot FILE | pull DIR (copy storage and app data out) |
 * tap TEXT (the view showing TEXT) |
 * installapp ACTION [MIME] [PATH] (another app for ACTION: started for a result it gives PATH back,
 * else it saves PATH as a new photo, as a camera does) | box PATH (Box opens its file PATH in the app to edit) |
 * launch ACTION [MIME] (another app starts the app anew with ACTION, e.g. GET_CONTENT, for a result) |
 * allow | deny (answer the app's storage request; with either, the app starts without storage) |
 * crash (an uncaught exception ends the app, which the user starts again)
 */
public class StartApp {

    /** The device's MediaStore as far as apps fill it: rows in a table, content from the _data file. */
    public static class Media extends android.content.ContentProvider {
        /**
         * An in-memory database created in onCreate, so rows last only as long as this provider
         * instance.
         */
        android.database.sqlite.SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            // Only _display_name, _data and datetaken are filled by answer; the other columns stay
            // null for queries that ask for them.
            db.execSQL("create table images (_id integer primary key, _display_name text, _data text, mime_type text,"
                    + " datetaken integer, date_added integer, latitude double, longitude double, orientation integer)");
            return true;
        }

        @Override public android.database.Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // A URI ending in digits addresses one row: for .../media/5 the selection becomes _id
            // = 5, and sel and args are ignored. Any other URI applies sel and args to the whole
            // table. Because only digits reach the concatenated selection, the row id cannot
            // change the SQL.
            boolean item = uri.getLastPathSegment().matches("\\d+");
            return db.query("images", cols, item ? "_id = " + uri.getLastPathSegment() : sel, item ? null : args, null, null, order);
        }

        @Override public Uri insert(Uri uri, android.content.ContentValues v) {
            // Appends the new row id, so the first insert into .../media returns .../media/1.
            return Uri.withAppendedPath(uri, "" + db.insert("images", null, v));
        }

        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Precondition: uri names an existing row whose _data is a readable file path; the
            // file is opened read only.
            try (android.database.Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
                c.moveToFirst();
                return android.os.ParcelFileDescriptor.open(new File(c.getString(0)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        /**
         * Every row is reported as JPEG, and delete and update change nothing and report 0 rows.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    public static void main(String[] args) {
        // Runs Session as a plain JUnit run; the stack traces of failures go to stderr and the
        // exit status tells a calling script whether the session passed.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        /**
         * The controllers of the app's screens, with the first opened at index 0 and the visible
         * screen last; open adds an entry and finishTop removes one.
         */
        final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /**
         * The request code each screen in stack was started with, at the same index, or -1 when
         * nobody waits for its result; it must grow and shrink with stack.
         */
        final ArrayList<Integer> requests = new ArrayList<>();
        /**
         * Intent sender requests already taken, because getLastIntentSenderRequest keeps returning
         * the last one on every settle round.
         */
        final ArrayList<Object> senders = new ArrayList<>();
        /**
         * The package name of each installapp entry, mapped to the file that app gives back, or to
         * null when no existing file was named.
         */
        final java.util.HashMap<String, File> apps = new java.util.HashMap<>();
        boolean mediaStore;
        Application app;
        /**
         * Reused across settle rounds; it gets the size of the first laid-out root.
         */
        Bitmap frame;
        ConvertServiceRemote service;
        /**
         * The count of unbound service connections seen in the previous settle round, so that a
         * new unbind can be noticed.
         */
        int unbinds;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            // A device has its shared storage mounted.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            String commands = System.getProperty("start", "");
            // Storage is granted, unless the user answers the app's request (allow / deny).
            if (!commands.matches("(?s)(.*;)?\\s*(allow|deny)\\s*(;.*)?")) {
                shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // The system's part of a crash: the app's process ends.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("(the app stopped: " + e + ")"));
            // The host's part of binding: Robolectric creates no service, so hand over the real one.
            service = Robolectric.buildService(ConvertServiceRemote.class).create().get();
            // bindService on this component then yields the real service's binder, so the app's
            // client code talks to the service itself.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ConvertServiceRemote.class),
                    service.onBind(new Intent(app, ConvertServiceRemote.class)));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // -1 because the launcher waits for no result.
            open(launch, -1);
            settle();
            print();
            // For "click ok;back;" the commands are "click ok" and "back"; empty pieces from a
            // trailing or doubled ';' are skipped.
            for (String command : commands.split(";")) {
                if (command.trim().isEmpty()) continue;
                System.out.println("\n> " + command.trim());
                run(command.trim().split("\\s+"));
                settle();
                print();
            }
            shot(System.getProperty("shot", "target/screen.png"));
        }

        Activity top() {
            // Throws when stack is empty.
            return stack.get(stack.size() - 1).get();
        }

        void open(Intent intent, int request) throws Exception {
            // The intent must name an explicit component whose class is on the classpath and
            // extends Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The covered screen is paused and stopped before the new one is set up, in the order
            // the platform uses.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requests.add(request);
        }

        void run(String[] c) throws Exception {
            Activity act = top();
            // crash and the navigation commands would otherwise act on a screen that is already
            // finishing.
            if (finished() && !c[0].matches("launch|box|installapp|wait|shot|pull")) {
                throw new IllegalStateException("the app has finished: no screen for " + c[0] + " (launch starts it again)");
            }
            switch (c[0]) {
                case "click": find(c[1]).performClick(); break;
                case "longclick": find(c[1]).performLongClick(); break;
                case "row":
                case "longrow": {
                    AdapterView<?> list = (AdapterView<?>) find(c[1]);
                    int pos = Integer.parseInt(c[2]);
                    // getChildAt counts only the children on screen, so the position is shifted by
                    // the first visible one: position 7 with first visible 5 gives child 2.
                    View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                    long id = list.getItemIdAtPosition(pos);
                    if (c[0].equals("row")) list.performItemClick(row, pos, id);
                    else list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
                    break;
                }
                case "item": shadowOf(act).clickMenuItem(id(c[1])); break;
                // With "-", the first EditText is taken from the showing dialog if there is one,
                // otherwise from the screen. Words after the id are joined with single spaces, so
                // "type name a b" sets "a b".
                case "type": ((EditText) (c[1].equals("-") ? first(dialog() != null ? dialog().getWindow().getDecorView()
                        : act.getWindow().getDecorView(), EditText.class) : find(c[1]))).setText(String.join(" ", java.util.Arrays.copyOfRange(c, 2, c.length))); break;
                case "button": {
                    Dialog d = dialog();
                    if (d == null) throw new IllegalArgumentException("no dialog on screen");
                    // Both AlertDialog classes take the platform's button constants: -1 positive,
                    // -2 negative, -3 neutral.
                    if (d instanceof android.support.v7.app.AlertDialog) {
                        ((android.support.v7.app.AlertDialog) d).getButton(Integer.parseInt(c[1])).performClick();
                    } else {
                        ((android.app.AlertDialog) d).getButton(Integer.parseInt(c[1])).performClick();
                    }
                    break;
                }
                case "back": { // as the platform does: a dialog of the top screen gets it first, else the activity
                    Dialog d = dialog(act);
                    if (d != null) d.onBackPressed();
                    else act.onBackPressed();
                    if (finished()) System.out.println("(the app has finished: back closed its last screen)");
                    break;
                }
                case "send": {
                    // Two or more paths (c.length > 2) give ACTION_SEND_MULTIPLE with an array
                    // list extra; one path gives ACTION_SEND with a single EXTRA_STREAM.
                    Intent send = new Intent(c.length > 2 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                    // The share is addressed to the class of the bottom screen.
                    send.setClassName(app, stack.get(0).get().getClass().getName()).setType("image/jpeg");
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (int i = 1; i < c.length; i++) uris.add(Uri.fromFile(new File(c[i])));
                    if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    while (stack.size() > 1) finishTop();
                    // as the platform does: a new intent reaches a paused activity, which then resumes
                    stack.get(0).pause().newIntent(send).resume();
                    break;
                }
                case "tap": { // the view showing TEXT, as a finger would: its row in a list, else its nearest clickable parent
                    ArrayList<View> found = new ArrayList<>();
                    Dialog d = dialog();
                    (d != null ? d.getWindow().getDecorView() : act.getWindow().getDecorView()).findViewsWithText(found,
                            String.join(" ", java.util.Arrays.copyOfRange(c, 1, c.length)), View.FIND_VIEWS_WITH_TEXT);
                    // Only the first word of TEXT appears in the message, though the search used
                    // all of them.
                    if (found.isEmpty()) throw new IllegalArgumentException("nothing on screen shows " + c[1]);
                    View v = found.get(0);
                    while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) v = (View) v.getParent();
                    // A row is clicked through its list so that the item click listener gets the
                    // row's position and id.
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int pos = list.getPositionForView(v);
                        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                    } else v.performClick();
                    break;
                }
                case "pull": { // copy the storage and the app's data out to a folder, as adb pull would
                    // The three sources copied; names gives each one's folder under DIR at the
                    // same index.
                    File[] from = {android.os.Environment.getExternalStorageDirectory(), app.getDataDir(),
                            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS)};
                    String[] names = {"sdcard", "data", "sdcard/Documents"};
                    for (int i = 0; i < 3; i++) {
                        // Sources that do not exist, such as unmounted storage, are skipped.
                        if (!from[i].exists()) continue;
                        java.nio.file.Path src = from[i].toPath(), dest = new File(c[1], names[i]).toPath();
                        // Files.walk lists a directory before its contents, so each folder is
                        // created before the files copied into it.
                        for (Object p : java.nio.file.Files.walk(src).toArray()) {
                            // Resolved through a string because src and dest may belong to
                            // different file systems.
                            java.nio.file.Path to = dest.resolve(src.relativize((java.nio.file.Path) p).toString());
                            if (java.nio.file.Files.isDirectory((java.nio.file.Path) p)) java.nio.file.Files.createDirectories(to);
                            else java.nio.file.Files.copy((java.nio.file.Path) p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    break;
                }
                case "drag": { // a finger from (X1,Y1) to (X2,Y2), screenshot pixels, on view ID
                    View v = find(c[1]);
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    // Converts screenshot pixels to view-local ones: a view at (0,100) and a point
                    // at (50,300) give (50,200).
                    float x1 = Float.parseFloat(c[2]) - at[0], y1 = Float.parseFloat(c[3]) - at[1];
                    float x2 = Float.parseFloat(c[4]) - at[0], y2 = Float.parseFloat(c[5]) - at[1];
                    long t = android.os.SystemClock.uptimeMillis();
                    for (int i = 0; i <= 11; i++) {
                        // Action codes 0, 2 and 1 are the MotionEvent constants ACTION_DOWN,
                        // ACTION_MOVE and ACTION_UP.
                        int action = i == 0 ? 0 : i == 11 ? 1 : 2; // down, moves, up
                        // f reaches 1 at i = 10, so the last move and the up event both land on
                        // the end point; events are 20 ms apart in event time.
                        float f = Math.min(i, 10) / 10f;
                        android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + 20 * i, action,
                                x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0);
                        v.dispatchTouchEvent(e);
                        e.recycle();
                    }
                    break;
                }
                case "installapp": { // another app on the device, with a launcher entry and an activity for ACTION
                    // Names are numbered by earlier installs: the first app is org.example.app0
                    // with activity org.example.app0.Main.
                    ComponentName other = new ComponentName("org.example.app" + apps.size(), "org.example.app" + apps.size() + ".Main");
                    android.content.IntentFilter filter = new android.content.IntentFilter(c[1]), main = new android.content.IntentFilter(Intent.ACTION_MAIN);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    filter.addCategory(Intent.CATEGORY_OPENABLE);
                    File given = c.length > 2 && new File(c[c.length - 1]).isFile() ? new File(c[c.length - 1]) : null;
                    if (c.length > (given != null ? 3 : 2)) filter.addDataType(c[2]);
                    main.addCategory(Intent.CATEGORY_LAUNCHER);
                    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
                    // A MAIN and LAUNCHER filter so the app appears as a launcher entry, too.
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, main);
                    // settle looks up this entry when the app's intent reaches this package, to
                    // decide how it answers.
                    apps.put(other.getPackageName(), given);
                    break;
                }
                case "box": { // Box starts the app anew for its EDIT action, with the file as OneCloudData
                    // Destroys from the top down; only the top screen is resumed, so only it is
                    // paused and stopped first.
                    for (int i = stack.size() - 1; i >= 0; i--) (i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
                    stack.clear();
                    requests.clear();
                    app.sendBroadcast(new Intent(BoxOneCloudReceiver.ACTION_EDIT).putExtra(BoxOneCloudReceiver.EXTRA_DATA,
                            new com.box.onecloud.android.OneCloudData(new File(c[1]), "image/jpeg")));
                    // Runs the broadcast so the receiver can start the app. The plain
                    // started-activity record is dropped and the intent started for a result is
                    // opened; it uses -1 because no screen of the new stack waits for it.
                    shadowOf(Looper.getMainLooper()).idle();
                    shadowOf(app).getNextStartedActivity();
                    open(shadowOf(app).getNextStartedActivityForResult().intent, -1);
                    break;
                }
                case "launch": { // another app starts the app anew for a result, with ACTION [MIME] (e.g. GET_CONTENT)
                    // Same teardown as box: the old stack and its request codes are dropped before
                    // the new start.
                    for (int i = stack.size() - 1; i >= 0; i--) (i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
                    stack.clear();
                    requests.clear();
                    // The launcher intent with its action replaced and its LAUNCHER category
                    // removed, as another app's intent would arrive.
                    Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setAction(c[1]);
                    start.removeCategory(Intent.CATEGORY_LAUNCHER);
                    open(c.length > 2 ? start.setType(c[2]) : start, -1);
                    break;
                }
                case "allow":
                case "deny": { // answer the app's newest permission request, as the system's dialog would
                    org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
                    boolean allow = c[0].equals("allow");
                    int[] results = new int[asked.requestedPermissions.length];
                    // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, one
                    // result for each permission asked.
                    java.util.Arrays.fill(results, allow ? 0 : -1);
                    for (String permission : asked.requestedPermissions) {
                        if (allow) shadowOf(app).grantPermissions(permission);
                        // once declined, the system asks the app to explain before asking again
                        else shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                    }
                    // Delivered to the current top screen with the request code the app used.
                    act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    break;
                }
                case "crash": { // an uncaught exception ends the app; the user starts it again from the launcher
                    // Calls the handler set in run on behalf of the main thread, so the crash is
                    // printed the same way.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                            new RuntimeException("a crash played by the start"));
                    // Only the top screen is resumed and needs pause and stop; the rest are
                    // destroyed directly. Then the app opens again from its launcher intent.
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                    while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
                    requests.clear();
                    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
                    break;
                }
                // Real time passes for background threads; settle then picks up whatever they
                // posted.
                case "wait": Thread.sleep(1000); break;
                case "shot": shot(c[1]); break;
                default: System.out.println("unknown command " + c[0]);
            }
        }

        /** The newest dialog still showing, or null. */
        Dialog dialog() {
            return dialog(null);
        }

        /** The newest dialog still showing of the screen given (of any screen when null), or null. */
        Dialog dialog(Activity of) {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from the newest shown dialog back, so the most recent one that is still
            // showing wins.
            for (int i = shown.size() - 1; i >= 0; i--) {
                android.content.Context owner = shown.get(i).getContext();
                // A dialog's context may wrap the activity, for example in a theme wrapper; it is
                // unwrapped until an Activity or a context that wraps nothing.
                while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                    owner = ((android.content.ContextWrapper) owner).getBaseContext();
                }
                if (shown.get(i).isShowing() && (of == null || owner == of)) return shown.get(i);
            }
            return null;
        }

        /** The app's last screen is finishing: nothing is left for a tap. */
        boolean finished() {
            // True only while a single screen is left and it is finishing; settle never pops that
            // last screen, so it stays for this check.
            return stack.size() == 1 && top().isFinishing();
        }

        int id(String name) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            // Looks in the app's resources first, then the platform's; yields 0 when neither has
            // the name.
            return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        }

        /** The first view of a class under v, for a field without an id (type - TEXT). */
        View first(View v, Class<?> cls) {
            // Depth-first in child order; the loop stops at once when v itself matches, and the
            // first match found below is returned.
            for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
            return cls.isInstance(v) ? v : null;
        }

        View find(String name) {
            Dialog d = dialog();
            // The showing dialog is searched by app id, then by platform id, and only then the top
            // screen.
            View v = d != null ? d.getWindow().getDecorView().findViewById(id(name)) : null;
            if (v == null && d != null) { // a platform dialog's own views have platform ids
                v = d.getWindow().getDecorView().findViewById(app.getResources().getIdentifier(name, "id", "android"));
            }
            if (v == null) v = top().getWindow().getDecorView().findViewById(id(name));
            if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
            return v;
        }

        /** Runs the main looper until the app's threads and messages are quiet, following activity starts and finishes. */
        void settle() throws Exception {
            // Ends after 50 rounds in a row with no screen opened or finished, about 2 seconds of
            // looper and real time, or after 1500 rounds at most.
            for (int quiet = 0, round = 0; quiet < 50 && round < 1500; round++) {
                // Moves the main looper's clock 20 ms ahead, running the messages that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                View root = top().getWindow().getDecorView();
                if (root.getWidth() > 0) {
                    // Draw the screen, as the display would: views that work in onDraw need it.
                    if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new android.graphics.Canvas(frame));
                }
                boolean changed = false;
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                        shadowOf(top()).getNextStartedActivityForResult();
                org.robolectric.shadows.ShadowActivity.IntentSenderRequest sender =
                        shadowOf(top()).getLastIntentSenderRequest();
                // The request code of a start for a result, else -1; a new intent sender request
                // overrides it with its own code.
                int request = forResult != null ? forResult.requestCode : -1;
                if (sender != null && !senders.contains(sender)) {
                    senders.add(sender);
                    // Robolectric already sent it (startIntentSenderForResult does): take its request code
                    request = sender.requestCode;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                // The start for a result is preferred, as it carries the intent the request code
                // belongs to.
                if (forResult != null) next = forResult.intent;
                // Only the app's own activities join stack; other starts are printed and, if they
                // reach an installapp package, answered.
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next, request);
                    changed = true;
                } else if (next != null) {
                    System.out.println("(started outside the app: " + next + ")");
                    File given = next.getComponent() == null ? null : apps.get(next.getComponent().getPackageName());
                    // With a request code the app gives its file back as a result; otherwise it
                    // saves the file as a new photo.
                    if (given != null) answer(next, request >= 0, given);
                }
                // an app from installapp that the finishing activity started covers it first (a camera takes its photo)
                Intent waiting = shadowOf(app).peekNextStartedActivity();
                // While an installapp start is still pending, a finishing top screen is kept, so
                // the other app acts first and its photo exists when the screen below resumes.
                boolean covered = waiting != null && waiting.getComponent() != null && apps.containsKey(waiting.getComponent().getPackageName());
                // stack.size() > 1 keeps the last screen even when finishing, which finished()
                // relies on.
                if (stack.size() > 1 && top().isFinishing() && !covered) {
                    finishTop();
                    changed = true;
                }
                // the host's part of unbinding: the service hears when its last client has left
                int unbound = shadowOf(app).getUnboundServiceConnections().size();
                // onUnbind is called only when the unbound count rose and no connection is still
                // bound, that is, when the last client has left.
                if (unbound > unbinds && shadowOf(app).getBoundServiceConnections().isEmpty()) {
                    service.onUnbind(new Intent(app, ConvertServiceRemote.class));
                }
                unbinds = unbound;
                // Any open or finish restarts the quiet count.
                quiet = changed ? 0 : quiet + 1;
                Thread.sleep(20);
            }
        }

        /** An app from installapp answers its start: for a result it gives the file back, else it saves it as a new photo. */
        void answer(Intent started, boolean forResult, File file) throws Exception {
            if (forResult) {
                // The file returns as a file URI with RESULT_OK to the screen now on top.
                shadowOf(top()).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                return;
            }
            // Registered under the authority "media", the one MediaStore URIs use, on first need
            // only.
            if (!mediaStore) Robolectric.setupContentProvider(Media.class, "media");
            mediaStore = true;
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("_display_name", file.getName());
            v.put("_data", file.getPath());
            v.put("datetaken", System.currentTimeMillis());
            // The row is added under Images.Media.EXTERNAL_CONTENT_URI, where the app's queries
            // can find it; the returned URI is not used.
            app.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            Thread.sleep(5); // the user comes back a moment later
        }

        void finishTop() {
            ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
            // The request code is popped together with its controller, so the two lists stay
            // aligned.
            int request = requests.remove(requests.size() - 1);
            child.pause().stop().destroy();
            if (request >= 0) {
                // onActivityResult is protected, so it is called by reflection with the child's
                // result code and result intent.
                ReflectionHelpers.callInstanceMethod(Activity.class, top(), "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, request),
                        ReflectionHelpers.ClassParameter.from(int.class, shadowOf(child.get()).getResultCode()),
                        ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(child.get()).getResultIntent()));
            }
            // The screen now exposed goes through restart and resume, as after any covered
            // activity returns.
            stack.get(stack.size() - 1).restart().resume();
        }

        void print() {
            System.out.println("== " + top().getClass().getSimpleName() + " ==");
            // A finishing screen also shows the result it set.
            if (top().isFinishing()) System.out.println("(finished: result " + shadowOf(top()).getResultCode() + " " + shadowOf(top()).getResultIntent() + ")");
            dump(top().getWindow().getDecorView(), "");
            Dialog d = dialog();
            if (d != null) {
                System.out.println("== dialog ==");
                dump(d.getWindow().getDecorView(), "");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
                System.out.println("== notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }

        void dump(View v, String indent) {
            // Hidden and gone views are left out together with all their children.
            if (v.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() > 0) {
                try {
                    // Ids without a resource entry, such as generated ones, throw here and are
                    // printed as numbers.
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Exception e) {
                    line.append(" #").append(v.getId());
                }
            }
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append(" \"").append(((TextView) v).getText()).append('"');
            }
            if (v instanceof AdapterView) line.append(" [").append(((AdapterView<?>) v).getCount()).append(" rows]");
            System.out.println(line);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }

        void shot(String path) throws Exception {
            View root = top().getWindow().getDecorView();
            // At least 1x1, since Bitmap.createBitmap rejects a zero width or height.
            Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            root.draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                if (dv.getWidth() == 0) {
                    // A dialog that has not been laid out is measured at 90% of the screen width,
                    // exactly, and at most the screen height: a 1080-pixel screen gives 972.
                    dv.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                    dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                }
                // Dims the screen behind the dialog before the dialog is drawn over it.
                canvas.drawColor(0x99000000);
                // Centred horizontally; the vertical offset is clamped at 0, so a dialog taller
                // than the screen starts at the top.
                canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, Math.max(0, (bmp.getHeight() - dv.getHeight()) / 2f));
                dv.draw(canvas);
            }
            File file = new File(path);
            // Parent folders are created first; a bare file name has no parent and is written to
            // the working directory.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }
}
