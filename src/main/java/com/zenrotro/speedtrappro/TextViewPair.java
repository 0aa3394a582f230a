/*
 * Holds two TextViews that are set and read together; either stays null until its setter runs.
 */
package com.zenrotro.speedtrappro;

import android.widget.TextView;

public class TextViewPair {
	private TextView firstView;
	private TextView secondView;

	public TextView getFirstView() {
		return firstView;
	}

	public TextView getSecondView() {
		return secondView;
	}

	public void setFirstView(TextView firstView) {
		this.firstView = firstView;
	}

	public void setSecondView(TextView secondView) {
		this.secondView = secondView;
	}
}
