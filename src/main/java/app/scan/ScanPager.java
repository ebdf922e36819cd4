/*
 * Holds the ImageInfo list built from a fragment's URI arguments, tracks the current one by index,
 * steps through it and broadcasts the list with the current index.
 */
package app.scan;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class ScanPager {
	public final ArrayList<Angles.ImageInfo> items = new ArrayList<Angles.ImageInfo>();
	public int index;
	public Angles.ImageInfo current;
    public Angles.PathConfig helper;

	public void onReset(){
	}
	
	/**
	 * Offsets that land outside the list are ignored: at index 2 of 3 items, move(1) changes
	 * nothing.
	 */
	public void move(int offset) {
	    int newIndex = index + offset; 
	    if (newIndex < items.size() && newIndex >= 0){
	        index = newIndex;
	        current = items.get(index);
	    }
	}

	public void load( int position, android.support.v4.app.Fragment endpoint ){
		// Without arguments the previous items and index are kept.
		if ( endpoint.getArguments() == null ) return;

		ScanDatabase db = new ScanDatabase( endpoint.getActivity() );

		items.clear();
		for ( String src : endpoint.getArguments().getStringArrayList( "com.teltator.android.solveto.JPEG" ) ){
			Uri uri = Uri.parse( src );
			Angles.ImageInfo scan = Angles.getImageInfo( uri, endpoint.getActivity(), db );

			items.add( scan );
		}

		db.close();
		// A negative position reads the index argument instead.
		index = position > -1 ? position : endpoint.getArguments().getInt( "com.teltator.android.solveto.JPEGINDEX" );
		// An index past the end falls back to the first item; an empty list leaves current null.
		index = index < items.size() ? index : 0;
		current = items.isEmpty() ? null : items.get( index );
	}

	public void share( android.support.v4.app.Fragment endpoint ){
		// Sends only to receivers in this process, through LocalBroadcastManager.
		Intent i = new Intent( "com.teltator.android.solveto.VIEW_SCAN" );
		i.putExtra( "com.teltator.android.solveto.JPEG", endpoint.getArguments().getStringArrayList( "com.teltator.android.solveto.JPEG" ) );
		i.putExtra( "com.teltator.android.solveto.JPEGINDEX", index );

		android.support.v4.content.LocalBroadcastManager.getInstance( endpoint.getActivity() ).sendBroadcast( i );
	}


	/**
	 * Loading at position 0 means the index argument is not read here.
	 */
	public ScanPager( android.support.v4.app.Fragment endpoint ){
		this.helper = Angles.initPaths(endpoint.getActivity());
		load( 0, endpoint );
	}
}
