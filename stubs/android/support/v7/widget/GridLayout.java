// Stand-in for appcompat's android.support.v7.widget.GridLayout: the framework GridLayout does
// the work (spec(), LayoutParams, HORIZONTAL and UNDEFINED come from it).
package android.support.v7.widget;

import android.content.Context;

public class GridLayout extends android.widget.GridLayout {

	public GridLayout(Context context) {
		super(context);
	}
}
