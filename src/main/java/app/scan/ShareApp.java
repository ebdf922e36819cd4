/*
 * Resolves the activities that can take a share intent, wraps each in a ShareApp and collects them
 * in a TreeSet ordered by compareTo. rank scores an activity by substring matches against the
 * package and activity lists. prepareIntent points the intent at the chosen component and maps the
 * two custom send actions to the standard ones. Because the set relies on compareTo, two preferred
 * apps with the same rank, label and package collapse into one entry.
 */
package app.scan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ShareApp implements Comparable {
	public boolean preferred = true;
	public Drawable icon;
	public String label;
	public String packageName;
	public String activityName;
	public Intent intent;
    /**
     * Random tiebreak, used only when ordering two non-preferred apps.
     */
    public Double randomKey;
	
	/**
	 * The lists below are matched by substring, not equality.
	 */
	public final String ownPackages[] = {
			"com.teltator.android",
	};
	public final String ownActivities[] = {
			"ExportFileActivity",
	};
	public final String gmailPackage[] = {
			"com.google.android.gm",
	};
	public final String cloudPackages[] = {
			"com.box.android",
			"com.dropbox.android",
			"com.evernote",
			"com.fileee.android.simpleimport",
			"com.google.android.apps.unveil", // google shopper
			"com.google.android.apps.docs",
			"com.google.android.apps.cloudprint",
			"com.pauloslf.cloudprint",
	};
	
	public ShareApp( Intent i ){
		this.intent = i;
		this.preferred = true;
		this.randomKey = Math.random();
	}

	/**
	 * Returns the activities that handle the intent and may be started;
	 * low ranked ones only when getAll is set.
	 */
	public static Set<ShareApp> queryShareTargets( Context context, Intent intent, boolean getAll ){
		PackageManager manager = context.getPackageManager();
	    Set<ShareApp> targets = new TreeSet<ShareApp>();
	    String ownPackage = context.getPackageName();

	    List<ResolveInfo> resolvedActivities = manager.queryIntentActivities( intent, 0 );

	    if ( resolvedActivities != null && resolvedActivities.size() > 0 ){
	        for ( ResolveInfo resolveInfo : resolvedActivities ){
	        	// Skips activities whose name contains "SolveToShell". A non-exported activity
	        	// is kept only if it belongs to this app's own package.
	        	if ( resolveInfo.activityInfo.name.contains( "SolveToShell" ) ) continue;
	            if ( !resolveInfo.activityInfo.exported && !ownPackage.equals( resolveInfo.activityInfo.packageName ) ){
	            	continue;
	            }

	        	// Every ShareApp built here shares the one intent passed in, so prepareIntent on
	        	// one changes it for all of them.
	        	ShareApp app = new ShareApp(intent);

	            app.icon = resolveInfo.activityInfo.loadIcon( manager );
	            app.packageName = resolveInfo.activityInfo.packageName;
	            app.activityName = resolveInfo.activityInfo.name;
	            app.label = resolveInfo.activityInfo.loadLabel(manager).toString();

	            Integer priority = 5;
	            if ( app.packageName.contains( "com.teltator.android.droidscanlite" ) ){
	            	priority = 10;
	            } else if ( app.packageName.contains( "com.teltator.android.solveto" ) ){
	            	priority = 0;
	            }

	            // Rank 100 means no list matched; such apps are dropped unless getAll is set.
	            if ( app.rank() >= 100 && !getAll ) continue;
	            targets.add( app );
	        }
	    }

		return targets;
	}
	
	/**
	 * The first match wins, and activity names are checked before packages: an activity containing
	 * ExportFileActivity ranks 15 even in an own package that would rank 0. Lower ranks sort
	 * first.
	 */
	public int rank(){
		String pkg = packageName == null ? "" : packageName;
		for ( String name : ownActivities ){
			if ( activityName.contains( name ) ) return 15;
		}
		for ( String name : ownPackages ){
			if ( pkg.contains( name ) ) return 0;
		}
		for ( String name : gmailPackage ){
			if ( pkg.contains( name ) ) return 5;
		}
		for ( String name : cloudPackages ){
			if ( pkg.contains( name ) ) return 10;
		}
		return 100;
	}

	/**
	 * custom order
	 */
	@Override
	public int compareTo( Object another ){
		ShareApp other = (ShareApp)another;
		
		Integer rank = this.rank();
		Integer otherRank = other.rank();
		
        // if 'either' is 'not' preferred but the other is, then it comes second.
        if ( !this.preferred && !other.preferred ){
            return randomKey.compareTo( other.randomKey );
        } else if ( this.preferred != other.preferred ) {
            return this.preferred ? -1 : 1;
        }
        
		// Among preferred apps a lower rank comes first, then labels alphabetically, then package
		// name; rank 5 sorts before rank 10.
		if ( otherRank != rank ) {
			return rank.compareTo( otherRank );
		} else if ( !label.equals( other.label ) ){
			return label.compareTo( other.label );
		} else {
			return packageName.compareTo( other.packageName );
		}
	}
	
	/**
	 * Two apps are equal when package and activity name match, whatever their label or rank.
	 */
	@Override
	public boolean equals( Object obj ){
		ShareApp other = (ShareApp)obj;
		return this.packageName.equals( other.packageName )
			&& this.activityName.equals( other.activityName );
	}
	
	public Intent prepareIntent(){
		// An explicit component is set only for preferred apps with a known activity.
		if ( preferred && this.activityName != null ){
			ComponentName componentName = new ComponentName( packageName, activityName );
			this.intent.setComponent( componentName );
		}
		// Any other action is left unchanged.
		if ( this.intent.getAction().equals( "com.teltator.android.solveto.intent.action.SEND" ) ){
			this.intent.setAction( Intent.ACTION_SEND );
		} else if (  this.intent.getAction().equals( "com.teltator.android.solveto.intent.action.SEND_MULTIPLE" ) ){
			this.intent.setAction( Intent.ACTION_SEND_MULTIPLE );
		}
		return this.intent;
	}
}
