/*
 * Fades out an alert overlay that was added to the window manager, then detaches it and restores
 * the view to a default state. run() only starts a 500 ms alpha animation. The listener does the
 * removal, resets alpha and texts according to the tag key the view carries, and calls release()
 * when the animation ends or is cancelled.
 */
package com.zenrotro.speedtrappro;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrotro.speedtrappro.worker.Task;

public class OverlayDismissTask extends Task {
    private WindowManager windowManager;
    private View overlayView;

    public OverlayDismissTask(View overlay, WindowManager wm) {
        overlayView = overlay;
        windowManager = wm;
    }

    @Override
    public void run() {
        try {
            // Fades to fully transparent over 500 ms. release() is called from the listener, not
            // from run(), so the task is released only once the fade ends or is cancelled.
            overlayView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // If the view is not attached, removeView() throws and the catch skips the
                        // reset, though release() still runs. Alpha goes back to 1 after removal
                        // so a later addView shows the view opaque.
                        windowManager.removeView(overlayView);
                        overlayView.setAlpha(1.0f);
                        // Restores default content. For the alert layout, the sign gets the
                        // generic_sign background and the text gets lookout_post. A view without
                        // that tag is tried as the ceased layout, whose text returns to
                        // ceased_alarm.
                        TextViewPair pair = (TextViewPair) overlayView.getTag(R.layout.custom_overlay_alert);
                        if (pair != null) {
                            TextView textView = pair.getFirstView();
                            if (textView != null) textView.setBackgroundResource(R.drawable.generic_sign);
                            textView = pair.getSecondView();
                            if (textView != null) textView.setText(R.string.lookout_post);
                        } else {
                            pair = (TextViewPair) overlayView.getTag(R.layout.custom_overlay_ceased);
                            if (pair != null) {
                                TextView textView = pair.getSecondView();
                                if (textView != null) textView.setText(R.string.ceased_alarm);
                            }
                        }
                    } catch (Exception e) {
                        //ignore any exception
                    } finally {
                        release();
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Same cleanup as onAnimationEnd(), so a cancelled fade still removes the view
                    // and releases the task.
                    try {
                        windowManager.removeView(overlayView);
                        overlayView.setAlpha(1.0f);
                        TextViewPair pair = (TextViewPair) overlayView.getTag(R.layout.custom_overlay_alert);
                        if (pair != null) {
                            TextView textView = pair.getFirstView();
                            if (textView != null) textView.setBackgroundResource(R.drawable.generic_sign);
                            textView = pair.getSecondView();
                            if (textView != null) textView.setText(R.string.lookout_post);
                        } else {
                            pair = (TextViewPair) overlayView.getTag(R.layout.custom_overlay_ceased);
                            if (pair != null) {
                                final TextView textView = pair.getSecondView();
                                if (textView != null) textView.setText(R.string.ceased_alarm);
                            }
                        }
                    } catch (Exception e) {
                        //ignore any exception
                    } finally {
                        release();
                    }
                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } catch (Exception e) {
            //ignore any exception
        }
    }
}
