/*
 * Collects the content URIs shared to the activity through a SEND or SEND_MULTIPLE intent, lets
 * the user pick or auto-generate a name, and writes those streams into one zip archive in the
 * documents directory given by Angles.initPaths. onCreate starts a looper-backed worker thread and
 * a main-thread handler. createZip hands a ZipRequest to the worker, whose handler runs writeZip
 * off the UI thread. writeZip posts each status back through mainHandler to updateUi, which sets
 * the views from uiState (0 create, 2 zipping, 4 done, 5 error). statusText is shared by these
 * steps: it is set just before updateUi, which shows it and then clears it.
 */
package com.teltator.android.droidscanbase;

import a.b.i.a.Helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import app.scan.LayerTypeHelper;
import app.scan.LayoutIds;
import app.scan.ScanDatabase;
import app.scan.Angles;
import app.scan.StringIds;
import app.scan.TransitionPager;
import app.scan.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreateZipActivity extends AppCompatActivity
{
	public ScanDatabase thumbnailCache;
	/**
	 * First shared stream; while it is null, the create button stays disabled in state 0 and
	 * createZip reports an error.
	 */
	public Uri sourceUri;
	public EditText docNameField;
	public CheckBox autoNameBox;
	public TextView helpText;
	public LinearLayout buttonBar;
	public FrameLayout progressFrame;
	public LinearLayout contentView;
	public Button actionButton;
	/**
	 * Message for the next updateUi call, which shows it as a toast or as help text and then sets
	 * it back to null.
	 */
	public String statusText;
	/**
	 * Last status passed to updateUi; the action button's click handler branches on it.
	 */
	public int uiState;
	/**
	 * URIs to archive; the size of this list also feeds the default name and the "%%N%%" count in
	 * the zipping text.
	 */
	public ArrayList<Uri> pendingUris;

	public ZipWorkerThread worker;
	/**
	 * Created in onCreate on the main thread, so the runnables writeZip posts to it run on the UI
	 * thread.
	 */
	public static Handler mainHandler;

	/**
	 * Carries the list and the file name to the worker as the message's obj.
	 */
	public class ZipRequest
	{
		public ArrayList<Uri> uris;
		public String fileName;
	}

	/**
	 * handler is only assigned once run has prepared the looper; what -1 quits the loop and what 2
	 * writes an archive.
	 */
	public class ZipWorkerThread extends Thread
	{
		public Handler handler;
		@Override
		public void run(){
			// Looper.prepare must come before the Handler is built, because a Handler with no
			// explicit looper binds to the current thread's looper.
			Looper.prepare();
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					switch (msg.what){
						case -1:
							// Quitting makes Looper.loop return, so run ends and the thread
							// finishes.
							getLooper().quit();
							break;
						case 2:
							ZipRequest request = (ZipRequest) msg.obj;
							writeZip(request);
							break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Runs on the worker thread, so every UI change below goes through mainHandler.post.
	 */
	public void writeZip(final ZipRequest request){
		final int errStatus = 5;
		final int sucStatus = 4;
		final int prepArchive = 2;
		Angles.PathConfig pc = Angles.initPaths(this);
		// The archive goes straight into documentsDir under the name from createZip, e.g.
		// "scan.zip".
		File outFile = new File(pc.documentsDir, request.fileName);
		String outFileName = outFile.getAbsolutePath();
		final ArrayList<Uri> uris = request.uris;
		
		// Switches to the progress state before any file I/O starts.
		mainHandler.post(new Runnable(){ @Override public void run() {
			updateUi(prepArchive);
		}});
		
		ZipOutputStream out = null;
		try
		{
			// FileOutputStream replaces any existing file with the same name.
			out = new ZipOutputStream(new FileOutputStream(outFileName));
		}
		catch (Exception e)
		{
			mainHandler.post(new Runnable(){ @Override public void run() {
				updateUi(errStatus);
			}});
			return;
		}
		for (Uri imgUri : uris)
		{
			String entryName = Helpers.fileName(imgUri, this, pc);
			// A URI with no entry name, or a null URI, is left out of the archive without any
			// error.
			if (entryName == null || imgUri == null) continue;
			try
			{	
				ZipEntry ze = new ZipEntry(entryName);
				// putNextEntry throws a ZipException, which is an IOException, when the name is
				// already in the archive, so two sources with the same file name end in the error
				// state.
				out.putNextEntry(ze);
				InputStream is = null;
				is = getContentResolver().openInputStream(imgUri);
				byte[] buffer = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until the
				// input is used up.
				while ((len = is.read(buffer, 0, buffer.length)) > 0)
					out.write(buffer, 0, len);
				out.closeEntry();
				is.close();
			}
			catch (IOException e)
			{
				// A failure on any single entry stops the whole archive and shows state 5.
				mainHandler.post(new Runnable(){ @Override public void run() {
					updateUi(errStatus);
				}});
				return;
			}
		}
		try
		{
			// close writes the zip's central directory; without it the archive cannot be read.
			out.close();
		}
		catch (IOException e)
		{
			mainHandler.post(new Runnable(){ @Override public void run() {
				updateUi(errStatus);
			}});
			return;
		}
		mainHandler.post(new Runnable(){ @Override public void run() {
			// The success message is set before updateUi(4), so it appears as help text instead of
			// a toast; "%%FNAM%%" is replaced with the final name.
			statusText = getResources().getString(StringIds.saved_zip); 
			statusText = statusText.replace("%%FNAM%%", request.fileName);
			updateUi(sucStatus);
		}});
	}
	
	/**
	 * Builds a name without an extension, e.g. dropCount 3 and group "My Scans" give
	 * "My_Scans3_page_zip", while no group gives "3_page_zip"; createZip appends ".zip".
	 */
	public String defaultZipName(int dropCount)
	{
		Intent intent = getIntent();
		
		String groupName = intent.getStringExtra("com.teltator.android.solveto.groupinfo");
		String defZipNameStub = Integer.toString(dropCount) +"_page_zip";
		if (groupName!=null)
		{
			groupName = groupName.replaceAll(" ", "_");
			return groupName + defZipNameStub;
		}
		else
		{
			return defZipNameStub;
		}
	}

	/**
	 * Outside state 4 a pending statusText is toasted; in state 4 it becomes helpMessage. Either
	 * way statusText is cleared so it shows only once.
	 */
	public void updateUi(int status)
	{
		uiState = status;

		String helpMessage = null;
		if (statusText!=null && uiState!=4){
			Toast.makeText(this, statusText, Toast.LENGTH_LONG).show();
			statusText = null;
		}
		else{
			helpMessage = statusText;
			if (statusText!=null && uiState==4){
				statusText = null;
			}
			else{
				helpMessage = null;
			}
		}
		String zippingText = getResources().getString(StringIds.zipping);
		// With three pending URIs, "%%N%%" becomes "3".
		zippingText = zippingText.replace("%%N%%", Integer.toString(pendingUris.size()));
		// Any state other than 0, 2, 4 and 5 only hides the content view; where default sits among
		// the cases does not matter.
		switch (uiState){
			case 0:
				contentView.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				progressFrame.setVisibility(View.INVISIBLE);
				actionButton.setText(StringIds.create_zip_name);
				actionButton.setEnabled(sourceUri != null);
				helpText.setText(zippingText);
				break;
			default:
				contentView.setVisibility(View.INVISIBLE);
				break;
			case 2:
				contentView.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				actionButton.setEnabled(false);
				progressFrame.setVisibility(View.VISIBLE);
				helpText.setText(zippingText);
				break;
			case 4:
				contentView.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				progressFrame.setVisibility(View.INVISIBLE);
				actionButton.setEnabled(true);
				actionButton.setText(StringIds.home);
				if (helpMessage!=null){
					helpText.setText(helpMessage);
				}
				break;
			case 5:
				contentView.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.VISIBLE);
				progressFrame.setVisibility(View.INVISIBLE);
				actionButton.setEnabled(true);
				actionButton.setText(StringIds.home);
				// In the error state the help text is emptied; the error itself reaches the user
				// through the toast above.
				helpText.setText("");
				break;
		}
		contentView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		worker = new ZipWorkerThread();
		// The worker is started before any click can call createZip, which reads worker.handler.
		worker.start();
		mainHandler = new Handler();
		pendingUris = new ArrayList<Uri>();
		
		TransitionPager transitioner = new TransitionPager(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		
		setContentView(LayoutIds.exportfile);
		ViewGroup docsDiv = (ViewGroup) this.findViewById(ViewIds.docsframe);
		
		this.contentView = (LinearLayout) inflater.inflate(
				LayoutIds.exportfile_inner, docsDiv, false);
		
		// action-bar that appears at top
		Toolbar actionBar = (Toolbar) this.contentView.findViewById(ViewIds.my_toolbar);
		setSupportActionBar(actionBar);
		
		Angles.setActionBarOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		// When the pager reports its first page selected, the activity finishes after a 40 ms
		// delay.
		transitioner.setup(contentView, 1, 
				new TransitionPager.TransitionListener(){

			@Override
			public void onFirstPageSelected()
			{
				mainHandler.postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				}, 40 );
			}

			@Override public void onLastPageSelected(){}

		});
		
		transitioner.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT
				));

		// finally, add view to content division
		docsDiv.addView(transitioner, 0);
		
		// keep the soft keyboard hidden
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				);
		
		// These views are looked up in the inflated inner layout, not in the activity's root.
		this.buttonBar = 
				(LinearLayout) this.contentView.findViewById(ViewIds.buttonbar);
		this.docNameField = 
				(EditText) this.contentView.findViewById(ViewIds.docname);
		this.actionButton = 
				(Button) this.contentView.findViewById(ViewIds.upload);
		this.autoNameBox =
				(CheckBox) this.contentView.findViewById(ViewIds.reset);
		this.helpText = 
				(TextView) this.contentView.findViewById(ViewIds.export_help);
		
		this.actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button creates the zip in state 0 and closes in states 4 and 5, where it
				// reads home; clicks while zipping do nothing.
				if (uiState==0){
					createZip();
				}
				else if (uiState==4 || uiState==5){
					finish();
				}
			}
		});
		
		this.actionButton.setText(StringIds.create_zip_name);
		
		// Toggling the box fills in or clears the name and saves the choice as "autoName", which
		// handleIntent reads back on the next start.
		this.autoNameBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (autoNameBox.isChecked()){
					String defaultFileNameStub = defaultZipName(pendingUris.size());
					docNameField.setText(defaultFileNameStub);
				}
				else{
					docNameField.setText("");
				}
				// Re-renders the current state so that a pending statusText is shown.
				updateUi(uiState);
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(CreateZipActivity.this);
				preferences.edit().putBoolean("autoName", autoNameBox.isChecked()).commit();
			}
		});

		// keep reference to the progress indicator
		this.progressFrame = (FrameLayout) docsDiv.findViewById(ViewIds.progdiv);
		
		// Reset so that sourceUri stays null unless the intent supplies a stream.
		sourceUri = null;
		this.handleIntent();

		this.onSetupFinished();
	}

	public void onSetupFinished()
	{
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Message -1 quits the worker's looper; messages already queued, such as a pending
		// archive, are handled before it.
		Message msg = worker.handler.obtainMessage();
		msg.what = -1;
		worker.handler.sendMessage(msg);
		if (thumbnailCache!=null){
			thumbnailCache.close();
			thumbnailCache = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if ( item.getItemId() == 
				LayerTypeHelper.create().getHomeButtonId() ){
		    finish();
			return true;  
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Fills sourceUri and pendingUris from the intent. A SEND_MULTIPLE with an empty list, or any
	 * other action, leaves sourceUri null and ends in state 5 with the "Error." toast. For other
	 * actions pendingUris stays the empty list from onCreate.
	 */
	public void handleIntent(){

		Intent intent = this.getIntent();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the auto-name choice before the name field is filled below.
		this.autoNameBox.setChecked(prefs.getBoolean("autoName", false));

		if( "android.intent.action.SEND".equals( intent.getAction() ) )
		{
			Bundle extras = intent.getExtras();
			if( extras != null && extras.containsKey( "android.intent.extra.STREAM" ) )
			{
				sourceUri = (Uri)extras.getParcelable( "android.intent.extra.STREAM" );
				pendingUris = new ArrayList<Uri>();
				pendingUris.add(sourceUri);
			}
		}
		else if ("android.intent.action.SEND_MULTIPLE".equals( intent.getAction() ))
		{
			Bundle extras = intent.getExtras();
			if( extras != null && extras.containsKey( "android.intent.extra.STREAM" ) )
			{
				pendingUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
				if (pendingUris!=null && pendingUris.size() > 0){
					sourceUri = pendingUris.get(0);
				}
				else if (pendingUris==null){
					// a stream that is not a list: no input, as with none at all
					pendingUris = new ArrayList<Uri>();
				}
			}
		}
		
		ImageView thumbView = ((ImageView)contentView.findViewById(ViewIds.docthumb));
		
		// hide the thumbnail
		thumbView.setVisibility(View.GONE);

		if (this.docNameField != null)
		{	
			if (autoNameBox.isChecked()){
				String defaultFileNameStub = defaultZipName(pendingUris.size());
				docNameField.setText(defaultFileNameStub);
			}
			else{
				docNameField.setText("");
			}
			statusText = null;
			// Only a known source leads to the ready state; every other path falls through to the
			// error below.
			if (sourceUri != null){
				this.updateUi(0);
				return;
			}
		}
		statusText = "Error.";
		this.updateUi(5);
	}
	
	public void createZip(){
		final int errStatus = 5;
		final int prepArchive = 2;

		Handler h = worker.handler;
		// The message is obtained first but only sent when validation passes.
		Message msg = h.obtainMessage();
		
		if (sourceUri == null){
			statusText = "Error.";
			updateUi(errStatus);
			return;
		}
		String docName = this.docNameField.getText().toString();

		// An empty name is not zipped: the default name is filled in, the box is checked, an
		// auto_named toast appears (uiState is still 0) and the user must press the button again.
		if (docName == null || docName.equals("")){
			String defaultFileNameStub = defaultZipName(pendingUris.size());
			docNameField.setText(defaultFileNameStub);
			autoNameBox.setChecked(true);
			statusText =  getResources().getString(StringIds.auto_named);
			updateUi(uiState);
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(CreateZipActivity.this);
			preferences.edit().putBoolean("autoName", autoNameBox.isChecked()).commit();
			return;
		}
		
		// Each replace removes every occurrence, e.g. "report.pdf.zip" becomes "report", then
		// ".zip" is appended once, giving "report.zip".
		docName = docName.replace(".jpg", "");
		docName = docName.replace(".pdf", "");
		docName = docName.replace(".zip", "");

		docName = docName + ".zip";

		this.docNameField.setText(docName);
		final ZipRequest request = new ZipRequest();
		request.fileName = docName;
		// The request refers to the same pendingUris list.
		request.uris = pendingUris;
		// run the archiver on the worker thread
		msg.what = prepArchive;
		msg.obj = request;
		h.sendMessage(msg);
	}
}
