/*
 * Builds and wires the navigation drawer: an adapter of fixed menu rows, click handlers that turn
 * a row into a local broadcast or an activity launch, and an action-bar toggle that swaps the
 * title and the custom view as the drawer opens and closes. The constructor fills the adapter's
 * items before the listeners or checkItem can read them. Clicks are routed by matching the row's
 * displayed text against the strings in itemTitleIds, not by position, so the optional import row
 * can shift later rows without changing where they lead. Each row's look comes from
 * NavItem.bindView, chosen by the row's layout type.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltator.android.xcodeapps.ShopActivity;

import java.util.ArrayList;

public class NavigationDrawer {
	public final ActionBarDrawerToggle drawerToggle;
	public final DrawerItemClickListener clickListener;
	public final DrawerItemLongClickListener longClickListener;
	public final NavAdapter adapter;
	/**
	 * Set once in the constructor; decides whether loadItems adds the import row.
	 */
	public final boolean importEnabled;
	/**
	 * Pixel height of a 56dp row, computed from the display density in the constructor; only
	 * layout type 2 uses it.
	 */
	public float itemHeight = 0f;
	
	/**
	 * Serves the fixed menu rows. Observer registration is a no-op, so notifyDataSetChanged
	 * reaches no list, and items must be loaded before the adapter is attached.
	 */
	public class NavAdapter extends BaseAdapter {
		public ArrayList<NavItem> items;
		
		/**
		 * Rebuilds the list from scratch. The import row is added only when importEnabled is true,
		 * so every later row moves down one place. The first rows are checkable destinations and
		 * the rest are non-checkable actions; the camera and settings rows use layout type 3.
		 */
		public void loadItems(Context context) {
			items = new ArrayList<NavItem>();
			
			items.add(new NavItem(context, true, true, StringIds.scans_title, DrawableIds.ic_home_black_24dp, 0));
			
			items.add(new NavItem(context, true, true, StringIds.viewer_archive, DrawableIds.ic_archive_black_24dp, 0));
			if (importEnabled) {
				items.add(new NavItem(context, true, true, StringIds.import_gallery_name, DrawableIds.ic_import_export_black_24dp, 0));
			}
			
			items.add(new NavItem(context, false, true, StringIds.choose_camera, DrawableIds.ic_add_a_photo_black_24dp, 3));
			items.add(new NavItem(context, false, true, StringIds.choose_source, DrawableIds.ic_camera_roll_black_24dp, 0));
			items.add(new NavItem(context, false, true, StringIds.prefs, DrawableIds.ic_settings_black_24dp, 3));
			items.add(new NavItem(context, false, true, StringIds.home_guide, DrawableIds.ic_school_black_24dp, 0));
			items.add(new NavItem(context, false, true, StringIds.home_about, DrawableIds.ic_feedback_black_24dp, 0));
			items.add(new NavItem(context, false, true, StringIds.app_name_store, DrawableIds.ic_shop_black_24dp, 0));

		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			NavItem item = items.get(position);
			return item != null && item.enabled;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Always null; the listeners and checkItem read adapter.items directly instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Reuses the recycled view when one is given and assumes parent is the ListView. The row's
		 * checked state is passed on so bindView can draw the selection marker.
		 */
		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final ListView list = (ListView) parent;
			final NavItem item = items.get(position);
			
			View view = oldView;
			if (view == null) {
				view = inflater.inflate(LayoutIds.navitem_simple, parent, false);			
			}
			item.bindView((TextView) view, list.isItemChecked(position), parent.getContext());
			return view;
		}

		/**
		 * All rows share one layout, and their visual differences come from bindView alone.
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		/**
		 * Always reports non-empty, even with no items.
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}
		
	}
	
	/**
	 * Every title the click handlers can recognise, including the import title when that row is
	 * absent; the array order is the search order.
	 */
	public final int[] itemTitleIds = { 
		StringIds.scans_title,
		StringIds.viewer_archive,
		StringIds.import_gallery_name,
		StringIds.choose_camera,
		StringIds.choose_source,
		StringIds.prefs,
		StringIds.home_guide,
		StringIds.home_about,
		StringIds.app_name_store
	};
	
	/**
	 * Turns a tap on a row into an action string sent by local broadcast, or into a direct launch
	 * for the guide and shop rows.
	 */
	public class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> abview, View view, int position, long id) {
			// The tapped row's visible text, not its position, decides the action below.
			final String text = ((TextView) view).getText().toString();
			final ListView list = (ListView) abview;
			final boolean checkable = ((NavItem) adapter.items.get(position)).checkable;
			// Non-checkable rows are actions, so the check the tap just set is cleared and only
			// destination rows stay highlighted.
			if (!checkable) {
				list.setItemChecked(position, false);
			}
			// Expects the list to be a direct child of the DrawerLayout; the drawer closes before
			// any routing.
			final DrawerLayout drawer = (DrawerLayout) list.getParent();
			drawer.closeDrawer(list);
			
			// Text that matches no title falls back to the home row, which sends the gallery
			// action.
			int selection = StringIds.scans_title;
			for (int titleId : itemTitleIds) {
		        if (view.getContext().getString(titleId).equals(text)) {
		        	selection = titleId;
		        	break;
		        }
			}
			
			Intent intent = null;
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(view.getContext());
			
			// Most rows map to an action string that is broadcast at the end; the guide and shop
			// rows return early without broadcasting.
			if (selection == StringIds.scans_title) {
				intent = new Intent("com.teltator.android.solveto.gallery_simple");
			}
			else if (selection == StringIds.viewer_archive) {
				intent = new Intent("com.teltator.android.solveto.turbo_archive");
			}
			else if (selection == StringIds.import_gallery_name) {
				intent = new Intent("com.teltator.android.solveto.turboimport");
			}
			else if (selection == StringIds.choose_source) {
				intent = new Intent("com.teltator.android.solveto.import");
			}
			else if (selection == StringIds.choose_camera) {
				intent = new Intent("com.teltator.android.solveto.convert");
			}
			else if (selection == StringIds.prefs) {
				intent = new Intent("com.teltator.android.solveto.settings");
			}
			else if (selection == StringIds.home_guide) {
				// The guide row hands off to a helper and skips the broadcast.
				Angles.saveUserGuide(view.getContext());
				return;
			}
			else if (selection == StringIds.home_about) {
				intent = new Intent("com.teltator.android.solveto.upgrade");
			}
			else if (selection == StringIds.app_name_store) {
				// Starts the shop activity directly; if starting it throws, the store page for
				// this package is opened instead.
				Intent storeIntent = new Intent(view.getContext(), ShopActivity.class);
				try {
					view.getContext().startActivity(storeIntent);
					return;
				}
				catch (Exception ex) {
					Angles.openMarketPage(view.getContext(), MainActivity.storeName, "com.teltator.android.solveto");
					return;
				}
				
			}
			else {
				return;
			}
			// Delivered through LocalBroadcastManager, so only receivers registered with it inside
			// this app see the action.
			broadcaster.sendBroadcast(intent);
			
		}
		
	}
	
	/**
	 * A long press offers a shortcut form of the camera and source actions only.
	 */
	public class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			final String text = ((TextView) view).getText().toString();		
			
			int selection = StringIds.scans_title;
			for (int titleId : itemTitleIds) {
		        if (view.getContext().getString(titleId).equals(text)) {
		        	selection = titleId;
		        	break;
		        }
			}
			final ListView list = (ListView) parent;
			final DrawerLayout drawer = (DrawerLayout) list.getParent();
			drawer.closeDrawer(list);
			
			Intent intent = new Intent();
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(view.getContext());
			
			if (selection == StringIds.choose_source) {
				intent.setAction("com.teltator.android.solveto.import");
			}
			else if (selection == StringIds.choose_camera) {
				intent.setAction("com.teltator.android.solveto.convert");
			}
			else {
				// Other rows report the long press as not consumed and send nothing.
				return false;
			}
	        // The extra is the only difference from the tap's broadcast and marks the shortcut
	        // form.
	        intent.putExtra("com.teltator.android.solveto.shortcut", true);
	        broadcaster.sendBroadcast(intent);
	        return true;
		}
		
	}

	/**
	 * Checks the rows whose label equals itemText and unchecks all others; with no match, every
	 * row ends up unchecked.
	 */
	public void checkItem(ListView drawerList, String itemText) {
		for (int i=0 ; i<adapter.getCount() ; i++) {
			drawerList.setItemChecked(i, adapter.items.get(i).label.equals(itemText));
		}
	
	}
	
	public NavigationDrawer(final AppCompatActivity activity,
		boolean isImportEnabled,
		ListView drawerList,
		DrawerLayout drawerLayout, 
		Toolbar toolBar, 
		Angles.PathConfig paths) {

		importEnabled = isImportEnabled;
		
		adapter = new NavAdapter();
		adapter.loadItems(activity);
		
		clickListener = new DrawerItemClickListener();
		longClickListener = new DrawerItemLongClickListener();
		
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(clickListener);
		drawerList.setOnItemLongClickListener(longClickListener);
		
		// Converts 56dp to pixels: at density 2.0, for example, itemHeight becomes 112.
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		itemHeight = 56f * metrics.density;

		
		// On open, the action bar shows its title and hides the custom view; on close it does the
		// reverse. The options menu is rebuilt both times so it can follow the drawer state.
		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolBar, 
			StringIds.drawer_open, StringIds.drawer_closed) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				activity.invalidateOptionsMenu();
				if (activity.getSupportActionBar() != null) {
					activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
					activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				activity.invalidateOptionsMenu();
				if (activity.getSupportActionBar() != null) {
					activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
					activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
				}
			}
			
		};
				
		// The toggle must be the drawer's listener for the open and close callbacks above to run.
		drawerLayout.setDrawerListener(drawerToggle);
		
	}
	
	/**
	 * One menu row: its label is resolved once from the resource id, and its layout type picks the
	 * style in bindView.
	 */
	public class NavItem {
		public final boolean enabled, checkable;
		public final String label;
		public int iconRes = 0;
		public final int layoutType;
		
		public NavItem(Context context, final boolean isCheckable, final boolean isEnabled, final int labelRes, final int iconId, final int type) {
			enabled = isEnabled;
			checkable = isCheckable;
			
			// A non-positive resource id gives an empty label instead of a lookup.
			label = labelRes > 0 ? context.getString(labelRes) : "";
			iconRes = iconId;
			layoutType = type;
		}
		
		public void bindView(final TextView row, final boolean isChecked, final Context context) {
			final int filterColorInt = Color.argb(0xff, 120, 120, 120);
			final LightingColorFilter colorFilter = new LightingColorFilter(filterColorInt, 0);

			row.setText(label);
			
			final Drawable markerDrawable = context.getResources().getDrawable(DrawableIds.box_tab);		
			final Drawable headerDrawable = context.getResources().getDrawable(DrawableIds.line_header);		
			final Drawable iconDrawable = context.getResources().getDrawable(iconRes);		
			
			// layoutType picks the style. 0 is a plain icon row, 1 a header with upper-case text
			// that is then cleared, 2 a blank row sized to itemHeight with no drawables, and 3 an
			// icon row with a header line drawn above. In styles 0 and 3 a checked row also gets
			// the marker on the right.
			switch (layoutType) {
			case 0:
				// Each style sets the transformation and text scale because recycled views may
				// still hold another style's settings.
				row.setTransformationMethod(null);
				row.setTextScaleX(1.0f);
				if (isChecked) {
					row.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, markerDrawable, null);
				}
				else {
					row.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
				}
				break;
			case 1:
				row.setTransformationMethod(upperCaseMethod);
				row.setTextScaleX(0.88f);
				row.setText("");
				row.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, headerDrawable, null, null);
				break;
			case 2:
				row.setHeight((int) itemHeight);
				row.setTransformationMethod(null);
				row.setTextScaleX(1.0f);
				row.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				break;
			case 3:
				row.setTransformationMethod(null);
				row.setTextScaleX(1.0f);
				if (isChecked) {
					row.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, headerDrawable, markerDrawable, null);
				}
				else {
					row.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, headerDrawable, null, null);
				}
				break;
			}
			
			final Drawable drawable = row.getCompoundDrawables()[0];

			if (drawable == null || filterColorInt == 0) {
				if (drawable != null) {
					drawable.setAlpha(0);
				}
			}
			
		}
	}
	
    /**
     * Shows text in upper case using the default locale, while the text stored in the view stays
     * unchanged.
     */
    public class UpperCaseTransformation implements TransformationMethod {

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
	        return source.toString().toUpperCase();
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText,
				boolean focused, int direction,
				Rect previouslyFocusedRect) {
		}
        
    }
    
    /**
     * A single shared instance, applied by layout type 1 rows.
     */
    public final UpperCaseTransformation upperCaseMethod = new UpperCaseTransformation();

}
