package com.fenrivio;

import com.facebook.Session;

import java.util.HashMap;

import org.json.JSONObject;

class AppsBuilderApplicationClosure6 implements Runnable {
    final AppsBuilderApplication application;
    final Session session;
    
    AppsBuilderApplicationClosure6(AppsBuilderApplication application, Session session) {
        this.application = application;
        this.session = session;
    }

    @Override
    public void run() {
        final AppsBuilderApplication app = ((AppsBuilderApplication)application.activity.getApplication());
        HashMap params = new HashMap();
        String path = app.getServer() + String.format(application.getString(2131034288), AppsBuilderApplication.getAppId(application.activity));
        params.put("token", session.getAccessToken());
        Utilities.getRemoteFile(application.getApplicationContext(), path, params, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
                String jsonResult = data._result;
                try {
                    JSONObject jResult = new JSONObject(jsonResult);
                    app.setUserProfile(application.getApplicationContext(), jResult.opt("user_profile").toString());
                } catch (Exception ex) {}
            }
        }, false);
    }

}
