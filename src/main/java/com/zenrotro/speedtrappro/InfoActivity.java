package com.zenrotro.speedtrappro;

import android.app.Activity;
import android.os.Bundle;

/**
 * The licence information: the text of the licence agreement.
 */
public class InfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
	}
}
