/*
 * Hides the action bar's built-in title and fills the custom title_action_bar TextView instead,
 * styling it through Utilities.setFont. It touches views, so it belongs on the UI thread. Any
 * failure is printed and ignored.
 */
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

    ActionBarTitleRunnable(Activity activity, String title, JSONObject json)
    {
        this.activity = activity;
        this.title = title;
        this.json = json;
    }

    public void run()
    {
        try
        {
            ((ActionBarActivity)activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView titleView = (TextView)activity.findViewById(R.id.title_action_bar);
            // Text precedence: a non-null title wins, then the JSON's "name", then "nome".
            // optString yields "" when that last key is missing too.
            if (title != null)
            {
                titleView.setText(title);
            } else
            if (json.has("name"))
            {
                titleView.setText(json.optString("name"));
            } else
            {
                titleView.setText(json.optString("nome"));
            }
            JSONObject style = json.optJSONObject("style");
            // The header_title style is applied with the JSON only when its style object sets
            // header_title_color. Otherwise header2_title is applied with no JSON.
            if (style != null && style.has("header_title_color"))
            {
                Utilities.setFont(activity, json, titleView, "header_title", true, false);
            } else
            {
                Utilities.setFont(activity, null, titleView, "header2_title", true, false);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
