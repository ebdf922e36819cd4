/*
 * Asks the user for permission to write external storage: one button closes the screen and the
 * other starts the system request with code 7. When the result arrives with the permission
 * granted, it starts this package's SolveToShell activity, found by class name at runtime. The
 * screen finishes after any result for that code, granted or not.
 */
package com.teltator.android.droidscanbase;

import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import app.scan.Angles;
import app.scan.LayoutIds;
import app.scan.ViewIds;

public class PermissionsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.permissionsdialog);
		Toolbar myToolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
		setSupportActionBar(myToolbar);
		Angles.setActionBarOptions(this, 12);
		final Button cancel_button = (Button) findViewById(ViewIds.permissions_button_0);
		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Button write_button = (Button) findViewById(ViewIds.permissions_button_1);
		write_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityCompat.requestPermissions(PermissionsActivity.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						7);
			}
		});
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	case 7:
    		// An interrupted request can arrive with empty results, so the length is checked; only
    		// the first result matters because one permission was asked for.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			try {
    				// The class is resolved from the running package's name; if it does not exist,
    				// nothing starts and the screen simply closes.
    				Class<?> cls = Class.forName(getPackageName() + ".SolveToShell");
    				Intent intent = new Intent(this, cls);
    				startActivity(intent);
    			} catch (ClassNotFoundException e) {
    			}
    		}
    		finish();
    		break;
    	}
    }
}
