/*
 * Shows a waiting screen while images are handed to a conversion service and its queue drains.
 * onCreate starts and binds the service; once connected, processIntentExtras gathers the requested
 * image Uris and startConversion runs a worker thread. The worker re-files each known image in the
 * database and posts its settings to the main-thread handler, which forwards them to the service
 * as message 4. The service's replies reach RemoteHandler through replyMessenger, which updates
 * the queue count. While the worker is still queuing or items remain, and the reply names the last
 * queued path, it asks again after a delay; once the worker has cleared converting and the queue
 * is empty, it finishes. The converting flag is shared between the worker thread and the main
 * thread.
 */
package com.teltator.android.droidscanbase;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.scan.Angles;
import app.scan.Angles.ImageInfo;
import app.scan.Angles.PathConfig;
import app.scan.LayoutIds;
import app.scan.ScanDatabase;
import app.scan.SizeLabels;
import app.scan.StringIds;
import app.scan.ViewIds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation")

public class ConvertActivityRemote extends AppCompatActivity {
  /**
   * Receives the service's replies. The weak reference lets a destroyed activity be collected, and
   * any reply that arrives after that is dropped.
   */
  public static class RemoteHandler extends Handler {
    public WeakReference<ConvertActivityRemote> mActivity;

    public RemoteHandler(ConvertActivityRemote activity) {
      mActivity = new WeakReference<ConvertActivityRemote>(activity);
    }

    @Override
    public void handleMessage(android.os.Message msg) {
      ConvertActivityRemote activity = mActivity.get();

      if (activity == null) {
        return;
      }

      switch (msg.what) {
        case 3: {
          Bundle data = msg.getData();
          activity.stateInfo = data.getString("stateInfo");
          // A reply without a mapSize is read as an empty queue.
          int queueSize = data.getInt("mapSize", 0);
          activity.updateQueueView(queueSize);

          // Finishes only once the worker has queued everything and the service reports nothing
          // left, after broadcasting progress -1.
          if (!activity.converting && queueSize == 0) {
            activity.sendProgress(-1);
            activity.finish();
          } else {
            // An empty queue reported while the worker is still queuing is polled too, else the
            // veil never finishes when the service is done before converting is cleared.
            if (queueSize > 0 || activity.converting) {
              // Polling continues only while the reply names the last queued path.
              if (data.getString("todoPath").equals(activity.lastTodoPath)) {
                activity.sendTodoPath(data.getString("todoPath"));
              }
            }
          }

          break;
        }
        default:
          super.handleMessage(msg);
      }
    }
  }

  /**
   * Null until the service connects and again after it disconnects.
   */
  public Messenger serviceMessenger = null;
  public boolean bound;
  public Messenger replyMessenger;
  public FrameLayout queueOverlay;

  /**
   * Set true in onCreate and cleared by the worker thread as its last step; read on the main
   * thread by RemoteHandler, updateQueueView and onBackPressed.
   */
  public boolean converting;
  public PathConfig displayInfo;

  public String stateInfo;
  public String lastTodoPath;
  /**
   * Goes from 0 to 1 the first time the extras are processed, so a later reconnect does not queue
   * the same images again.
   */
  public int loadState;

  public final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Work only starts here, because every message to the service needs this messenger.
      serviceMessenger = new Messenger(service);

      processIntentExtras();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceMessenger = null;
    }
  };

  @SuppressLint("HandlerLeak")
  public final Handler handler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      switch (msg.what) {
        case 3: {
          String todoPath = (String) msg.obj;

          try {
            Message m = Message.obtain(null, 3);
            m.replyTo = replyMessenger;

            Bundle b = new Bundle();
            b.putString("com.teltator.android.solveto.todoPath", todoPath);
            m.setData(b);

            serviceMessenger.send(m);
          } catch (RemoteException e) {
          }
          break;
        }

        case 4: {
          try {
            Message m = Message.obtain(null, 4);
            m.replyTo = replyMessenger;
            // The bundle is one item's settings built by the worker in startConversion.
            m.setData((Bundle) msg.obj);

            serviceMessenger.send(m);
          } catch (RemoteException e) {
          }
          break;
        }

        case 99:
          finish();
          break;

        case 5: {
          try {
            // Sent once per conversion run, on the first queued item.
            Message m = Message.obtain(null, 5);
            m.replyTo = replyMessenger;

            serviceMessenger.send(m);
          } catch (RemoteException e) {
          }
          break;
        }

        default:
          break;
      }
    }
  };

  @Override
  public void onBackPressed() {
    // While converting, the default back handling applies; afterwards the activity finishes
    // directly.
    if (converting) {
      super.onBackPressed();
    } else {
      finish();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    replyMessenger = new Messenger(new RemoteHandler(this));

    Intent intent = new Intent(ConvertActivityRemote.this, ConvertServiceRemote.class);
    // Starting the service as well as binding it keeps it running after onDestroy unbinds.
    startService(intent);

    displayInfo = Angles.initPaths(this);
    System.currentTimeMillis();
    converting = true;
    loadState = 0;

    setContentView(LayoutIds.convertveil);
    FrameLayout div0 = (FrameLayout) findViewById(ViewIds.convertdiv);
    queueOverlay = (FrameLayout) findViewById(ViewIds.convert_swap);
    ProgressBar progressSpinner = (ProgressBar) queueOverlay.findViewById(ViewIds.progress);
    // The spinner and texts start blank until the first queue report calls updateQueueView.
    progressSpinner.setVisibility(ProgressBar.INVISIBLE);
    TextView queueText = (TextView) findViewById(ViewIds.queuecaption);
    queueText.setText("");
    TextView caption = (TextView) findViewById(ViewIds.caption);
    caption.setText("");
    TextView title = (TextView) findViewById(ViewIds.title);
    title.setText("");

    bindConversionService();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unbindConversionService();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public void bindConversionService() {
    Intent intent = new Intent(this, ConvertServiceRemote.class);
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    // Marks that onDestroy must unbind.
    bound = true;
  }

  public void processIntentExtras() {
    Bundle extras = getIntent().getExtras();

    if (extras != null && loadState == 0) {
      loadState = 1;
      List<Uri> uris = new ArrayList<Uri>();
      Uri todoUri;

      String todoPath = extras.getString("com.teltator.android.solveto.todoPath");
      if (todoPath != null && !todoPath.equals("")) {
        todoUri = Uri.parse(todoPath);
      } else {
        todoUri = null;
      }
      if (todoUri != null) {
        uris.add(todoUri);

      }
      List<String> todoPaths = extras.getStringArrayList("com.teltator.android.solveto.todoPaths");
      if (todoPaths != null) {
        for (String path : todoPaths) {
          Uri todoPathUri;

          if (path != null && !path.equals("")) {
            todoPathUri = Uri.parse(path);
          } else {
            todoPathUri = null;
          }
          if (todoPathUri != null && !uris.contains(todoPathUri)) {
            uris.add(todoPathUri);
          }
        }
      }

      // The extras bundle is passed on so the first queued item carries the caller's options.
      startConversion(uris, extras);
    }
  }

  public void unbindConversionService() {
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  public void putScanPreferences(Bundle b) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String scanSizeKey = prefs.getString("scanSize", "MEDIUM");
    String edgeMode = prefs.getString("edgeMode", "AUTO");
    // Any edge mode other than "AUTO" is sent as 0.
    b.putInt("com.teltator.android.solveto.edgeMode", edgeMode.equals("AUTO") ? 1 : 0);
    // The stored size key becomes its position in SIZE_KEYS, or -1 if the key is not in that list.
    int i = Arrays.asList(SizeLabels.SIZE_KEYS).indexOf(scanSizeKey);
    b.putInt("com.teltator.android.solveto.scanSizeIndex", i);
    boolean snapToSize = prefs.getBoolean("snapToSize", false);
    b.putBoolean("com.teltator.android.solveto.snapToSize", snapToSize);
    boolean lockLayout = prefs.getBoolean("lockLayout", true);
    b.putBoolean("com.teltator.android.solveto.lockLayout", lockLayout);
    String action = "com.teltator.android.solveto.colorMode";
    String colorModeName = prefs.getString("colorMode", "BLEACHEDCOLOR");
    b.putString(action, colorModeName);
    b.putFloat("com.teltator.android.solveto.contrastFloat", prefs.getFloat("contrastFloat", 1f));
    b.putFloat("com.teltator.android.solveto.brightnessFloat", prefs.getFloat("brightnessFloat", 1f));
    b.putFloat("com.teltator.android.solveto.thresholdFloat", prefs.getFloat("thresholdFloat", 1f));
  }

  /**
   * Loads every image row in category 0, keyed by a Uri parsed from its stored file path, so
   * callers can match request Uris against it.
   */
  public Map<Uri, ImageInfo> queryImages(ScanDatabase database) {
    String vColumns[] = {
        "_id", "_display_name", "latitude",
        "longitude", "datetaken",
        "original_uri", "_data"
    };
    String selection = "image_category = 0";
    Cursor cursor = database.query(vColumns, selection, "_id ASC");

    Map<Uri, ImageInfo> map = new HashMap<Uri, ImageInfo>();
    while (true) {
      if (cursor == null || !cursor.moveToNext()) {
        break;
      }
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
      // Keys are parsed from the _data path, so a requested Uri matches only if it has exactly
      // that string form.
      Uri uri = Uri.parse(imageInfo.filePath);
      if (uri == null) {
        continue;
      }
      imageInfo.displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
      imageInfo.dateTaken = cursor.getLong(cursor.getColumnIndex("datetaken"));
      imageInfo.originalUri = cursor.getString(cursor.getColumnIndex("original_uri"));
      imageInfo.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
      imageInfo.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
      imageInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
      imageInfo.orientation = Angles.getExifRotation(uri, this);

      // Rows come in _id order, so a later row with the same path replaces an earlier one.
      map.put(uri, imageInfo);
    }
    if (cursor != null) {
      cursor.close();
    }

    return map;
  }

  public void startConversion(final List<Uri> todoUris, final Bundle b) {
    (new Thread() {
      @Override
      public void run() {
        ScanDatabase database = new ScanDatabase(ConvertActivityRemote.this);
        Map<Uri, ImageInfo> images = queryImages(database);
        String mask = "processing %d items";

        Angles.doNothingPair("convert activity", String.format(Locale.getDefault(), mask, todoUris.size()));

        if (b.getBoolean("com.teltator.android.solveto.batch")) {
          for (Uri imageUri : images.keySet()) {
            if (!todoUris.contains(imageUri)) {
              todoUris.add(imageUri);
            }
          }
        }

        int counter = 1;
        boolean notificationRequested = false;
        StringBuilder builder = new StringBuilder("solveto-scan-");
        builder.append(Angles.getTimestampName());
        builder.append("_%d.jpg");
        // Names are numbered from 1, e.g. "solveto-scan-<timestamp>_1.jpg", then _2. Skipped
        // items do not use up a number.
        String templateString = builder.toString();

        for (Uri todoUri : todoUris) {
          ImageInfo imageInfo = images.get(todoUri);
          // Requests with no matching database row, or with no path or name, are skipped.
          if (imageInfo == null || imageInfo.filePath == null || imageInfo.displayName == null) {
            continue;
          }
          String fileName = String.format(Locale.getDefault(), templateString, counter);
          File file = new File(displayInfo.solveToDir, fileName);
          Uri queuedUri = Uri.fromFile(file);
          if (queuedUri == null) {
            continue;
          }
          // The old row is removed and a new one is inserted in category 3, pointing at the
          // numbered output file in the solve-to directory.
          Angles.deleteImageById(database, imageInfo.id);
          database.insertImageWithCategory(queuedUri, imageInfo.dateTaken, fileName,
              imageInfo.originalUri, imageInfo.latitude, imageInfo.longitude, null, 3);
          // Only the first item carries the caller's extras
          Bundle itemExtras = counter == 1 ? new Bundle(b) : new Bundle();
          putScanPreferences(itemExtras);
          // indexOf finds the item's position, and the list holds no duplicates; if the last item
          // was skipped, neither the path nor a true batch flag is set.
          lastTodoPath = todoUris.indexOf(todoUri) == todoUris.size() - 1 ? imageInfo.filePath : lastTodoPath;
          boolean isLastImage = todoUris.indexOf(todoUri) == todoUris.size() - 1;
          // Here the batch flag marks the last item of the run, not the caller's batch mode.
          itemExtras.putBoolean("com.teltator.android.solveto.batch", isLastImage);
          itemExtras.putString("com.teltator.android.solveto.scanUri", queuedUri.toString());
          // The screen area is sent as a single float, for example 1080 x 1920 gives 2073600.
          itemExtras.putFloat("com.teltator.android.solveto.screenClass", displayInfo.screenWidth * displayInfo.screenHeight);
          itemExtras.putString("com.teltator.android.solveto.todoPath", imageInfo.filePath);
          itemExtras.putInt("com.teltator.android.solveto.todoOrientation", imageInfo.orientation);
          itemExtras.putDouble("com.teltator.android.solveto.todoLatitude", imageInfo.latitude);
          itemExtras.putDouble("com.teltator.android.solveto.todoLongitude", imageInfo.longitude);
          ++counter;
          Message message = handler.obtainMessage();
          message.what = 4;
          message.obj = itemExtras;
          handler.sendMessage(message);
          if (!notificationRequested) {
            // The notification request goes out once, right after the first item's message.
            handler.sendEmptyMessage(5);
            notificationRequested = true;
          }
          try {
            // Spaces the items 100 ms apart.
            Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        }
        android.content.Intent broadcast = new android.content.Intent("com.teltator.android.solveto.refresh");
        // Other screens listening for the refresh action reload once every item is queued.
        LocalBroadcastManager.getInstance(ConvertActivityRemote.this).sendBroadcast(broadcast);
        database.close();
        // Cleared last, so RemoteHandler can finish the activity only after every item is queued
        // and the service reports an empty queue.
        converting = false;
      }
    }).start();
  }

  public void sendProgress(int progress) {
    Intent i = new Intent("com.teltator.android.solveto.progress");
    i.putExtra("progress", progress);
    // RemoteHandler sends -1 just before it finishes the activity.
    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
  }

  public void sendTodoPath(String path) {
    Message msg = handler.obtainMessage();
    msg.what = 3;
    msg.obj = path;
    // The 100 ms delay paces the repeated queue queries to the service.
    handler.sendMessageDelayed(msg, 100);
  }

  public void updateQueueView(int queueSize) {
    if (queueOverlay == null) {
      return;
    }
    TextView caption = (TextView) queueOverlay.findViewById(ViewIds.caption);
    TextView queueText = (TextView) queueOverlay.findViewById(ViewIds.queuecaption);
    ProgressBar progressSpinner = (ProgressBar) queueOverlay.findViewById(ViewIds.progress);
    TextView title = (TextView) queueOverlay.findViewById(ViewIds.title);

    // The count shown is the queue size the service reported, for example "<scans_in text>: 2".
    queueText.setText(getResources().getString(StringIds.scans_in) + ": " + queueSize);
    if (queueSize > 0) {
      progressSpinner.setVisibility(ProgressBar.VISIBLE);
    } else {
      progressSpinner.setVisibility(ProgressBar.INVISIBLE);
    }
    if (title != null) {
      // The title asks the user to wait while the worker is running or any items remain queued.
      title.setText(converting || queueSize > 0 ? StringIds.please_wait : StringIds.home);
    }
    caption.setVisibility(TextView.INVISIBLE);
  }
}
