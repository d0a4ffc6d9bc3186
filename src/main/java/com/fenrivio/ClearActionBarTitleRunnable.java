/*
 * Empties the activity's custom title_action_bar TextView; since it touches a view, it must run on
 * the UI thread.
 */
package com.fenrivio;

import android.app.Activity;
import android.widget.TextView;

final class ClearActionBarTitleRunnable
    implements Runnable
{

    final Activity activity;

    ClearActionBarTitleRunnable(Activity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        TextView titleView = (TextView)activity.findViewById(R.id.title_action_bar);
        titleView.setText("");
    }
}
