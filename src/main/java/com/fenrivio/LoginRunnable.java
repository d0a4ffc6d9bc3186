/*
 * Sends the credentials typed into the auth form to the app's login endpoint and reports SUCCESS
 * or FAILED to the auth listener. It reads the fields chosen by type, adds them to the shared
 * request map, and posts the map through Utilities.getRemoteFile. The reply is handled on the UI
 * thread. Each success also calls setTimeoutAuthentication, whose stored time AuthCheckListener
 * later compares against its timeout.
 */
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
    /**
     * Request parameters supplied by the caller; each run adds or overwrites username, password
     * and code in this map.
     */
    final HashMap data;
    final AppsBuilderApplication.OnABAuthListener authResult;

    LoginRunnable(View view, String type, AppsBuilderApplication app, Activity activity, HashMap data,
            AppsBuilderApplication.OnABAuthListener authResult)
    {
        this.view = view;
        this.type = type;
        this.app = app;
        this.activity = activity;
        this.data = data;
        this.authResult = authResult;
    }

    public void run()
    {
        String password = null;
        String username = null;
        String code = null;
        EditText usernameField = (EditText)view.findViewById(R.id.username);
        EditText passwordField = (EditText)view.findViewById(R.id.password);
        EditText codeField = (EditText)view.findViewById(R.id.code);
        // Type is matched ignoring case, so "code" here matches the "Code" form set up by
        // AuthCheckListener. For any other type, all three values stay null.
        if (type.equalsIgnoreCase("userpwd"))
        {
            username = usernameField.getText().toString();
            password = passwordField.getText().toString();
        } else
        if (type.equalsIgnoreCase("code")) {
            code = codeField.getText().toString();
        }

        // Server address followed by the login path from a string resource, formatted with the app
        // id.
        String url = app.getServer()+String.format(activity.getString(R.string.utils_module_url_login), AppsBuilderApplication.getAppId(activity));
        // Values that this type does not use are put as null, which HashMap allows, so stale
        // values from an earlier run are replaced.
        data.put("username", username);
        data.put("password", password);
        data.put("code", code);
        Utilities.getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

            public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData downloadData)
            {
                activity.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        boolean loggedIn = false;
                        String result = downloadData._result;
                        // A plain "0" clears the saved profile and fails; a plain "1" succeeds
                        // without touching the profile.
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
                            // Any other reply must be JSON with logged_in true to succeed. A
                            // user_profile is saved whenever logged_in is present, even when it is
                            // false.
                            try
                            {
                                JSONObject json = new JSONObject(result);
                                if (json.has("logged_in"))
                                {
                                    loggedIn = json.optBoolean("logged_in", false);
                                    if (json.has("user_profile"))
                                    {
                                        app.setUserProfile(activity, json.optJSONObject("user_profile").toString());
                                    }
                                }
                            }
                            catch (Exception exception) { }
                            finally
                            {
                                // The outcome is reported even when the response can't be parsed
                                if (loggedIn)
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
