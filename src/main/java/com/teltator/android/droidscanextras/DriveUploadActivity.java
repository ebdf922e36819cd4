/*
 * Uploads one shared file to Google Drive and shows its progress as a row of four stage
 * indicators. onCreate builds the page inside a swipeable pager and registers the activity's
 * connection handler with a Drive client. It then reads the stream URI from an ACTION_SEND intent
 * and, if one came, starts connecting. When the connection succeeds, onConnected names the file
 * and calls upload, whose contents callback carries on the work, and the result of request 1002
 * marks the last stage. The client kept in connectionHandler is disconnected in onDestroy.
 */
package com.teltator.android.droidscanextras;

import a.b.i.a.Helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.solveto.base.drive.GoogleApiActivity;
import app.solveto.base.drive.LogUtils;
import app.scan.Angles;
import app.scan.TransitionPager;
import app.solveto.base.tasks.R;
import app.solveto.tasks.HomeIdProvider;

import com.google.android.gms.common.api.GoogleApiClient;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.internal.DriveApiImpl;

public class DriveUploadActivity extends GoogleApiActivity {
	/**
	 * Inner layout that holds the toolbar, the stage rows and the done button. StageProgress looks
	 * up its rows here, so it must be inflated before any stage is set.
	 */
	public LinearLayout content;
	public FrameLayout progressFrame;
	public Uri inputUri = null;
	public StageProgress stages;
	
	/**
	 * Drives the stage rows built in onCreate, with one child layout per entry of stageLabels, in
	 * the same order.
	 */
	public class StageProgress {
		/**
		 * stage is the current row. State 0 means in progress (spinner shown, icon hidden), 1 puts
		 * a check and 2 a cross on that row. Earlier rows show a check and later rows keep an
		 * invisible icon. For example, setStageState(2, 0) gives checks on rows 0 and 1, only the
		 * spinner on row 2 and nothing on row 3.
		 */
		public void setStageState(int stage, int state) {
			final LinearLayout stagesOfProgress = (LinearLayout)content.findViewById(R.id.driveupload_stages);
			for (int i=0; i < stageLabels.length; ++i) {
				final LinearLayout stageLayout = (LinearLayout)stagesOfProgress.getChildAt(i);
				int progVis = ((i == stage) && (state == 0)) ? View.VISIBLE : View.GONE; 
				int stageVis = ((i < stage) || ((i == stage) && (state > 0))) ? View.VISIBLE : ( i == stage ? View.GONE : View.INVISIBLE);
				int stageDrawable = ((i < stage) || (state == 1)) ? R.drawable.ic_check_white_24dp : R.drawable.ic_close_white_24dp;
				for (int j=0; j < stageLayout.getChildCount(); ++j) { 
					final View childView = stageLayout.getChildAt(j);
					if (childView instanceof ProgressBar) {
						childView.setVisibility(progVis);
					}
					else if (!(childView instanceof TextView)) {
						childView.setVisibility(stageVis);
						childView.setBackgroundResource(stageDrawable);
					}
				}
			}
		}
		
		/**
		 * This order sets the stage numbers used in setStageState, so index 0 is the first row.
		 */
		public final int stageLabels[] = { 
			R.string.drive_upload_1,
			R.string.drive_upload_2,
			R.string.drive_upload_3,
			R.string.drive_upload_4
		};
	}
	
	/**
	 * Created in onCreate; used for the delayed finish here and by the upload callback to post
	 * status work.
	 */
	public Handler handler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "drive upload activity";

        final TransitionPager transitionPager = new TransitionPager(this);
		
        // inflate the layout
        LayoutInflater inflater = LayoutInflater.from(this);
        
        handler = new Handler();

        // inflate the container layout
        setContentView(R.layout.exportfile);
        final ViewGroup docsFrame = (ViewGroup)findViewById(R.id.docsframe);
        progressFrame = (FrameLayout)findViewById(R.id.progdiv);
        progressFrame.setVisibility(View.INVISIBLE);
        content = (LinearLayout)inflater.inflate(R.layout.driveupload_inner, docsFrame, false);
        
		//attach the action bar
		final Toolbar topToolbar = (Toolbar)content.findViewById(R.id.my_toolbar);
		setSupportActionBar(topToolbar);
        
        Angles.setActionBarOptions(this, 12);
        
        // Page 1 holds the content; when the first page is selected, finish runs after 40 ms.
        transitionPager.setup(content, 1, new TransitionPager.TransitionListener() {
			@Override
			public void onFirstPageSelected() {
				// swipe sideways to leave activity
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 40);
			}
			@Override
			public void onLastPageSelected() {
				// no-op
			}
        });
        
    	transitionPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	// Index 0 places the pager before any child the layout already put in docsFrame.
    	docsFrame.addView(transitionPager, 0);
    	
    	final Button doneButton = (Button)content.findViewById(R.id.driveupload_done);
    	doneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		    	finish();
			}
    	});
    	
        // The builder's scope, callback and failure-listener lists are filled directly.
        // connectionHandler serves as both listeners and keeps the built client.
        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Drive.API);
        final Scope scope = Drive.SCOPE_FILE;
        Helpers.checkNotNull(scope, "Scope must not be null");
        builder.scopes.add(scope);
        Helpers.checkNotNull(connectionHandler, "Listener must not be null");
        builder.connectionCallbacks.add(connectionHandler);
        Helpers.checkNotNull(connectionHandler, "Listener must not be null");
        builder.connectionFailedListeners.add(connectionHandler);
        connectionHandler.client = builder.build();

        final Intent intent = getIntent();
        final String action = intent.getAction();
        
        // Only an ACTION_SEND with an EXTRA_STREAM sets inputUri. Any other start leaves it null,
        // which the check below reports as an error.
        if (Intent.ACTION_SEND.equals(action)) {
        	final Bundle extras = intent.getExtras();
        	if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
        		inputUri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
        	}
        }
        
    	//initialize the stages of progress
        stages = new StageProgress();
        
        final LinearLayout stagesOfProgress = (LinearLayout)content.findViewById(R.id.driveupload_stages);
        // Rows are rebuilt from stageLabels so their order matches the stage numbers. Icons and
        // spinners start invisible until setStageState runs.
        stagesOfProgress.removeAllViews();
        for (final int stageLabel : stages.stageLabels) {
        	final LinearLayout stageLayout = (LinearLayout)inflater.inflate(R.layout.stage_of_progress, stagesOfProgress, false);
        	for (int i=0; i < stageLayout.getChildCount(); ++i) {
        		final View childView = stageLayout.getChildAt(i);
        		if (childView instanceof TextView) {
        			((TextView)childView).setText(stageLabel);
        		}
        		else {
        			childView.setVisibility(View.INVISIBLE);
        		}
        	}
        	stagesOfProgress.addView(stageLayout);
        }
        
        // A connect is started only when both client.isConnected() and connection.resolving are false.
        if (inputUri != null) {
        	stages.setStageState(0, 0);
        	final GoogleApiActivity.ConnectionHandler connection = connectionHandler;
        	if (!connection.client.isConnected() && !connection.resolving) {
        		connection.client.connect();
        	}
        }
        else {
        	// Without an input URI no connection is made and the first stage shows a cross.
        	stages.setStageState(0, 2);
        	Toast.makeText(this, R.string.drive_upload_error_io, Toast.LENGTH_LONG).show();
        }
        
    }
    
    @Override
    public void onDestroy() {
    	// Only a connected client is disconnected, and this happens before the superclass
    	// teardown.
    	if (connectionHandler.client.isConnected()) {
    		connectionHandler.client.disconnect();
    		LogUtils.log(logTag, "disconnecting from google api");
    	} else {
    		LogUtils.log(logTag, "client is not connected, do nothing");
    	}
    	super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Build.VERSION.SDK is a string, so it is parsed before the comparison. Each API range
    	// uses its own HomeIdProvider variant to find the home item id.
    	boolean   sdkLessThan11 = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
    	HomeIdProvider homeIdProvider = sdkLessThan11 ? new HomeIdProvider.NoHomeId(null) : new HomeIdProvider.HomeIdApi11(null);
    	int homeId        = homeIdProvider.getHomeId();
    	// Returning false leaves other items to the default menu handling.
    	if  (item.getItemId() == homeId) {
    		finish();
    		return true;
    	} else {
    		return false;
    	}
    }
    /**
     * Starts the asynchronous request for new Drive contents on the shared client.
     * DriveUploadCallback receives the result along with the URI, type and name. A null URI does
     * nothing.
     */
    public void upload(Uri uri, String filename, String mimeType) {
        //upload the file
        
        if (uri == null) {
        	return;
        }
        
        GoogleApiClient googleApiClient =  connectionHandler.client;
        
        ((DriveApiImpl) Drive.DriveApi).newDriveContents(googleApiClient).setResultCallback(new DriveUploadCallback(this, uri, mimeType, filename));
    }
    
    /**
     * replace removes every ".jpg" and ".pdf", not only a suffix, and the extension comes from
     * getMimeType(). For example, "scan.jpg" becomes "scan" plus the extension for that type. A
     * null name falls back to "solveto-scan-" plus a timestamp.
     */
    public String buildFileName() {
    	
        final Angles.PathConfig pathConfig = Angles.initPaths(this);
        final String fileName = Helpers.fileName(inputUri, this, pathConfig);
        final StringBuilder name = new StringBuilder(
        		(fileName != null) ?
        				fileName.replace(".jpg", "").replace(".pdf", "")
        				: "solveto-scan-" + Angles.getTimestampName()
        		);

        name.append( Angles.getExtensionForMimeType(getMimeType()) );
        
        return name.toString();
    }
    
    public String getMimeType() {
    	// The type comes from the starting intent, as set by its sender.
    	String mime = getIntent().getType();
        if (mime== null) { // no mime type pass as extra: use default "text/plain" instead
            mime = "text/plain"; 
        }
        
        return mime;
    }

	@Override
	public void onConnected(Bundle connectionHint) {
    	// Marks stage 2 as running, so stages 0 and 1 show checks, then names the file and starts
    	// the upload.
    	stages.setStageState(2, 0);
    	upload(inputUri, buildFileName(), getMimeType() );
	}
	@Override
	public void onConnectionFailed() {
		// The connecting stage ends in a cross.
		stages.setStageState(0, 2);
		Toast.makeText(this, R.string.drive_upload_error, Toast.LENGTH_LONG).show();
	}
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 1002 sets the final stage to a check or a cross according to the result code;
        // other codes go to the superclass.
        switch (requestCode) {

            case 1002:
                final int messageId;
                if (resultCode == RESULT_OK) {
                    stages.setStageState(3, 1);
                    messageId = R.string.drive_file_saved;
                } else {
                    stages.setStageState(3, 2);
                    messageId = R.string.drive_file_not_saved;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
