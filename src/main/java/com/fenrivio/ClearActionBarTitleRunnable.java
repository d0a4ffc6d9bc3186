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
        TextView textview = (TextView)activity.findViewById(2131361963);
        String s = new String();
        textview.setText(s);
    }
}
