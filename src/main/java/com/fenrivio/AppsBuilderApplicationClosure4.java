package com.fenrivio;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class AppsBuilderApplicationClosure4 implements Runnable {
    final AppsBuilderApplication application;
    final Activity activity;
    final Runnable noClick;
    final String mailingListMessage;
    final Runnable yesClick;
    
    AppsBuilderApplicationClosure4(AppsBuilderApplication application, Activity activity, String mailingListMessage, Runnable yesClick, Runnable noClick) {
        this.application = application;
        this.activity = activity;
        this.mailingListMessage = mailingListMessage;
        this.yesClick = yesClick;
        this.noClick = noClick;
    }
    
    public void run() {
        View v = Utilities.inflateLoginView(activity);
        Utilities.prepareDialogStyle(activity, v);
        TextView tvError = (TextView)v.findViewById(2131361968);
        EditText txtKey = (EditText)v.findViewById(2131361979);
        tvError.setText(mailingListMessage);
        txtKey.setHint("email@");
        txtKey.setText("");
        txtKey.setInputType(32);
        txtKey.setVisibility(View.VISIBLE);
        Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);
    }

}
