/*
 * Shows a list of ShareApp entries as a grid inside a swipe pager, and turns a tap, a long press
 * or a page swipe into a choice that subclasses act on. onCreate sets up paths, the layout, the
 * adapter and the listeners. onStart asks the subclass to fill gridItems, and buildGridLayout
 * wraps the swap layout in a TransitionPager whose first page closes the activity and whose last
 * page applies the stored label. selectedLabel is the shared state: clicks write it and persist it
 * through saveOrRestoreLabel(true), while getGridMode, handleShortcut and the pager's last page
 * read it back. Toasts and delayed finishes are posted through handler, which is bound to the
 * thread that created the activity.
 */
package app.scan;

import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltator.android.droidscanbase.MyImageButton;

import java.util.List;

/**
 * Base activity for a grid of share targets. Subclasses load gridItems and handle the chosen
 * entry.
 */
public abstract class ShareAppGridActivity extends AppCompatActivity {

	// Posts work to the UI thread
	final public Handler handler = new Handler();

	/**
	 * Created in onCreate. It reads gridItems each time it is asked, so loadItems only needs to
	 * assign the list.
	 */
	public GridAdapter gridAdapter;
	/**
	 * Both listeners are created in onCreate, but nothing in this class attaches them to a view.
	 * The long-click one closes the activity and the plain one does not.
	 */
	public AdapterView.OnItemClickListener itemClickListener;
	public GridLongClickListener longClickListener;
	/**
	 * Assigned by the subclass in loadItems, and getView indexes it by grid position.
	 */
	public List<ShareApp> gridItems;
	public FrameLayout progressFrame;
	public TextView detailsView;
	/**
	 * The label of the last clicked cell, or whatever an override of saveOrRestoreLabel restores.
	 * Every check in this class treats null and "" alike as no selection.
	 */
	public String selectedLabel;
	public LinearLayout topLayout;
	public LinearLayout swapLayout;
	public Angles.PathConfig paths;
	/**
	 * Written only by chooseAndFinish and reset to false on each onCreate.
	 */
	public boolean finishRequested;
	public Uri shareUri;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before restoreLabel, so an overriding saveOrRestoreLabel can already use paths.
		paths = Angles.initPaths(this);
		finishRequested = false;
		// saveOrRestoreLabel is empty here, so this only has an effect when a subclass overrides it.
		restoreLabel();
		// buildGridLayout looks up its views in this layout, so it can only run after onCreate.
		setContentView(LayoutIds.sharegriddialog);

		setSupportActionBar((Toolbar)findViewById(ViewIds.my_toolbar));

		Angles.setActionBarOptions(this, 12);

		gridAdapter = new GridAdapter();
		itemClickListener = new GridClickListener();
		longClickListener = new GridLongClickListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
	    super.onStart();
		// Items reload on every start, so the grid reflects changes made while the activity was
		// stopped.
		loadItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the id reported by LayerTypeHelper counts as home. Any other item returns false and
		// is left for other handlers.
		if (item.getItemId() == LayerTypeHelper.create().getHomeButtonId()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	/**
	 * The save flag is true after a click has set selectedLabel, and false when selectedLabel
	 * should be reloaded. An override decides where the label is kept.
	 */
	public void saveOrRestoreLabel(boolean save) {
	}

	public void showError() {
		showToast("An error occurred.", Toast.LENGTH_LONG);
	}

	/**
	 * Posting lets callers on any thread ask for a toast, and the Toast is built on the handler's
	 * thread.
	 */
	public void showToast(final String message, final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
		    	Toast.makeText(ShareAppGridActivity.this, message, duration).show();
			}
		});
	}

	/**
	 * This class never calls it, so a subclass chooses when, and it must come after onCreate has
	 * set the content view.
	 */
	public void buildGridLayout() {

		topLayout = (LinearLayout)findViewById(ViewIds.sharegrid_top);
		swapLayout = (LinearLayout)topLayout.findViewById(ViewIds.sharegrid_swap);
		// swapLayout is detached so the pager can host it. The pager is then added to topLayout in
		// its place.
		topLayout.removeView(swapLayout);	

		TransitionPager pager = new TransitionPager(this);
		// getGridMode restores the label first, so the pager's starting mode follows a label saved
		// in an earlier session.
		pager.setup(swapLayout, getGridMode(), 
				new TransitionPager.TransitionListener() {
			@Override
			public void onFirstPageSelected() {
				// Finishing is posted 40 ms later instead of running inside the page callback.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}				
				}, 40);
			}
			@Override
			public void onLastPageSelected() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The last page acts only once a label has been chosen. A null or empty
						// label leaves the activity open.
						if (selectedLabel != null && !selectedLabel.equals("")) {
							onNamedItemSelected(selectedLabel);
							finish();
						}
					}				
				}, 40);				
			}
		});
		// addView appends the pager after topLayout's remaining children rather than at
		// swapLayout's old index.
		topLayout.addView(pager);

		progressFrame = (FrameLayout)findViewById(ViewIds.sharegrid_progdiv);
		detailsView = 
			(TextView)swapLayout.findViewById(ViewIds.sharegrid_details);
		((Button)swapLayout.findViewById(ViewIds.sharegrid_button_1)).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		((Button)swapLayout.findViewById(ViewIds.sharegrid_button_0)).
			setVisibility(View.INVISIBLE);
		// INVISIBLE, unlike GONE, keeps the progress frame's space in the layout while hidden.
		progressFrame.setVisibility(View.INVISIBLE);
	}

	/**
	 * finishRequested is set before the subclass callback, so the subclass can tell the activity
	 * is about to close.
	 */
	public boolean chooseAndFinish(int position) {
		finishRequested = true;
		onItemChosen(position);
		finish();
		return true;
	}

	/**
	 * From a plain click the activity stays open afterwards, and from chooseAndFinish it closes
	 * right after.
	 */
	public abstract void onItemChosen(int position);

	public void restoreLabel() {
		saveOrRestoreLabel(false);		
	}

	/**
	 * A shortcut launch with a known label skips the grid and finishes directly.
	 */
	public void handleShortcut() {
		// Without the shortcut extra, or with no restored label, nothing happens and the grid
		// stays up.
		if (getIntent().getBooleanExtra("com.teltator.android.solveto.shortcut", false)) {
			restoreLabel();
			if (selectedLabel != null && !selectedLabel.equals("")) {
				onNamedItemSelected(selectedLabel);
				finish();
			}
		}	
	}

	public class GridLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(
		    AdapterView<?> parent, View view, int position, long id) {
			// The label is read back from the cell's TextView, which getView filled from
			// gridItems, not from the list itself.
			String label = ((TextView)view.findViewById(ViewIds.gridbutton_label)).
			    getText().toString();
			// A long press records the label, then selects and finishes at once. A plain click
			// only selects.
			selectedLabel = label;
			saveOrRestoreLabel(true);
			chooseAndFinish(position);
			// Returning true consumes the long press, so no plain click is delivered for the same
			// touch.
			return true;
		}
	}

	public class GridClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(
		    AdapterView<?> parent, View view, int position, long id) {
			String label = ((TextView)view.findViewById(ViewIds.gridbutton_label)).getText().toString();
			selectedLabel = label;
			saveOrRestoreLabel(true);
			// Unlike the long press, finishRequested stays false and finish is not called.
			onItemChosen(position);
		}
	}

	public class GridAdapter extends BaseAdapter {

		/**
		 * Built from the activity, so inflated cells use the activity's theme.
		 */
		public final LayoutInflater inflater = LayoutInflater.from(ShareAppGridActivity.this);

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			int result = 0;
			// A null item list gives an empty grid instead of an exception.
			if (gridItems != null)
				result = gridItems.size();
			return result;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions and hasStableIds is false, so an id does not follow its item when
			// the list changes.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// There is only one view type, so any recycled view is a gridbutton layout.
			LinearLayout layout = (convertView == null) ? 
					(LinearLayout)inflater.inflate(LayoutIds.gridbutton, null)
			    :
				(LinearLayout)convertView;
			TextView label = layout.findViewById(ViewIds.gridbutton_label);
			ImageView image = (MyImageButton) layout.findViewById(ViewIds.gridbutton_image);
			// getView is only asked for positions below getCount, which is 0 for a null list, so
			// gridItems is non-null and the position is in range here.
			ShareApp shareApp = gridItems.get(position);
			image.setBackgroundDrawable(shareApp.icon);
			label.setText(shareApp.label);
			return layout;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Observers are not kept, so notifyDataSetChanged reaches no attached view. A changed item
		 * list has to be shown by setting the adapter again.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {		
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {			
		}
	}

	/**
	 * Returns 3 when a label is already selected, otherwise 1; the value is passed to the pager as
	 * its mode.
	 */
	public int getGridMode() {
		restoreLabel();
		// Because restoreLabel runs first, each call also reloads selectedLabel through
		// saveOrRestoreLabel(false).
		return (selectedLabel != null && !selectedLabel.equals("")) ? 
			3 : 1;
	}

	public abstract void onNamedItemSelected(String label);

	public abstract void loadItems();
}
