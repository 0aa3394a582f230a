/*
 * An AlertDialog that shows either a spinner with a message or a horizontal bar with
 * "progress/max" and percent labels. Setters called before onCreate only store their values in
 * fields. onCreate inflates the layout for the chosen style and then replays those values onto the
 * ProgressBar. In horizontal style each change posts message 0 to a Handler, which redraws both
 * labels. setStyle must be called before the dialog is created, because onCreate reads the style
 * only once.
 */
package com.zenrotro.speedtrappro.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrotro.speedtrappro.R;

import java.text.NumberFormat;

public class ProgressDialog extends AlertDialog {

  /**
   * Holds the requested indeterminate mode until the bar exists.
   */
  private boolean indeterminate;
  private boolean started;

  private NumberFormat percentFormat;

  private ProgressBar progressBar;

  private int maxValue;
  /**
   * Increments are summed while there is no bar, so two calls of incrementProgressBy(3) before the
   * dialog is shown apply 6 in onCreate.
   */
  private int pendingProgressIncrement;
  private int pendingSecondaryIncrement;
  private int progressValue;
  private int secondaryProgressValue;

  private CharSequence pendingMessage;
  private Drawable indeterminateDrawable;
  private Drawable progressDrawable;
  private TextView messageView;
  private TextView numberView;
  private Handler handler;

  private String numberFormatPattern;

  private TextView percentView;

  private int style = ProgressDialog.STYLE_SPINNER;
  public static final int STYLE_SPINNER = 0;
  public static final int STYLE_HORIZONTAL = 1;

  public ProgressDialog(Context context) {
    super(context);
    initFormats();
  }

  private void initFormats() {
    // The widths are minimums and never truncate, so progress 5 with max 7 renders "5/ 7" and with
    // max 100 renders "5/100".
    numberFormatPattern = "%1d/%2d";
    percentFormat = NumberFormat.getPercentInstance();
    // Percentages have no decimals, so a ratio of 0.456 shows as about 46% in the device locale's
    // percent format.
    percentFormat.setMaximumFractionDigits(0);
  }

  private void postProgressUpdate() {
    if (style != STYLE_HORIZONTAL) return;
    // The hasMessages check stops duplicates from queueing, so a burst of updates before the
    // handler runs leads to a single redraw.
    if (handler != null && !handler.hasMessages(0)) handler.sendEmptyMessage(0);
  }

  public int getProgress() {
    // Before onCreate this returns the stored absolute value, without any pending increments.
    if (progressBar != null) return progressBar.getProgress();
    else return progressValue;
  }

  public void incrementProgressBy(int diff) {
    if (progressBar != null) {
      progressBar.incrementProgressBy(diff);
      postProgressUpdate();
    } else pendingProgressIncrement += diff;
  }

  public void incrementSecondaryProgressBy(int diff) {
    if (progressBar != null) {
      progressBar.incrementSecondaryProgressBy(diff);
      postProgressUpdate();
    } else pendingSecondaryIncrement += diff;
  }

  public void setIndeterminate(boolean value) {
    if (progressBar != null) progressBar.setIndeterminate(value);
    else indeterminate = value;
  }

  public void setIndeterminateDrawable(Drawable d) {
    if (progressBar != null) progressBar.setIndeterminateDrawable(d);
    else indeterminateDrawable = d;
  }

  public void setMax(int value) {
    if (progressBar != null) {
      progressBar.setMax(value);
      postProgressUpdate();
    } else maxValue = value;
  }

  public void setProgress(int value) {
    if (progressBar != null) {
      progressBar.setProgress(value);
      postProgressUpdate();
    } else progressValue = value;
  }

  public void setProgressDrawable(Drawable d) {
    if (progressBar != null) progressBar.setProgressDrawable(d);
    else progressDrawable = d;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    LayoutInflater inflater = LayoutInflater.from(getContext());
    if (style == STYLE_HORIZONTAL) {

      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);

          int progress = progressBar.getProgress();
          int max = progressBar.getMax();
          if (numberFormatPattern != null) {
            numberView.setText(String.format(numberFormatPattern, progress, max));
          } else numberView.setText("");
          if (percentFormat != null) {
            // For example, progress 30 with max 120 gives 0.25, which is shown in bold as "25%".
            double percent = progress / (double) max;
            String percentText = percentFormat.format(percent);
            SpannableString boldPercent = new SpannableString(percentText);
            boldPercent.setSpan(new StyleSpan(Typeface.BOLD), 0, boldPercent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            percentView.setText(boldPercent);
          } else percentView.setText("");
        }
      };

      // The horizontal layout supplies the number and percent views that the handler writes to,
      // while the spinner layout supplies messageView instead.
      View view = inflater.inflate(R.layout.alert_dialog_progress, null);
      progressBar = (ProgressBar) view.findViewById(R.id.progress);
      numberView = (TextView) view.findViewById(R.id.progress_number);
      percentView = (TextView) view.findViewById(R.id.progress_percent);

      setView(view);
    } else {
      View view = inflater.inflate(R.layout.progress_dialog, null);
      progressBar = (ProgressBar) view.findViewById(R.id.progress);
      messageView = (TextView) view.findViewById(R.id.message);
      setView(view);
    }

    // Apply the values that were set before the views existed
    if (maxValue > 0) setMax(maxValue);
    // Max goes first because ProgressBar clamps progress to its current max. With max 500 and
    // progress 300, setting progress first against the default max of 100 would keep only 100.
    if (progressValue > 0) setProgress(progressValue);
    if (secondaryProgressValue > 0) setSecondaryProgress(secondaryProgressValue);
    // Pending increments are applied after the absolute values, so they add on top of them. Zero
    // or negative stored values are skipped.
    if (pendingProgressIncrement > 0) incrementProgressBy(pendingProgressIncrement);
    if (pendingSecondaryIncrement > 0) incrementSecondaryProgressBy(pendingSecondaryIncrement);
    if (progressDrawable != null) setProgressDrawable(progressDrawable);
    if (indeterminateDrawable != null) setIndeterminateDrawable(indeterminateDrawable);
    if (pendingMessage != null) setMessage(pendingMessage);
    // This runs unconditionally, so the bar always receives the stored flag, even when it is the
    // default false.
    setIndeterminate(indeterminate);

    // Fills the number and percent labels once before the first frame.
    postProgressUpdate();

    // AlertDialog.onCreate installs the content, so setView has to happen before this call.
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    started = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    started = false;
  }

  /**
   * Has no effect once onCreate has run, because the views and the handler are already built.
   */
  public void setStyle(int value) {
    style = value;
  }

  public void setSecondaryProgress(int value) {
    if (progressBar != null) {
      progressBar.setSecondaryProgress(value);
      postProgressUpdate();
    } else secondaryProgressValue = value;
  }

  @Override
  public void setMessage(CharSequence message) {
    if (progressBar != null) {
      // The horizontal layout has no message view, so the message goes to AlertDialog's own
      // message area.
      if (style == STYLE_HORIZONTAL) super.setMessage(message);
      else messageView.setText(message);
    } else pendingMessage = message;
  }

}
