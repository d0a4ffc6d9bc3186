package com.fenrivio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

final class AuthCheckListener
    implements AppsBuilderApplication.OnAsyncDownloadCompleteListener
{

    final Activity activity;
    final int timeout;
    final AppsBuilderApplication app;
    final AppsBuilderApplication.OnABAuthListener authResult;
    final View view;
    final String type;
    final String registerUrl;
    final Runnable login;
    final Runnable cancel;

    AuthCheckListener(Activity activity1, int i, AppsBuilderApplication appsbuilderapplication,
            AppsBuilderApplication.OnABAuthListener onabauthlistener, View view1, String s, String s1, Runnable runnable,
            Runnable runnable1)
    {
        activity = activity1;
        timeout = i;
        app = appsbuilderapplication;
        authResult = onabauthlistener;
        view = view1;
        type = s;
        registerUrl = s1;
        login = runnable;
        cancel = runnable1;
    }

    public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData downloaddata)
    {
        activity.runOnUiThread(new Runnable() {

            public void run()
            {
                String s = downloaddata._result;
                if (TextUtils.isEmpty(s))
                {
                    if (timeout == -1)
                    {
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                    if (app.getTimeoutAuthentication(activity) + timeout >= (new Date()).getTime())
                    {
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                } else
                {
                    if (s.equalsIgnoreCase("1"))
                    {
                        app.setUserProfile(activity, "");
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                    try
                    {
                        JSONObject jsonobject = new JSONObject(s);
                        if (jsonobject.has("logged_in"))
                        {
                            boolean flag = jsonobject.optBoolean("logged_in", false);
                            if (jsonobject.has("user_profile"))
                            {
                                app.setUserProfile(activity, jsonobject.optJSONObject("user_profile").toString());
                            }
                            if (flag)
                            {
                                authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                return;
                            }
                        }
                    }
                    catch (Exception exception) { }
                }
                // Not authenticated: show the login form
                EditText edittext = (EditText)view.findViewById(R.id.username);
                EditText edittext1 = (EditText)view.findViewById(R.id.password);
                EditText edittext2 = (EditText)view.findViewById(R.id.code);
                TextView textview = (TextView)view.findViewById(R.id.register);
                if (type.equalsIgnoreCase("userpwd"))
                {
                    edittext.setHint("Username");
                    edittext.setText("");
                    edittext.setVisibility(0);
                    edittext.setInputType(33);
                    edittext1.setHint("Password");
                    edittext1.setText("");
                    edittext1.setVisibility(0);
                } else
                if (type.equalsIgnoreCase("Code"))
                {
                    edittext2.setHint("Insert Code");
                    edittext2.setVisibility(0);
                }
                if (!TextUtils.isEmpty(registerUrl))
                {
                    textview.setVisibility(0);
                    textview.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view1)
                        {
                            Fragment fragment = Utilities.prepareWebViewFragmentUrl(activity, registerUrl);
                            Intent intent = new Intent(activity, AppsBuilderFragmentActivity.class);
                            intent.putExtra("isSecondaryActivity", true);
                            intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
                            intent.putExtras(fragment.getArguments());
                            Utilities.startActivity(activity, intent, false, false);
                        }
                    });
                }
                Utilities.prepareRunnableAuth(activity, view, login, cancel, false);
                view.findViewById(R.id.auth_internal).setVisibility(0);
                view.findViewById(R.id.authView).setVisibility(0);
            }
        });
    }
}
