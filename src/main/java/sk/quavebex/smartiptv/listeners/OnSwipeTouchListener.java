/*
 * Passes touch events to a GestureDetector and turns flings, confirmed single taps and long
 * presses into hook methods. The hooks are empty, so callers subclass and override the ones they
 * need. A fling fires at most one swipe hook, chosen by its dominant axis.
 */
package sk.quavebex.smartiptv.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the detector returns, which is true for a down event because onDown
		// returns true.
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}

	public void onTouch() {
	}

	public void onLongClick() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Both thresholds are strict lower bounds, in pixels for distance and pixels per second
		 * for velocity.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the down event, so the view keeps delivering the rest of the
			// gesture needed to detect flings and taps.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only once the detector rules out a double tap, so it comes slightly after the
			// finger lifts.
			onTouch();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Example: dx 150, dy 40 and velocityX 300 pick the horizontal axis and call
				// onSwipeRight. A diagonal fling never fires two hooks.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) onSwipeRight();
						else onSwipeLeft();
					}
				} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffY > 0) onSwipeBottom();
					else onSwipeTop();
				}
			} catch (Exception ignored) {
			}
			// Always reports the fling as unhandled, even when a hook ran.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			onLongClick();
		}
	}
}
