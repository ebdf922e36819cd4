/*
 * Runs the main scan screen: a drawer, a toolbar and a fragment placeholder that shows the gallery
 * or an import grid. It turns broadcasts, activity and fragment results, shared and picked URIs
 * and cloud-file intents into imports. Slow work goes to a WorkerThread with its own Looper, which
 * copies streams and files, writes the database and answers through the static UiHandler on the
 * main thread. onCreate must build uiHandler and replyMessenger before starting the worker,
 * because the worker replies through them. onResume drains pending work, and onDestroy sets the
 * flags that make the worker's next message stop its looper and close the database.
 */
package app.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.box.onecloud.android.OneCloudData;
import com.teltator.android.droidscanbase.CameraPickGridActivity;
import com.teltator.android.droidscanbase.ConvertActivityRemote;
import com.teltator.android.droidscanbase.ConvertServiceRemote;
import com.teltator.android.droidscanbase.DroidPrefsActivity;
import com.teltator.android.droidscanbase.ImagePickGridActivity;
import com.teltator.android.droidscanbase.MagnifyViewerActivity;
import com.teltator.android.droidscanbase.PermissionsActivity;
import com.teltator.android.droidscanbase.PreviewActivity;
import com.teltator.android.xcodeapps.ShopActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class MainActivity extends AppCompatActivity implements ToolbarCallback {

	/**
	 * Store name passed to Angles.openMarketPage when the upgrade button cannot start
	 * ShopActivity.
	 */
	public static String storeName = "amazon";

	NavigationDrawer drawerController;
	DrawerLayout drawerLayout;
	ListView drawerList;
	protected ViewGroup topView;

	/**
	 * Extras waiting for the convert service. UiHandler sets them on STORE_SCAN_RESULT, and
	 * onServiceConnected sends them once the binding connects.
	 */
	Bundle pendingExtras = null;
	private ScanDatabase dbHelper = null;
	/**
	 * Static, so a refresh requested while neither the looper nor the gallery fragment exists
	 * carries over to any later instance; onResume consumes it and clears it.
	 */
	static boolean refreshPending = false;
	/**
	 * URIs from a SEND or SEND_MULTIPLE intent, filled by readShareIntent and drained by
	 * importQueuedUris.
	 */
	ArrayList<Uri> shareUris;
	private Uri shareUri;
	private Launcher launcher;
	boolean agreedTerms = false;
	private Dialog dialog;
	/**
	 * active and destroyed are written on the main thread and read by the worker's handler, which
	 * uses them to decide whether to run a message, drop it or shut down.
	 */
	boolean active = false;
	private boolean destroyed = false;

	boolean newCapture;
	long captureStartTime;
	/**
	 * A seconds value compared with a fixed constant in onResume; it decides whether dialog 30
	 * appears.
	 */
	private long newsDate = 0;
	String helpUrl;
	private boolean captureHelpShown;
	boolean lastImportWasTurbo;

	private BroadcastReceiver importReceiver;
	private BroadcastReceiver refreshReceiver;

	/**
	 * Set when the convert service connects and used for a single send before the binding is
	 * dropped.
	 */
	private Messenger serviceMessenger = null;
	boolean serviceBound;

	private final ServiceConnection
		serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger  = new Messenger(service);
			serviceBound = true;
			// The binding exists only to hand over pendingExtras: message 4 carries them with
			// replyMessenger as the reply target, and a RemoteException is ignored.
			if (pendingExtras != null) {
				try {
					Message msg = Message.obtain(null, 4);
					msg.replyTo = replyMessenger;
					msg.setData(pendingExtras);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Unbinding right after the send leaves the service running, because
			// bindConvertService also started it with startService.
			unbindConvertService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};


	/**
	 * These codes are shared by the worker and UiHandler. IMPORTING is also a request code in
	 * onFragmentResult.
	 */
	private final static int IMPORT_BOX_FILE = 0;
	private final static int UPDATE_THUMB = 1;
	private final static int SHOW_GALLERY = 3;
	private final static int COPY_FILE = 4;
	private final static int IMPORT_FILE_LIST = 5;
	private final static int REFRESH = 6;
	public final static int IMPORTING = 37;
	static final int HIDE_PROGRESS = 98;
	private final static int UPDATE_HEADER_FOOTER = 99;
	private final static int STORE_SCAN_RESULT = 200;

	/**
	 * Created in onCreate on the main thread. The worker posts UI work here, so it must exist
	 * before worker.start().
	 */
	private Handler uiHandler;

	/**
	 * Wraps uiHandler so the convert service and the scan looper can reply into the main thread.
	 */
	private Messenger replyMessenger;


	/**
	 * Posted by the worker for REFRESH, so that refreshGallery touches fragments on the main
	 * thread.
	 */
	private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGallery();
        }
    };


	// Before dispatching a delayed remote message from the UI thread,
	// we check to see that the other thread is up and running.
	// (Even though technically it's always "running" by the time another
	// thread starts sending messages to it, the readiness is not guaranteed
	// because of race conditions pertaining to thread startup.)
	class WorkerThread extends Thread {
		Handler handler;

		/**
		 * Checks the handler at most twice, once at once and once after a 40 ms sleep. If the
		 * second check also finds null, it sleeps another 40 ms and returns null, so callers wait
		 * about 80 ms at most and must handle null.
		 */
		Handler getHandlerWithWait() {
			int nTries = 2;
			while (nTries > 0) {
				if (handler == null) {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
					}
				} else {
					return handler;
				}
				--nTries;
			}
			return null;
		}

		@Override
		public void run() {
			// One 16 KB buffer serves every stream copy. Messages run one at a time on this
			// thread, so two copies never use it at the same moment.
			final byte[] buffer = new byte[16384];
			// Looper.prepare must come before the Handler is built, because a Handler created
			// without an argument binds to the current thread's looper.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					final FragmentManager fragmentManager = getSupportFragmentManager();
					// onDestroy sets active false and destroyed true before posting message -1.
					// The next message of any kind then quits the looper, releases the database
					// once no work uses it, and ends the thread, and messages that arrive after
					// onDestroy are never processed.
					if ( ! active && destroyed) {
						getLooper().quit();
						releaseResources();
						return;
					}
					// While inactive but not destroyed, messages are dropped without doing any
					// work.
					if ( ! active) {
						return;
					}
					boolean err;
					OneCloudData.UploadListener dataListener;

					Message ui;
					switch (msg.what) {
						case IMPORT_BOX_FILE:
							InputStream inputStream = (InputStream) msg.obj;
							OutputStream outputStream;
							err = false;
							try {
								FileOutputStream fos = openFileOutput("boxCacheFile", MODE_PRIVATE);
								// isJunk stays 1 until the first chunk passes the JPEG start check
								// below, and later chunks are written unchecked. A failed check or
								// any exception returns without a UI message, so the gallery is
								// not refreshed.
								int isJunk = 1;
								int nRead;
								while ((nRead = inputStream.read(buffer)) != -1) {
									if (isJunk == 1) {
										// The stream has to start like a JPEG file
										if (buffer[0] == (byte)0xFF &&
												buffer[1] == (byte)0xD8) {
											isJunk = 0;
										} else {
											err = true;
											break;
										}
									}
									fos.write(buffer, 0, nRead);
								}
								inputStream.close();
								fos.close();
								if (err) {
									return;
								}
							} catch (Exception e) {
								return;
							}
							// The file is filed under the gallery's import project; an empty or
							// null project gets a fresh name from Angles.getNewFolderName.
							ScanGalleryFragment galleryFragment =
									(ScanGalleryFragment) fragmentManager.findFragmentByTag("gallery fragment");
							String group = "";
							if (galleryFragment != null) {
								group = galleryFragment.getImportProject();
							}
							if (group == null || group.equals("")) {
								group = Angles.getNewFolderName(MainActivity.this);
							}
							Angles.addBoxCacheFile(MainActivity.this, group, getDbHelper());
							// On the UI side this refreshes the gallery and shows dialog 34.
							ui = uiHandler.obtainMessage();
							ui.what = IMPORT_BOX_FILE;
							ui.obj = null;
							uiHandler.sendMessage(ui);
							break;

						case COPY_FILE:
							Object[] array = (Object[])msg.obj;
							// Runs a copy queued by importUri for URI kinds 2 and 3; obj holds the
							// URI and then the group name.
							copyUriToStorage((Uri)array[0], (String)array[1]);
							break;

						case IMPORT_FILE_LIST:
							List<Uri> uriList = (List<Uri>) msg.obj;
							int nImported = importUris(uriList);
							// This looper handles messages in order, so the REFRESH sent here runs
							// after every COPY_FILE that importUris just queued, and the gallery
							// then sees the copied files.
							if (nImported > 0) {
								// Make sure that the gallery refreshes after the queued import:
								worker.handler.sendEmptyMessage(REFRESH);
							}
							break;

						case REFRESH:
							// REFRESH touches no fragments on this thread; it only hands
							// refreshRunnable to the main thread.
							uiHandler.post(refreshRunnable);
							break;

						case HIDE_PROGRESS:
							// Fall through:
						case UPDATE_HEADER_FOOTER:
							// Relaying through the worker makes the UI update wait behind earlier
							// queued worker jobs. UPDATE_HEADER_FOOTER becomes showProgress(1),
							// which shows the indicator, and HIDE_PROGRESS becomes
							// showProgress(-1), which hides it.
							uiHandler.sendEmptyMessage(msg.what);
							break;

						// obj is the result Intent from onFragmentResult. This case runs only
						// when the launch intent carries "one_cloud_data". The picked content is
						// streamed into the cloud output stream, and then the local box cache file
						// and its database row are removed.
						case IMPORTING:
							Intent oneCloudIntent = getIntent();
							OneCloudData data = (OneCloudData) oneCloudIntent.getParcelableExtra("one_cloud_data");
							// Without cloud data in the current intent, nothing is uploaded and no
							// UI message is sent.
							if (data == null) {
								return;
							}
							Intent i = (Intent) msg.obj;
							File f = new File(getFilesDir(), "boxCacheFile");
							err = false;
							try {
								// Copies the picked content into the cloud output stream, then
								// deletes the local cache file and its database row, which is
								// keyed by the file URI.
								outputStream = data.getOutputStream();
								InputStream is = getContentResolver().openInputStream(i.getData());
								int bytesRead;
								while ((bytesRead = is.read(buffer)) != -1) {
									outputStream.write(buffer, 0, bytesRead);
								}
								is.close();
								outputStream.close();
								f.delete();
								getDbHelper().execute("delete from solveto where _data = '" +
									Uri.fromFile(f).toString() + "'");
							} catch (Exception e) {
								err = true;
							}
							if (err) {
								// showMessage posts through uiHandler, so it can be called from
								// this thread.
								showMessage("File error");
							} else {
								String mimeType = i.getType();
								String extension = Angles.getExtensionForMimeType(mimeType);
								// data.getFileName() returns name with extension
								String filename = data.getFileName();
								// For example, "page.jpg" becomes "page_1", and the extension for
								// the result's MIME type is appended at upload. A null name falls
								// back to a timestamp name with no suffix. replace strips ".jpg"
								// and ".pdf" anywhere in the name, not only at the end.
								if (filename == null) {
									filename = Angles.getTimestampName();
								} else {
									filename = filename.replace(".jpg", "").replace(".pdf", "");
									filename += "_1";
								}
								// Success and failure both end in dialog 33, posted through
								// uiHandler so the dialog is shown on the main thread.
								dataListener = new OneCloudData.UploadListener() {

									public void onProgress(long total, long progress) {
									}

									public void onComplete() {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												showDialog(33);
											}
										});
									}

									public void onError() {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												showDialog(33);
											}
										});
									}
								};
								try {
									data.uploadNewFile(filename + extension, dataListener);
								} catch (RemoteException ex) {
									showMessage("Remote error");
								}
							}

							// Whatever the upload outcome was, the UI then refreshes the gallery.
							ui = uiHandler.obtainMessage();
							ui.what = IMPORTING;
							ui.obj = null;
							uiHandler.sendMessage(ui);
							break;

						case UPDATE_THUMB:
							SelectFragment selectFragment =
								(SelectFragment) fragmentManager.findFragmentByTag("select fragment");
							// While a select fragment is shown, this message re-posts itself every
							// 100 ms with its counter raised. Starting at 0, it is re-sent with 1,
							// 2, 3 and 4 and stops at 4, so it gives up after four retries without
							// telling the UI.
							if (selectFragment != null) {
								Integer nFail = (Integer) msg.obj;
								if ( nFail < 4 && worker.getHandlerWithWait() != null) {
									Handler hand = worker.getHandlerWithWait();
									Message retryMsg = hand.obtainMessage();
									if (retryMsg != null) {
										retryMsg.what = msg.what;
										retryMsg.obj = ++nFail;
										retryMsg.replyTo = msg.replyTo;
										hand.sendMessageDelayed(retryMsg, 100);
									}
								}
							} else {
								// No selection in progress, so let the UI open the gallery:
								ui = uiHandler.obtainMessage();
								// Once no select fragment exists, the UI opens the gallery if
								// there is pending work.
								ui.what = UPDATE_THUMB;
								ui.obj = null;
								uiHandler.sendMessage(ui);
							}
							break;
							
						default:
							break;
					}
				}
			};

			// Looper.loop blocks until the shutdown branch calls quit, so releaseResources runs on
			// this thread.
			Looper.loop();
		}
	}

    /**
     * Built in the constructor and started in onCreate; a Thread can be started only once per
     * instance.
     */
    WorkerThread worker;

	private PermissionHandler permissions;
	/**
	 * Paths from Angles.initPaths or createPaths; replaced when the storage permission is granted
	 * later.
	 */
	Angles.PathConfig storage;

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed activity reachable;
     * messages for an activity that has been collected are dropped.
     */
    static class UiHandler extends Handler {
		WeakReference<MainActivity> activityRef;
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case IMPORT_BOX_FILE:
                    activity.refreshGallery();
                    // After a cloud JPEG import finishes, the gallery is refreshed and dialog 34
                    // asks how to continue.
                    activity.showDialog(34);
                    break;
                case UPDATE_THUMB:
                    activity.openGalleryIfNeeded();
                    break;
				case SHOW_GALLERY:
					// SHOW_GALLERY is accepted but does nothing.
					break;
				case IMPORTING:
					activity.refreshGallery();
					break;
				case HIDE_PROGRESS:
					activity.showProgress(-1);
					break;
	            case UPDATE_HEADER_FOOTER:
		            // 1 is below 100, so this shows the indicator.
		            activity.showProgress(1);
		            break;
				case STORE_SCAN_RESULT:
					Intent intent = (Intent) msg.obj;
					// The scan looper's reply: its extras are marked as batch and handed to the
					// convert service through bindConvertService and onServiceConnected.
					activity.pendingExtras = intent.getExtras();
					activity.pendingExtras.putBoolean("com.teltator.android.solveto.batch", true);
					activity.bindConvertService();
					break;
	            default:
					super.handleMessage(msg);
					break;
			}
        }

        UiHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

	}

	private Uri pickedUri = null;

	private int copyCounter = 0;

	/**
	 * The worker thread is built here but started only in onCreate, after uiHandler exists.
	 */
	public MainActivity() {
		super();
		worker = new WorkerThread();
	}

	/**
	 * A VIEW or EDIT intent carrying cloud data always uses the cloud project name. Otherwise the
	 * saved "lastGroupFilter" is used if Angles.isUsableName accepts it, else the new-folder name.
	 */
	String getGroupFilter() {
		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		String filter = prefs.getString("lastGroupFilter", "");
		boolean hasCloud = getViewCloudData() != null || getEditCloudData() != null;
		if (hasCloud) {
			filter = getResources().getString(StringIds.cloud_project);
		} else if ( ! Angles.isUsableName(filter)) {
			filter = getResources().getString(StringIds.new_folder);
		}
		return filter;
	}

	/**
	 * Adds the headless looper fragment under the tag "looper" once. After recreation the
	 * FragmentManager already holds it, so the lookup finds it and nothing is added.
	 */
	void ensureLooperFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final String LooperTag = "looper";
		ScanLooperFragment looper = (ScanLooperFragment) fragmentManager.findFragmentByTag(LooperTag);
		if (looper == null) {
			looper = new ScanLooperFragment();
			final FragmentTransaction trans =
				fragmentManager.beginTransaction();
			trans.add(looper, LooperTag);
			trans.commit();
		}
	}

	/**
	 * Works like startBatchImport; it differs only in the ARCHIVE argument, the checked drawer
	 * item and the title.
	 */
	void startArchiveImport() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment = new PageGridHost();
		final Bundle arg = new Bundle();
		arg.putBoolean("ARCHIVE", true);
		arg.putString("groupFilter", getGroupFilter());
		fragment.setArguments(arg);
		// Pending transactions must run first so that popBackStackImmediate sees them. The
		// inclusive pop of "subtask" removes any earlier subtask, so at most one sits over the
		// gallery.
		fragmentManager.executePendingTransactions();
		fragmentManager.popBackStackImmediate("subtask", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		final FragmentTransaction transaction =
			fragmentManager.beginTransaction();
		transaction.replace(ViewIds.placeholder, fragment, "import fragment");
		transaction.addToBackStack("subtask");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss does not throw when the state is already saved, and broadcasts
		// can start this while the activity is in the background.
		transaction.commitAllowingStateLoss();
		drawerController.checkItem(drawerList, getString(StringIds.viewer_archive));
		showTitle("SolveTo ScanArchive");
	}

	/**
	 * Shows the PageGridHost import grid over the gallery as a "subtask" back stack entry, with
	 * the current group filter as its argument.
	 */
	void startBatchImport() {
		final FragmentManager fragmentManager = getSupportFragmentManager();

		final Fragment fragment = new PageGridHost();
		final Bundle arg = new Bundle();
		arg.putString("groupFilter", getGroupFilter());
		fragment.setArguments(arg);

		fragmentManager.executePendingTransactions();
		fragmentManager.popBackStackImmediate("subtask", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		final FragmentTransaction transaction =
			fragmentManager.beginTransaction();
		transaction.replace(ViewIds.placeholder, fragment, "import fragment");
		transaction.addToBackStack("subtask");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commitAllowingStateLoss();
		drawerController.checkItem(drawerList, getString(StringIds.import_gallery_name));
		showTitle("SolveTo BatchImport");
	}

	/**
	 * With a back stack, the "subtask" entries are popped so the existing gallery shows again, and
	 * bundle is ignored. With none, a new ScanGalleryFragment goes into the placeholder.
	 */
	void showGallery(Bundle bundle) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		
		final int stack =
			fragmentManager.getBackStackEntryCount();
		final boolean hasBackStack = stack > 0;
		
		if (hasBackStack) {
			// popBackStack is asynchronous, unlike the immediate pop used by the import starters.
			fragmentManager.popBackStack("subtask", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			final Fragment fragment = new ScanGalleryFragment();
			fragment.setArguments(bundle);

			final FragmentTransaction transaction =
				fragmentManager.beginTransaction();
			transaction.replace(ViewIds.placeholder, fragment, "gallery fragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
		}
		drawerController.checkItem(drawerList, getString(StringIds.scans_title));
		showTitle("SolveTo ScanGallery");
	}

	/**
	 * Back is consumed by the first step that applies: close the open drawer, dismiss the import
	 * grid's snackbar, let the gallery consume it, or else default handling, which pops a subtask
	 * or finishes.
	 */
	@Override
	public void onBackPressed() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final ScanGalleryFragment galleryFragment =
				(ScanGalleryFragment) fragmentManager.findFragmentByTag("gallery fragment");
		final PageGridHost importFragment =
				(PageGridHost) fragmentManager.findFragmentByTag("import fragment");

		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
		} else if (importFragment == null ||
				! PageGridHost.SnackbarHolder.dismissSnackbar()) {
			if (galleryFragment == null ||
					! galleryFragment.consumeBackPress()) {
				final int nBack =
					fragmentManager.getBackStackEntryCount();
				// Return to the scans view
				if ( nBack > 0 ) {
					// Popping a subtask makes the gallery visible, so its drawer item is checked.
					drawerController.checkItem(drawerList, getString(StringIds.scans_title));
				}
				super.onBackPressed();
			}
		}
	}

	/**
	 * The drawer toggle has to see configuration changes, and screen metrics are recomputed for
	 * the new size or orientation.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerController.drawerToggle.onConfigurationChanged(newConfig);
		applyStorage();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// uiHandler and replyMessenger must exist before worker.start(), because the worker sends
		// to uiHandler.
		uiHandler = new UiHandler(this);
		replyMessenger = new Messenger(uiHandler);

		launcher = new Launcher();

		permissions = new PermissionHandler();

		destroyed = false;
		active = true;
		worker.start();
		Angles.PathConfig paths;

		loadPreferences();

		// With the storage permission, Angles.initPaths sets up the paths. Without it, createPaths
		// is called with false, and a CrashReporter writing to the bug report directory becomes
		// the default uncaught exception handler.
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED) {
			paths = Angles.initPaths(this);
		} else {
			paths = Angles.createPaths(this, false);
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, paths.bugReportDir));
			Angles.updateScreenMetrics(paths, this);
		}

		storage = paths;

		// Reads SEND or SEND_MULTIPLE URIs now; they are imported in onResume.
		readShareIntent();

		// Clears the private ViewConfiguration flag sHasPermanentMenuKey so the action bar shows
		// an overflow menu even on devices with a hardware menu key. Any reflection failure is
		// ignored.
		try {
			final ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		setContentView(LayoutIds.mainforfragments);
		topView = (ViewGroup) findViewById (ViewIds.topview);
		final Toolbar toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
		setSupportActionBar(toolbar);
		Angles.setActionBarOptions(this, ActionBar.DISPLAY_SHOW_CUSTOM);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		drawerList = (ListView) findViewById(ViewIds.left_drawer);
		drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);

		// The second argument is true only when the package name equals the literal package
		// written here.
		drawerController = new NavigationDrawer(
			this,
			(getPackageName().equals("com.teltator.android.solveto")),
			drawerList,
			drawerLayout,
			toolbar,
			storage);

		// Fragments are added only on first creation; after recreation the FragmentManager
		// restores them.
		if (savedInstanceState == null) {
			ensureLooperFragment();
			showGallery(null);
		}

		// A leftover stacktrace file means a crash report exists. Rows with image_category '0' are
		// deleted, and dialog 6 offers to send the report.
		final File report = new File(storage.bugReportDir, "stacktrace.txt");
		if (report.exists()) {
			getDbHelper().execute("delete from solveto where image_category = '0'");
			showDialog(6);
		}
		// An EDIT cloud intent with a JPEG stream starts the worker's cache import. A VIEW cloud
		// intent goes straight to dialog 34, and a GET_CONTENT intent only shows the pick-mode
		// toast.
		OneCloudData data = getEditCloudData();
		if (data != null) {
			InputStream inputStream = data.getInputStream();
			String mimeType = data.getMimeType();
			// The worker was started just before this, so its handler may still be null; in that
			// case the import is skipped.
			final Handler hand = worker.getHandlerWithWait();
			if (hand != null && inputStream != null &&
					"image/jpeg".equals(mimeType)) {
				final Message msg = hand.obtainMessage();
				msg.what = IMPORT_BOX_FILE;
				msg.obj = inputStream;
				msg.replyTo = null;
				hand.sendMessage(msg);
			}
		} else if (getViewCloudData() != null) {
			showDialog(34);
		} else if (isPickIntent()) {
			showMessage(getResources().getString(StringIds.pick_mode));
		}
		// Receivers are registered last and unregistered in onDestroy.
		registerReceivers();
	}

	/**
	 * Activity.showDialog calls this once per id and reuses the result afterwards, so listeners
	 * and captured views belong to the first build. Ids not handled here go to
	 * a.b.i.a.Helpers.unhandledDialog, and any exception there gives null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;
		final LayoutInflater inflater = LayoutInflater.from(this);
		final String letsTry = "Unfortunately, the activity needs to close. You may restart it right away.";

		switch (id) {
			case 5:
				builder.setMessage(StringIds.capture_help)
					.setCancelable(true)
					.setPositiveButton(StringIds.got_it, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// Kept in memory only; it reaches preferences on the next
							// savePreferences, for example in onPause.
							captureHelpShown = true;
						}
					});
			alert = builder.create();
				break;
			case 6:
				builder.setMessage(getResources().getString(StringIds.bugreport) + "\n")
					.setCancelable(false);
				builder.setPositiveButton(StringIds.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// OK sends the report with true and Cancel with false; the buttons
								// differ in nothing else.
								Angles.sendBugReport(MainActivity.this, true,
										MainActivity.this.storage);
							}
						});
				builder.setNegativeButton(StringIds.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								Angles.sendBugReport(MainActivity.this, false,
										MainActivity.this.storage);
							}
						});
				alert = builder.create();
				break;
			case 33: {
				final View view = inflater.inflate(LayoutIds.box_goodbye, null);
				final CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.box_goodbye_checkbox);
				// Checked by default. OK then removes the cloud project through the gallery
				// fragment; OK with the box unchecked just finishes.
				checkBox.setChecked(true);
				builder.setView(view);
				builder.setCancelable(true);
				builder.setTitle(StringIds.pick_box);
				builder.setPositiveButton(StringIds.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								if (checkBox != null && checkBox.isChecked()) {
									final ScanGalleryFragment galleryFragment =
											(ScanGalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery fragment");
									if (galleryFragment != null) {
										galleryFragment.expungeCloudProjectAndExit();
									}
								} else {	
									finish();
								}
							}
						});
				alert = builder.create();
				break;
			}
			case 34: {
				builder.setMessage(StringIds.box_create_mode);
				builder.setCancelable(true);
				builder.setTitle(StringIds.pick_box);
				builder.setPositiveButton(StringIds.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// VIEW cloud intents go to camera capture and EDIT ones to the
								// gallery; Cancel removes the cloud project.
								if (getViewCloudData() != null) {
									startCameraCapture(false);
								} else if (getEditCloudData() != null) {
									openGalleryIfNeeded();
								}
							}
						});
				builder.setNegativeButton(StringIds.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								final ScanGalleryFragment galleryFragment =
										(ScanGalleryFragment) getSupportFragmentManager().findFragmentByTag("gallery fragment");
								if (galleryFragment != null) {
									galleryFragment.expungeCloudProjectAndExit();
								}
							}
						});
				alert = builder.create();
				break;
			}
			case 30: {
				final View view = inflater.inflate(LayoutIds.hello, null);
				final TextView thanks = (TextView) view.findViewById(ViewIds.hello_thanks);
				final TextView contactInfo = (TextView) view.findViewById(ViewIds.hello_contact);
				final TextView whatsNew = (TextView) view.findViewById(ViewIds.hello_news);
				final Button terms = (Button) view.findViewById(ViewIds.hello_button_terms);
				final Button privacy = (Button) view.findViewById(ViewIds.hello_button_privacy);
				final Button feedback = (Button) view.findViewById(ViewIds.hello_button_feedback);
				final Button guide = (Button) view.findViewById(ViewIds.hello_button_guide);
				thanks.setText(Angles.getHelpHtml(this));
				final String headerTag = "%%HEADER_0%%";
				final String bodyTag = "%%BODY_0%%";
				final String blue = "#33b5e5";
				final String orange = "#fead3c";

				// Builds a bold header in an orange font followed by the body, then replaces the
				// orange code with blue, so the header renders in blue like the other HTML in this
				// dialog.
				final String aboutTemplate = "<b><font color='" + orange + "'>" +
						headerTag + "</font></b><br>" + bodyTag;
				String longMessage = aboutTemplate
						.replaceAll(headerTag, getString(StringIds.about_button_0))
						.replaceAll(bodyTag, getString(StringIds.about_body_0))
						.replaceAll(orange, blue);

				contactInfo.setText(Html.fromHtml(longMessage));
				String myMessage = Angles.readStream(getResources().openRawResource(HelpDialogIds.whats_new));
				final String termsHtml = Angles.readStream(getResources().openRawResource(HelpDialogIds.terms_message)).
						replaceAll(orange, blue);
				final String name = getResources().getString(StringIds.app_name);
				myMessage = myMessage.replaceAll("%%APP_NAME%%", name).
						replaceAll(orange, blue);
				final String pname = this.getApplication().getPackageName();
				// If the package lookup fails, the initial values stay in the displayed version
				// string.
				Integer versionCode = 0;
				String versionName = "5.0";
				try {
					versionCode = getPackageManager().getPackageInfo(pname, 0).versionCode;
					versionName = getPackageManager().getPackageInfo(pname, 0).versionName;
				} catch (PackageManager.NameNotFoundException nn) {
				}
				final String idString = versionCode + " / " + versionName;
				myMessage = myMessage.replaceAll("%%VERSION_ID%%", idString);
				whatsNew.setText(Html.fromHtml(myMessage + termsHtml));
				final boolean tookAppFeature = Angles.canViewScan(MainActivity.this);
				final boolean isLicensed = Angles.isLiteVersion(MainActivity.this);

				// An upgrade button appears when canViewScan is false and isLiteVersion is
				// true. An Uninstall button that opens app settings appears when both are true.
				if ( ! tookAppFeature && isLicensed) {
					final View buttonSet = view.findViewById(ViewIds.hello_buttons_2);
					buttonSet.setVisibility(View.VISIBLE);
					final Button upgrade = (Button) view.findViewById(ViewIds.hello_button_upgrade);
					upgrade.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							dialog.dismiss();
							// If ShopActivity cannot be started, the app's market page opens using
							// storeName.
							final Intent intent = new Intent(MainActivity.this, ShopActivity.class);
							try {
								startActivity(intent);
							} catch (Exception ex) {
								Angles.openMarketPage(MainActivity.this, storeName, "com.teltator.android.solveto");
							}
						}
					});
				} else if (tookAppFeature && isLicensed) {
					// In this branch the goodbye text replaces the thanks text.
					final String goodbyeString = Angles.readStream(getResources().openRawResource(HelpDialogIds.goodbye));
					final String blueString = goodbyeString.
							replaceAll("%%APP_NAME%%", getResources().getString(StringIds.app_name)).
							replaceAll(orange, blue);
					final String clearTitle = "Uninstall";
					thanks.setText(Html.fromHtml(blueString));
					final View buttonSet = view.findViewById(ViewIds.hello_buttons_2);
					buttonSet.setVisibility(View.VISIBLE);
					final Button upgrade = (Button) view.findViewById(ViewIds.hello_button_upgrade);
					upgrade.setText(clearTitle);
					upgrade.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							dialog.dismiss();
							Angles.openAppSettings(MainActivity.this, null);
						}
					});
				}

				// The buttons dismiss the dialog field, which is set below to this same alert once
				// it is built.
				terms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						dialog.dismiss();
						showDialog(13);
					}
				});
				privacy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						dialog.dismiss();
						final Uri uri = Uri.parse("http://vendor.example/privacy/privacy-policy.html");
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				feedback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						dialog.dismiss();
						final Uri uri = Uri.parse("http://product.example/support.html");
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				guide.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						dialog.dismiss();
						Angles.saveUserGuide(MainActivity.this);
					}
				});

				builder.setCancelable(true);
				builder.setView(view);
				builder.setPositiveButton(StringIds.home,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
							}
						});
				alert = builder.create();
				// Stored so that the button listeners above can dismiss it.
				dialog = alert;
				break;
			}
			case 13: {
				final View view = inflater.inflate(LayoutIds.terms, null);
				final TextView text = (TextView) view.findViewById(ViewIds.terms_terms);
				text.setText(Angles.getTermsHtml(this));
				builder.setView(view);
				builder.setCancelable(true);
				builder.setPositiveButton(StringIds.home,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Accepting the terms is saved at once rather than in onPause.
								agreedTerms = true;
								savePreferences();
							}
						});
				alert = builder.create();
				break;
			}
			case 201: {
				builder.setMessage(letsTry)
						.setCancelable(false)
						.setPositiveButton(StringIds.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int id) {
										// Ends the whole process after a severe exitWithMessage.
										System.exit(0);
									}
								});
				alert = builder.create();
				break;
			}
			case 19: {
				builder.setMessage("").setCancelable(true)
					.setPositiveButton(StringIds.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// Dismiss
							}
						});
				alert = builder.create();
				break;
			}
			default:
				try {
					return (AlertDialog) a.b.i.a.Helpers.unhandledDialog(id, this);
				} catch (Exception ex) {
					return null;
				}
		}
		return alert;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded so that newCapture and captureStartTime, saved before a capture, are in memory
		// for finishCapture.
		loadPreferences();
		applyStorage();
		boolean ok = true;
		final Handler hand = worker.getHandlerWithWait();
		if (hand != null) {
			hand.sendEmptyMessage(UPDATE_HEADER_FOOTER);
		}
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED) {
			// The chain stops at the first true. If finishCapture imports something, pickedUri and
			// shareUris stay untouched, and their imports wait for a later onResume.
			if (finishCapture() || importPickedUri() ||
					importQueuedUris() > 0 || refreshPending) {
				refreshPending = false;
				if (hand != null) {
					hand.sendEmptyMessage(REFRESH);
				}
			} else {
				// ok is false only when the permission is held and nothing was imported or
				// pending.
				ok = false;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
				// A permission that was declined before gets explained first
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					startActivity(new Intent(this, PermissionsActivity.class));
					finish();
				} else {
					// The answer arrives in onRequestPermissionsResult with PermissionHandler's
					// request code.
					ActivityCompat.requestPermissions(MainActivity.this,
							new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PermissionHandler.ASK_FOR_WRITE_EXTERNAL_STORAGE);
				}
			}
		}
		if (hand != null) {
			hand.sendEmptyMessage(HIDE_PROGRESS);
		}

		if ( ! ok) {
			// Dialog 30 appears only while the stored newsDate is below this constant. The current
			// time in seconds is then saved as newsDate for later checks.
			if (newsDate < 1494440000) {
				newsDate = System.currentTimeMillis() / 1000;
				savePreferences();
				showDialog(30);
			}
		}
	}

	/**
	 * A lighter form of refreshGallery. With the looper fragment, its category count is updated
	 * and the gallery found through the looper's FragmentManager gets a shallow update. With only
	 * a gallery, the gallery is updated directly; with neither, refreshPending defers the work to
	 * onResume.
	 */
	void refreshShallow() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final String galleryTag = "gallery fragment";
		final ScanLooperFragment looper =
			(ScanLooperFragment) fragmentManager.findFragmentByTag("looper");
		final ScanGalleryFragment galleryFragment =
			(ScanGalleryFragment) fragmentManager.findFragmentByTag(galleryTag);

		if (looper != null) {
			looper.updateCategoryCount();
			final FragmentManager looperFragMan = looper.getFragmentManager();
			if (looperFragMan != null) {
				final ScanGalleryFragment looperGalleryFragment = (ScanGalleryFragment)
					looperFragMan.findFragmentByTag(galleryTag);
				if (looperGalleryFragment != null) {
					looperGalleryFragment.contentHasChangedShallow();
				}
			}
		} else if (galleryFragment != null) {
			galleryFragment.contentHasChangedShallow();
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Saves preferences on every call. Returns false when ScanLooperFragment.categoryOneCount is
	 * 0; otherwise makes sure a gallery is shown and returns true.
	 */
	boolean openGalleryIfNeeded() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final int todoCount = ScanLooperFragment.categoryOneCount;
		final ScanGalleryFragment galleryFragment =
			(ScanGalleryFragment) fragmentManager.findFragmentByTag("gallery fragment");
		savePreferences();
		if (todoCount == 0) {
			return false;
		}
		if (galleryFragment == null) {
			showGallery(null);
		}
		return true;
	}

	/**
	 * Cloud data is read only from VIEW intents, so the same extra on another action is ignored;
	 * getEditCloudData does the same for EDIT.
	 */
	OneCloudData getViewCloudData() {
		OneCloudData data = null;
		Intent intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			data = (OneCloudData) intent.getParcelableExtra("one_cloud_data");
		}
		return data;
	}

	OneCloudData getEditCloudData() {
		final Intent intent = getIntent();
		final String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			return (OneCloudData) intent.getParcelableExtra("one_cloud_data");
		}
		return null;
	}

	boolean isPickIntent() {
		final Intent intent = getIntent();
		final String action = intent.getAction();
		return Intent.ACTION_GET_CONTENT.equals(action);
	}

	/**
	 * SEND with a stream keeps one URI. SEND_MULTIPLE is honoured only with canViewScan, and
	 * null entries are dropped. Any other action, including SEND_MULTIPLE without it, clears both
	 * fields. A SEND without EXTRA_STREAM, or a list holding only nulls, leaves shareUri
	 * unchanged.
	 */
	void readShareIntent() {
		final Intent intent = getIntent();
		final String action = intent.getAction();
		Bundle extras;
		if (Intent.ACTION_SEND.equals(action)) {
			extras = intent.getExtras();
			if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
				shareUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				shareUris = new ArrayList<Uri>();
				shareUris.add(shareUri);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) &&
				Angles.canViewScan(this)) {
			extras = intent.getExtras();
			if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
				ArrayList<Uri> uris =
					intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				shareUris = new ArrayList<Uri>();
				for (Uri uri : uris) {
					if (uri != null) {
						shareUris.add(uri);
					}
				}
				if (shareUris.size() > 0) {
					shareUri = shareUris.get(0);
				} else {
					return;
				}
			}
		} else {
			shareUris = new ArrayList<Uri>();
			shareUri = null;
		}
	}

	void applyStorage() {
		Angles.updateScreenMetrics(storage, this);
	}

	/**
	 * Loading and saving both go through syncPreferences, so each key is handled in one place.
	 */
	void loadPreferences() {
		syncPreferences(false);
	}

	protected void savePreferences() {
		syncPreferences(true);
	}

	/**
	 * isEea is always false here, and onActivityResult ignores result 68.
	 */
	protected void openSettings() {
		final Intent intent = new Intent(this, DroidPrefsActivity.class);
		intent.putExtra("isEea", false);
		startActivityForResult(intent, 68);
		showTitle("SolveTo Settings");
	}

	/**
	 * Turbo mode needs both canViewScan and the "turboMode" preference; the preference alone is
	 * not enough.
	 */
	final boolean isTurboMode() {
		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		return Angles.canViewScan(this) &&
			prefs.getBoolean("turboMode", false);
	}

	protected final boolean isLicensed() {
		return Angles.canViewScan(this);
	}

	/**
	 * The serviceBound guard keeps a second call, from onServiceConnected and later from
	 * onDestroy, away from unbindService, which throws for a connection that is not bound.
	 */
	void unbindConvertService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Runs on the worker and sums the first element of each importUri result, skipping null
	 * entries. URIs that importUri queues for copying already count as 1 before their copy runs.
	 */
	int importUris(final List<Uri> uris) {
		int nSuccess = 0;
		for (Uri uri : uris) {
			if (uri != null) {
				int[] array = importUri(uri);
				int imported = array[0];
				nSuccess += imported;
			}
		}
		return nSuccess;
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent intent) {
		// Codes 901, 902 and 903 forward to Launcher. IMPORTING hands the result intent to the
		// worker for upload, 23 passes a pick result back to the caller, and 7 shows the gallery.
		switch (requestCode) {
		case 901:
			launcher.openEnhance(intent.getExtras());
			break;
		case 902:
			launcher.removeTodo(intent.getExtras());
			break;
		case 903:
			launcher.handleBatchIntent(intent);
			break;
		case IMPORTING:
			if (resultCode == Activity.RESULT_CANCELED ||
					intent == null) {
				break;
			}
			// Result codes other than OK and CANCELED are ignored.
			if (resultCode == Activity.RESULT_OK) {
				Handler hand = worker.getHandlerWithWait();
				if (hand != null) {
					Message msg = hand.obtainMessage();
					msg.what = IMPORTING;
					msg.obj = intent; // result data
					msg.replyTo = null;
					hand.sendMessage(msg);
				}
			}
			break;
		case 23:
			// RESULT_OK with pickResult true returns the intent as OK and finishes, and CANCELED
			// or a null intent returns CANCELED and finishes. Any other case, such as OK without
			// pickResult, leaves without finishing.
			if (resultCode != Activity.RESULT_CANCELED &&
					intent != null) {
				boolean handled = intent.getBooleanExtra(
					"com.teltator.android.solveto.pickResult", false);
				if (resultCode != Activity.RESULT_OK || ! handled) {
					break;
				}
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			break;
		case 7:
			showGallery(null);
			openGalleryIfNeeded();
			break;
		}
	}

	// ToolbarCallback implementation

	@Override
	public boolean isActive() {
		// Reports whether the drawer is open.
		return drawerLayout.isDrawerOpen(drawerList);
	}

	@Override
	public void exitWithMessage(String message, final int flags) {

		// Flags 0 means a soft exit: pop the top back stack entry and toast the message. Any other
		// value is logged through Angles.doNothingPair and shows dialog 201, whose button ends the
		// process.
		if (flags == 0) {
			getSupportFragmentManager().popBackStack();
			if (message != null) {
				showMessage(message);
			}
		} else {
			if (message == null) {
				message = "[null]";
			}
			String logComment = String.format("exit severity = %d, message = %s", flags, message);
			Angles.doNothingPair("DS", logComment);
			showDialog(201);
		}
	}

	@Override
	public void setSubtitle (final String msg) {
	}

	@Override
	public void dismiss () {
	}

	/**
	 * showAtTop and callback are ignored; only the view reaches the action bar.
	 */
	@Override
	public void attachActionBarView (final android.view.View view, final boolean showAtTop, final Fragment callback) {
		requestActionBarInternal(view);
	}

	@Override
	public void showTitle(final String title) {

	}

	/**
	 * Saving writes seven keys and applies them asynchronously. Loading reads them back except
	 * helpURL, and uses the in-memory agreedTerms as the default, so an absent key keeps that
	 * value.
	 */
	void syncPreferences (final boolean save) {
		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		if (save) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("haveShownCaptureHelp", captureHelpShown);
			editor.putBoolean("agreedTerms", agreedTerms);
			editor.putBoolean("newCapture", newCapture);
			editor.putString("helpURL", helpUrl);
			editor.putLong("newsDate", newsDate);
			editor.putLong("captureStartTime", captureStartTime);
			editor.putBoolean("lastImportWasTurbo", lastImportWasTurbo);
			editor.apply();
		} else {
			captureHelpShown = prefs.getBoolean("haveShownCaptureHelp", false);
			agreedTerms = prefs.getBoolean("agreedTerms", agreedTerms);
			newCapture = prefs.getBoolean("newCapture", false);
			newsDate = prefs.getLong("newsDate", 0);
			captureStartTime = prefs.getLong("captureStartTime", 0);
			prefs.getBoolean("defaultCamera", true);
			lastImportWasTurbo = prefs.getBoolean("lastImportWasTurbo", false);
		}
	}

	boolean copyUriToStorage(final Uri uri, final String groupName) {
		// Pre-increment and then modulo keeps the counter in 0 to 999; from 999 it becomes 1000 %
		// 1000 = 0. Together with the timestamp, it keeps apart the names of copies made within
		// the same timestamp.
		copyCounter = (++copyCounter) % 1000; // Rollover every 1000
		String fileName = "copy_";
		String timeStr = Angles.getTimestampName();
		timeStr += "_" + Integer.toString(copyCounter);
		fileName += timeStr;
		// Names look like "copy_<timestamp>_<n>.jpg" inside storage.importedDir.
		final String jpgName = fileName + ".jpg";
		final File f = new File (storage.importedDir, jpgName);
		final Uri fileUri = Uri.fromFile(f);
		final String newPath = f.getAbsolutePath();
		// Runs on the worker through COPY_FILE. A row is inserted only when the copy succeeds; a
		// failed copy returns false and leaves the database unchanged.
		if (Angles.copyUriToFile(uri, newPath, false, this)) {
			final long t = System.currentTimeMillis();
			getDbHelper().insertImage(fileUri, t, jpgName, groupName, 0.0, 0.0, null);
			return true;
		}
		return false;
	}

	// Returns { imported scans, imported images, errors }
	public int[] importUri (final Uri uri) {
		// The kind from a.b.i.a.Helpers.uriKind picks the branch; any value other than 0 to 3
		// reports one error.
		final int uriType = a.b.i.a.Helpers.uriKind(uri, storage);
		int[] nothingImported = new int[]{ 0, 0, 0 };
		boolean addScan = true;
		
		// The group is read once here and used by every branch, including copies queued for later.
		final String groupName = getGroupFilter();

		String filenamePrefix;
		Handler hand;
		switch (uriType) {
			// A display name starting with "solveto-scan-" is first tried through importImage
			// and then counts only as a scan, {1, 0, 0}. If that import fails, the URI is added as
			// a plain image instead. A null display name yields {0, 0, 0}.
			case 0:
				filenamePrefix = Angles.getDisplayName(MainActivity.this, uri);
				if (filenamePrefix != null &&
					filenamePrefix.startsWith("solveto-scan-") &&
					Angles.importImage(this, uri,
									groupName, storage, getDbHelper()))
					return new int[] {1, 0, 0};
				if (filenamePrefix == null) {
					return nothingImported;
				}
				addScan = Angles.addImageFromUri(
					MainActivity.this, uri,
					filenamePrefix, groupName, getDbHelper());
				if ( ! addScan) {
					return nothingImported;
				}
				break;
			
			case 1:
				// Kind 1 is added under its last path segment; failure yields {0, 0, 0}.
				addScan = Angles.addUriToDatabase(MainActivity.this, uri,
		    			uri.getLastPathSegment(), groupName, getDbHelper());
				if ( ! addScan) {
					return nothingImported;
				}
				break;

			case 2: // fall through
			case 3:
				// Kinds 2 and 3 are only queued. {1, 1, 0} is returned before the worker copies,
				// and a missing worker handler gives {0, 0, 1}.
				hand = worker.getHandlerWithWait();
				if (hand == null) {
					return new int[] { 0, 0, 1 };
				}
				Message msg = hand.obtainMessage();
				msg.what = COPY_FILE;
				msg.replyTo = null;
				Object[] array = new Object[2];
				array[0] = uri;
				array[1] = groupName;
				msg.obj = array;
				hand.sendMessage(msg);
				break;
	
			default:
				return new int[] { 0, 0, 1 };
		}

		// Reached after a kind 0 image import, a kind 1 import or a queued copy.
		return new int[] { 1, 1, 0 };
	}


	/**
	 * newCapture and captureStartTime are saved before launching so that finishCapture sees them
	 * on the next onResume, even if the activity is recreated in between.
	 */
	void startCameraCapture(final boolean fromShortcutIntent) {
		newCapture = true;
		captureStartTime = System.currentTimeMillis();
		savePreferences();
		showTitle("SolveTo PickCamera");
		Intent launch = new Intent(this, CameraPickGridActivity.class);
		launch.putExtra("com.teltator.android.solveto.shortcut", fromShortcutIntent);
		startActivity(launch);
	}


	/**
	 * Both message helpers post through uiHandler, so they can be used from the worker thread.
	 */
	void showMessageRes (final int resId) {
		Angles.postStringResource(resId, Toast.LENGTH_LONG,
				uiHandler, this);
	}

	void openViewer (final Intent intent) {
		final Intent launch = new Intent(MainActivity.this,
				MagnifyViewerActivity.class);
		launch.putExtras(intent);
		startActivity(launch);
		showTitle("SolveTo MagnifyViewer");
	}


	void showMessage (final String message) {
		Angles.postToast(message, uiHandler, this);
	}

	void startImagePick(final boolean fromShortcutIntent) {
		// Cleared first so that a stale pick is not imported. The result arrives under request 17,
		// and a failed launch is ignored.
		pickedUri = null;
		showTitle("SolveTo PickImage");
		savePreferences();
		try {
		Intent launch = new Intent(this, ImagePickGridActivity.class);
		launch.putExtra("com.teltator.android.solveto.shortcut", fromShortcutIntent);
		startActivityForResult(launch, 17);
		} catch (Exception ex) {
		}
	}

	/**
	 * -1, or any value of 100 or more, hides the indicator and anything else shows it; for example
	 * 1 shows it and 100 hides it. Nothing happens before onCreate sets topView.
	 */
	public void showProgress (final int pct) {
		final boolean done = (
			pct == -1
		);
		if (topView != null) {
			FrameLayout progressIndicator = (FrameLayout) topView.findViewById(ViewIds.progdiv_activity);
			if (done ||
				pct >= 100) {
				progressIndicator.setVisibility(View.INVISIBLE);
			} else {
				progressIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is reported as consumed whatever the views did with it.
		super.dispatchTouchEvent(event);
		return true;
	}

	@Override
	protected void onActivityResult ( final int requestCode,
                                    final int resultCode,
                                    final Intent intent) {
		final boolean ok =
			resultCode == Activity.RESULT_OK;

		switch (requestCode) {
			case 51: {
				if (ok) {
					launcher.handleBatchIntent(intent);
	            } else {
					if (resultCode == Activity.RESULT_CANCELED &&
						intent != null) {
						launcher.removeTodo(intent.getExtras());
					}
				}
				break;
			}
			// A result carrying data is passed back to this activity's caller, and anything else
			// is returned as canceled; the activity finishes either way.
			case 34: {
				if (ok && intent != null &&
						intent.getData() != null) {
					setResult(resultCode, intent);
				} else {
					setResult(Activity.RESULT_CANCELED, intent);
				}
				finish();
				break;
			}
			case 68:
				break;
			// onActivityResult runs before onResume, so the URI stored here is imported by
			// importPickedUri in the following onResume. Cancel clears it and returns without
			// calling super.
			case 17: {
				loadPreferences();
				final boolean canceled =
						Activity.RESULT_CANCELED == resultCode;
				if (canceled) {
					pickedUri = null;
					return;
				}
				if (intent == null) {
					return;
				}
				pickedUri = intent.getData();
				break;
			}
			default:
					super.onActivityResult(requestCode, resultCode, intent);
					break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu (final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		// Each receiver is unregistered through the manager it was registered with: the import
		// receiver locally, the refresh receiver on the context.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
		unregisterReceiver(refreshReceiver);
		unbindConvertService();
		
		final String logString = "main activity on destroy";
		Angles.doNothingPair("DS", logString);

		// Both flags are set before the message is posted, so the worker's handler takes its
		// shutdown branch for message -1.
		active = false;
		destroyed = true;

		// Lets the worker thread quit its looper and then release the database
		final Message msg = worker.handler.obtainMessage();
		msg.what = -1;
		msg.obj = null;
		worker.handler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown (int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent (final Intent intent) {
		// setIntent makes getIntent return the new intent for the cloud and pick checks; its
		// shared URIs are imported on the next onResume.
		setIntent(intent);
		readShareIntent();
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		if (drawerController.drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps capture and terms state if the process is killed after pausing.
		savePreferences();
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle icon with the drawer state restored during onCreate.
		drawerController.drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The field permissions here is the PermissionHandler, not the method's array argument.
		this.permissions.onPermissionResult(requestCode, grantResults);
	 }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Full refresh. The looper fragment is notified first; without it the gallery is told
     * directly, and with neither, refreshPending defers the refresh to onResume.
     */
    void refreshGallery() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
    	final ScanLooperFragment looper =
    		(ScanLooperFragment) fragmentManager.findFragmentByTag("looper");

    	final ScanGalleryFragment galleryFragment =
				(ScanGalleryFragment) fragmentManager.findFragmentByTag("gallery fragment");
		if (looper != null) {
			looper.notifyGalleryChanged();
		} else if (galleryFragment != null) {
			galleryFragment.contentHasChanged();
		} else {
    		refreshPending = true;
    	}
    }

	void bindConvertService() {
		// startService comes before bindService so the service keeps running after
		// onServiceConnected unbinds at once.
		startService(new Intent(this, ConvertServiceRemote.class));
		bindService(new Intent(this, ConvertServiceRemote.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void requestActionBar(android.view.View v) {
		requestActionBarInternal(v);
	}

	/**
	 * The custom view is shown only while the drawer is closed; with the drawer open, the title
	 * shows instead.
	 */
	public void requestActionBarInternal(android.view.View v) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setCustomView(v);
			if (drawerLayout.isDrawerOpen(drawerList)) {
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
			} else {
				getSupportActionBar().setDisplayShowCustomEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
		}
	}

	/**
	 * Consumes pickedUri so it is imported once. {1, 0, 0}, a scan only, shows the scan toast and
	 * returns false, and {1, 1, 0} returns true, so onResume queues REFRESH. {0, 0, 1} shows the
	 * error toast and returns false.
	 */
	boolean importPickedUri() {
		final Uri uri = pickedUri;
		pickedUri = null;
		if (uri == null) {
			return false;
		}
		int[] array = importUri(uri);
		int imported = array[0];
		int importedImages = array[1];
		int error = array[2];
		if (imported > 0 && importedImages == 0) {
			showMessageRes(StringIds.toast_import_scan);
		}
		if (error > 0) {
			showMessageRes(StringIds.toast_import_error);
		}
		if (importedImages > 0) {
			return true;
		}
		return false;
	}

	boolean finishCapture() {
		final int latency = 5 * 60 * 1000; // 5 minutes
		// newCapture is cleared and saved before importing, so a capture is handled by a single
		// onResume.
		final boolean wasNewCapture = newCapture;
		newCapture = false;
		savePreferences();
		if (wasNewCapture) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final String galleryTag = "gallery fragment";
			final ScanGalleryFragment galleryFragment =
				(ScanGalleryFragment) fragmentManager.findFragmentByTag(galleryTag);
			final String groupName = (galleryFragment == null) ? "" :
				galleryFragment.getImportProject();
			
			// The window starts at the later of the capture start and five minutes ago. A capture
			// started 2 minutes ago imports from its start; one started 20 minutes ago imports
			// only the last 5 minutes.
			final long minTime = Math.max(captureStartTime, System.currentTimeMillis() - latency);
			// Turbo mode passes 16 as the source type, otherwise 1.
			final int sourceType = isTurboMode() ? 16 : 1;
			int imported = Angles.importImagesByDate(
				minTime, System.currentTimeMillis(),
				groupName, sourceType, getDbHelper(), this, storage);
			if (imported > 0) {
				return true;
			} else {
				// When nothing was imported, a toast appears once the help has been seen;
				// otherwise dialog 5 shows the capture help.
				if (captureHelpShown) {
					showMessageRes(StringIds.no_recent_captures);
				} else {
					showDialog(5);
				}
			}
		}
		return false;
	}

	/**
	 * Returns 0 without shared URIs or without a group. Otherwise it copies the non-null URIs,
	 * clears shareUris so they are not imported twice, and hands the copy to the worker as
	 * IMPORT_FILE_LIST. The count is the number handed on, and onResume queues REFRESH when it is
	 * above 0.
	 */
	int importQueuedUris() {
		final String groupName = getGroupFilter();

		if (shareUris == null || shareUris.isEmpty() || groupName == null) {
			return 0;
		}
		
		final ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Uri uri : shareUris) {
			if (uri != null) {
				uris.add(uri);
			}
		}
		shareUris.clear();
		int count;

		if ((count = uris.size()) > 0) {
			final Handler hand = worker.getHandlerWithWait();
			if (hand != null) {
				final Message msg = hand.obtainMessage();
				msg.what = IMPORT_FILE_LIST;
				msg.replyTo = null;
				msg.obj = uris;
				hand.sendMessage(msg);
			}
		}

		return count;
	}
	
	/**
	 * Runs on the worker after its looper quits. Reading the field once into h keeps the null
	 * check and the close on the same object.
	 */
	void releaseResources() {
		Angles.doNothing();
		final ScanDatabase h = dbHelper; // Thread safe
		if (h != null) {
			h.close();
			dbHelper = null;
		}
		System.gc();
	}

	/**
	 * Sends message 205 to the looper fragment's convert looper; nothing happens without the
	 * looper fragment.
	 */
	public void cleanupInProcess() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final ScanLooperFragment looper =
			(ScanLooperFragment) fragmentManager.findFragmentByTag("looper");
		if (looper != null) {
			final Handler convertHandler;
			Message msg;
			convertHandler = looper.convertLooper.getHandler();
			msg = convertHandler.obtainMessage();
			msg.what = 205;
			convertHandler.sendMessage(msg);
		}
	}

	/**
	 * The import receiver listens on LocalBroadcastManager and matches actions ignoring case.
	 * refreshReceiver also receives refresh and shallowRefresh from system-wide broadcasts, so
	 * either source triggers a refresh.
	 */
	void registerReceivers() {
		importReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent i) {
				final String action = i.getAction();
				if ("com.teltator.android.solveto.import".equalsIgnoreCase(action)) {
					lastImportWasTurbo = false;
					savePreferences();
					boolean isFromShortcut = i.getBooleanExtra("com.teltator.android.solveto.shortcut", false);
					startImagePick(isFromShortcut);
				} else if ("com.teltator.android.solveto.turboimport".equalsIgnoreCase(action)) {
					// Turbo import starts only when isLicensed, that is canViewScan, is true.
					if (isLicensed()) {
						lastImportWasTurbo = true;
						savePreferences();
						startBatchImport();
					}
				} else if ("com.teltator.android.solveto.turbo_archive".equalsIgnoreCase(action)) {
					startArchiveImport();
				} else if ("com.teltator.android.solveto.refresh".equalsIgnoreCase(action)) {
					refreshGallery();
				} else if ("com.teltator.android.solveto.shallowRefresh".equalsIgnoreCase(action)) {
					refreshShallow();
				} else if ("com.teltator.android.solveto.cleanup_in_process".equalsIgnoreCase(action)) {
					cleanupInProcess();
				} else if ("com.teltator.android.solveto.progress".equalsIgnoreCase(action)) {
					// A progress broadcast without the extra uses -1, which hides the indicator.
					showProgress(i.getIntExtra("progress", -1));
				} else if ("com.teltator.android.solveto.convert".equalsIgnoreCase(action)) {
					boolean isFromShortcut = i.getBooleanExtra("com.teltator.android.solveto.shortcut", false);
					savePreferences();
					startCameraCapture(isFromShortcut);
				} else if ("com.teltator.android.solveto.settings".equalsIgnoreCase(action)) {
					openSettings();
				} else if ("com.teltator.android.solveto.text_help".equalsIgnoreCase(action)) {
					// No action
				} else if ("com.teltator.android.solveto.feedback".equalsIgnoreCase(action) ||
					"com.teltator.android.solveto.upgrade".equalsIgnoreCase(action)) {
					showDialog(30);
				} else if ("com.teltator.android.solveto.gallery_simple".equalsIgnoreCase(action)) {
					showGallery(null);
				} else if ("com.teltator.android.solveto.VIEW_SCAN".equalsIgnoreCase(action)) {
					openViewer(i);
				} else if ("com.teltator.android.solveto.select".equalsIgnoreCase(action)) {
					launcher.openSelect(i.getExtras());
				} else if ("com.teltator.android.solveto.enhance".equalsIgnoreCase(action)) {
					launcher.openEnhance(i.getExtras());
				} else if ("com.teltator.android.solveto.skip".equalsIgnoreCase(action)) {
					launcher.removeTodo(i.getExtras());
				} else if ("com.teltator.android.solveto.gallery".equalsIgnoreCase(action)) {
					launcher.handleBatchIntent(i);
				}
			}
		};

		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent i) {
        		final String action = i.getAction();
				if ("com.teltator.android.solveto.refresh".equalsIgnoreCase(action)) {
					refreshGallery();
				} else if ("com.teltator.android.solveto.shallowRefresh".equalsIgnoreCase(action)) {
					refreshShallow();
				}
			}
    	};

    	final String[] broadcasts = new String[] {
    		"com.teltator.android.solveto.import",
    		"com.teltator.android.solveto.turboimport",
    		"com.teltator.android.solveto.convert",
    		"com.teltator.android.solveto.gallery",
    		"com.teltator.android.solveto.select",
    		"com.teltator.android.solveto.enhance",
    		"com.teltator.android.solveto.gallery_simple",
    		"com.teltator.android.solveto.VIEW_SCAN",
    		"com.teltator.android.solveto.refresh",
    		"com.teltator.android.solveto.shallowRefresh",
    		"com.teltator.android.solveto.cleanup_in_process",
    		"com.teltator.android.solveto.progress",
    		"com.teltator.android.solveto.settings",
    		"com.teltator.android.solveto.text_help",
    		"com.teltator.android.solveto.turbo_archive",
    		"com.teltator.android.solveto.feedback",
    		"com.teltator.android.solveto.upgrade",
			"com.teltator.android.solveto.skip"
    	};

    	final String[] refreshers = new String[] {
    		"com.teltator.android.solveto.refresh",
    		"com.teltator.android.solveto.shallowRefresh",
    	};

    	final IntentFilter filter = new IntentFilter();
    	for (final String broadcast : broadcasts) {
    		filter.addAction(broadcast);
    	}
    	final IntentFilter refreshFilter = new IntentFilter();
    	for (final String refresher : refreshers) {
    		refreshFilter.addAction(refresher);
    	}

		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
    		filter);
    	registerReceiver(refreshReceiver,
    		refreshFilter);
    }

	/**
	 * Created lazily on first use from either thread. releaseResources closes it and nulls the
	 * field, so a later call creates a new one.
	 */
	ScanDatabase getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new ScanDatabase(this);
		}
		return dbHelper;
	}

	private class Launcher {
		private final FragmentManager fragmentManager;

		private Launcher() {
			this.fragmentManager = MainActivity.this.getSupportFragmentManager();
		}

		/**
		 * openEnhance and openSelect differ only in the step extra. Both pass the current
		 * categoryOneCount and use request 51, whose result returns through onActivityResult.
		 */
		void openEnhance(final Bundle bundle) {
			final Bundle extras = (bundle == null) ? new Bundle() : bundle;
			final Intent launch = new Intent(MainActivity.this, PreviewActivity.class);
			final int todoCount = ScanLooperFragment.categoryOneCount;
			launch.putExtras(extras);
			launch.putExtra("step", "enhance");
			launch.putExtra("todoCount", todoCount);
			startActivityForResult(launch, 51);
		}

		void openSelect(final Bundle bundle) {
			final Bundle extras = (bundle == null) ? new Bundle() : bundle;
			final Intent launch = new Intent(MainActivity.this, PreviewActivity.class);
			final int todoCount = ScanLooperFragment.categoryOneCount;
			launch.putExtras(extras);
			launch.putExtra("step", "select");
			launch.putExtra("todoCount", todoCount);
			startActivityForResult(launch, 51);
		}

		/**
		 * A batch result goes straight to ConvertActivityRemote with showInGallery set, and the
		 * gallery is shown if missing. Otherwise the intent goes to the scan looper as
		 * STORE_SCAN_RESULT with replyMessenger; the answer reaches UiHandler and from there the
		 * convert service.
		 */
		void handleBatchIntent(final Intent data) {
			boolean isBatch = data.getBooleanExtra("com.teltator.android.solveto.batch", false);
			if (isBatch) {
				loadPreferences();

				data.putExtra("com.teltator.android.solveto.showInGallery", true);
				data.putExtra("com.teltator.android.solveto.shallowRefresh", false);
				final Intent intent = new Intent(MainActivity.this, ConvertActivityRemote.class);
				intent.putExtras(data);
				startActivity(intent);
				final ScanGalleryFragment galleryFragment =
					(ScanGalleryFragment) fragmentManager.findFragmentByTag("gallery fragment");
				if (galleryFragment == null) {
					showGallery(null);
				}
			} else {
				final ScanLooperFragment looper =
					((ScanLooperFragment) fragmentManager.findFragmentByTag("looper"));
				if (looper == null) {
					return;
				}
				Handler hand = looper.scanLooper.getHandler();
				if (hand == null) {
					return;
				}
				final Message msg = hand.obtainMessage();
				msg.what = STORE_SCAN_RESULT;
				msg.obj = data;
				msg.replyTo = replyMessenger;
				hand.sendMessage(msg);
			}

		}

		void removeTodo(final Bundle data) {
			final ScanLooperFragment looper =
				((ScanLooperFragment) fragmentManager.findFragmentByTag("looper"));
			if (looper == null) {
				return;
			}
			Handler hand = looper.scanLooper.getHandler();
			if (hand == null) {
				return;
			}
			final Message msg = hand.obtainMessage();
			msg.what = 203;
			msg.obj = data.getInt("com.teltator.android.solveto.todoId");
			hand.sendMessage(msg);
		}

	}

	private class PermissionHandler {
		private final static int ASK_FOR_WRITE_EXTERNAL_STORAGE = 7;

		private void onPermissionResult(final int requestCode, final int grantResults[]) {
			switch (requestCode) {
				case ASK_FOR_WRITE_EXTERNAL_STORAGE:
					// When granted, the paths are rebuilt with initPaths. A denial, or an empty
					// result as when the request is interrupted, opens PermissionsActivity and
					// finishes.
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						storage = Angles.initPaths(MainActivity.this);
					} else {
						startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
						finish();
					}
				return;
			}
		}

	}

}
