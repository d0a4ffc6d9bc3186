package com.fenrivio;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;

class AppsBuilderApplicationClosure5 implements AppsBuilderApplication.OnAsyncDownloadCompleteListener {
    final Activity activity;
    final AppsBuilderApplication.OnJobCompleteListener listener;
    AppsBuilderApplicationClosure5(AppsBuilderApplication application, AppsBuilderApplication.OnJobCompleteListener listener, Activity activity) {
        this.application = application;
        this.listener = listener;
        this.activity = activity;
    }
    final AppsBuilderApplication application;
    
    public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
        final String message;
        try {
            JSONObject jdata = new JSONObject(data._result);
            message = jdata.optString("message");
            if(TextUtils.isEmpty(message)) {
                listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
            } else {
                final ViewGroup container = (ViewGroup)activity.findViewById(android.R.id.content);
                container.post(new Runnable() {
                    public void run() {
                        AppsBuilderApplication app = ((AppsBuilderApplication)activity.getApplication());
                        View layout = activity.getLayoutInflater().inflate(2130903115, container);
                        final View messageContainer = layout.findViewById(2131362020);
                        messageContainer.setVisibility(View.VISIBLE);
                        WebView wv = (WebView)messageContainer.findViewById(2131362021);
                        TextView tv = (TextView)messageContainer.findViewById(2131362003);
                        tv.setText("OK");
                        tv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                messageContainer.setVisibility(View.INVISIBLE);
                                listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
                            }
                        });
                        wv.loadDataWithBaseURL(app.getServer(), message, "text/html", "utf-8", null);
                    }
                });
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            listener.callback(AppsBuilderApplication.ABResult.SUCCESS);
        }
    }
}
