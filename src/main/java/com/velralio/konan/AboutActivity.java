/*
 * Fills the about screen from its layout: the app name, then the version label, a space and the
 * installed package's version name read from the package manager. The go-back button finishes the
 * activity and returns to the screen that opened it.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app's name and its version; the back button closes it.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(R.string.app_name);

		// If the package lookup fails, the stack trace is printed and the label is shown with no
		// version after it.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(getResources().getString(R.string.version) + " " + versionName);

		Button back = (Button) findViewById(R.id.go_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
