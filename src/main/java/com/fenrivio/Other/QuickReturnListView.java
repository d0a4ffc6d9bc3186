/*
 * Reports how far the list's whole content has scrolled, in pixels. computeScrollY measures every
 * adapter view and records each item's top offset. getComputedScrollY adds how far the first
 * visible child sits above the top to its item's recorded offset, and re-measures when the
 * adapter's count changes.
 */
package com.fenrivio.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

	private int mItemCount;
	private int mItemOffsetY[];
	private boolean scrollIsComputed = false;

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** measures every item and stores the top offset of each one */
	public void computeScrollY() {
		int height = 0;
		mItemCount = getAdapter().getCount();
		mItemOffsetY = new int[mItemCount];
		// Uses the list's width once laid out, else unconstrained, so offsets measured before
		// layout can differ.
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < mItemCount; ++i) {
			View view = getAdapter().getView(i, null, this);
			view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemOffsetY[i] = height;
			height += view.getMeasuredHeight();
		}
		scrollIsComputed = true;
	}

	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}

	public int getComputedScrollY() {
		if (mItemCount != getAdapter().getCount()) {
			// the items changed since the last measure
			computeScrollY();
		}
		int pos = getFirstVisiblePosition();
		View view = getChildAt(0);
		if (view == null || pos >= mItemCount) {
			return 0;
		}
		// Example: item 2 starts at 300px and its view's top is -40, so the scroll is 300 - (-40)
		// = 340.
		return mItemOffsetY[pos] - view.getTop();
	}
}
