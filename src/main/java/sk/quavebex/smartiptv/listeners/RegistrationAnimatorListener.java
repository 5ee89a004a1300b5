/*
 * Makes a view visible when a fade-in animation starts and removes it from the layout when a
 * fade-out ends. The direction is taken from setFaded.
 */
package sk.quavebex.smartiptv.listeners;

import android.animation.Animator;
import android.view.View;

public class RegistrationAnimatorListener implements Animator.AnimatorListener {

	private View animateView;
	private boolean isFaded;

	public RegistrationAnimatorListener(View view) {
		this.animateView = view;
	}

	/**
	 * Must be called before the animation starts; the default false means a fade-in.
	 */
	public void setFaded(boolean isFaded) {
		this.isFaded = isFaded;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (!isFaded) animateView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// GONE also releases the view's layout space, not just its visibility.
		if (isFaded) animateView.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}
}
