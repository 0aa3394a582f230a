package com.zenrotro.speedtrappro.map;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrotro.speedtrappro.R;

/**
 * The activity that opens on top of the map when you want to create a new point. It lets the user choose a category,
 * a velocity if supported and a direction.
 */
public class NewPointActivity extends Activity
        implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        NumberPicker.OnValueChangeListener, View.OnClickListener {

    //Speed picker for speed values
    private NumberPicker speedPicker;
    private NumberPicker directionPicker;
    private CheckBox speedCheckBox;
    private LinearLayout focusLayout;
    private TextView speedDescription;
    private TextView directionDescription;
    //Category spinner
    private Spinner categorySpinner;
    private Spinner directionSpinner;

    private int categoryPosition;
    private int directionPosition;
    private String category;
    private boolean speedEnabled = true;
    private int directionValue = 0;
    private int speedValue = 50;

    //The confirm button
    private ImageButton fab;

    //Adjust for api >= 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupFab() {
        fab = (ImageButton) findViewById(R.id.fab);
        // setClipToOutline exists only from API 21, which is why this method runs only when
        // SDK_INT is above 20.
        fab.setClipToOutline(true);
        fab.setOnClickListener(this);
    }

    //Adjust for api < 21
    private void setupFabLegacy() {
        fab = (ImageButton) findViewById(R.id.fab);
        //Use default fab
        fab.setOnClickListener(this);
    }

    //Called when the checkbox is enabled / disabled
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked box means no speed is sent with the result; see onClick.
        if (isChecked) {
            speedPicker.setEnabled(false);
            speedDescription.setEnabled(false);
        } else {
            speedPicker.setEnabled(true);
            speedDescription.setEnabled(true);
        }
    }

    //Called when the fab is clicked
    @Override
    public void onClick(View v) {
        //We want always a category
        getIntent().putExtra("RESULT_CAT", category);
        //Put speed only for fixed / mobile / box autovelox
        if (speedEnabled && !speedCheckBox.isChecked()) {
            // Speed is added only when speedEnabled is true and the box is unchecked. Otherwise
            // RESULT_SPEED is absent from the result.
            getIntent().putExtra("RESULT_SPEED", speedPicker.getValue());
        }
        //Put direction type, and angle unless any direction is selected
        if (directionSpinner.getSelectedItem().toString().equals(getString(R.string.any_direction))) {
            // The mode is found by comparing the spinner label with string resources: 0 for any
            // direction with no angle, 1 for one direction, 2 for anything else. Modes 1 and 2
            // carry the picker angle, which runs from 0 to 360.
            getIntent().putExtra("RESULT_DIR", 0);
        }
        else if (directionSpinner.getSelectedItem().toString().equals(getString(R.string.one_direction))) {
            getIntent().putExtra("RESULT_DIR", 1);
            getIntent().putExtra("RESULT_DIR_ANGLE", directionPicker.getValue());
        }
        else {
            getIntent().putExtra("RESULT_DIR", 2);
            getIntent().putExtra("RESULT_DIR_ANGLE", directionPicker.getValue());
        }
        // The launching intent is reused as the result, so its original extras come back along
        // with the RESULT_ keys.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    //Activity start, setup views
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the action bar for enable up navigation
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Get the list of all valid category to populate dropdown
        String[] validCategory = new String[]{
                getResources().getString(R.string.category_fixed_autovelox),
                getResources().getString(R.string.category_mobile_autovelox),
                getResources().getString(R.string.category_box),
                getResources().getString(R.string.category_overtaking),
                getResources().getString(R.string.category_tutor),
                getResources().getString(R.string.category_traffic_light),
                getResources().getString(R.string.category_ztl)};

        //Startup the layout
        setContentView(R.layout.point_layout);
        // Above KITKAT_WATCH means API 21 or later, matching the @TargetApi on setupFab.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            setupFab();
        } else {
            setupFabLegacy();
        }

        focusLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);
        speedCheckBox = (CheckBox) findViewById(R.id.checkBoxSpeed);
        speedCheckBox.setOnCheckedChangeListener(this);
        speedDescription = (TextView) findViewById(R.id.numberPickerDescription);
        directionDescription = (TextView) findViewById(R.id.numberPickerDirDescription);

        //Get the number pickers
        speedPicker = (NumberPicker) findViewById(R.id.numberPickerSpeed);
        directionPicker = (NumberPicker) findViewById(R.id.numberPickerDirection);

        //Get the spinners
        categorySpinner = (Spinner) findViewById(R.id.spinnerCategory);
        directionSpinner = (Spinner) findViewById(R.id.spinnerDirection);

        //Setup Adapter
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, validCategory);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        //If activity is recreated, starting state is restored.
        if (savedInstanceState != null) {
            //Retrieve saved position
            categoryPosition = savedInstanceState.getInt("position");
            // Saved positions index validCategory and the direction adapter, so both orders must
            // stay the same between save and restore.
            directionPosition = savedInstanceState.getInt("dirPosition");
            //Retrieve category
            category = validCategory[categoryPosition];
            //Retrieve speed
            speedEnabled = savedInstanceState.getBoolean("speedEnabled");
            // The checkbox listener is already attached, so setChecked(true) here also disables
            // the picker through onCheckedChanged.
            speedCheckBox.setChecked(savedInstanceState.getBoolean("checked"));
            speedValue = savedInstanceState.getInt("pickerValue");
            directionValue = savedInstanceState.getInt("dirValue");
        } else {
            //Use default parameters
            categoryPosition = 0;
            directionPosition = 0;
            category = validCategory[0];
        }

        //Adjust the speed picker state
        if (speedCheckBox.isChecked()) {
            speedPicker.setEnabled(false);
            speedDescription.setEnabled(false);
        }
        //Set initial category and add listener
        categorySpinner.setSelection(categoryPosition);
        categorySpinner.setOnItemSelectedListener(this);
        //Set initial direction and add listener
        directionSpinner.setSelection(directionPosition);
        directionSpinner.setOnItemSelectedListener(this);

        //Adjust the number picker values/ranges
        speedPicker.setOnValueChangedListener(this);
        // The range is set before the value because setValue clamps to the current range. The
        // default speed of 50 lies inside 10 to 140.
        speedPicker.setMaxValue(140);
        speedPicker.setMinValue(10);
        speedPicker.setValue(speedValue);

        directionPicker.setOnValueChangedListener(this);
        // Direction is in degrees, from 0 to 360 inclusive.
        directionPicker.setMaxValue(360);
        directionPicker.setMinValue(0);
        directionPicker.setValue(directionValue);
    }

    //The activity is destroy, remove spinner listener
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (categorySpinner != null) categorySpinner.setOnItemSelectedListener(null);
    }

    //Unused
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    //Called when the user selects an entry from the category or the direction spinner
    @Override
    public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
        // One listener serves both spinners, and anything other than the category spinner is
        // treated as the direction spinner.
        if (av.getId() == R.id.spinnerCategory) {
            //Get the position from spinner
            categoryPosition = position;
            category = av.getItemAtPosition(position).toString();

            //Disable slider if it is not an autovelox
            if (category.equals(getResources().getString(R.string.category_fixed_autovelox)) ||
                    category.equals(getResources().getString(R.string.category_mobile_autovelox)) ||
                    category.equals(getResources().getString(R.string.category_box))) {
                // Only the fixed, mobile and box categories take a speed. The picker is re-enabled
                // only while the box is unchecked.
                speedEnabled = true;
                speedCheckBox.setEnabled(true);
                if (!speedCheckBox.isChecked()) {
                    speedPicker.setEnabled(true);
                    speedDescription.setEnabled(true);
                }
            } else {
                // The checkbox is disabled as well, and speedEnabled false keeps onClick from
                // sending RESULT_SPEED.
                speedEnabled = false;
                speedCheckBox.setEnabled(false);
                speedPicker.setEnabled(false);
                speedDescription.setEnabled(false);
            }
        }
        else {
            //Get the position from spinner
            directionPosition = position;
            //Disable slider if any direction is selected
            if (directionSpinner.getSelectedItem().toString().equals(getString(R.string.any_direction))) {
                directionPicker.setEnabled(false);
                directionDescription.setEnabled(false);
            }
            else {
                directionPicker.setEnabled(true);
                directionDescription.setEnabled(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Clear focus from both pickers so that IME does not open up
        speedPicker.clearFocus();
        directionPicker.clearFocus();
        focusLayout.requestFocus();
    }

    //Activity being recovered from background: clear focus from number picker.
    @Override
    protected void onResume() {
        super.onResume();
        //Clear focus from edittext so that IME not opens up automatically
        speedPicker.clearFocus();
        directionPicker.clearFocus();
        focusLayout.requestFocus();
    }

    //Save the state into the Bundle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the spinner positions
        outState.putInt("position", categoryPosition);
        outState.putInt("dirPosition", directionPosition);
        //Save speed state
        outState.putBoolean("speedEnabled", speedEnabled);
        outState.putBoolean("checked", speedCheckBox.isChecked());
        // speedValue follows onValueChange, so it matches the picker shown before the state was
        // saved.
        outState.putInt("pickerValue", speedValue);
        outState.putInt("dirValue", directionValue);
    }

    //React to picker change
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Any picker other than speedPicker is taken to be directionPicker.
        if (picker == speedPicker) {
            speedValue = newVal;
        }
        else {
            directionValue = newVal;
        }
    }
}
