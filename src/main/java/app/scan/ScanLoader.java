/*
 * Loads scan rows from a content provider on a background thread and turns each into a ScanEntry
 * with a title chosen by its category. The provider URI depends on the package name given to the
 * constructor. Results are cached in items. onStartLoading re-delivers them and reloads only when
 * content changed or nothing is cached. onStopLoading cancels, and onReset drops the cache so the
 * next start queries again.
 */
package app.scan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.teltator.android.droidscanbase.ScanProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScanLoader extends android.support.v4.content.AsyncTaskLoader<Object> {
    public String providerPackage = "";
    public ArrayList<ScanEntry> items;
    public final Angles.PathConfig cacheHelper;

    /**
     * Does nothing once reset. The list is passed to super.deliverResult only while started.
     */
    public void setItems( ArrayList<ScanEntry> newitems) {
        if ( isReset() ) {
            return;
        }
        this.items = newitems;
        if ( isStarted() ) {
            super.deliverResult( newitems );
        }
    }

    /**
     * Re-delivers any cached items first. A reload starts when the content changed or nothing is
     * cached yet.
     */
    @Override
    public void onStartLoading() {
        if ( this.items != null ) {
            setItems( this.items );
        }
        boolean contentChanged = takeContentChanged();
        if ( (contentChanged) || (items == null) ) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public Object loadInBackground() {
        ScanEntry entry = null;
        ArrayList<ScanEntry> list = new ArrayList<ScanEntry>();

        String categoryColumn = "image_category";
        // The placeholders expand to categories 0, 1 and 3, so rows of any other category are
        // never queried; rows come ordered by original_uri, newest first within each.
        String selection = "image_category IN (##CC##, ##CS##, ##CP##) ".replace( "##CC##", "0" )
                .replace( "##CP##", "3" ).replace( "##CS##", "1" );

        String[] columns = {"_id", "_display_name", "latitude", "longitude", "datetaken", "original_uri", "_data", categoryColumn, };
        Cursor cursor = null;
        // The first two names share ScanProvider.scanUri, and any unmatched name falls back to
        // liteScanUri like the third.
        if ( providerPackage.equals( "com.teltator.android.solveto" ) ){
        	cursor = getContext().getContentResolver().query( ScanProvider.scanUri, columns, selection, null, "original_uri ASC, datetaken DESC" );
        } else if ( providerPackage.equals( "com.teltator.android.newbeta" ) ){
        	cursor = getContext().getContentResolver().query( ScanProvider.scanUri, columns, selection, null, "original_uri ASC, datetaken DESC" );
        } else if ( providerPackage.equals( "com.teltator.android.droidscanlite" ) ){
        	cursor = getContext().getContentResolver().query( ScanProvider.liteScanUri, columns, selection, null, "original_uri ASC, datetaken DESC");
        } else if ( providerPackage.equals( "com.teltator.android.droidscanliteopenbeta" ) ){
        	cursor = getContext().getContentResolver().query( ScanProvider.liteOpenBetaScanUri, columns, selection, null, "original_uri ASC, datetaken DESC" );
        } else {
        	cursor = getContext().getContentResolver().query( ScanProvider.liteScanUri, columns, selection, null, "original_uri ASC, datetaken DESC");
        }

        int order = 0;
        // A null cursor skips the loop and yields an empty list.
        while ( cursor != null && cursor.moveToNext() ){
            String data = cursor.getString( cursor.getColumnIndex( "_data" ) );
            int rowId = cursor.getInt( cursor.getColumnIndex( "_id" ) );
            int category = cursor.getInt( cursor.getColumnIndex( categoryColumn ) );
            Uri uri = Uri.parse( data );

            String title = null;
            String orig = null;
            double cropX = 0;
            double cropY = 0;
            long dateAdded = 0;

            // a column is only read while the ones before it could be read
            try {
            	// Columns after a failing read keep their zero or null defaults.
            	orig = cursor.getString( cursor.getColumnIndex( "original_uri" ) );
                // cropX and cropY are filled from the latitude and longitude columns.
                cropX = Angles.getDoubleColumn( cursor, "latitude", 0);
                cropY = Angles.getDoubleColumn( cursor, "longitude", 0);
                dateAdded = Angles.getLongColumn( cursor, "datetaken", 0 );
            } catch ( Exception e ) { }

            // Category 0 gets an import title, 1 a paper size or aspect title, 3 a converting
            // notice; when bounds cannot be read, and for category 3 or any other, uri is set null
            // so the entry has no image.
            switch( category ){
            case 0:
            	if ( !Angles.hasImageBounds( uri, getContext() ) ){
            		title = getContext().getResources().getString( StringIds.no_scan_info );
            		uri = null;
            	} else {
            		title = getContext().getResources().getString( StringIds.inport );
            	}
            	break;

            case 1:
            	if ( !Angles.hasImageBounds( uri, getContext() ) ){
            		title = getContext().getResources().getString( StringIds.no_scan_info );
            		uri = null;
            	} else {
            		DecimalFormat df = new DecimalFormat( "#.##" );
            		Uri imageUri = Uri.parse( cursor.getString( cursor.getColumnIndex( "_data" ) ) );
            		if ( imageUri != null ) {
            			BitmapFactory.Options options = Angles.getImageBounds( imageUri, getContext() );
            			// The title stays null when the bounds give no positive width and height.
            			if ( options != null && options.outWidth > 0 && options.outHeight > 0 ) {
            				PaperSize size = Angles.findBestFit( options.outWidth, options.outHeight );
            				if ( size != null ) {
            					title = PaperSize.getLocalizedName( getContext(), size.index );
            				} else {
            					// No paper size fits, so the ratio is shown with at most two
            					// decimals: 2480 by 3508 gives Aspect = 0.71.
            					title = new StringBuilder( "Aspect = " )
            							.append( df.format( (float) options.outWidth / options.outHeight ) )
            							.toString();
            				}
            			}
            		}
            	}
            	break;

            case 3:
            	title = getContext().getResources().getString( StringIds.please_converting );
            	uri = null;
            	break;

            default:
            	title = null;
            	uri = null;
            	break;
            }

            if ( orig == null ) {
            	orig = "";
            }
            // original_uri may carry an order suffix: scan.jpg::7 gives name scan.jpg and order 7,
            // while a missing or non-numeric suffix falls back to the row position.
            String [] parts = orig.split("::", 2);
            String filename = parts[0];
            int token;
            if ( parts.length > 1) {
            	try {
            		token = Integer.parseInt(parts[1]);
            	} catch ( Exception e ) {
            		token = order;
            	}
            } else {
            	token = order;
            }

            // Every entry starts unselected, with quality holding the raw category.
            entry = new ScanEntry();
            entry.selected = false;
            entry.uri = uri;
            entry.rowId = rowId;
            entry.quality = category;
            entry.title = title;
            entry.name = filename;
            entry.cropX = cropX;
            entry.cropY = cropY;

            entry.dateAdded = dateAdded;
            entry.order = token;
            // dateModified carries datetaken, which the looper's move matches rows on.
            entry.dateModified = dateAdded;
            list.add( entry );

            // Counts every row read, from 0, so the fallback order follows cursor order.
            order++;
        }

        // The cursor is closed only after every row has been copied into entries.
        if ( cursor != null ) {
            cursor.close();
        }
        return list;
    }

    @Override
    public void deliverResult( Object obj ) {
        // Routes through setItems so the reset and started checks apply to loader results too.
        setItems( (ArrayList<ScanEntry>) obj );
    }

    /**
     * A cancelled load's result is dropped without being delivered.
     */
    @Override
    public void onCanceled( Object obj ) {
    }

    @Override
    public void onReset() {
        // Stops first, then clears the cache so onStartLoading forces a fresh query.
        super.onReset();
        onStopLoading();
        if ( items != null ) {
            items = null;
        }
    }

    /**
     * name selects the provider queried in loadInBackground().
     */
    public ScanLoader( Context c, String name, Angles.PathConfig cache ){
        super( c );

        this.providerPackage = name;
        this.cacheHelper = cache;
    }
}
