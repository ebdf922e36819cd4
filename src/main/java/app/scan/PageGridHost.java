/*
 * Shows a batch of scan entries as a grid of selectable thumbnails and sends the chosen batch to a
 * background looper. A loader fills items: the gallery or archive loader, picked by the ARCHIVE
 * argument. rebuildAdapter wraps items in a new adapter and carries selection flags across, and
 * refreshLayout sizes the cells once the grid has been laid out. Cells fetch thumbnails through
 * ThumbnailCallbacksImpl: cache hits are drawn at once, and misses go to the looper, whose replies
 * return through replyMessenger to ImportMessageHandler. onActivityCreated must find the looper
 * fragment before thumbnails load or the import menu is used.
 */
package app.scan;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltator.android.droidscanbase.GridItemView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

public class PageGridHost extends android.support.v4.app.Fragment {

	/**
	 * Set by refreshLayout from the grid width: from 1 up to 6, one more for each width step
	 * reached.
	 */
	public int mColumnCount;
	public GridView mGridView;
	
	// thumbnail pull/cache/display
	public GridCell thumbnailCallbacks;
	/**
	 * One shared instance is handed to every cell through getLayoutParams. refreshLayout rewrites
	 * its width and height in place, so the 1 by 1 size holds only until the first layout.
	 */
	public final AbsListView.LayoutParams cellLayoutParams = new AbsListView.LayoutParams(1, 1);
	/**
	 * Returned by getView when there is no activity or no entry at a position.
	 */
	public ImageView placeholderImage;
	public android.support.v4.content.AsyncTaskLoader<HashMap<Integer, ScanEntry>> galleryLoader;
	
	// dims
	public int itemHeight;
	public int itemWidth;
	
	public Angles.PathConfig settings;
	public LayoutInflater inflater;

	// the current batch
	public HashMap<Integer,ScanEntry> items;
	
	// listeners
	public ItemClickListener itemClickListener;
	public ItemLongClickListener itemLongClickListener;
	public ImportMessageHandler messageHandler;
	public Messenger replyMessenger;

	public Paint strokePaint;
	
	public FrameLayout rootLayout;
	/**
	 * Set when a load finishes while the fragment is not resumed; onResume then rebuilds and lays
	 * out the grid and clears the flag.
	 */
	public boolean pendingReload;

	public GalleryAdapter adapter;
	
	// action bar
	public LinearLayout actionBarView;

	// misc
	public int scrollPosition;
	public String statusMessage = "";

	/**
	 * Looked up by tag in onActivityCreated; its scanLooper handler receives thumbnail requests
	 * and import batches.
	 */
	public ScanLooperFragment looperFragment;

	/**
	 * Static, so one snackbar and its text are shared by every instance of the fragment.
	 */
	public static class SnackbarHolder {
        public static Snackbar snackbar; // only have one open at a time
        public static String snackbarMessage;
        
        /**
         * Returns true only when a snackbar was showing and got dismissed. The stored text is
         * cleared then, so the next help request opens a new snackbar.
         */
        public static boolean dismissSnackbar() {
        	if ( null != snackbar && snackbar.isShown() ) {
                snackbar.dismiss();
                snackbarMessage = null;
                return true;
            }
        	return false;
        }
    }
	
	/*
	 * 
	 * Adapter
	 * 
	 */
	public class GalleryAdapter extends BaseAdapter {

		/**
		 * Keyed by grid position, since getView and the click listeners look entries up by
		 * position.
		 */
		public final HashMap<Integer,ScanEntry> items;

		public GalleryAdapter(HashMap<Integer, ScanEntry> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return null == items ? 0 : items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View recycledView, ViewGroup viewGroup) {
		
			// Without an activity, or with no entry at this position, the placeholder image is
			// returned instead of a cell.
			final android.support.v4.app.FragmentActivity activity = getActivity();
			GridItemView view = null;
			if ( null != activity ) {
				final ScanEntry item = items.get(position);
				if ( item != null ) {
					String text = item.title;
					if ( null != recycledView ) {
						view = (GridItemView)recycledView;
						// A recycled cell that is not ready has its image cleared and is replaced
						// by a fresh inflation rather than rebound.
						if ( !view.isReady() ) {
							view.clearImage();
							view = (GridItemView)inflater.inflate(LayoutIds.griditem, null);
						}
					} else {
						view = (GridItemView)inflater.inflate(LayoutIds.griditem, null);
					}
					// Binding hands over the thumbnail callbacks, through which the cell later
					// asks for its bitmap.
					view.bind(thumbnailCallbacks, text, position, item.uri, item.dateAdded, item.quality, item.rowId);
					view.setSelected(item.selected);
				}
			}
			return ( null == view ) ? placeholderImage : view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return null == items || items.size() == 0;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}
		
		/*
		 *  build a map for refreshing the adapter
		 */
		public HashMap<Integer,Boolean> getSelectionMap() {
			// Keyed by rowId rather than position, so rebuildAdapter matches the new entries by
			// rowId.
			HashMap<Integer,Boolean> map = new HashMap<Integer,Boolean>();
			if ( items == null ) {
				return map;
			}
			for ( ScanEntry item : items.values() ) {
				map.put(item.rowId, item.selected);
			}
			return map;
		}
	}
	
	/*
	 * called by loader when we have new data
	 */
	public class GalleryLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks {

		@Override
		public android.support.v4.content.Loader<HashMap<Integer, ScanEntry>> onCreateLoader(int arg0, Bundle arg1) {
			// The gallery loader reads from settings.contentUri; the archive callbacks below build
			// a FileListLoader over settings instead.
			galleryLoader = new GalleryLoader(getActivity(), settings.contentUri);
			return galleryLoader;
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader arg0) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(android.support.v4.content.Loader arg0, Object returned) {
			// done loading, populate grid
			items = (HashMap<Integer,ScanEntry>)returned;
			// Rebuilding is deferred while not resumed; onResume picks up pendingReload.
			if ( isResumed() ) {
				rebuildAdapter();
				refreshLayout();
			} else {
				pendingReload = true;
			}
		}
	}
	public class ArchiveLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks {

		@Override
		public android.support.v4.content.Loader<HashMap<Integer, ScanEntry>> onCreateLoader(int arg0, Bundle arg1) {
			galleryLoader = new FileListLoader(getActivity(), settings);
			return galleryLoader;
		}

		@Override
		public void onLoaderReset(android.support.v4.content.Loader arg0) {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(android.support.v4.content.Loader arg0, Object returned) {
			// done loading, populate grid
			items = (HashMap<Integer,ScanEntry>)returned;
			if ( isResumed() ) {
				rebuildAdapter();
				refreshLayout();
			} else {
				pendingReload = true;
			}
		}
	}
	
	/*
	 * thumbnail callbacks, passed in to item views
	 */
	public class ThumbnailCallbacksImpl implements GridCell {

		@Override
		public void loadThumbnail(GridItemView view) {
			// callback used by GridItemView
			ImageRecord record = new ImageRecord();
			record.uri = view.uri;
			record.imageId = view.itemId;
			Bitmap bitmap;
			synchronized (looperFragment) {
				ScanLooperFragment looperRef = looperFragment;
				if ( null == looperRef ) {
					return;
				}
				// On a cache hit the bitmap is applied at once, under the view's lock.
				bitmap = looperRef.getBitmapFromCache(record);
			}
			if ( null != bitmap ) {
				synchronized (view) {
					view.setNewBitmap(bitmap);
					view.applyLoadedBitmap(null,  view.type);
				}
			} else {
				// not cached, ask the looper to load it
				Handler handler = looperFragment.scanLooper.getHandler();
				Message msg = handler.obtainMessage();
				// Code 10 for a nonzero view type, 11 otherwise. The reply comes back through
				// replyMessenger to ImportMessageHandler, which matches it to a visible cell.
				msg.what = ( view.type != 0 ) ? 10 : 11;
				msg.obj = record;
				msg.replyTo = replyMessenger;
				handler.sendMessage(msg);
			}
		}

		@Override
		public AbsListView.LayoutParams getLayoutParams() {
			return cellLayoutParams;
		}

		@Override
		public float getDensity() {
			return settings.density;
		}
	}
	
	public static class ImportMessageHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep the fragment alive; once it has been
         * collected, messages are dropped.
         */
        public WeakReference<PageGridHost> fragmentRef;
        
        public ImportMessageHandler(PageGridHost fragment) {
            super();
            fragmentRef = new WeakReference<PageGridHost>(fragment);
        }
		
        @Override
        public void handleMessage(Message msg) {
        	PageGridHost fragment = fragmentRef.get();
     	    if (fragment == null) {
     	        return;
     	    } else if ( 7 == msg.what ) {
				// Code 7 is passed on to the hosting activity as a result with code 7 and result
				// code 0.
				ToolbarCallback uiref = (ToolbarCallback)fragment.getFragmentParent();
				if ( uiref != null ) {
					uiref.onFragmentResult(7, 0, null);
				}
    		} else if (10 == msg.what || 11 == msg.what) {
    			// data is in the message now, not stored in the view
    			ImageRecord record = (ImageRecord)msg.obj;
    			if ( null == record || null == record.uri ) {
    				return;
    			}
    			// find the view this thumbnail belongs to
    			int childCount = fragment.mGridView.getChildCount();
    			// Only cells now on screen are searched, and the reply is dropped if none matches
    			// the record. Children that are not GridItemView, such as the placeholder image,
    			// are skipped through the caught cast.
    			GridItemView view = null;
    			for ( int i = 0 ; i < childCount ; i++ ) {
    				try {
    					view = (GridItemView) fragment.mGridView.getChildAt(i);
    				} catch (ClassCastException e) {
    					view = null;
    				}
    				if ( null == view ) {
    					continue;
    				}
    				if ( ImageRecord.matches(record, view) ) {
    					break;
    				}
    				view = null; // search failed, keep loopin
    			}
    			
    			if ( null == view ) {
    				return; // couldn't find record
    			}
    			// A reply flagged selected clears the entry's uri; countSelected and the import
    			// batch both skip entries without a uri.
    			if ( record.selected ) {
    				HashMap<Integer, ScanEntry> items = fragment.adapter.items;
    				ScanEntry entry = items.get(view.position);
    				entry.uri = null; // prevent further collisions
    				return;
    			}
    			
    			// grab the bitmap, again -- this time it should be in cache 
    			Bitmap bitmap;
				synchronized (fragment.looperFragment) {
					ScanLooperFragment looperRef = fragment.looperFragment;
					if ( null == looperRef ) {
						return;
					}
					bitmap = looperRef.getBitmapFromCache(record);
				}
    				
    			// A cache miss here leaves the cell unchanged.
    			if ( null != bitmap ) {
					synchronized (view) {
						view.setNewBitmap(bitmap);
						view.applyLoadedBitmap(null, view.type);
					}
    			}
    		} else {
    			super.handleMessage(msg);
    		}
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false); // don't preserve
		// The handler and messenger are made first, since every looper request carries
		// replyMessenger.
		this.messageHandler = new ImportMessageHandler(this);
		this.replyMessenger = new Messenger(messageHandler);
		this.settings = Angles.initPaths(getActivity());
		this.inflater = LayoutInflater.from(getActivity());
		this.itemClickListener = new ItemClickListener();
		this.itemLongClickListener = new ItemLongClickListener();
		this.thumbnailCallbacks = new ThumbnailCallbacksImpl();
		Angles.updateScreenMetrics(settings, getActivity());
		pendingReload = false;
		
		items = new HashMap<Integer,ScanEntry>(); // temp, get loader to update this
		// Both branches use loader id 1; isArchive picks which loader fills items.
		if ( isArchive() ) {
			android.support.v4.app.LoaderManager loaderCallbackManager = getLoaderManager();
			loaderCallbackManager.initLoader(1, null, new ArchiveLoaderCallbacks());
		} else {
			android.support.v4.app.LoaderManager loaderCallbackManager = getLoaderManager();
			loaderCallbackManager.initLoader(1, null, new GalleryLoaderCallbacks());
		}
		// Without a scan directory no menu is offered, and onCreateView builds no grid.
		if ( settings.solveToDir != null ) {
			setHasOptionsMenu(true);
		}
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		// The layout is inflated only with a scan directory. Otherwise a toast is posted and
		// rootLayout is not assigned here, so refreshLayout and updateSelectionViews guard on
		// mGridView.
		if ( settings.solveToDir != null ) {
			// stroke paint
			this.strokePaint = new Paint();
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStrokeWidth(4f * settings.density);
			strokePaint.setStyle(Paint.Style.STROKE);
			
			this.placeholderImage = new ImageView(getActivity());
			this.placeholderImage.setImageResource(DrawableIds.nothing);
			
			// layout
			this.rootLayout = (FrameLayout)inflater.inflate(LayoutIds.importgridview, viewGroup, false);
			LinearLayout noResultsContainer = (LinearLayout)this.rootLayout.findViewById(ViewIds.listview);
			noResultsContainer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
			
			this.mGridView = (GridView)this.rootLayout.findViewById(ViewIds.gridview);
			
			mGridView.setBackgroundColor(Color.TRANSPARENT);
			mGridView.setCacheColorHint(Color.TRANSPARENT);
			// Kept invisible until refreshLayout has sized the columns.
			mGridView.setVisibility(View.INVISIBLE);
			mGridView.setGravity(Gravity.CENTER_HORIZONTAL);
			mGridView.setStretchMode(GridView.NO_STRETCH);
			mGridView.setOnItemClickListener(itemClickListener);
			mGridView.setOnItemLongClickListener(itemLongClickListener);
			
			// custom actionbar
			this.actionBarView = (LinearLayout)inflater.inflate(LayoutIds.action_custom_import, viewGroup, false);
			
	        // gridview layout callback. for sizing things after we 
	        // get views from our activity inflation
	        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
	        		// The listener removes itself on its first call, so sizing runs once, after
	        		// the grid has a real width and height. Before layout these are zero, and
	        		// cells would be sized from zero.
	        		mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		rebuildAdapter();
	    			refreshLayout();

	        	}
	        });
	       
		    FloatingActionButton fab = (FloatingActionButton)rootLayout.findViewById(ViewIds.fab2);
		    FloatingActionButton fab1 = (FloatingActionButton)rootLayout.findViewById(ViewIds.fab2_1);
		    FloatingActionButton fab2 = (FloatingActionButton)rootLayout.findViewById(ViewIds.fab2_2);
		    fab.hide();
		    fab1.hide();
		    fab2.hide();
		    fab.animate().rotation(0).start();
			
		} else {
			this.statusMessage = "SD card required.  Exiting.";
			messageHandler.post(new ShowToastTask(this, statusMessage));
		}
		return rootLayout;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == ViewIds.menu_turbo_import ) {
			Activity hostRef = getActivity();
			if ( hostRef != null ) {
				// check item selection
				final HashMap<Integer, ScanEntry> items = adapter.items;
				final String spinnerWords = getResources().getString(StringIds.spinner_help_import);
				// Entries without a uri are left out, as in countSelected.
				ArrayList<ScanEntry> batch = new ArrayList<ScanEntry>();
				for ( ScanEntry entry : items.values() ) {
					if ( entry.uri == null  ) {
						continue;
					}
					if ( entry.selected ) {
						batch.add(entry);
					}
				}
				int count = batch.size();
				if (  count == 0 ) {
					
					// display help
					boolean sbOpened = false;
					// With nothing selected the menu item toggles a help snackbar. If the same
					// help text is already showing, it is dismissed; otherwise it is opened.
					if ( null != SnackbarHolder.snackbar && SnackbarHolder.snackbar.isShown() 
							&& spinnerWords.equals( SnackbarHolder.snackbarMessage ) ) {
						sbOpened = false;
					} else {
						SnackbarHolder.snackbarMessage = spinnerWords;
						SnackbarHolder.snackbar = Snackbar.make(rootLayout.findViewById(ViewIds.snackbarholder), SnackbarHolder.snackbarMessage, Snackbar.LENGTH_INDEFINITE);
						View sbView = SnackbarHolder.snackbar.getView();
						a.b.i.a.Helpers.colorSnackbar(sbView, Color.parseColor("#ffffffff"), Color.BLACK);
						SnackbarHolder.snackbar.show();
						sbOpened = true;
					}
											
					// spin some icons
					if ( sbOpened ) {
						// With a one in four chance, visible cells below type 100 flash in turn.
						// Cell i is selected at i × 75 ms and deselected 200 ms later, so cell 4
						// lights at 300 ms and clears at 500 ms.
						final Random rand = new Random();
						float amount = rand.nextFloat();
						if ( amount < 0.25f ) {
							for ( int i = 0 ; i < mGridView.getChildCount() ; i++ ) {
								GridItemView cell = (GridItemView)mGridView.getChildAt(i);
								if ( null == cell || cell.type >= 100 ) {
									continue;
								}
								PageItemSelectRunnable selecter = new PageItemSelectRunnable(PageGridHost.this, cell);
								DeselectRunnable deselecter = new DeselectRunnable(PageGridHost.this, cell);
								final int timeDelta = 75;
								messageHandler.postDelayed(selecter, i * timeDelta);
								messageHandler.postDelayed(deselecter, i * timeDelta + 200);
						   }
						}
					} else {
						SnackbarHolder.dismissSnackbar();
					}
							
			    				
				} else {
					// The batch list was built before this call, so clearing the flags does not
					// empty it.
					setAllItemsSelected(false);
					final Handler looperHandler = looperFragment.scanLooper.getHandler();
					Message msg;
					
					/* send the group filter */
					Bundle params = getArguments();
					// Code 71 with the groupFilter argument is sent on the same handler before the
					// batch, so the looper processes it first.
					if ( null != params ) {
						msg = looperHandler.obtainMessage();
						String groupName = params.getString("groupFilter");
						msg.what = 71;
						msg.obj = groupName;
						msg.replyTo = replyMessenger;
						looperHandler.sendMessage(msg);
					}
					
					/* send the selected batch */
					msg = looperHandler.obtainMessage();
					int what;
					// Code 70 for an archive, 7 for the gallery; replies come back to
					// ImportMessageHandler.
					if ( isArchive() ) {
						what = 70;
					} else {
						what = 7;
					}
					msg.what = what;
					msg.obj = batch;
					msg.replyTo = replyMessenger;
					looperHandler.sendMessage(msg);
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void refreshLayout() {
		
		// Without a scan directory onCreateView inflated no grid, so there is nothing to lay out.
		if ( null == mGridView ) {
			return;
		}
		// make grid, from view dimensions
		mGridView.setVisibility(View.INVISIBLE);
		// Screen metrics are refreshed first because settings.density scales the width steps
		// below.
		Angles.updateScreenMetrics(settings, getActivity());
	    float viewHeight = mGridView.getHeight();
	    float viewWidth = mGridView.getWidth();
	    float drawnItemWidth, drawnItemHeight;

	    // one more column for each width step the view reaches
	    final float sizes[] = {240, 480, 720, 960, 1200};
	    mColumnCount = 1;
	    for ( float size : sizes ) {
	    	if ( viewWidth < size * settings.density ) {
	    		break;
	    	}
	    	mColumnCount++;
	    }
	    drawnItemWidth = viewWidth / mColumnCount;
	    drawnItemHeight = drawnItemWidth;
	    // If fewer than three square cells would fit, cells are shortened so that three do. One
	    // column 300 wide in a 500 high grid gives 500/300 = 1.67 < 3, so the height becomes 500/3
	    // = 166.
	    if ( viewHeight / drawnItemWidth * mColumnCount < 3 ) {
	    	drawnItemHeight = viewHeight / (3f / mColumnCount);
	    } 
	    
	    itemWidth = (int) drawnItemWidth;
	    itemHeight = (int) drawnItemHeight;
	    
	    // apply the configuration
	    cellLayoutParams.width = itemWidth;
	    cellLayoutParams.height = itemHeight;
	    
	    // Only here is the latest adapter from rebuildAdapter attached to the grid.
	    mGridView.setAdapter(adapter);
	    mGridView.setColumnWidth(itemWidth);
	    mGridView.setNumColumns(mColumnCount);
	    mGridView.setSelection(scrollPosition);
	    mGridView.setVisibility(View.VISIBLE);
	    
	    updateSelectionViews();
	}

	public boolean isArchive() {
		// True only when arguments exist and carry ARCHIVE set to true.
		return null != this.getArguments() && 
				this.getArguments().getBoolean("ARCHIVE", false);
	}

	public void rebuildAdapter() {
		// carry selection state over from the old adapter
		final HashMap<Integer, ScanEntry> items = this.items;
		// items must not be null; onCreate starts it as an empty map. Flags from the old adapter
		// override the loaded ones by rowId, and entries the old adapter lacks keep their own
		// flag.
		if ( adapter != null ) {
			HashMap<Integer, Boolean> pendingChanges = adapter.getSelectionMap();
			for ( ScanEntry item : items.values() ) {
				if ( null == item ) {
					continue;
				}
				if ( pendingChanges.get(item.rowId) != null ) {
					item.selected = pendingChanges.get(item.rowId);
				}
			}
		}
		adapter = new GalleryAdapter(items);
	}
	
	/*
	 * update the text to read # selected or vice-versa and gridview visuals
	 */
	public void updateSelectionViews() {
		
		// No grid and no action bar view without a scan directory.
		if ( null == mGridView ) {
			return;
		}
		// look at grid children and their view position
		for ( int i = 0 ; i < mGridView.getChildCount() ; i++ ) {
			// Visible cells are matched to entries through the position stored when they were
			// bound.
			GridItemView child = (GridItemView)mGridView.getChildAt(i);
			if ( null == child ) {
				continue;
			}
			int position = child.position;
			ScanEntry item = adapter.items.get(position);
			if ( null == item ) {
				continue;
			}
			boolean selected = item.selected ;
			child.setSelected(selected);
		}
				
		// actionBarView exists whenever mGridView does, since both are made in the same branch of
		// onCreateView.
		TextView select = ((TextView)actionBarView.findViewById(ViewIds.actionbar_select));
		int counts[] = countSelected();
		// Any selection shows the count and closes the help snackbar; with none selected, the
		// title names the archive or the gallery.
		if ( counts[0] > 0 ) {
			select.setText(getResources().getString(StringIds.items_selected) + " " + counts[0]);
			SnackbarHolder.dismissSnackbar();
		} else {
			if ( isArchive() ) {
				select.setText(getString(StringIds.scans_title)+ " : " + getString(StringIds.viewer_archive));
			} else {
				select.setText(getString(StringIds.scans_title)+ " : " + getString(StringIds.import_gallery_name));
			}
		}
		// The grid is then redrawn and the options menu rebuilt, which runs onPrepareOptionsMenu
		// again.
		adapter.notifyDataSetChanged();
		mGridView.invalidate();
		((android.support.v7.app.AppCompatActivity) getActivity()).invalidateOptionsMenu();
	}

	/*
	 * set all selected flag
	 */
	public void setAllItemsSelected(boolean selected) {
		// Entries of quality 100 or more end up unselected whatever is requested.
		final Collection<ScanEntry> items = adapter.items.values();
		for ( ScanEntry item : items ) {
			if ( item != null ) {
				if ( item.quality >= 100 ) {
					item.selected = false;
					continue;
				}
				item.selected = selected;
			}
		}
		updateSelectionViews();
	}

	/*
	 * get selection count
	 */
	public int[] countSelected() {
		// Returns {selected, deselected}, and entries without a uri count in neither. Four
		// entries, one without a uri and one selected, give {1, 2}.
		int selected = 0;
		int deselected = 0;
		if ( adapter != null && adapter.items != null ) {
			final Collection<ScanEntry> items = adapter.items.values();
			for ( ScanEntry img : items ) {
				if ( img.uri == null ) {
					continue;
				} else if ( img.selected ) {
					selected++;
				} else {
					deselected++;		
				}
			}
		}
		return new int [] {selected, deselected};
	}

	public ToolbarCallback getFragmentParent() {
		return (ToolbarCallback)getActivity();
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Found by the tag "looper"; thumbnail loads and the import menu use it.
		looperFragment = (ScanLooperFragment)getFragmentManager().findFragmentByTag("looper");
		rebuildAdapter();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After a configuration change the grid is resized once after its next layout, as in
		// onCreateView.
		super.onConfigurationChanged(newConfig);
		
		// grid layout callback. for sizing things after we 
        // get views from our activity inflation
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
        		mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        		rebuildAdapter();
    			refreshLayout();
        	}
        });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(ModeIds.turbo, menu);
	}
	
	@Override
	public void onDestroy() {
		Angles.doNothingPair("DS", "import gallery on destroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// While the parent reports active, every item is hidden and any help snackbar is closed.
		boolean hide = this.getFragmentParent().isActive();
		for ( int i = 0 ; i < menu.size() ; i++ ) {
			menu.getItem(i).setVisible(!hide);
		}
		if ( hide ) {
			SnackbarHolder.dismissSnackbar();
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The custom action bar view is handed to the activity each time the fragment resumes.
		getFragmentParent().requestActionBar(actionBarView);
		getFragmentParent().showTitle("import fragment");
		// A load that finished while paused is applied here; otherwise only the selection views
		// are refreshed.
		if ( pendingReload ) {
			pendingReload = false;
			rebuildAdapter();
			refreshLayout();
		} else {
			updateSelectionViews();	
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			
			// select this image?
			GridItemView item = ((GridItemView)itemView);
			final ScanEntry entry = adapter.items.get(item.position);
			if ( null == entry ) {
				return;
			}
			// Cells of type -1 ignore taps. Quality 0, 1 or 2 toggles selection, quality 101
			// reports code 7 with RESULT_CANCELED, and other values do nothing.
			if ( item.type != -1 ) {
				if ( entry.quality == 0 || entry.quality==1 || entry.quality==2 ) {
					entry.selected = !entry.selected;
					item.setSelected(entry.selected);
					updateSelectionViews();
				} else if ( entry.quality == 101 ) {
					final ToolbarCallback ui = getFragmentParent();
					if ( ui != null ) {
						ui.onFragmentResult(7, Activity.RESULT_CANCELED, null);
					}
				}
			}
		}
	}
	
	public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			GridItemView item = ((GridItemView)view);
			if ( null == adapter || null == adapter.items ) {
				return false;
			}
			
			// clear pressed item bg
			((TransitionDrawable)((GridView)parent).getSelector()).resetTransition();
			    
			final HashMap<Integer,ScanEntry> imgMap = adapter.items;
			final ScanEntry entry = imgMap.get(item.position);
			
			// The long click is reported as consumed even when no entry is found.
			if ( null == entry ) {
				return true;
			}
			
			if ( entry.quality == 0 ||
					entry.quality == 1 ||
					entry.quality == 2 ) {
				// toggle all, towards whichever state is in the minority
				int[] selectionCount = countSelected();
				// Selects all if fewer are selected than not, else deselects all. With 2 of 7
				// selected, 2 < 5, so all are selected except those of quality 100 or more.
				setAllItemsSelected(selectionCount[0] < selectionCount[1]);
			} else if ( entry.quality == 100 ) {
				// toggle every item sharing this item's name
				HashMap<Integer, ScanEntry> imgs = adapter.items;
				if ( null == imgs ) {
					return true;
				}
				
				Collection<ScanEntry> subItems = imgs.values();
				for ( ScanEntry img : subItems ) {
					if ( null == img ) {
						continue;
					}
					final String name = img.name;
					if ( name == null || name.equals(entry.name) == false ) {
						continue;
					}
					// Entries of quality 100 or more, the pressed one included, end unselected;
					// the others with the same name flip.
					img.selected = (img.quality >= 100 ) 
						? false : ! img.selected;
				}
				updateSelectionViews();
			}
		    return true;
		}
	}

}
