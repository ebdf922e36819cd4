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
 * and after each the screen is printed (view tree with ids and texts). The last screen is also
 * written as a PNG (property "shot", default target/screen.png).
 *
 * Commands: click ID | longclick ID | row ID N | longrow ID N | item ID (options menu) |
 * type ID TEXT | button N (dialog button: -1 positive, -2 negative, -3 neutral) | back |
 * send PATH... (share images to the app) | wait | shot FILE
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
        final ArrayList<Integer> requests = new ArrayList<>();
        final ArrayList<Object> senders = new ArrayList<>();
        Application app;
        Bitmap frame;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            // The host's part of binding: Robolectric creates no service, so hand over the real one.
            ConvertServiceRemote service = Robolectric.buildService(ConvertServiceRemote.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ConvertServiceRemote.class),
                    service.onBind(new Intent(app, ConvertServiceRemote.class)));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            open(launch, -1);
            settle();
            print();
            String commands = System.getProperty("start", "");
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
            return stack.get(stack.size() - 1).get();
        }

        void open(Intent intent, int request) throws Exception {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            requests.add(request);
        }

        void run(String[] c) throws Exception {
            Activity act = top();
            switch (c[0]) {
                case "click": find(c[1]).performClick(); break;
                case "longclick": find(c[1]).performLongClick(); break;
                case "row":
                case "longrow": {
                    AdapterView<?> list = (AdapterView<?>) find(c[1]);
                    int pos = Integer.parseInt(c[2]);
                    View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                    long id = list.getItemIdAtPosition(pos);
                    if (c[0].equals("row")) list.performItemClick(row, pos, id);
                    else list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
                    break;
                }
                case "item": shadowOf(act).clickMenuItem(id(c[1])); break;
                case "type": ((EditText) find(c[1])).setText(c.length > 2 ? c[2] : ""); break;
                case "button": {
                    Dialog d = dialog();
                    if (d instanceof android.support.v7.app.AlertDialog) {
                        ((android.support.v7.app.AlertDialog) d).getButton(Integer.parseInt(c[1])).performClick();
                    } else {
                        ((android.app.AlertDialog) d).getButton(Integer.parseInt(c[1])).performClick();
                    }
                    break;
                }
                case "back": act.onBackPressed(); break;
                case "send": {
                    Intent send = new Intent(c.length > 2 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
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
                case "wait": Thread.sleep(1000); break;
                case "shot": shot(c[1]); break;
                default: System.out.println("unknown command " + c[0]);
            }
        }

        /** The newest dialog still showing, or null. */
        Dialog dialog() {
            java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) return shown.get(i);
            }
            return null;
        }

        int id(String name) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        }

        View find(String name) {
            Dialog d = dialog();
            View v = d != null ? d.getWindow().getDecorView().findViewById(id(name)) : null;
            if (v == null) v = top().getWindow().getDecorView().findViewById(id(name));
            if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
            return v;
        }

        /** Runs the main looper until the app's threads and messages are quiet, following activity starts and finishes. */
        void settle() throws Exception {
            for (int quiet = 0, round = 0; quiet < 50 && round < 1500; round++) {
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
                int request = forResult != null ? forResult.requestCode : -1;
                if (sender != null && !senders.contains(sender)) {
                    senders.add(sender);
                    sender.send();
                    request = sender.requestCode;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (forResult != null) next = forResult.intent;
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next, request);
                    changed = true;
                } else if (next != null) {
                    System.out.println("(started outside the app: " + next + ")");
                }
                if (stack.size() > 1 && top().isFinishing()) {
                    finishTop();
                    changed = true;
                }
                quiet = changed ? 0 : quiet + 1;
                Thread.sleep(20);
            }
        }

        void finishTop() {
            ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
            int request = requests.remove(requests.size() - 1);
            child.pause().stop().destroy();
            if (request >= 0) {
                ReflectionHelpers.callInstanceMethod(Activity.class, top(), "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, request),
                        ReflectionHelpers.ClassParameter.from(int.class, shadowOf(child.get()).getResultCode()),
                        ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(child.get()).getResultIntent()));
            }
            stack.get(stack.size() - 1).restart().resume();
        }

        void print() {
            System.out.println("== " + top().getClass().getSimpleName() + " ==");
            dump(top().getWindow().getDecorView(), "");
            Dialog d = dialog();
            if (d != null) {
                System.out.println("== dialog ==");
                dump(d.getWindow().getDecorView(), "");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() > 0) {
                try {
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
            Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            root.draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                if (dv.getWidth() == 0) {
                    dv.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                    dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                }
                canvas.drawColor(0x99000000);
                canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, Math.max(0, (bmp.getHeight() - dv.getHeight()) / 2f));
                dv.draw(canvas);
            }
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        }
    }
}
