/*
 * Exposes two methods to JavaScript in a WebView: one passes a URL and title to Utilities.share,
 * the other stops the held view's parents from intercepting its touch events.
 */
package com.fenrivio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

public class ABJavascriptInterface {
    Activity activity;
    View view;

    ABJavascriptInterface(Activity context, View v){
        activity = context;
        view = v;
    }

    @JavascriptInterface
    public void abShareEvent(String url, String title){
        Utilities.share(activity, title, url);
    }

    @JavascriptInterface
    public void disableInterceptTouchEvent(){
        // JavaScript interface calls arrive off the UI thread, so the view change is posted to it;
        // the cast needs the view to be a ViewGroup.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
            }
        });
    }


}
