package com.zenrotro.speedtrappro.dialog;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.zenrotro.speedtrappro.R;

/**
 * Class for scroll listening on a ListView which show/hide a floating
 * action button.
 * 
 */
public class FabScrollAnimator implements AbsListView.OnScrollListener, Animation.AnimationListener {

	private View fab;
	private Animation hideAnimation;
	private Animation showAnimation;
	private boolean hidden;
	private int lastScrollTop;

	/**
	 * Constructor.
	 * 
	 * @param fab
	 *            The View of the FAB to animate.
	 * @param context
	 *            The application context.
	 */
	public FabScrollAnimator(View fab, Context context) {
		this.fab = fab;
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_enter);
		showAnimation.setAnimationListener(this);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_exit);
		hideAnimation.setAnimationListener(this);
		hidden = false;
		lastScrollTop = 0;
	}

	/**
	 * Manually hide the Floating Action Button.
	 */
	public void hide() {
		// hidden flips as the animation starts, so repeated calls do not restart it.
		if (!hidden) {
			fab.startAnimation(hideAnimation);
			hidden = true;
		}
	}

	/**
	 * Manually show the Floating Action Button.
	 */
	public void show() {
		if (hidden) {
			fab.startAnimation(showAnimation);
			hidden = false;
		}
	}

	public void onAnimationEnd(Animation animation) {
		if (animation == hideAnimation) {
			// INVISIBLE, not GONE, so the button keeps its layout space.
			fab.setVisibility(View.INVISIBLE);
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		if (animation == showAnimation) {
			// Made visible at the start so the enter animation itself can be seen.
			fab.setVisibility(View.VISIBLE);
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// No child means an empty list, so there is nothing to measure.
		View firstItem = view.getChildAt(0);
		if (firstItem == null) {
			return;
		}
		int top = firstItem.getTop();

		// actual scroll event: hide on any movement of the first item
		if (lastScrollTop != top) {
			lastScrollTop = top;
			if (!hidden) {
				fab.startAnimation(hideAnimation);
				hidden = true;
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scrolling hides the button; it returns once the list comes to rest.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (hidden) {
				fab.startAnimation(showAnimation);
				hidden = false;
			}
		}
	}

}
