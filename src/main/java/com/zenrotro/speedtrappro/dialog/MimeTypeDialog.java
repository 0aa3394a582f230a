package com.zenrotro.speedtrappro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zenrotro.speedtrappro.R;

import java.util.Locale;

public class MimeTypeDialog extends DialogFragment implements DialogInterface.OnClickListener {

  public static interface OnMimeTypeSelectedListener {
    public void onMimeTypeSelected(String mimeType, int parentId);
  }

  public MimeTypeDialog() {}

  /**
   * parentId goes into the fragment arguments because the framework recreates fragments through
   * the empty constructor, and arguments survive that where fields would not.
   */
  public static MimeTypeDialog newInstance(final int parentId) {
    MimeTypeDialog dialog = new MimeTypeDialog();

    Bundle args = new Bundle();
    args.putInt("parentId", parentId);
    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onClick(DialogInterface parent, int which) {
    OnMimeTypeSelectedListener listener = null;
    try {
      // When the host activity does not implement the listener the cast fails and the click is
      // dropped.
      listener = (OnMimeTypeSelectedListener) getActivity();
    } catch (ClassCastException ignored) {
      return;
    }

    MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
    String[] elements = getResources().getStringArray(R.array.file_type_array);
    // Only the text before the first space is used, so a label such as "PDF file" is looked up as
    // the extension "pdf".
    String type = mimeTypes.getMimeTypeFromExtension(elements[which].toLowerCase(Locale.ENGLISH).split(" ")[0]);
    // Unknown extensions return null, which isEmpty also catches.
    if (TextUtils.isEmpty(type)) type = "*/*";

    listener.onMimeTypeSelected(type, getArguments().getInt("parentId"));
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.file_type);
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setItems(R.array.file_type_array, this);

    return builder.create();
  }

}
