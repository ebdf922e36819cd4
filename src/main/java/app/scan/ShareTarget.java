/*
 * Lists the activities that accept a share intent and skips this app's own package prefix, except
 * for one specially labelled activity. It returns them sorted by label with repeated labels
 * removed. buildIntent then aims the target's private intent copy at its activity.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareTarget implements Comparable {
	public ActivityInfo info;
	public String label;
	public Intent intent;
	public Integer priority;
	
	public static ArrayList<ShareTarget> queryTargets( Context context, final Intent shareIntent ){
		PackageManager manager = context.getPackageManager();
		ArrayList<ShareTarget> targets = new ArrayList<ShareTarget>();
		ArrayList<ShareTarget> list = new ArrayList<ShareTarget>();

		List<ResolveInfo> resolvedActivities = manager.queryIntentActivities( shareIntent, 0 );

	    if ( resolvedActivities != null && resolvedActivities.size() > 0 ){
	        for ( ResolveInfo resolveInfo : resolvedActivities ){
	        	// An activity is kept when its package lacks the prefix or its label is exactly
	        	// Example Jpeg.
	        	if ( !resolveInfo.activityInfo.packageName.contains( "com.teltator.android" ) 
	        		|| resolveInfo.activityInfo.loadLabel( manager ).equals( "Example Jpeg" ) ){
		    		ShareTarget target = new ShareTarget();

		    		// Every target holds its own copy, so buildIntent on one target leaves the
		    		// others and the caller's intent as they were.
		    		target.intent = new Intent( shareIntent );
		            target.info = resolveInfo.activityInfo;

		            target.label = target.info.loadLabel( manager ).toString();
		            if ( target.label == null || target.label.equals( "" ) ){
		            	target.label = "No name";
		            }

		            // Every target gets priority 5, so equal labels compare as 0 and keep the
		            // order the stable sort leaves them in.
		            target.priority = 5;
		            list.add(target);
	        	}
	        }
	        Collections.sort( list );
	        // remove duplicates
	        ShareTarget prev = null;
	        // After sorting, equal labels sit next to each other, so only the first of each label
	        // is kept: two activities both labelled Notes leave one target.
	        for ( ShareTarget target : list ){
	        	if ( prev == null 
	        		|| !prev.label.equals( target.label ) ){
	        		targets.add( target );
	        		prev = target;
	        	}
	        }
	    }

		return targets;
	}
	
	public Intent buildIntent(){
		// Makes the intent explicit for this activity's package and class name.
		ComponentName componentName = new ComponentName(info.packageName,info.name);
		this.intent.setComponent( componentName );
		return this.intent;
	}
	/**
	 * alphabetical order
	 */
	public int compareTo( Object another ){
		ShareTarget other = (ShareTarget)another;
		if ( label.equals( other.label ) ) {
			return priority.compareTo( other.priority );
		} else {
			return label.compareTo( other.label );
		}
	}
}
