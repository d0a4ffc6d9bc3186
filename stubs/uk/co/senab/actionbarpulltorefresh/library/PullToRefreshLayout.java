// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that watches every
// touch passing through it and refreshes when it is pulled down while its togglable view is at the top.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

	private PullToRefreshAttacher.PullTracker tracker;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, int togglableViewId,
			PullToRefreshAttacher.OnRefreshListener listener) {
		View togglable = findViewById(togglableViewId);
		tracker = attacher.new PullTracker(togglable != null ? togglable : this, listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (tracker != null) {
			tracker.onTouch(this, event);
		}
		return super.dispatchTouchEvent(event);
	}
}
