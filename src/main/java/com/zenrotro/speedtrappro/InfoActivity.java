package com.zenrotro.speedtrappro;

import android.app.Activity;
import android.os.Bundle;

/**
 * The licence information: the info_text notice on where the trap lists come from and that
 * they come with no warranty.
 */
public class InfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
	}
}
