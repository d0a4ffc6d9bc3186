package com.fenrivio;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import com.fenrivio.Other.MessageBar;
import com.fenrivio.Other.MessageBar.OnMessageClickListener;

import java.util.HashMap;

import org.apache.commons.validator.routines.EmailValidator;

class AppsBuilderApplicationClosure2 implements Runnable {
    final AppsBuilderApplication application;
    final Activity activity;
    final AppsBuilderApplication.OnJobCompleteListener callback;
    final String mailingListMessageThanks;
    
    AppsBuilderApplicationClosure2(AppsBuilderApplication application, Activity activity, String mailingListMessageThanks, AppsBuilderApplication.OnJobCompleteListener callback) {
        this.application = application;
        this.activity = activity;
        this.mailingListMessageThanks = mailingListMessageThanks;
        this.callback = callback;
    }
    
    public void run() {
        Utilities.hideSoftwareKeyboard(activity);
        String email = ((EditText)activity.findViewById(2131361979)).getText().toString();
        EmailValidator emailValidator = EmailValidator.getInstance();
        boolean error = true;
        if (!TextUtils.isEmpty(email)) {
            boolean valid = emailValidator.isValid(email);
            error = !valid;
        }
        MessageBar bar = application.getAbMessageBar(activity, false);
        if (error) {
            bar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                public void onMessageClick() {
                }
            });
        } else {
            application.setMailingListRegistered(true);
            activity.findViewById(2131361978).setVisibility(8);
            HashMap params = new HashMap();
            String path = application.getServer() + activity.getString(2131034290);
            params.put("email", email);
            Utilities.getRemoteFile(activity, path, params, null, false);
            bar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                public void onMessageClick() {
                    callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
                }
            });
        }
    }

}
