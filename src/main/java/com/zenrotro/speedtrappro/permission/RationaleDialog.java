package com.zenrotro.speedtrappro.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Tells why a permission is needed; its OK asks for the permissions that the host's helper found
 * missing or, shown as "SystemPermissionDialog" for a permission that the system no longer asks
 * for, opens the app's details screen in the system settings.
 */
public class RationaleDialog extends DialogFragment {
	private static final String MESSAGE = "message";

	public static RationaleDialog newInstance(int message) {
		RationaleDialog dialog = new RationaleDialog();
		Bundle args = new Bundle();
		args.putInt(MESSAGE, message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getInt(MESSAGE))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ("SystemPermissionDialog".equals(getTag())) {
							startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getActivity().getPackageName(), null)));
						} else if (getActivity() instanceof HelperHost) {
							((HelperHost) getActivity()).getPermissionManager().requestPending();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
