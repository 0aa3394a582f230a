package com.zenrotro.speedtrappro.dialog;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Abstract base class for value dialog preference
 *
 */
public abstract class AbstractValueDialogPreference extends DialogPreference {

	/**
	 * Both constructors only pass through to DialogPreference; subclasses read their own
	 * attributes after calling them.
	 */
	public AbstractValueDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractValueDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns the preference current value.
	 */
	public abstract int getValue();
}
