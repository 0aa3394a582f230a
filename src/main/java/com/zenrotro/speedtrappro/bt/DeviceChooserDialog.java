/*
 * Shows an AlertDialog listing the names of the adapter's bonded devices and keeps their addresses
 * in a parallel array. The address at the tapped position goes to the target fragment through
 * OnDeviceSelectedListener. Both arrays are written to the saved state and read back in
 * onCreateDialog, so a recreated dialog shows the same list without querying the adapter again.
 */
package com.zenrotro.speedtrappro.bt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.speedtrappro.R;

import java.util.Set;

/**
 * This is a dialog fragment which allows to choose the bluetooth
 * device from the list of paired devices
 *
 */
public class DeviceChooserDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String address);
    }

    /**
     * Parallel to deviceAddresses: index i holds the name of the device whose address is at index
     * i.
     */
    private CharSequence[] deviceNames;
    private String[] deviceAddresses;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnDeviceSelectedListener listener = null;
        try {
            // If the target fragment does not implement the listener, the cast throws and the tap
            // is dropped without any callback.
            listener = (OnDeviceSelectedListener) getTargetFragment();
        }
        catch (ClassCastException e) {
            return;
        }

        // which is the tapped item's position; with names {A, B}, a tap on B passes
        // deviceAddresses[1].
        listener.onDeviceSelected(deviceAddresses[which]);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.autodetect_devices);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (savedInstanceState != null) {
            deviceNames = savedInstanceState.getCharSequenceArray("names");
            deviceAddresses = savedInstanceState.getStringArray("addresses");
            builder.setItems(deviceNames, this);
        }
        else {
            // With no adapter, or with no bonded devices, no item list is set and the dialog shows
            // only the title and Cancel.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter != null) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();

                if (devices != null && devices.size() > 0) {
                    // we have paired devices to go through
                    deviceNames = new CharSequence[devices.size()];
                    deviceAddresses = new String[devices.size()];

                    // One counter fills both arrays in the set's iteration order, which keeps each
                    // name aligned with its address.
                    int i = 0;
                    for (BluetoothDevice device : devices) {
                        deviceNames[i] = device.getName();
                        deviceAddresses[i++] = device.getAddress();
                    }

                    builder.setItems(deviceNames, this);
                }
            }
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saved only once the list was built, so a dialog that showed no devices writes no keys.
        if (deviceNames != null && deviceAddresses != null) {
            out.putCharSequenceArray("names", deviceNames);
            out.putStringArray("addresses", deviceAddresses);
        }

        super.onSaveInstanceState(out);
    }
}
