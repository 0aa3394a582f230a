/*
 * Integer preference edited with a NumberPicker in a dialog, bounded by the min and max attributes
 * it reads. The picker works with the real value, so no offset is applied, unlike a seek bar. A
 * confirmed dialog persists the picked value when the change listener accepts it. The bounds and
 * the current value survive instance-state save and restore through SavedState.
 */
package com.zenrotro.speedtrappro.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrotro.speedtrappro.IconResources;
import com.zenrotro.speedtrappro.R;

/**
 * Dialog preference using a Number Picker as its content
 * 
 */
public class NumberPickerDialogPreference extends AbstractValueDialogPreference {

	private NumberPicker picker;
	private int minValue;
	private int maxValue;
	private int value;

	public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public NumberPickerDialogPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Reads the same attribute set at the same indices as BarDialogPreference: index 1 is the
	 * minimum (default 0) and index 0 the maximum (default 100).
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray attributes = context.getTheme()
				.obtainStyledAttributes(attrs, IconResources.valueAttrs, 0, 0);
		minValue = attributes.getInteger(1, 0);
		maxValue = attributes.getInteger(0, 100);
		attributes.recycle();

		setDialogLayoutResource(R.layout.number_picker_layout);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Stores the value in memory and in preferences, then calls notifyChanged so the displayed
	 * preference refreshes.
	 */
	public void setValue(int newValue) {
		value = newValue;
		persistInt(newValue);
		notifyChanged();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		TextView title = (TextView) view.findViewById(R.id.np_title);
		title.setText(getDialogMessage());
		// The picker's range is set from the attributes each time the dialog is bound, before the
		// current value is applied.
		picker = (NumberPicker) view.findViewById(R.id.number_picker);
		picker.setMaxValue(maxValue);
		picker.setMinValue(minValue);
		picker.setValue(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// picker is the view from the most recent bind; nothing is saved unless the dialog was
			// confirmed.
			int newValue = picker.getValue();
			if (callChangeListener(newValue))
				setValue(newValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Default comes from android:defaultValue; 0 when the attribute gives no integer.
		return a.getInt(index, 0);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only this class's own SavedState is unpacked; anything else is passed to the superclass
		// as is.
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
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		final SavedState myState = new SavedState(superState);
		myState.savedMinValue = minValue;
		myState.savedMaxValue = maxValue;
		myState.savedValue = value;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// With nothing persisted yet, a restore yields 0; otherwise the default is persisted at
		// once.
		if (restorePersistedValue) {
			value = getPersistedInt(0);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	private static class SavedState extends Preference.BaseSavedState {

		int savedMinValue;
		int savedMaxValue;
		int savedValue;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order here must match the read order in the Parcel constructor.
			super.writeToParcel(dest, flags);
			dest.writeInt(savedMinValue);
			dest.writeInt(savedMaxValue);
			dest.writeInt(savedValue);
		}

		public SavedState(Parcel source) {
			super(source);
			savedMinValue = source.readInt();
			savedMaxValue = source.readInt();
			savedValue = source.readInt();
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
