package com.teltator.android.droidscanbase;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.scan.LayoutIds;
import app.scan.Angles;
import app.scan.SettingsFragment;
import app.scan.ViewIds;

/**
 * An activity that hosts the preferences fragment.
 */
public class DroidPrefsActivity extends AppCompatActivity
{
	public DroidPrefsActivity()
	{
		new Handler();
	}

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		this.setContentView(LayoutIds.activity_main);
		
		Toolbar actionBar = (Toolbar) findViewById(ViewIds.my_toolbar);
		this.setSupportActionBar(actionBar);
		
		// Same window flags as the other activities.
		Angles.setActionBarOptions(this, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if( savedInstanceState == null )
		{
			Fragment fragment = new SettingsFragment();
			// The fragment receives the launching intent's extras as its arguments.
			fragment.setArguments( this.getIntent().getExtras() );
			
			// Tagged "prefs" so the fragment can be found by tag later.
			this.getSupportFragmentManager().beginTransaction()
					.add( ViewIds.container, fragment, "prefs")
					.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// The toolbar's up button just closes this screen.
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected( item );
	}


}
