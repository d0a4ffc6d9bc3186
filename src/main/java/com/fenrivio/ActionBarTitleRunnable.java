package com.fenrivio;

import android.app.Activity;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import org.json.JSONObject;

final class ActionBarTitleRunnable
    implements Runnable
{

    final Activity activity;
    final String title;
    final JSONObject json;

    ActionBarTitleRunnable(Activity activity1, String s, JSONObject jsonobject)
    {
        activity = activity1;
        title = s;
        json = jsonobject;
    }

    public void run()
    {
        try
        {
            ((ActionBarActivity)activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView textview = (TextView)activity.findViewById(R.id.title_action_bar);
            if (title != null)
            {
                textview.setText(title);
            } else
            if (json.has("name"))
            {
                textview.setText(json.optString("name"));
            } else
            {
                textview.setText(json.optString("nome"));
            }
            JSONObject style = json.optJSONObject("style");
            if (style != null && style.has("header_title_color"))
            {
                Utilities.setFont(activity, json, textview, "header_title", true, false);
            } else
            {
                Utilities.setFont(activity, null, textview, "header2_title", true, false);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
