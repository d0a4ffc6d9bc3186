/*
 * Volley listener that turns a downloaded menu icon into an action-bar drawable through Utilities
 * and installs it as the home-as-up indicator on the UI thread. It then sets the action bar title
 * from the stored JSON and home flag. The activity must be an ActionBarActivity, or the cast
 * fails.
 */
package com.fenrivio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBarActivity;

import com.android.volley.Response;

import org.json.JSONObject;

final class ActionBarIconListener
    implements Response.Listener<Bitmap>
{

    final Activity activity;
    final JSONObject json;
    final boolean isHome;

    ActionBarIconListener(Activity activity, JSONObject json, boolean isHome)
    {
        this.activity = activity;
        this.json = json;
        this.isHome = isHome;
    }

    public void onResponse(Bitmap bitmap)
    {
        final BitmapDrawable drawable = Utilities.getMenuIconDrawableForActionBar(activity, bitmap);
        activity.runOnUiThread(new Runnable() {

            public void run()
            {
                ((ActionBarActivity)activity).getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
        });
        // This runs on the callback's own thread right after the post, so off the UI thread the
        // title can be set before the icon.
        Utilities.setTitleActionBar(activity, json, isHome);
    }
}
