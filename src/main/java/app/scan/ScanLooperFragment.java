/*
 * Runs a retained, headless fragment that owns two message-loop threads and does gallery database,
 * file and bitmap work off the UI thread. Each request arrives as a Message whose what code picks
 * the job, and most jobs answer through msg.replyTo. The scan looper handles batches of images,
 * deletes, renames, PDF and zip export, and thumbnail loads. It hands thumbnails that have no
 * stored bytes to the convert looper, which builds them and posts them back for loading. Both
 * loopers read the shared looperReady and looperQuitting flags and share one lazily opened
 * ScanDatabase, which only the scan looper closes.
 */
package app.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;

import a.b.i.a.Helpers;
import app.scan.Angles.PathConfig;

import com.teltator.android.droidscanbase.WakeConvertServiceActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ScanLooperFragment extends Fragment
{
	
	
	
	
	/**
	 * Thread whose handler builds JPEG thumbnail bytes and stores them, so this slow work never
	 * holds up the scan looper's queue.
	 */
	public class ConvertLooperThread extends Thread
	{
		/**
		 * Assigned inside run() once the Looper is prepared; it stays null until the thread has
		 * started and got that far.
		 */
		public Handler handler;
		
		public ConvertLooperThread()
		{
		}

		/**
		 * Polls for the handler for at most about 80 ms (two 40 ms sleeps) and returns null if
		 * run() has not set it by then, so callers must handle null.
		 */
		public Handler getHandler()
		{
			for (int got = 2; got > 0; got--)
			{
				if (handler != null)
					return handler;

				try {
					sleep (40);
				} catch (InterruptedException e) {}
			}
			return null;
		}
		
		@Override
		public void run()
		{
			Looper.prepare();
			
			handler = new Handler()
			{
			@Override
			public void handleMessage (Message msg)
			{
				// Quits only during teardown: onDestroy clears looperReady and sets looperQuitting
				// before it posts -1. A message that arrives while merely detached, with
				// looperReady false but looperQuitting false, is dropped by the next check
				// instead.
				if (!looperReady && looperQuitting)
				{
					Looper.myLooper().quit();
					return;
				}
				
				FragmentActivity act = getActivity();
				if (!looperReady || act == null)
					return;
				
				PathConfig cfg = Angles.initPaths(act);

				ImageRecord rec;
				Message omsg;
				
				switch (msg.what)
				{
				
				// build a thumbnail, store it in category 4 and have the scan looper load it
				case 1:
					rec = (ImageRecord) msg.obj;
					ScanDatabase droidDB = getDroidDB();
					
					// inProgress stops a second request for the same record while one is still
					// converting. It is read and changed only on this thread, so the
					// unsynchronized HashSet is not shared.
					if (inProgress.contains(rec) || rec.uri == null || droidDB == null)
						return;

					inProgress.add (rec);
					// The target size scales with screen density, for example 2.0 × 85 = 170.
					byte [] bytes = Angles.getScaledJpegBytes (rec.uri, getActivity(), cfg.density * 85.0f);
					
					if ((bytes == null))
					{
						omsg = Message.obtain();
						omsg.what = 11;
						omsg.obj = rec;
						rec.selected = true;
						try{ msg.replyTo.send (omsg); } catch (RemoteException re) {}
						
						inProgress.remove (rec);
						return;
						
					}
					
					
					
					long now = System.currentTimeMillis() ;

					// at most once a minute, drop category 4 entries older than four hours when there are many
					if (now - ScanDatabase.lastTaken > 60000) {
						Cursor cursor = droidDB.query(new String[]{"datetaken"}, "image_category = 4", null);
						if (cursor != null)
						{
							if (cursor.getCount() > 512)
							{
								ScanDatabase.lastTaken = now;
								droidDB.execute ("DELETE FROM solveto WHERE " + 
										"image_category = 4 AND datetaken < " + (now - (1000 * 60 * 60 * 4)));
							}
							cursor.close();
						}
					}
					
					
					// The category 4 row stores rec.imageId in datetaken, and the purge above
					// compares that column against a millisecond time.
					ContentValues values = new ContentValues(5);
					values.put ("_data", rec.uri.toString());
					values.put ("mime_type", "image/jpeg");
					values.put ("datetaken", rec.imageId);
					values.put ("image_category", 4);
					values.put ("thumb_blob", bytes);
					
					String whereClause = "_data = ? AND image_category = 4";

					// Deleting any category 4 row for the same _data before the insert keeps one
					// row per URI. Database errors are swallowed, so the scan looper is still
					// asked to load, and it finds no bytes if the insert failed.
					try {

						SQLiteDatabase idb = droidDB.helper.getWritableDatabase();
						idb.delete("solveto", whereClause, new String[] {rec.uri.toString()});
						idb.insert("solveto", null, values);
						
					} catch (Exception oops) { }
					
					// Decoding and caching happen on the scan thread through loadThumbnail; the
					// same replyTo is passed on so the final reply reaches the original requester.
					Handler scanHandler = scanLooper.getHandler();
					omsg = scanHandler.obtainMessage();
					omsg.what = 11;
					omsg.obj = rec;
					omsg.replyTo = msg.replyTo;
					scanHandler.sendMessage (omsg);
					inProgress.remove (rec);
					
					break;              
					
				// build a thumbnail for the stored image and have the scan looper load it
				case 0:
				
					// Same flow as case 1, except the bytes are written into the record's own row
					// through updateThumbnail. The code pairing is 0 to 10, where case 1 pairs 1
					// to 11.
					rec = (ImageRecord) msg.obj;
					droidDB = getDroidDB();
					
					if (inProgress.contains(rec) || rec.uri == null || droidDB == null)
						return;

					inProgress.add (rec);
					bytes = Angles.getScaledJpegBytes (rec.uri, getActivity(), cfg.density * 85.0f);
					
					if ((bytes == null))
					{
						omsg = Message.obtain();
						omsg.what = 10;
						omsg.obj = rec;
						rec.selected = true;
						try{ msg.replyTo.send (omsg); } catch (RemoteException re) {}
						
						inProgress.remove (rec);
						return;
						
					}
					
					droidDB.updateThumbnail (rec, bytes);
					scanHandler = scanLooper.getHandler();
					omsg = scanHandler.obtainMessage();
					omsg.what = 10;
					omsg.obj = rec;
					omsg.replyTo = msg.replyTo;
					scanHandler.sendMessage (omsg);
					inProgress.remove (rec);					
					break;

					
				case 2:
					// A reply is sent only when removeMissingEntries returns false, which means no
					// activity or no external storage. A completed check sends no reply.
					if (!removeMissingEntries()){
						omsg = Message.obtain();
						omsg.what = 2;
						omsg.obj = Boolean.FALSE;
						try {
							msg.replyTo.send (omsg);
						} catch (RemoteException er)
						{}
					}
					
					break;
					
				case 204:
					runHousekeeping();
					break;

				case 205:
					// Category 3 rows, the ones written by the scan looper's case 200, are cleared
					// only when external storage is in use.
					if (getActivity() == null || !Angles.initPaths (getActivity()).usingExternalStorage){
						return;
					}
					
					droidDB = getDroidDB();
					if (droidDB == null)
						return;
					
					droidDB.execute ("DELETE FROM solveto WHERE image_category = 3");
					notifyGalleryChanged();
					
					break;
					
				}
			}
		};
			Looper.loop();
			
		}
		
	}

	/**
	 * Thread whose handler runs the main gallery jobs one at a time. Because every job here is
	 * serialized, a long export delays thumbnail loads queued behind it.
	 */
	public class ScanLooperThread extends Thread
	{
		public ScanLooperThread()
		{
			
		}
		
		public Handler handler;
		
		/**
		 * Same bounded wait as ConvertLooperThread.getHandler: null after about 80 ms.
		 */
		public Handler getHandler()
		{
			for (int got = 2; got > 0; got--)
			{
				if (handler != null)
					return handler;

				try {
					sleep (40);
				} catch (InterruptedException e) {}
			}
			return null;
		}
		
		@Override
		public void run()
		{
			Looper.prepare();
			
			 handler = new Handler ()
		      {
		      @Override
		      public void handleMessage (Message msg)
		      {
		    	  
		    	// Same quit rule as the convert looper. The -1 message from onDestroy carries no
		    	// work and only reaches this check. The database is closed here, once the job
		    	// that was running at onDestroy and the convert looper are done with it.
		    	if (!looperReady && looperQuitting)
		    	{
		    		Looper.myLooper().quit();
		    		try {
		    			convertLooper.join();
		    		} catch (InterruptedException e) {}
		    		if (droidDb != null)
		    		{
		    			droidDb.close();
		    			droidDb = null;
		    		}
		    		return;
		    	}
		    	  
		    	ScanDatabase droidDB = getDroidDB();
		    	  
				// Unlike the convert looper, this thread also stops when no database can be
				// opened.
				if (!looperReady || getActivity() == null || droidDB == null)
					return;
				
				PathConfig cfg = Angles.initPaths(getActivity());
				Message omsg;
		            
		        switch (msg.what)
		        {

		        case 7:
		        case 70:
		        	
		        	// Every long job is bracketed by sendProgress(1) and sendProgress(-1), so
		        	// listeners can keep a running count of busy jobs.
		        	sendProgress(1);
		        	@SuppressWarnings("unchecked") ArrayList <ScanEntry> entries = (ArrayList<ScanEntry>) msg.obj;
		        	processItems(entries, cfg);
		        	notifyGalleryChanged();
		        	
		        	sendProgress (-1);

		        	// The batch's completion is always answered with what 7, even when the request
		        	// came as 70.
		        	omsg = Message.obtain();
		        	omsg.what = 7;
		        	omsg.obj = null;
		        	try {
						msg.replyTo.send (omsg);
					} catch (RemoteException re) {
						return;
					}
		        	
		        	break;

		        case 71:
		        	// Stored in a static field and read by later processItems calls, which use it
		        	// only when Angles.isUsableName accepts it.
		        	pendingGroupName = (String) msg.obj;
		        	break;

		        case 3:
		        	
		        	sendProgress (1);
		        	ArrayList list = (ArrayList) (msg.obj);
		        	// Cases 3 and 4 differ only in the boolean flag passed to Angles.deleteImages.
		        	Angles.deleteImages(list, false, cfg, droidDB, getActivity());
		        	notifyGalleryChanged();
		        	sendProgress (-1);
		 
		        	break;
		        	
		        case 4:
		        	
		        	sendProgress (1);
		        	ArrayList xlist = (ArrayList) (msg.obj);
		        	Angles.deleteImages(xlist, true, cfg, droidDB, getActivity());
		        	notifyGalleryChanged();
		        	sendProgress (-1);
		        	break;

		        case 5:
		        	sendProgress (1);

		        	@SuppressWarnings("unchecked") ArrayList<ScanEntry> moved = (ArrayList<ScanEntry>) (msg.obj);
		        	
		    		SQLiteDatabase db = null;
		    		try{ db = droidDB.helper.getWritableDatabase(); } catch (Exception oops) {}

		    		// rowKey is reused for every entry. A row matches on both its _data URI and
		    		// datetaken equal to the entry's dateModified, and original_uri becomes
		    		// name::order; for example, a name of receipts with order 3 gives receipts::3.
		    		String [] rowKey = new String [2];
		    		
		        	if (db != null && moved != null)
		    		{
		        		for (ScanEntry item : moved)
		        		{
		        			if (item.uri == null)
		        				continue;
		        			rowKey[0] = item.uri.toString();
		        			rowKey[1] = Long.toString (item.dateModified);
		        			ContentValues cv = new ContentValues(1);
		        			String where = "_data = ? AND datetaken = " + rowKey[1];
		    				cv.put ("original_uri", item.name + "::" + item.order);
		    				db.update ("solveto", cv, where, new String[] {rowKey[0]} );
		    				
		        		}
		    		}		
		    		notifyGalleryChanged();
		        	sendProgress (-1);
		        	break;

		        case 6:
		        	sendProgress (1);

		    		db = null;

		        	String [] names = (String[]) msg.obj;
		        	try{ db = droidDB.helper.getWritableDatabase(); } catch (Exception oops) {}
		        	
		        	// names[0] is the current original_uri value to match and names[1]
		        	// is its replacement, so at least two elements are required.
		        	if (db != null && names != null && names.length >=2)
		    		{
		        		String where = "original_uri = ?";
		    			ContentValues cv = new ContentValues(1);
		    			cv.put ("original_uri", names[1]);
		    			db.update ("solveto", cv, where, new String[] {String.valueOf(names[0])} );
		    			
		    		}
		        	notifyGalleryChanged();

		        	sendProgress (-1);
		        	break;

		        case 8:
		        	sendProgress (1);

		    		db = null;
		    		
		        	// Same update as case 5, with the same name::order format.
		        	@SuppressWarnings("unchecked") ArrayList<ScanEntry> renamed = (ArrayList<ScanEntry>) (msg.obj);
		        	try{ db = droidDB.helper.getWritableDatabase(); } catch (Exception oops) {}
		        	
		        	

		    		rowKey = new String [2];
		    		
		        	if (db != null && renamed != null)
		    		{
		        		for (ScanEntry item : renamed)
		        		{
		        			if (item.uri == null)
		        				continue;
		        			rowKey[0] = item.uri.toString();
		        			rowKey[1] = Long.toString (item.dateModified);
		        			ContentValues cv = new ContentValues(1);
		        			String where = "_data = ? AND datetaken = " + rowKey[1];
		    				cv.put ("original_uri", item.name + "::" + item.order);
		    				db.update ("solveto", cv, where, new String[] {rowKey[0]} );
		    				
		        		}
		    		}
		        	notifyGalleryChanged();
		        	
		        	sendProgress (-1);
		        	break;

		        	
		        case 9:
		        	// The activity is finished even when the list is empty or null, so this
		        	// message doubles as an exit request.
		        	ArrayList strays =  (ArrayList) (msg.obj);
		        	if (strays != null && strays.size() > 0)
		        	{
		        		sendProgress (1);
		        		Angles.deleteImages (strays, true, cfg, droidDB, getActivity());
		        		notifyGalleryChanged();
					sendProgress (-1);
		        	}
  	
		        	Activity act = getActivity();
		        	if (act != null)
		        		act.finish();
		        	break;

		        case 10:
		        	
		        	// The arguments are the code to forward to the convert looper when no
		        	// thumbnail is stored, then the success code to reply with.
		        	loadThumbnail ((ImageRecord) msg.obj, msg, 0, 10);
		        		
					break;
					
		        case 11:
		        	loadThumbnail ((ImageRecord) msg.obj, msg, 1, 11);
		        	break;
		        	
		        case 100:
		        	LoadRequest request = (LoadRequest) msg.obj;
		        	sendProgress (1);
		        	// The sendProgress(-1) call runs on every return path from loadBitmap, because
		        	// none of them throws out of it.
		        	loadBitmap (request.path, request.inSampleSize, msg.replyTo);

		        	sendProgress (-1);
		        	break;
		        	
		        	
				case 200:
					Intent ndata = (Intent) msg.obj;
					
					// Without the prefixed name, the file becomes solveto-scan- plus the formatted
					// date and time. With it, the name gets an underscore and the millisecond
					// field padded by SSSS to four digits, for example 7 ms as 0007. Either way
					// .jpg is added.
					StringBuilder sb = new StringBuilder();
					String name = ndata.getStringExtra ("com.teltator.android.solveto.todoName");
					Date now = new Date();
					
					if (name == null || !name.startsWith ("solveto-scan-"))
					{
						sb.append ("solveto-scan-").append (new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format (now));
					}
					else
					{
						sb.append (name).append ("_").append (new SimpleDateFormat("SSSS").format(now));
					}
					sb.append (".jpg");
					
					Angles.deleteImageById(droidDB, ndata.getIntExtra ("com.teltator.android.solveto.todoId", 0));

					Uri nuri = Uri.fromFile (new File (cfg.solveToDir, sb.toString()));
					if (nuri == null)
					{
						break;
					}
					
					// Registers the new file as a category 3 row with the date, extra text and
					// location from the intent; the location values default to 0 when missing.
					droidDB.insertImageWithCategory (nuri, ndata.getLongExtra ("com.teltator.android.solveto.todoDate", 0),
							sb.toString(), ndata.getStringExtra ("com.teltator.android.solveto.todoExtra"),
							ndata.getDoubleExtra ("com.teltator.android.solveto.todoLatitude", 0),
							ndata.getDoubleExtra ("com.teltator.android.solveto.todoLongitude", 0), null, 3);
					
					
					// The same intent goes back to the caller with the target URI added, so the
					// caller can write the image to that path.
					ndata.putExtra ("com.teltator.android.solveto.scanUri", nuri.toString());
					
					notifyGalleryChanged();
					
					omsg = Message.obtain();
					omsg.what = 200;
					omsg.obj = ndata;
					try {
						msg.replyTo.send (omsg);
					} catch (RemoteException e) {}
					break;
					
					
		        case 201:
		        	sendProgress (1);
		        	Intent param_intent = (Intent) msg.obj;

		        	Uri pdf_file = createPdf (param_intent);
		        	Message ret_msg = Message.obtain();
		        	ret_msg.what = 201;
		        	ret_msg.obj = pdf_file;
		        	
		        	try {
						msg.replyTo.send(ret_msg);
					} catch (RemoteException re) {}
		        	sendProgress (-1);
		        	break;
	
		        	
		        case 202:
		        	
		        	sendProgress (1);
		        	Intent param_intent_jpg_archive = (Intent) msg.obj;
		        	// Taken once, as in processItems: the archive goes on after onDetach.
		        	Activity archiveAct = getActivity();

		        	// Old files are trimmed before a new archive is written into documentsDir.
		        	PathConfig archiveCfg = Angles.initPaths (archiveAct);
		        	Angles.trimOldFiles(archiveAct);
		        	
		        	String parray [] = param_intent_jpg_archive.getStringArrayExtra ("com.teltator.android.solveto.jpegUris");
		        	Uri uparray [] = new Uri [parray.length];
		        	
		        	for (int i = 0; i < parray.length; i++)
		        	{
		        		uparray [i] = Uri.parse (parray [i]);
		        	}
		        	
		        	Uri zifile = null;
		        	String zfilepath = null;
		        	InputStream iss;
		        	ZipOutputStream zos;
		        	byte buffer[] = new byte[1024];
		        	int len;
		        	
		        	try {
		        		zfilepath = archiveCfg.documentsDir.getAbsolutePath() + "/" + buildGroupName(param_intent_jpg_archive) + ".zip";
		        		zos = new ZipOutputStream (new FileOutputStream (zfilepath));
					} catch (Exception e) {
						zos = null;
					}
		        	
		        	if (zos != null){
		        		
			        	// Each image is copied in 1024-byte chunks into an entry named by
			        	// Helpers.fileName. Images without a name are skipped, and an IOException
			        	// abandons only the current image before the loop moves on.
			        	for (Uri singleImage : uparray)
			        	{
			        		String entryName = Helpers.fileName(singleImage, archiveAct, archiveCfg);
			        		if (entryName != null && singleImage != null)
			        		{
				        		iss = null;
				        		try {
									zos.putNextEntry (new ZipEntry (entryName));
									iss = archiveAct.getContentResolver().openInputStream (singleImage);
									while ((len = iss.read (buffer, 0, buffer.length)) > 0)
									{
										zos.write (buffer, 0, len);
									}
									zos.closeEntry();
									iss.close();
								} catch (IOException e) {
									try {
										if (iss != null)
											iss.close();
									} catch (IOException e2) {}
								}
			        		}
			        	}
			        	
			        	try {
							zos.close();
							// Closing the stream finishes the zip's central directory. On an
							// IOException the reply carries null instead of a URI.
							zifile = Helpers.shareableUri(Uri.fromFile (new File (zfilepath)), archiveAct, archiveCfg);
						} catch (IOException e) {
							zifile = null;
						}
			        }
		        	
		        	ret_msg = Message.obtain();
		        	ret_msg.what = 202;
		        	ret_msg.obj = zifile;
		        	
		        	try {
						msg.replyTo.send(ret_msg);
					} catch (RemoteException re) {}
		        	sendProgress (-1);
		        	break;
		        
		        	
		        case 103:
		        	synchronized (bitmapCache)
					{
						// trimToSize(-1) evicts every entry, since no size can be at or below -1.
						if (bitmapCache != null)
		        			bitmapCache.trimToSize (-1);
					}
		        	break;
		        	
		        case 203:
		        	Angles.deleteImageById (droidDB, (Integer) msg.obj);
		        	notifyGalleryChanged();
		        	// categoryOneCount was refreshed by notifyGalleryChanged just above, so this
		        	// checks the count left after the delete.
		        	if (categoryOneCount == 0)
		        		startWakeConvert();
		        	break;

		        default:
		        }
		      }
		    };
		    
		    Looper.loop ();
		    
		}
	}
	
	/**
	 * Both threads are created with the fragment and started in onCreate. Because the instance is
	 * retained, onCreate runs once for it, and a second start() on either thread would throw.
	 */
	public final ScanLooperThread scanLooper = new ScanLooperThread();
	public final ConvertLooperThread convertLooper = new ConvertLooperThread();
	/**
	 * Guards cachedBitmap and cachedUri, the single-slot cache of a full-size bitmap filled by
	 * loadBitmap.
	 */
	public final Object bitmapLock = new Object();
	/**
	 * Holds at most 12 decoded thumbnails, since the default sizeOf counts each entry as 1. Every
	 * put shown here synchronizes on the cache itself.
	 */
	public final LruCache <ImageRecord, Bitmap> bitmapCache = new LruCache <ImageRecord, Bitmap> (12)
			{};
	public Bitmap cachedBitmap = null;
	public Uri cachedUri = null;
	
	public final HashSet <ImageRecord> inProgress = new HashSet <ImageRecord> ();
	public boolean looperReady = false;
	public ScanDatabase droidDb;
	public boolean looperQuitting = false;
	/**
	 * Static, so it counts live instances across activity recreation. It is only logged and never
	 * used as a guard.
	 */
	public static int instanceCount = 0;
	/**
	 * Refreshed by updateCategoryCount; case 203 starts WakeConvertServiceActivity only when it is
	 * 0.
	 */
	public static int categoryOneCount=0;
	public static String pendingGroupName=null;
	

	
	
	/**
	 * Checks at most 128 rows of categories 0 and 1 and deletes those whose file no longer exists.
	 * It returns false when there is no activity or no external storage, and true otherwise, even
	 * when no database could be opened.
	 */
	public boolean removeMissingEntries()
	{
		final String projection[] = new String [] {"_id", "_data"};
		final String selection = "image_category IN (0, 1) ";
		Uri resultPaths [] = null;
		FragmentActivity act = getActivity();
		if (act == null)
			return false;
		PathConfig cfg = Angles.initPaths(getActivity());
		ArrayList <Uri> toDelete = new ArrayList <Uri> ();
		
		if (!cfg.usingExternalStorage)
			return false;
		
		Cursor cursor;
		String sortOrder;
		ScanDatabase droidDB = getDroidDB();
		
		if (droidDB == null)
			return true;
		
		// The LIMIT is added through the sort order string because query takes no separate limit.
		sortOrder = "_data DESC  LIMIT 128";
		cursor = droidDB.query (projection, selection, sortOrder);
		while (cursor != null && cursor.moveToNext())
		{
			Uri image_path = Uri.parse (cursor.getString (cursor.getColumnIndex ("_data")));
			if (image_path == null)
			{
				continue;
			}
			int image_cat = Helpers.uriKind (image_path, cfg);
			boolean found = true;
			// only these categories are checked for a missing file; others are kept
			switch (image_cat)
			{
			case 0:
				BitmapFactory.Options opts = Angles.getImageBounds(image_path, getActivity());
				
				if (opts == null || opts.outWidth <= 0 || opts.outHeight <= 0)
				{
					found = false;
					break;
				}
				
				break;
				
			case 5:
				// A file of kind 5 counts as found only if a file with the same last path segment
				// exists in solveToDir; kind 4 is checked against importedDir the same way.
				found = new File (cfg.solveToDir, image_path.getLastPathSegment()).exists(); 
				break;
				
			case 4:
				found = new File (cfg.importedDir, image_path.getLastPathSegment()).exists();
				break;
				
			
			}
			
			if (!found)
				toDelete.add (image_path);
		}
		
		if (cursor != null)
			cursor.close();
		
		if (toDelete.size() > 0)
		{
			resultPaths = toDelete.toArray(new Uri [0]);
			String strPaths = "";
			String nextComma = "";
			
			for (Uri res : resultPaths)
			{
				// Single quotes are doubled to keep each path a valid SQL literal; for example,
				// it's becomes 'it''s'. The paths are joined with commas into one IN list.
				strPaths += nextComma + "'" + res.toString().replace("'", "''") + "'";
				nextComma = ",";
			}
			String where = "_data IN (" + strPaths 
					+ ") AND image_category IN (0, 1)";
			
			String statement = "delete from solveto where " + where;
			droidDB.execute (statement);
			notifyGalleryChanged();
		}
		return true;
	}
	
	/**
	 * Sets categoryOneCount from Angles.countCameraImages; the query that follows only opens and
	 * closes a cursor.
	 */
	public void updateCategoryCount()
	{
		ScanDatabase droidDB = getDroidDB();

		if (droidDB != null)
		{
			categoryOneCount = Angles.countCameraImages(droidDB);
			
			Cursor cc = droidDB.query (new String[] {"_id"}, 
					"image_category = 1", 
					"_id DESC");
			
			if (cc != null)
			{
				cc.getCount(); 
				cc.close();
			}
		}
	}	
	
	@Override
	public void onDestroy() {
		Angles.doNothingPair ("DS", "looper on destroy");
		
		// The flags change before -1 is posted, so each handler takes its quit branch for that
		// message. Work already running finishes first, and the scan looper then joins the convert
		// thread and closes the database.
		synchronized (scanLooper)
		{
			looperReady = false;
			looperQuitting = true;
			
			Message msg = scanLooper.handler.obtainMessage();
			msg.what = -1;
			msg.obj = null;
			scanLooper.handler.sendMessage(msg);
		}
		
		synchronized (convertLooper)
		{
			Message msg = convertLooper.handler.obtainMessage();
			msg.what = -1;
			msg.obj = null;
			convertLooper.handler.sendMessage(msg);
		}
		
		synchronized (bitmapCache){
			if (bitmapCache != null)
				bitmapCache.trimToSize (-1);
		}
		
		// The single cached bitmap is recycled here, so any copy a caller got from getCachedBitmap
		// is unusable after onDestroy.
		synchronized (bitmapLock){
			if (cachedBitmap != null)
			{
				cachedBitmap.recycle();
				cachedBitmap = null;
				cachedUri = null;
			}
		}
		instanceCount--;

		super.onDestroy();
	}
	
	
	
	
	
	
	/**
	 * Returns the cached bitmap only when uri equals cachedUri and a bitmap is present; every
	 * other combination gives null.
	 */
	public Bitmap getCachedBitmap(Uri uri){
		synchronized (bitmapLock){

			if (uri == null)
				return null;
			if (uri.equals(cachedUri) && cachedBitmap != null)
				return cachedBitmap;
			if (uri.equals(cachedUri) && cachedBitmap == null)
				return null;
			if (!uri.equals(cachedUri) && cachedBitmap == null)
				return null;
			if (!uri.equals(cachedUri) && cachedBitmap != null)
				return null;
		}
		return null;
		
	}
	
	public Bitmap getBitmapFromCache (ImageRecord record)
	{
		if (bitmapCache == null || record == null)
			return null;
		return bitmapCache.get (record);
	}
	
	public Uri createPdf (Intent intent)
	{
		PdfWriter.ConvertParams param = PdfWriter.ConvertParams.fromIntent (intent);
		Uri pdf_file = null;
		// Taken once, as in processItems: the document goes on after onDetach.
		FragmentActivity act = getActivity();
		
		if (param.jpegUris == null || param.jpegUris.length == 0)
		{
			return null;
		}

		PathConfig cfg = Angles.initPaths (act);
		Angles.trimOldFiles(act);
		
		if (param.pageSize == null)
			param.pageSize = "LETTER";
		String pdf_path = cfg.documentsDir.getAbsolutePath() + "/" +
				buildGroupName(intent) + ".pdf";
		
		param.outputPath = pdf_path;
		pdf_file = PdfWriter.createPdf (act, param);
		return Helpers.shareableUri (pdf_file, act, cfg);
	}
	
	public void notifyGalleryChanged(){
		updateCategoryCount();
		FragmentManager fm = getFragmentManager();
		if (fm != null)
		{
			ScanGalleryFragment sgf = (ScanGalleryFragment) fm.findFragmentByTag ("gallery fragment");
			if (sgf != null)
				sgf.contentHasChanged();
		}
	}
	
	public void sendProgress (int delta)
	{
		Intent progress_intent = new Intent ("com.teltator.android.solveto.progress");
		progress_intent.putExtra ("progress", delta);

		FragmentActivity act = getActivity();
		if (act != null)
		{
			LocalBroadcastManager.getInstance(act).sendBroadcast(progress_intent);
		}
	}
	
	

	
	/**
	 * Replacing a different URI recycles the old bitmap, so a bitmap from an earlier
	 * getCachedBitmap call must not be used after another URI is cached. Caching the same URI
	 * again keeps the existing bitmap and ignores bmp.
	 */
	public final void cacheBitmap (Uri uri, Bitmap bmp)
	{
		synchronized (bitmapLock){
			if (uri == null)
				return;
			
			if (uri.equals (cachedUri) && cachedBitmap == null)
			{
				cachedBitmap = bmp;
				return;
			}
			
			if (uri.equals (cachedUri) && cachedBitmap != null)
			{
				return;
			}
			
			if (!uri.equals (cachedUri) && cachedBitmap == null)
			{
				cachedUri = uri;
				cachedBitmap = bmp;
				return;
			}
			
			if (!uri.equals (cachedUri) && cachedBitmap != null)
			{
				cachedUri = uri;
				cachedBitmap.recycle();
				cachedBitmap = bmp;
				return;
			}
		}
	}
	
	
  /**
   * With a stored thumbnail, this decodes it into bitmapCache and replies with success. Without
   * one, it forwards the failed code to the convert looper and sends no reply now, since the
   * convert looper later posts success back here and the load reruns. A decode failure also ends
   * without any reply.
   */
  public void loadThumbnail (ImageRecord record, Message msg,
		  int failed, int success)
  {
	  if (record == null || record.uri == null)
		{
			return;
		}
	  
	  	ScanDatabase droidDB = getDroidDB();
		if (droidDB == null || getActivity() == null)
		{
			return;
		}

	  	
	  	boolean good = true;
		
		if (bitmapCache == null || bitmapCache.get (record) == null)
		{
			byte [] bytes = droidDB.getThumbnail (record);
			Bitmap convertedBitmap = null;
			
			if ((bytes == null))
			{
				// no stored thumbnail yet: ask the convert looper to build one
				Handler convertHandler = this.convertLooper.getHandler();
				if (convertHandler != null)
				{
					Message omsg = convertHandler.obtainMessage();
					omsg.replyTo = msg.replyTo;
					omsg.what = failed;
					omsg.obj = record;
					convertHandler.sendMessage (omsg);
				}
				good = false;
			}
			else
			{
				BitmapFactory.Options bopt = new BitmapFactory.Options();
		    // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory for each cached
		    // thumbnail.
		    bopt.inPreferredConfig = Bitmap.Config.RGB_565;
		    bopt.inScaled = false;
				
				try{ convertedBitmap = BitmapFactory.decodeByteArray (bytes, 0, bytes.length, bopt); } catch (Throwable err) {}
				
				if ((convertedBitmap == null || bitmapCache == null))
					good = false;
				else
				{
					synchronized (bitmapCache)
					{
						bitmapCache.put (record, convertedBitmap);
					}
				}
			}
		}
			
		if (good)
		{
			Message nmsg = Message.obtain();
			nmsg.what = success;
			nmsg.obj = record;
			try {
				 msg.replyTo.send (nmsg);
			} catch (RemoteException re) {}
				
		}  
  }
	  
	  /**
	   * Does nothing when replyTo is null, and a failed send is ignored.
	   */
	  public void replyWith (Object replyObj, int replyCode, Messenger replyTo){
		  Message rm = Message.obtain ();
		  if (rm == null || replyTo == null)
			  return;

		  rm.obj = replyObj;
		  rm.what = replyCode;
		  try {
			  replyTo.send (rm);
			  } catch (RemoteException e)
		  {}
	  }

	  /**
	   * Reply codes: 100 with a message string for a file error, 102 for a decode failure, and 101
	   * on success. The 101 reply carries the bitmap when it was already cached, or null after a
	   * fresh decode, in which case the receiver reads it through getCachedBitmap.
	   */
	  public void loadBitmap (String drawPath, int inSampleSize,  Messenger replyTo)
	  {
		  Uri uri = Uri.parse (drawPath);
		  
		  if (uri == null)
		  {
			  replyWith ("Exiting because of a file error (004).", 100, replyTo);
			  return;
		  }
		  
		  Bitmap cachedBmp = getCachedBitmap(uri);

		  if (cachedBmp != null)
		  {
			  replyWith (cachedBmp, 101, replyTo);
			  return;
		  }

			
		  InputStream istream = null;
		  int total = 0;

		  
		  try {
			  istream = new BufferedInputStream (getActivity().getContentResolver().openInputStream(uri));
		  }
		  catch (Exception oops) {}
		  
		  if (istream == null)
		  {
			  replyWith ("Exiting because of a file error (004).", 100, replyTo);
			  return;
		  }
		  Bitmap scaled = null;
		  Cursor cursor = null;
		  try {
			  cursor = getActivity().getContentResolver().query (uri, new String [] {OpenableColumns.SIZE}, null, null, null);
		  }
		  catch (Exception ebbre) {}
		  
		  if (cursor != null && cursor.moveToFirst())
		  {
			  // The size is only checked for zero: a file with no reported size through
			  // OpenableColumns or Angles.getStreamSize is refused as a file error.
			  int filesize = (int) cursor.getLong (cursor.getColumnIndex (OpenableColumns.SIZE));
			  cursor.close();
			  total = filesize;
		  }
		  else if (cursor != null)
			  cursor.close();
		  
		  if (total == 0)
			  total = (int) Angles.getStreamSize(uri, getActivity());
		  
		  if (total == 0)
		  {
			  try {
				  istream.close();
			  } catch (IOException e) {}
			  replyWith ("Exiting because of a file error (004).", 100, replyTo);
			  return;
		  }
		  

			BitmapFactory.Options options = new BitmapFactory.Options();
			// For example, an inSampleSize of 4 decodes a quarter of each dimension, giving 1/16
			// of the pixels.
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			
			options.inScaled = false;
		  options.inPreferredConfig = Bitmap.Config.RGB_565;
		  
			
			try {
				scaled = BitmapFactory.decodeStream (istream, null, options);
			} catch (Throwable ferror)
			{
				if (null != scaled)
				{
					scaled.recycle();
					scaled = null;
				}
			}
			
			try {
				istream.close();
			} catch (IOException e) {}
			
	
			if (scaled == null)
			{
				replyWith ("Exiting because of a low memory error (001).", 102, replyTo);
				return;
			}
			
			cacheBitmap (uri, scaled);
			Angles.doNothingPair("DS", new StringBuilder().append(getCachedBitmap(uri) == null ? "BAD put bitmap, uri = " : "OK put bitmap, uri = ").append(uri).toString());
			
			replyWith (null, 101, replyTo);
	  }
	  
	  /**
	   * Walks the list from last to first. Each added image is named timestamp_i, where i is its
	   * index in the list, and all images in one call share one group name.
	   */
	  public void processItems (ArrayList<ScanEntry> items, PathConfig cfg)
		{
			Uri uri = null;
			// Taken once: a batch running at onDestroy goes on after onDetach, when getActivity()
			// gives null.
			FragmentActivity act = getActivity();
			String timestamp = Angles.getTimestampName();
			String groupName = null;

			if (Angles.isUsableName (pendingGroupName))
				groupName = pendingGroupName;
			else
				groupName = Angles.getNewFolderName (act);
						
			for (int i = items.size() - 1; i >= 0; i--)
			{
				ScanEntry item = items.get (i);
				uri = item.uri;
				
				if (uri == null)
					continue;
				
				String cname;
				int category = Helpers.uriKind (uri, cfg);
				

				switch (category)
				{
				
				case 0:
					cname = Angles.getDisplayName(act, uri);
					
					// Gallery images already named with the scan prefix are imported as scans, not
					// added as new images.
					if (cname != null && cname.startsWith ("solveto-scan-"))
					{
						Angles.importImage (act, uri, groupName, cfg, getDroidDB());
						continue;
					}
					
					Angles.addImageFromUri (act, uri, timestamp + "_" + i, groupName, getDroidDB());
					break;
					
				case 5:
					Angles.importImage (act, uri, groupName, cfg, getDroidDB());
					break;
					
				default: break;

				}
			}
		}

	  /**
	   * Spaces become underscores and the timestamp is appended; for example, a group of Tax forms
	   * becomes Tax_forms followed by the timestamp. With no groupinfo extra, the timestamp alone
	   * is used.
	   */
	  public String buildGroupName (Intent param_intent)
	  {
		String groupName = null;
		groupName = param_intent.getStringExtra ("com.teltator.android.solveto.groupinfo");
		String timestamp = Angles.getTimestampName();
		
		if (groupName != null)
		{
			groupName = groupName.replaceAll (" ", "_");
			groupName = groupName + timestamp;
		}
		else
		{
			groupName = timestamp;
		}
		return groupName;
	  }
	  
	  /**
	   * A missing activity is ignored.
	   */
	  public void startWakeConvert() {
	    try {
	      Intent intent = new Intent(getActivity(), WakeConvertServiceActivity.class);
	      startActivity(intent);
	    } catch (ActivityNotFoundException e) {

	    }
	  }
	  
	public void runHousekeeping() {
	  }
	
	

	

	
	public static class LoadRequest
	{
		public String path;
		public int inSampleSize;
	}
	
	/**
	 * Opens the database on first use on whichever thread calls first. It returns null only when
	 * none is open and no activity is attached.
	 */
	public ScanDatabase getDroidDB()
	{
		FragmentActivity act = getActivity();
	
		if (droidDb == null && act != null)
			droidDb = new ScanDatabase (act);
		
		return droidDb;
	  }
	

	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Angles.doNothingPair("DS", new StringBuilder().append("looper on activity created, act = ").append(getActivity()).toString());

		// Handlers start processing only from here on; messages that arrive earlier are dropped.
		synchronized (scanLooper) {
				looperReady = true;
		}
		
		synchronized (convertLooper) {
			;
		}
		
		((ToolbarCallback)getActivity()).dismiss();
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		// Retaining the instance keeps both threads and their queues alive across activity
		// recreation.
		setRetainInstance (true);
		
		updateCategoryCount();
		
		
		instanceCount++;
		
		if (instanceCount > 1)
			Angles.doNothingPair ("DS", "Looper fragment not singleton");
		else if (instanceCount == 1)
			Angles.doNothingPair ("DS", "Looper fragment is cool, daddy-o");
		
		scanLooper.start();
		convertLooper.start();

	}
	
	@Override
	public void onDetach ()
	{
		synchronized (scanLooper){
			// Handlers drop new messages until onActivityCreated sets the flag again. Because
			// looperQuitting stays false, the threads keep running.
			looperReady = false;
			scanLooper.notify();
		}
		
		synchronized (convertLooper){
			convertLooper.notify();
		}
		
		super.onDetach();
	}
	
	


}
