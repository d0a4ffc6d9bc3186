package com.fenrivio;

import android.app.Activity;
import android.widget.TextView;

final class ClearActionBarTitleRunnable
    implements Runnable
{

    final Activity activity;

    ClearActionBarTitleRunnable(Activity activity1)
    {
        activity = activity1;
    }

    public void run()
    {
        TextView textview = (TextView)activity.findViewById(R.id.title_action_bar);
        String s = new String();
        textview.setText(s);
    }
}
