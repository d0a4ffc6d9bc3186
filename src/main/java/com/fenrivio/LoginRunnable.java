package com.fenrivio;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;

final class LoginRunnable
    implements Runnable
{

    final View view;
    final String type;
    final AppsBuilderApplication app;
    final Activity activity;
    final HashMap data;
    final AppsBuilderApplication.OnABAuthListener authResult;

    LoginRunnable(View view1, String s, AppsBuilderApplication appsbuilderapplication, Activity activity1, HashMap hashmap,
            AppsBuilderApplication.OnABAuthListener onabauthlistener)
    {
        view = view1;
        type = s;
        app = appsbuilderapplication;
        activity = activity1;
        data = hashmap;
        authResult = onabauthlistener;
    }

    public void run()
    {
        String s = null;
        String s1 = null;
        String s2 = null;
        EditText edittext = (EditText)view.findViewById(R.id.username);
        EditText edittext1 = (EditText)view.findViewById(R.id.password);
        EditText edittext2 = (EditText)view.findViewById(R.id.code);
        if (type.equalsIgnoreCase("userpwd"))
        {
            s1 = edittext.getText().toString();
            s = edittext1.getText().toString();
        } else
        if (type.equalsIgnoreCase("code")) {
            s2 = edittext2.getText().toString();
        }

        String url = String.valueOf(app.getServer())+String.format(activity.getString(R.string.utils_module_url_login), new Object[] {
            Integer.valueOf(AppsBuilderApplication.getAppId(activity))
        });
        data.put("username", s1);
        data.put("password", s);
        data.put("code", s2);
        Utilities.getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

            public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData downloaddata)
            {
                activity.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        boolean flag = false;
                        String result = downloaddata._result;
                        if (result.equalsIgnoreCase("0"))
                        {
                            app.setUserProfile(activity, "");
                            authResult.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
                        } else
                        if (result.equalsIgnoreCase("1"))
                        {
                            app.setTimeoutAuthentication(activity);
                            authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        } else
                        {
                            try
                            {
                                JSONObject jsonobject = new JSONObject(result);
                                if (jsonobject.has("logged_in"))
                                {
                                    flag = jsonobject.optBoolean("logged_in", false);
                                    if (jsonobject.has("user_profile"))
                                    {
                                        app.setUserProfile(activity, jsonobject.optJSONObject("user_profile").toString());
                                    }
                                }
                            }
                            catch (Exception exception) { }
                            finally
                            {
                                // The outcome is reported even when the response can't be parsed
                                if (flag)
                                {
                                    app.setTimeoutAuthentication(activity);
                                    authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                } else
                                {
                                    authResult.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
                                }
                            }
                        }
                    }
                });
            }
        }, false);
    }
}
