/*
 * Shows a dialog that cannot be cancelled and explains the overlay permission. Its only button
 * opens the system screen for managing overlay permission for this app's package.
 */
package com.zenrotro.speedtrappro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.speedtrappro.R;

public class OverlayPermissionDialog extends DialogFragment implements DialogInterface.OnClickListener {

  public static final String className = OverlayPermissionDialog.class.getName();

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    // The "package:<name>" data URI points the settings screen at this app rather than the full
    // list of apps.
    intent.setData(Uri.parse(String.format("package:%s", getActivity().getPackageName())));
    try {
      // If no activity can handle the intent, the exception is swallowed and the dialog simply
      // closes.
      startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The fragment itself must be made non-cancelable, because DialogFragment applies its own
    // cancelable flag to the dialog it wraps.
    setCancelable(false);

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.permission_dialog_title)
        .setMessage(R.string.overlay_message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, this)
        .create();
  }

}
