/*
 * Integer preference edited with a SeekBar inside a dialog, bounded by min and max attributes and
 * shown with an optional unit. The SeekBar runs from zero, so the stored value is offset by
 * minValue when the dialog is bound and when it closes. The value is persisted only when the
 * dialog is confirmed and the change listener accepts it. The bounds, the value and the unit
 * survive instance-state save and restore through SavedState.
 */
package com.zenrotro.speedtrappro.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrotro.speedtrappro.IconResources;
import com.zenrotro.speedtrappro.R;

/**
 * Dialog preference using a SeekBar as its content
 * 
 */
public class BarDialogPreference extends AbstractValueDialogPreference
		implements SeekBar.OnSeekBarChangeListener {

	/**
	 * These views exist only while the dialog is bound; onProgressChanged and onDialogClosed use
	 * them.
	 */
	private TextView valueView;
	private TextView unitView;
	private SeekBar seekBar;
	private int minValue;
	private int maxValue;
	private int value;
	private String unit;

	public BarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public BarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray attributes = context.getTheme()
				.obtainStyledAttributes(attrs, IconResources.valueAttrs, 0, 0);
		// Indices follow IconResources.valueAttrs: index 1 is the minimum (default 0), index 0 the
		// maximum (default 100), index 2 the optional unit.
		minValue = attributes.getInteger(1, 0);
		maxValue = attributes.getInteger(0, 100);
		unit = attributes.getString(2);
		attributes.recycle();

		setDialogLayoutResource(R.layout.bar_layout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Stores the value in memory and in preferences, then notifies the preference so its summary
	 * and dependents refresh.
	 */
	public void setValue(int newValue) {
		value = newValue;
		persistInt(newValue);
		notifyChanged();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		TextView title = (TextView) view.findViewById(R.id.bar_title);
		title.setText(getDialogMessage());
		valueView = (TextView) view.findViewById(R.id.current_bar_value);
		unitView = (TextView) view.findViewById(R.id.unit);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		seekBar.setOnSeekBarChangeListener(this);

		String valueText = String.valueOf(value);
		unitView.setText(unit == null ? "" : unit);
		valueView.setText(valueText);
		// A SeekBar cannot start above zero, so the range is shifted: with min 10, max 50 and
		// value 30, the bar gets max 40 and progress 20.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Undoes the shift: progress 25 with min 10 gives 35.
			int newValue = seekBar.getProgress() + minValue;
			if (callChangeListener(newValue))
				setValue(newValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Default taken from android:defaultValue; 0 when the attribute gives no integer.
		return a.getInt(index, 0);
	}

	/**
	 * Updates the shown number live while the user drags, without persisting anything.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		String valueText = String.valueOf(progress + minValue);
		unitView.setText(unit == null ? "" : unit);
		valueView.setText(valueText);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class match is required; any other state goes to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		minValue = savedState.savedMinValue;
		maxValue = savedState.savedMaxValue;
		value = savedState.savedValue;
		unit = savedState.savedUnit;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState.savedMinValue = minValue;
		myState.savedMaxValue = maxValue;
		myState.savedValue = value;
		myState.savedUnit = unit;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// When restoring, 0 is used if nothing has been persisted yet; otherwise the default is
		// written at once so later reads find it.
		if (restorePersistedValue) {
			value = getPersistedInt(0);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private static class SavedState extends Preference.BaseSavedState {

		int savedMinValue;
		int savedMaxValue;
		int savedValue;
		String savedUnit;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedMinValue);
			dest.writeInt(savedMaxValue);
			dest.writeInt(savedValue);
			dest.writeString(savedUnit);
		}

		public SavedState(Parcel source) {
			super(source);
			savedMinValue = source.readInt();
			savedMaxValue = source.readInt();
			savedValue = source.readInt();
			savedUnit = source.readString();
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
