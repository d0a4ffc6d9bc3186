// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: watches the touches on each
// refreshable view and calls its listener when the user pulls down from the top (no header drawn).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class PullToRefreshAttacher {

	/** Part of the refreshable view's height a pull must cover to start a refresh. */
	private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

	private final int touchSlop;

	public PullToRefreshAttacher(Activity activity) {
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	public void addRefreshableView(View view, OnRefreshListener listener) {
		view.setOnTouchListener(new PullTracker(view, listener));
	}

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	/** Follows one gesture on a refreshable view: a drag down started at the top refreshes once. */
	final class PullTracker implements View.OnTouchListener {
		private final View view;
		private final OnRefreshListener listener;
		private float startY;
		private boolean pulling;

		PullTracker(View view, OnRefreshListener listener) {
			this.view = view;
			this.listener = listener;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				pulling = !view.canScrollVertically(-1);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pulling && event.getY() - startY > Math.max(touchSlop, view.getHeight() * REFRESH_SCROLL_DISTANCE)) {
					pulling = false;
					listener.onRefreshStarted(view);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				break;
			}
			return false;
		}
	}
}
