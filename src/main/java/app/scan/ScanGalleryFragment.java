/*
 * Shows the scan rows in a grid with section headers. GalleryLoaderCallbacks stores every loaded
 * row in allItems, filterHasChanged filters and sorts them and adds header entries into items, and
 * GalleryAdapter draws items. Taps and long presses change the selection or send local broadcasts.
 * Menu commands store the selection in itemLists under its hash and hand the hash to a dialog,
 * whose complete... callback removes the list and posts a numbered message to the looper
 * fragment's handler. Replies come back through replyMessenger to GalleryHandler on the main
 * thread.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.android.droidscanbase.GridItemView;
import com.teltator.android.droidscanbase.JPEGGridActivity;
import com.teltator.android.droidscanextras.PDFGridActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * The scans gallery (tag "gallery fragment"): the rows of the scan table that ScanLoader (loader
 * 1) reads, shown in a grid under section headers chosen by the group filter. A group filter is a
 * project name, or "##SEARCH##" and a group label (by date, type or project). The menu's
 * operations run through OperationDialogFragment, which calls back here with the hash of the
 * item list it was given, and through the looper fragment.
 */
public class ScanGalleryFragment extends Fragment implements GridCell {

	/**
	 * This prefix marks a filter that groups all rows instead of naming one project, and it is
	 * stripped before the filter is shown as a title.
	 */
	public static final String SEARCH = "##SEARCH##";

	/**
	 * Read from the "expunge" preference, saved with the group filter, and passed to the delete
	 * dialog.
	 */
	public boolean expungeOnDelete;
	/**
	 * Saved as "lastGroupFilter" and restored in onCreate. When nothing is saved, it groups by
	 * project.
	 */
	public String groupFilter;
	// every row loaded, and the shown list with its headers
	public ArrayList<ScanEntry> allItems = new ArrayList<ScanEntry>();
	/**
	 * Grid positions index this list, and it includes the header entries created by
	 * ScanEntry.createEntry.
	 */
	public ArrayList<ScanEntry> items = new ArrayList<ScanEntry>();
	// item lists handed to dialogs, by hash
	public final HashMap<Integer, ArrayList<ScanEntry>> itemLists = new HashMap<Integer, ArrayList<ScanEntry>>();
	/**
	 * Set in onCreate. It holds the app folders and the screen density used to size the cells.
	 */
	public Angles.PathConfig settings;
	public ScanDatabase database;
	public Loader<Object> loader;
	public GridView gridView;
	public View actionBarView;
	public GalleryAdapter adapter;
	/**
	 * Every cell shares this single instance. It stays 1x1 until onGlobalLayout knows the grid
	 * width.
	 */
	public final AbsListView.LayoutParams cellLayoutParams = new AbsListView.LayoutParams(1, 1);
	// made on the constructing (main) thread, so looper threads can post through it
	public final GalleryHandler handler = new GalleryHandler(this);
	/**
	 * Attached as replyTo to every message that sendToLooper sends.
	 */
	public final Messenger replyMessenger = new Messenger(handler);

	/**
	 * Takes the looper's replies: thumbnails (10, 11) and the made PDF (201) and ZIP (202).
	 */
	public static class GalleryHandler extends Handler {
		/**
		 * The reference is weak so that queued replies do not keep a destroyed fragment alive.
		 */
		public final WeakReference<ScanGalleryFragment> fragmentRef;

		public GalleryHandler(ScanGalleryFragment fragment) {
			// Replies are always handled on the main thread, whichever thread sent them.
			super(Looper.getMainLooper());
			fragmentRef = new WeakReference<ScanGalleryFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanGalleryFragment fragment = fragmentRef.get();
			Activity act = fragment == null ? null : fragment.getActivity();
			// Replies that arrive after detach, or before the grid exists, are dropped.
			if (act == null || msg.obj == null || fragment.gridView == null) {
				return;
			}
			if (msg.what == 10 || msg.what == 11) {
				ImageRecord record = (ImageRecord) msg.obj;
				ScanLooperFragment looper = fragment.getLooper();
				// The reply carries only the record. The bitmap is read from the looper's cache,
				// and when it is missing nothing changes.
				Bitmap bitmap = (looper == null) ? null : looper.getBitmapFromCache(record);
				// Only the visible cells are checked. Other cells get their bitmap through
				// loadThumbnail when they are bound again.
				for (int i = 0; bitmap != null && i < fragment.gridView.getChildCount(); i++) {
					GridItemView view = (GridItemView) fragment.gridView.getChildAt(i);
					if (view.uri != null && ImageRecord.matches(record, view)) {
						view.setNewBitmap(bitmap);
						view.applyLoadedBitmap(null, view.type);
					}
				}
			} else if (msg.what == 201) {
				// 201 is the reply to completePdfPickOperation and opens the PDF that was made.
				Angles.openPdf((Uri) msg.obj, act, fragment.settings);
			} else if (msg.what == 202) {
				// 202 is the reply to completeZipPickOperation and offers the ZIP to other apps
				// with temporary read access.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("application/zip");
				share.putExtra(Intent.EXTRA_STREAM, (Uri) msg.obj);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				act.startActivity(Intent.createChooser(share, null));
			}
		}
	}

	/**
	 * Positions serve as item ids, so ids are not stable across list rebuilds.
	 */
	public class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View recycledView, ViewGroup parent) {
			ScanEntry entry = items.get(position);
			// Every entry, header or scan, uses the griditem layout, so any recycled view can be
			// cast to GridItemView.
			GridItemView view = (GridItemView) (recycledView != null ? recycledView
					: LayoutInflater.from(getActivity()).inflate(LayoutIds.griditem, parent, false));
			view.bind(ScanGalleryFragment.this, entry.title, position, entry.uri, entry.dateAdded,
					entry.quality, entry.rowId);
			// The selection is set on every bind because a recycled view may still show the state
			// of another entry.
			view.setSelected(entry.selected);
			return view;
		}
	}

	public class GalleryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			// onLoadFinished casts the delivered data to an ArrayList of ScanEntry.
			return new ScanLoader(getActivity(), getActivity().getPackageName(), settings);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
			// the selection is kept across reloads, by row
			HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();
			// The map is keyed by rowId, e.g. row 7 selected before a reload stays selected, new
			// rows start unselected, and rows that are gone drop out.
			for (ScanEntry entry : allItems) {
				selected.put(entry.rowId, entry.selected);
			}
			allItems = (ArrayList<ScanEntry>) data;
			for (ScanEntry entry : allItems) {
				entry.selected = Boolean.TRUE.equals(selected.get(entry.rowId));
			}
			// Rebuilds items from the new rows.
			filterHasChanged();
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = Angles.initPaths(getActivity());
		database = new ScanDatabase(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		expungeOnDelete = prefs.getBoolean("expunge", false);
		// Without a saved value, the default is SEARCH plus the by_project label, i.e. all rows
		// grouped by project.
		groupFilter = prefs.getString("lastGroupFilter", SEARCH + getString(StringIds.by_project));
		setHasOptionsMenu(true);
		// Loader id 1. initLoader reconnects to an existing loader and delivers its last data
		// again.
		loader = getLoaderManager().initLoader(1, null, new GalleryLoaderCallbacks());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = (FrameLayout) inflater.inflate(LayoutIds.importgridview, container, false);
		// This screen does not use the layout's snackbar holder.
		root.findViewById(ViewIds.snackbarholder).setVisibility(View.GONE);
		gridView = root.findViewById(ViewIds.gridview);
		TextView empty = new TextView(getActivity());
		empty.setText(StringIds.no_items);
		// The empty view is added to the root beside the grid, and the grid shows it while the
		// adapter is empty.
		root.addView(empty);
		gridView.setEmptyView(empty);
		adapter = new GalleryAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemTap(items.get(position));
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onItemLongPress(items.get(position));
				return true;
			}
		});
		// cells are sized once the grid has its width
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (gridView.getWidth() == 0) {
					return; // hidden behind the empty view until the first rows come
				}
				// Removing the listener makes the sizing run only once per view.
				gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Cells are about 160dp wide and there are at least two columns, e.g. 1080 px at
				// density 3 gives 2.25, so 2 columns of 540 px; 1440 px at density 2 gives 4
				// columns of 360 px.
				int columns = Math.max(2, (int) (gridView.getWidth() / (160 * settings.density)));
				cellLayoutParams.width = cellLayoutParams.height = gridView.getWidth() / columns;
				gridView.setNumColumns(columns);
				// The cells are bound again so that they pick up the new size.
				adapter.notifyDataSetChanged();
			}
		});
		// Not attached here. It is handed to the host activity in each onResume.
		actionBarView = inflater.inflate(LayoutIds.action_custom_import, container, false);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host activity must implement ToolbarCallback, or this cast fails.
		getFragmentParent().requestActionBar(actionBarView);
		getFragmentParent().showTitle("gallery fragment");
		// Rebuilds the list on each resume, which also covers the no-op filterHasChanged calls
		// made before the adapter existed.
		filterHasChanged();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Passes the low-memory signal to the looper as message 103.
		sendToLooper(103, null);
	}

	@Override
	public void onDestroy() {
		// The database opened in onCreate is closed before the fragment is torn down.
		database.close();
		super.onDestroy();
	}

	public ToolbarCallback getFragmentParent() {
		return (ToolbarCallback) getActivity();
	}

	public ScanLooperFragment getLooper() {
		// Null while no fragment tagged "looper" is added.
		return (ScanLooperFragment) getFragmentManager().findFragmentByTag("looper");
	}

	public void sendToLooper(int what, Object obj) {
		ScanLooperFragment looper = getLooper();
		// With no looper fragment, or no handler on it yet, the message is silently dropped.
		Handler looperHandler = (looper == null) ? null : looper.scanLooper.getHandler();
		if (looperHandler != null) {
			Message msg = looperHandler.obtainMessage(what, obj);
			msg.replyTo = replyMessenger;
			looperHandler.sendMessage(msg);
		}
	}

	// GridCell, for the item views

	@Override
	public void loadThumbnail(GridItemView view) {
		// The record carries only the uri and item id, which serve as the key both for the cache
		// lookup and for matching the reply in GalleryHandler.
		ImageRecord record = new ImageRecord();
		record.uri = view.uri;
		record.imageId = view.itemId;
		ScanLooperFragment looper = getLooper();
		Bitmap bitmap = (looper == null) ? null : looper.getBitmapFromCache(record);
		// A cache hit shows the bitmap at once, and a miss waits for the looper's reply.
		if (bitmap != null) {
			view.setNewBitmap(bitmap);
			view.applyLoadedBitmap(null, view.type);
		} else {
			// scans keep their thumbnail in their own row (10), to-do images in the cache rows (11)
			sendToLooper(view.type != 0 ? 10 : 11, record);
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

	// the list

	public boolean groupsByProject() {
		// True for a single-project filter and for the grouping by project.
		return !groupFilter.startsWith(SEARCH) || groupFilter.equals(SEARCH + getString(StringIds.by_project));
	}

	public String sectionOf(ScanEntry entry) {
		if (groupsByProject()) {
			// Groups by project name.
			return entry.name;
		} else if (groupFilter.equals(SEARCH + getString(StringIds.by_date))) {
			// Formats the date down to the day in the default locale, so all rows of one day share
			// a header.
			return DateFormat.getDateInstance().format(new Date(entry.dateAdded));
		}
		// Any other grouping uses the title. String.valueOf turns a null title into "null".
		return String.valueOf(entry.title);
	}

	public String getGroupName() {
		return groupFilter;
	}

	public void setGroupFilter(String filter) {
		// Saves the filter but does not rebuild the list. Callers that need the new view must call
		// filterHasChanged.
		groupFilter = filter;
		savePreferences();
	}

	/**
	 * Rebuilds the shown list from the loaded rows: one project in its order, or every row sorted
	 * and headed by group.
	 */
	public void filterHasChanged() {
		// Does nothing before onCreateView, which creates the adapter.
		if (adapter == null) {
			return;
		}
		boolean search = groupFilter.startsWith(SEARCH);
		ArrayList<ScanEntry> list = new ArrayList<ScanEntry>();
		for (ScanEntry entry : allItems) {
			// A project filter keeps only the rows whose name equals it, while a search grouping
			// keeps all of them.
			if (search || groupFilter.equals(entry.name)) {
				list.add(entry);
			}
		}
		// A project is shown in its own order, the date grouping by date, the project grouping by
		// name, and any other grouping label by title.
		Collections.sort(list, !search ? ScanEntry.BY_ORDER
				: groupFilter.equals(SEARCH + getString(StringIds.by_date)) ? ScanEntry.BY_DATE
				: groupsByProject() ? ScanEntry.BY_NAME : ScanEntry.BY_TITLE);
		ArrayList<ScanEntry> shown = new ArrayList<ScanEntry>();
		String section = null;
		for (ScanEntry entry : list) {
			// A header is inserted whenever the section differs from the previous entry's, so the
			// sort must keep equal sections together, e.g. names A, A, B give [header A, A, A,
			// header B, B].
			if (!sectionOf(entry).equals(section)) {
				section = sectionOf(entry);
				shown.add(ScanEntry.createEntry(0, section));
			}
			shown.add(entry);
		}
		// The entries are shared with allItems, so selection flags survive the rebuild.
		items = shown;
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	public ArrayList<ScanEntry> getSelection() {
		ArrayList<ScanEntry> selection = new ArrayList<ScanEntry>();
		for (ScanEntry entry : items) {
			// Entries without a uri never count as selected.
			if (entry.selected && entry.uri != null) {
				selection.add(entry);
			}
		}
		return selection;
	}

	public void updateTitle() {
		int count = getSelection().size();
		TextView title = actionBarView.findViewById(ViewIds.actionbar_select);
		if (count > 0) {
			title.setText(getString(StringIds.items_selected) + " " + count);
		} else {
			// With nothing selected, the title shows the filter without the SEARCH marker.
			title.setText(getString(StringIds.scans_title) + " : " + groupFilter.replace(SEARCH, ""));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A scan toggles its selection, or in pick mode goes back to the app that asked; a to-do image
	 * opens the capture-to-scan screens; a project header opens the rename dialog.
	 */
	public void onItemTap(ScanEntry entry) {
		// The host must be MainActivity.
		MainActivity host = (MainActivity) getActivity();
		if (entry.quality == 100) {
			// Renaming is offered only while grouping by project, because only then is a header's
			// name a project name.
			if (groupsByProject()) {
				showDialog(OperationDialogFragment.newInstance(107, entry.name));
			}
		} else if (entry.quality == 0 && entry.uri != null) {
			// A to-do image is handed by its uri string to whichever receiver handles the select
			// broadcast.
			Intent select = new Intent("com.teltator.android.solveto.select");
			select.putExtra("com.teltator.android.solveto.JPEG", entry.uri.toString());
			LocalBroadcastManager.getInstance(host).sendBroadcast(select);
		} else if (entry.quality == 1 && entry.uri != null) {
			// In pick mode, or while cloud data is being edited, a tap returns the scan instead of
			// selecting it.
			if (host.isPickIntent() || host.getEditCloudData() != null) {
				Intent result = new Intent();
				result.setDataAndType(a.b.i.a.Helpers.shareableUri(entry.uri, host, settings), "image/jpeg");
				result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				result.putExtra("com.teltator.android.solveto.pickResult", true);
				// Request code 23 marks a pick, and IMPORTING marks the cloud edit.
				host.onFragmentResult(host.isPickIntent() ? 23 : MainActivity.IMPORTING, Activity.RESULT_OK, result);
			} else {
				entry.selected = !entry.selected;
				updateTitle();
			}
		}
	}

	/**
	 * A to-do image is skipped (dropped); a header toggles its group, a scan all scans shown.
	 */
	public void onItemLongPress(ScanEntry header) {
		// Sends the skip broadcast with the row id, and the selection is left unchanged.
		if (header.quality == 0) {
			Intent skip = new Intent("com.teltator.android.solveto.skip");
			skip.putExtra("com.teltator.android.solveto.todoId", header.rowId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(skip);
			return;
		}
		// First pass: select is true if any matching scan is still unselected, e.g. with 2 of 3
		// selected all 3 become selected, and with all 3 selected all are cleared.
		boolean select = false;
		for (ScanEntry entry : items) {
			// Pressing a header matches the scans in its section, and pressing a scan matches
			// every shown scan.
			if (entry.quality == 1 && (header.quality != 100 || header.name.equals(sectionOf(entry)))) {
				select |= !entry.selected;
			}
		}
		for (ScanEntry entry : items) {
			if (entry.quality == 1 && (header.quality != 100 || header.name.equals(sectionOf(entry)))) {
				entry.selected = select;
			}
		}
		updateTitle();
	}

	public boolean consumeBackPress() {
		// Back is consumed only while something is selected. Clearing resets the flags of the
		// shown entries.
		if (getSelection().isEmpty()) {
			return false;
		}
		for (ScanEntry entry : items) {
			entry.selected = false;
		}
		updateTitle();
		return true;
	}

	/**
	 * Called from the looper threads too: the reload is posted to the main thread.
	 */
	public void contentHasChanged() {
		// Loader.onContentChanged belongs on the main thread, so the call is posted through
		// handler. The reload arrives in onLoadFinished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loader != null) {
					loader.onContentChanged();
				}
			}
		});
	}

	public void contentHasChangedShallow() {
		// Rebuilds the shown list from the rows already loaded, without querying again.
		handler.post(new Runnable() {
			@Override
			public void run() {
				filterHasChanged();
			}
		});
	}

	/**
	 * The project imports go to: the one shown, or none.
	 */
	public String getImportProject() {
		// Returns an empty string when Angles.isUsableName rejects the filter.
		return Angles.isUsableName(groupFilter) ? groupFilter : "";
	}

	public void expungeCloudProjectAndExit() {
		ArrayList<ScanEntry> strays = new ArrayList<ScanEntry>();
		for (ScanEntry entry : allItems) {
			// Rows count as cloud rows when their project equals the cloud_project string.
			if (getString(StringIds.cloud_project).equals(entry.name)) {
				strays.add(entry);
			}
		}
		// the looper deletes them and finishes the activity
		sendToLooper(9, strays);
	}

	public void savePreferences() {
		// apply writes the preferences in the background and returns at once.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("expunge", expungeOnDelete)
				.putString("lastGroupFilter", groupFilter)
				.apply();
	}

	// the menu and its operations

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(ModeIds.gallery, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// PDF export needs an app that handles VIEW_SCAN, as in the export dialog
		menu.findItem(ViewIds.menu_gallery_share_pdf).setVisible(Angles.canViewScan(getActivity()));
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Adjust needs no selection.
		if (id == ViewIds.menu_gallery_adjust) {
			showDialog(OperationDialogFragment.newInstance(202, null));
			return true;
		} else if (id != ViewIds.menu_gallery_info && id != ViewIds.menu_gallery_organize
				&& id != ViewIds.menu_gallery_remove && id != ViewIds.menu_gallery_share_jpeg_1
				&& id != ViewIds.menu_gallery_share_jpeg_2 && id != ViewIds.menu_gallery_share_pdf
				&& id != ViewIds.menu_gallery_view) {
			return super.onOptionsItemSelected(item);
		}
		ArrayList<ScanEntry> selection = getSelection();
		// With nothing selected, each visible scan cell is selected and then cleared in turn, 75
		// ms apart and 200 ms each, e.g. child 3 lights at 225 ms and clears at 425 ms.
		if (selection.isEmpty()) {
			// nothing selected: flash the scans to show what can be tapped
			Toast.makeText(getActivity(), StringIds.context_selecting, Toast.LENGTH_LONG).show();
			for (int i = 0; i < gridView.getChildCount(); i++) {
				GridItemView cell = (GridItemView) gridView.getChildAt(i);
				if (cell.type == 1) {
					handler.postDelayed(new ItemSelectRunnable(this, cell), i * 75);
					handler.postDelayed(new ItemDeselectRunnable(this, cell), i * 75 + 200);
				}
			}
			return true;
		}
		// ArrayList.hashCode depends on the elements, so making an equal selection again reuses
		// the key and replaces the earlier list.
		int hash = selection.hashCode();
		itemLists.put(hash, selection);
		// Uri strings for the info dialog and the viewer broadcast.
		ArrayList<String> uris = new ArrayList<String>();
		for (ScanEntry entry : selection) {
			uris.add(entry.uri.toString());
		}
		OperationDialogFragment dialog = null;
		if (id == ViewIds.menu_gallery_remove) {
			dialog = OperationDialogFragment.newInstance(0, null);
			dialog.getArguments().putInt("deleteHash", hash);
			dialog.getArguments().putBoolean("expunge", expungeOnDelete);
		} else if (id == ViewIds.menu_gallery_organize) {
			dialog = OperationDialogFragment.newInstance(106, null);
			dialog.getArguments().putInt("moveHash", hash);
		} else if (id == ViewIds.menu_gallery_share_jpeg_1) {
			dialog = OperationDialogFragment.newInstance(32, null);
			dialog.getArguments().putInt("pickHash", hash);
		} else if (id == ViewIds.menu_gallery_share_jpeg_2) {
			// This share skips the dialog and exports at once.
			completeJpegPickOperation(hash);
		} else if (id == ViewIds.menu_gallery_share_pdf) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Starts the PDF grid directly and passes the page size (null when unset) and the
			// paper-saver preference.
			startActivity(exportIntent(new Intent(getActivity(), PDFGridActivity.class), hash)
					.putExtra("com.teltator.android.solveto.pageSize", prefs.getString("pageSize", null))
					.putExtra("com.teltator.android.solveto.paperSaver", prefs.getBoolean("paperSaver", false)));
		} else if (id == ViewIds.menu_gallery_info) {
			dialog = OperationDialogFragment.newInstance(29, null);
			dialog.getArguments().putStringArrayList("com.teltator.android.solveto.JPEG", uris);
		} else {
			// The view command opens the selection at its first scan.
			Intent view = new Intent("com.teltator.android.solveto.VIEW_SCAN");
			view.putExtra("com.teltator.android.solveto.JPEG", uris);
			view.putExtra("com.teltator.android.solveto.JPEGINDEX", 0);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(view);
		}
		// Only the remove, organize, share_jpeg_1 and info branches create a dialog.
		if (dialog != null) {
			showDialog(dialog);
		}
		return true;
	}

	public void showDialog(OperationDialogFragment dialog) {
		// Targeting this fragment lets the dialog reach the complete... callbacks with its hash.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "operation dialog");
	}

	public int getItemListLength(int hash) {
		ArrayList<ScanEntry> list = itemLists.get(hash);
		// 0 for a hash that was never stored or has already been used.
		return (list == null) ? 0 : list.size();
	}

	/**
	 * The export extras: the scans' uris and, for the file names, the first scan's project.
	 */
	public Intent exportIntent(Intent intent, int hash) {
		// The list is removed, so each hash can be exported only once. The hash must still be
		// stored and its list must not be empty.
		ArrayList<ScanEntry> list = itemLists.remove(hash);
		String[] uris = new String[list.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = list.get(i).uri.toString();
		}
		return intent.putExtra("com.teltator.android.solveto.jpegUris", uris)
				.putExtra("com.teltator.android.solveto.groupinfo", list.get(0).name);
	}

	public void completeJpegPickOperation(int hash) {
		startActivity(exportIntent(new Intent(getActivity(), JPEGGridActivity.class), hash));
	}

	public void completePdfPickOperation(int hash) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The looper makes the PDF and replies with 201, which GalleryHandler opens.
		sendToLooper(201, exportIntent(new Intent(), hash)
				.putExtra("com.teltator.android.solveto.pageSize", prefs.getString("pageSize", null))
				.putExtra("com.teltator.android.solveto.paperSaver", prefs.getBoolean("paperSaver", false)));
	}

	public void completeZipPickOperation(int hash) {
		// The looper makes the ZIP and replies with 202, which GalleryHandler shares.
		sendToLooper(202, exportIntent(new Intent(), hash));
	}

	public void cancelPickOperation() {
		// Drops every pending list, not only the cancelled one.
		itemLists.clear();
	}

	public void completeDeleteOperation(int hash) {
		// Message 3 deletes and message 4 expunges. Both consume the list under the hash.
		sendToLooper(3, itemLists.remove(hash));
	}

	public void completeExpungeOperation(int hash) {
		sendToLooper(4, itemLists.remove(hash));
	}

	/**
	 * The projects of the loaded rows, and a free new name to move scans into.
	 */
	public TreeSet<String> getProjects() {
		// A TreeSet keeps the names sorted and free of duplicates.
		TreeSet<String> projects = new TreeSet<String>();
		for (ScanEntry entry : allItems) {
			if (Angles.isUsableName(entry.name)) {
				projects.add(entry.name);
			}
		}
		// The added name is computed against the existing projects, so it can serve as a new
		// target.
		projects.add(Angles.getUniqueFolderName(getActivity(), projects));
		return projects;
	}

	/**
	 * The scans join the end of the project: each row's original_uri becomes "project::order".
	 */
	public void completeMoveOperation(int hash, String project) {
		// The moved scans continue after the highest order in the target, e.g. orders 0, 1, 4 give
		// 5, 6, 7, and an empty project starts at 0.
		int order = -1;
		for (ScanEntry entry : allItems) {
			if (project.equals(entry.name)) {
				order = Math.max(order, entry.order);
			}
		}
		ArrayList<ScanEntry> moved = new ArrayList<ScanEntry>();
		for (ScanEntry entry : itemLists.remove(hash)) {
			// The changes go into copies, and the looper writes them in message 5. The loaded rows
			// stay unchanged until the next load.
			ScanEntry copy = ScanEntry.copyRenamed(0, project, entry);
			copy.order = ++order;
			copy.dateModified = entry.dateModified;
			moved.add(copy);
		}
		sendToLooper(5, moved);
	}

	/**
	 * names = {old, new}. Rows stored under the plain name are renamed by 6, rows stored as
	 * "name::order" by 8, which keeps their order.
	 */
	public void completeRenameOperation(String[] names) {
		// If the new name is not usable, nothing is sent and the filter stays as it is.
		if (!Angles.isUsableName(names[1])) {
			return;
		}
		ArrayList<ScanEntry> renamed = new ArrayList<ScanEntry>();
		for (ScanEntry entry : allItems) {
			if (names[0].equals(entry.name)) {
				ScanEntry copy = ScanEntry.copyRenamed(0, names[1], entry);
				// The copies keep their order and modification date, so only the project changes.
				copy.order = entry.order;
				copy.dateModified = entry.dateModified;
				renamed.add(copy);
			}
		}
		sendToLooper(6, names);
		sendToLooper(8, renamed);
		// A shown project follows its new name, so the view keeps showing the same scans.
		if (names[0].equals(groupFilter)) {
			setGroupFilter(names[1]);
		}
	}

	public String getItemInfo(Angles.ImageInfo info) {
		Angles.MediaInfo media = Angles.queryMediaInfo(Uri.parse(info.filePath), getActivity(), settings, database);
		// Splitting at "::" removes the order suffix. The size is rounded up to whole KB, e.g. 1
		// byte gives 1 KB and 1025 bytes gives 2 KB.
		return info.displayName + "\n" + String.valueOf(info.originalUri).split("::")[0] + "\n"
				+ DateFormat.getDateTimeInstance().format(new Date(info.dateTaken))
				+ (media == null ? "" : "\n" + (media.fileSize + 1023) / 1024 + " KB");
	}

	public Drawable getItemThumb(ImageRecord record) {
		// The drawable comes from Angles.getThumbnailDrawable, using the record's uri and this
		// fragment's database.
		return Angles.getThumbnailDrawable(record.uri, database, getActivity());
	}
}
