/*
 * Exports one shared scan to external storage under a name the user types or one that is
 * suggested. handleIntent takes the source URI from an ACTION_SEND or ACTION_SEND_MULTIPLE intent.
 * The action button calls startExport, which packs the URI and name into an ExportRequest and
 * sends it to the WorkerThread's looper. exportToStorage copies the file there and posts each
 * result back to the main thread through mainHandler. Every visible change goes through
 * updateState, which maps the int state field to visibility and button text and shows
 * statusMessage once, as a toast or as help text.
 */
package com.teltator.android.droidscanbase;

import a.b.i.a.Helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.Angles;
import app.scan.LayerTypeHelper;
import app.scan.LayoutIds;
import app.scan.ScanDatabase;
import app.scan.StringIds;
import app.scan.TransitionPager;
import app.scan.ViewIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ExportFileActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Carries one export job from the main thread to the worker as the message object: the source
     * URI and the final file name with its extension already added.
     */
    public class ExportRequest
    {
	public Uri uri;
	public String fileName;
    }

    /**
     * Created in onCreate, so it runs on the main thread; it turns status codes into UI states,
     * with 2 showing a no-input error in the error state and 3 returning to idle.
     */
    public class UiHandler extends Handler
    {
	public UiHandler()
	{
	}

	@Override
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
	    {
	    case 2:
		statusMessage = "No input scans were found.";
		updateState(5);
		break;
	    case 3:
		updateState(0);
		break;
	    default:
		super.handleMessage(msg);
		break;
	    }
	}
    }

    /**
     * Runs a looper of its own, so exports run off the main thread one at a time, in the order
     * they were sent.
     */
    public class WorkerThread extends Thread
    {
	// specified message handler
	public volatile Handler handler;

	@Override
	public void run()
	{
	    // prepare must come before the Handler is built because the handler binds to this thread's
	    // looper; onCreate spins until handler is non-null.
	    Looper.prepare();
	    handler = new Handler()
	    {
		@Override
		public void handleMessage(Message msg)
		{
		    switch (msg.what)
		    {
		    // what 1 carries the ExportRequest built by startExport.
		    case 1:
			ExportRequest nameReq = (ExportRequest) msg.obj;
			exportToStorage(nameReq);
			break;
		    // what -1 comes from onDestroy; quitting ends Looper.loop so run returns, and any
		    // messages still queued are dropped.
		    case -1:
			getLooper().quit();
			break;
		    }
		}
	    };
	    Looper.loop();
	}
    }

    public Uri inputUri;
    public LinearLayout innerLayout;
    public LinearLayout buttonBar;
    public EditText nameField;
    public Button actionButton;
    public CheckBox autoNameCheckBox;
    /**
     * Holds every URI from the last handled intent; only the first entry, kept in inputUri, is
     * exported.
     */
    public ArrayList<Uri> selectedUris;
    public TextView helpText;
    public ScanDatabase thumbnailCache;
    public int state;
    /**
     * One-shot message: updateState shows it and clears it, so set it just before the updateState
     * call that should show it.
     */
    public String statusMessage;
    public FrameLayout progressLayout;
    public WorkerThread worker;
    /**
     * Static, so the worker reaches the main thread through it; each onCreate replaces it.
     */
    public static Handler mainHandler;

    /**
     * Gets the thumbnail through the lazily opened ScanDatabase; handleIntent hides the image view
     * when this yields null.
     */
    public Drawable loadThumbnail(Uri uri)
    {
	return Angles.getThumbnailDrawable(uri, getThumbnailCache(), this);
    }

    /**
     * Runs on the worker thread, so every UI change is posted to mainHandler rather than made
     * here; the posts run in order, state 2 first and then 4 or 5.
     */
    public void exportToStorage(ExportRequest nameReq)
    {
	mainHandler.post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		updateState(2);
	    }
	});

	File sdcard = Environment.getExternalStorageDirectory();
	File outFile = new File(sdcard, nameReq.fileName);
	// Canonical paths resolve "..", so a name such as "../x.pdf" that lands outside the storage
	// root is refused before any copy; a copy that fails ends the same way.
	if (!isInsideFolder(sdcard, outFile)
		|| !Angles.copyUriToFile(nameReq.uri, outFile.getAbsolutePath(), false, this))
	{
	    // Set before the post so that the posted updateState(5) finds the message and toasts it.
	    statusMessage = "Error.";
	    mainHandler.post(new Runnable()
	    {
		@Override
		public void run()
		{
		    updateState(5);
		}
	    });
	    return;
	}
	// "FNAM" in the string is replaced by the file name. In state 4 this text goes into the help
	// field instead of a toast; it is set on the main thread, after the posted updateState(2).
	mainHandler.post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		statusMessage = getResources().getString(StringIds.saved_name).replace("FNAM", nameReq.fileName);
		updateState(4);
	    }
	});
    }

    /**
     * Returns true only when target resolves to a path strictly below base; an IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File target)
    {
	try
	{
	    String basePath = base.getCanonicalPath();
	    String targetPath = target.getCanonicalPath();
	    // The trailing separator keeps sibling names out: with base /sdcard, /sdcard2/a.pdf fails
	    // the prefix /sdcard/ while /sdcard/a.pdf passes, and base itself fails as well.
	    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	    return targetPath.startsWith(prefix);
	}
	catch (IOException e)
	{
	    return false;
	}
    }

    /**
     * Writes the autoName checkbox to default shared preferences when save is true, and otherwise
     * reads it back, false when unset; before the checkbox exists it does nothing.
     */
    public void syncAutoNamePref(boolean save)
    {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	if (autoNameCheckBox == null)
	    return;
	if (save)
	{
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("autoName", autoNameCheckBox.isChecked());
	    editor.commit();
	}
	else
	{
	    boolean checked = settings.getBoolean("autoName", false);
	    autoNameCheckBox.setChecked(checked);
	}
    }

    // states: 0 idle, 2 exporting, 4 finished, 5 error; anything else hides the layout
    public void updateState(int newState)
    {
	state = newState;
	String infoPerm;
	// A pending message is shown once: as a toast in every state but 4, or kept for the help text
	// in state 4. Example: the saved text from exportToStorage arrives with state 4, goes into
	// helpText, and no toast appears.
	if (statusMessage != null && state != 4)
	{
	    Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
	    infoPerm = null;
	    statusMessage = null;
	}
	else if (statusMessage != null && state == 4)
	{
	    infoPerm = statusMessage;
	    statusMessage = null;
	}
	else
	{
	    infoPerm = null;
	}

	// The default help text is restored in states 0, 2 and 5; state 4 changes the text only when a
	// message was pending.
	String helpMessage = getResources().getString(StringIds.export_help);

	switch (state)
	{
	case 0:
	    innerLayout.setVisibility(View.VISIBLE);
	    buttonBar.setVisibility(View.VISIBLE);
	    progressLayout.setVisibility(View.INVISIBLE);
	    actionButton.setText(StringIds.export_desc);
	    actionButton.setEnabled(inputUri == null ? false : true);
	    helpText.setText(helpMessage);
	    break;
	case 2:
	    innerLayout.setVisibility(View.VISIBLE);
	    buttonBar.setVisibility(View.VISIBLE);
	    // Disabled while the worker copies; the click handlers ignore state 2 as well.
	    actionButton.setEnabled(false);
	    progressLayout.setVisibility(View.VISIBLE);
	    helpText.setText(helpMessage);
	    break;
	case 4:
	    innerLayout.setVisibility(View.VISIBLE);
	    buttonBar.setVisibility(View.VISIBLE);
	    progressLayout.setVisibility(View.INVISIBLE);
	    actionButton.setEnabled(true);
	    actionButton.setText(StringIds.home);
	    if (infoPerm != null)
		helpText.setText(infoPerm);
	    break;
	case 5:
	    innerLayout.setVisibility(View.VISIBLE);
	    buttonBar.setVisibility(View.VISIBLE);
	    progressLayout.setVisibility(View.INVISIBLE);
	    actionButton.setEnabled(true);
	    actionButton.setText(StringIds.home);
	    helpText.setText(helpMessage);
	    break;
	// Hides the whole inner layout, button bar included, and leaves progressLayout's visibility as
	// it was.
	default:
	    innerLayout.setVisibility(View.INVISIBLE);
	    break;
	}
	innerLayout.invalidate();
    }

    @Override
    public void onClick(View v)
    {
	// Same rules as the anonymous listeners set in onCreate: the action button exports in state 0
	// and closes in states 4 and 5, where it reads home.
	if (v == actionButton && state == 0)
	{
	    startExport();
	}
	else if (v == actionButton && (state == 4 || state == 5))
	{
	    finish();
	}
	else if (v == autoNameCheckBox)
	{
	    // Ticking fills the field with a suggestion and unticking clears it; updateState then
	    // re-applies the current state so that any pending message shows.
	    if (autoNameCheckBox.isChecked())
	    {
		String autoName = suggestFileName();
		nameField.setText(autoName);
	    }
	    else
	    {
		nameField.setText("");
	    }
	    updateState(state);
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	super.onConfigurationChanged(newConfig);
    }

    /*
     * Main entry point for Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	// The worker starts, and its handler is ready, before anything can send it work: a shortcut's
	// startExport runs within this onCreate. mainHandler is static and is replaced on every onCreate.
	worker = new WorkerThread();
	worker.start();
	while (worker.handler == null)
	    Thread.yield();
	mainHandler = new UiHandler();

	selectedUris = new ArrayList<Uri>();

	TransitionPager pager = new TransitionPager(this);

	// inflate and wire layout
	LayoutInflater inflater = LayoutInflater.from(this);
	setContentView(LayoutIds.exportfile);
	ViewGroup mainLayout = (ViewGroup) findViewById(ViewIds.docsframe);
	innerLayout = (LinearLayout) inflater.inflate(LayoutIds.exportfile_inner, mainLayout, false);

	Toolbar myToolbar = (Toolbar) innerLayout.findViewById(ViewIds.my_toolbar);
	setSupportActionBar(myToolbar);

	Angles.setActionBarOptions(this, 12);

	// When the pager reports its first page, the activity closes after a 40 ms delay posted on
	// mainHandler.
	pager.setup(innerLayout, 1, new TransitionPager.TransitionListener()
	{
	    @Override
	    public void onLastPageSelected()
	    {
	    }

	    @Override
	    public void onFirstPageSelected()
	    {
		mainHandler.postDelayed(new Runnable()
		{
		    @Override
		    public void run()
		    {
			finish();
		    }
		}, 40);
	    }

	});
	FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
	pager.setLayoutParams(lParams);
	mainLayout.addView(pager, 0);

	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	// wire out the controls
	buttonBar = (LinearLayout) innerLayout.findViewById(ViewIds.buttonbar);
	nameField = (EditText) innerLayout.findViewById(ViewIds.docname);
	actionButton = (Button) innerLayout.findViewById(ViewIds.upload);
	autoNameCheckBox = (CheckBox) innerLayout.findViewById(ViewIds.reset);
	helpText = (TextView) innerLayout.findViewById(ViewIds.export_help);

	// set listeners for buttons
	actionButton.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View view)
	    {
		if (state == 0)
		    startExport();
		else if (state == 4 || state == 5)
		    finish();
	    }
	});
	autoNameCheckBox.setOnClickListener(new View.OnClickListener()
	{
	    public void onClick(View view)
	    {
		if (autoNameCheckBox.isChecked())
		{
		    String autoName = suggestFileName();
		    nameField.setText(autoName);
		}
		else
		{
		    nameField.setText("");
		}
		updateState(state);
	    }
	});

	// The progress overlay is found in mainLayout, not innerLayout; onTouch swallows touches on it
	// while it is visible.
	progressLayout = (FrameLayout) mainLayout.findViewById(ViewIds.progdiv);
	progressLayout.setOnTouchListener(this);

	// inputUri is cleared only here; a later handleIntent overwrites it only when the new intent
	// carries a stream.
	inputUri = null;
	// handleIntent needs the views wired above, since it reads the checkbox, the name field and
	// the thumbnail view.
	handleIntent();
	onLayoutReady();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onDestroy()
    {
	super.onDestroy();

	// Kill worker thread
	Message msg = worker.handler.obtainMessage();
	msg.what = -1;
	worker.handler.sendMessage(msg);

	// The cache exists only if a thumbnail was loaded; getThumbnailCache would reopen it if called
	// afterwards.
	if (thumbnailCache != null)
	{
	    thumbnailCache.close();
	    thumbnailCache = null;
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	if (keyCode == KeyEvent.KEYCODE_BACK)
	{
	    return super.onKeyDown(keyCode, event);
	}
	else
	{
	    // Any key other than back re-applies the current state before the normal handling.
	    updateState(state);
	    return super.onKeyDown(keyCode, event);
	}
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
	setIntent(newIntent);
	handleIntent();
    }

    /*
     * Handle selections from action bar buttons
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	if (item.getItemId() == LayerTypeHelper.create().getHomeButtonId())
	{
	    finish();
	    return true;
	}
	else
	{
	    return false;
	}
    }

    @Override
    public void onPause()
    {
	super.onPause();
	syncAutoNamePref(true);
    }

    @Override
    public void onResume()
    {
	super.onResume();
	// Dropped so that a message set while paused is not toasted on return; the current state's
	// layout is then applied again.
	statusMessage = null;
	updateState(state);
    }

    /**
     * Consumes every touch on the progress overlay so nothing behind it reacts; a drag
     * (ACTION_MOVE) closes the activity.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me)
    {
	if (me.getAction() == MotionEvent.ACTION_DOWN)
	{
	    return true;
	}
	else if (me.getAction() == MotionEvent.ACTION_UP)
	{
	    return true;
	}
	else if (me.getAction() == MotionEvent.ACTION_MOVE)
	{
	    finish();
	    return true;
	}
	return true;
    }

    public void onLayoutReady()
    {
    }

    /**
     * Strips every ".jpg" and ".pdf", not only a suffix; startExport adds the real extension
     * later. Falls back to "solveto-scan" plus a timestamp.
     */
    public String suggestFileName()
    {
	Angles.PathConfig cfg = Angles.initPaths(this);
	String candidate = Helpers.fileName(inputUri, this, cfg);
	if (candidate != null)
	    candidate = candidate.replace(".jpg", "").replace(".pdf", "");
	else
	    candidate = "solveto-scan" + Angles.getTimestampName();
	return candidate;
    }

    public ScanDatabase getThumbnailCache()
    {
	if (thumbnailCache == null)
	    thumbnailCache = new ScanDatabase(this);
	return thumbnailCache;
    }

    /**
     * Uses the intent's declared type and falls back to text/plain, so it never returns null;
     * startExport derives the file extension from it.
     */
    public String getMimeType()
    {
	Intent intent = getIntent();
	String mimeType = intent.getType();
	if (mimeType == null)
	    mimeType = "text/plain";
	return mimeType;
    }

    public void handleIntent()
    {
	Intent intent = getIntent();

	// load the default filename policy for the UI
	loadAutoNamePref();

	// SEND gives one stream; SEND_MULTIPLE gives a list whose first item becomes inputUri.
	// Example: three shared images leave three entries in selectedUris, and only the first is
	// exported.
	if (Intent.ACTION_SEND.equals(intent.getAction()))
	{
	    Bundle extras = intent.getExtras();
	    if (extras != null)
	    {
		if (extras.containsKey(Intent.EXTRA_STREAM))
		{
		    inputUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		    selectedUris = new ArrayList<Uri>();
		    selectedUris.add(inputUri);
		}
	    }
	}
	else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
	{
	    Bundle extras = intent.getExtras();
	    if (extras != null)
	    {
		if (extras.containsKey(Intent.EXTRA_STREAM))
		{
		    selectedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		    // An empty or missing list leaves inputUri as it was.
		    if (selectedUris != null && selectedUris.size() > 0)
		    {
			inputUri = selectedUris.get(0);
		    }
		}
	    }
	}

	if (inputUri != null)
	{
	    Drawable thumbIcon = loadThumbnail(inputUri);
	    ImageView thumbPic = (ImageView) innerLayout.findViewById(ViewIds.docthumb);
	    if (thumbIcon != null)
	    {
		thumbPic.setImageDrawable(thumbIcon);
	    }
	    else
	    {
		thumbPic.setVisibility(View.GONE);
	    }
	}

	// Success needs these views and a URI; every other case, including an intent that is neither
	// send action, falls through to the error state below.
	if (autoNameCheckBox != null && nameField != null)
	{
	    if (autoNameCheckBox.isChecked())
	    {
		String autoName = suggestFileName();
		nameField.setText(autoName);
	    }
	    else
	    {
		nameField.setText("");
	    }
	    statusMessage = null;
	    if (inputUri != null)
	    {
		updateState(0);
		// handleShortcut may start an export at once, so the idle layout is set up first; the
		// return skips the error branch.
		handleShortcut();
		return;
	    }
	}

	statusMessage = "Error.";
	updateState(5);
    }

    public void loadAutoNamePref()
    {
	syncAutoNamePref(false);
    }

    public void handleShortcut()
    {
	// When this boolean extra is true, the export starts without a button press, after the
	// autoName preference is reloaded.
	boolean oneStepExport = getIntent().getBooleanExtra("com.teltator.android.solveto.shortcut", false);
	if (oneStepExport)
	{
	    loadAutoNamePref();
	    startExport();
	}
    }

    public void startExport()
    {
	Handler wh = worker.handler;
	Message msg = wh.obtainMessage();

	if (inputUri == null || getMimeType() == null)
	{
	    statusMessage = "Error.";
	    updateState(5);
	}
	else
	{
	    String targetName = nameField.getText().toString();
	    // An empty name does not export: the field gets a suggestion, auto-naming is ticked and a
	    // toast explains this, so the user must press again.
	    if (targetName == null || targetName.equals(""))
	    {
		targetName = suggestFileName();
		nameField.setText(targetName);
		autoNameCheckBox.setChecked(true);
		statusMessage = getResources().getString(StringIds.auto_named);
		updateState(state);
	    }
	    else
	    {
		// Known extensions are stripped anywhere in the name and the one for the MIME type is
		// appended. Example: page.pdf becomes page plus the extension Angles gives for the
		// intent's type, and that full name is written back to the field.
		targetName = targetName.replace(".jpg", "");
		targetName = targetName.replace(".pdf", "");
		targetName = targetName.replace(".zip", "");
		targetName = targetName + Angles.getExtensionForMimeType(getMimeType());
		nameField.setText(targetName);
		ExportRequest nameReq = new ExportRequest();
		nameReq.fileName = targetName;
		nameReq.uri = inputUri;
		// what 1 is handled by the worker, which calls exportToStorage.
		msg.what = 1;
		msg.obj = nameReq;
		wh.sendMessage(msg);
	    }
	}
    }
}
