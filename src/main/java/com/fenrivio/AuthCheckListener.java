/*
 * Handles the reply of an authentication check and decides, on the UI thread, whether the user
 * counts as logged in or must see the login form. An empty reply is accepted when timeout is -1,
 * or while the stored authentication time plus timeout has not yet passed. A reply of "1", or JSON
 * with logged_in true, is accepted too. Each accepted case reports SUCCESS to authResult and
 * returns early. Any other reply falls through to preparing the form by type, wiring the register
 * link and the login and cancel actions, and making the auth views visible.
 */
package com.fenrivio;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.InputType;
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
    /**
     * -1 turns off the expiry window; any other value is added to the stored authentication time
     * before comparing with the clock.
     */
    final int timeout;
    final AppsBuilderApplication app;
    final AppsBuilderApplication.OnABAuthListener authResult;
    final View view;
    final String type;
    final String registerUrl;
    final Runnable login;
    final Runnable cancel;

    AuthCheckListener(Activity activity, int timeout, AppsBuilderApplication app,
            AppsBuilderApplication.OnABAuthListener authResult, View view, String type, String registerUrl, Runnable login,
            Runnable cancel)
    {
        this.activity = activity;
        this.timeout = timeout;
        this.app = app;
        this.authResult = authResult;
        this.view = view;
        this.type = type;
        this.registerUrl = registerUrl;
        this.login = login;
        this.cancel = cancel;
    }

    public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData downloadData)
    {
        // All handling, including the view changes below, is posted to the UI thread because the
        // download callback may arrive on another thread.
        activity.runOnUiThread(new Runnable() {

            public void run()
            {
                String result = downloadData._result;
                if (TextUtils.isEmpty(result))
                {
                    if (timeout == -1)
                    {
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                    // Compared with Date.getTime() in milliseconds. With a stored value of
                    // 1,000,000 and timeout 500, an empty reply counts as success until the clock
                    // passes 1,000,500; after that the form is shown.
                    if (app.getTimeoutAuthentication(activity) + timeout >= (new Date()).getTime())
                    {
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                } else
                {
                    if (result.equalsIgnoreCase("1"))
                    {
                        // A bare "1" resets the saved user profile to the empty string before
                        // reporting success.
                        app.setUserProfile(activity, "");
                        authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                        return;
                    }
                    try
                    {
                        JSONObject json = new JSONObject(result);
                        // A user_profile is saved whenever logged_in is present, even if it is
                        // false. A reply without logged_in, or one that is not JSON, is treated as
                        // logged out, and the parse error is dropped.
                        if (json.has("logged_in"))
                        {
                            boolean loggedIn = json.optBoolean("logged_in", false);
                            if (json.has("user_profile"))
                            {
                                app.setUserProfile(activity, json.optJSONObject("user_profile").toString());
                            }
                            if (loggedIn)
                            {
                                authResult.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                return;
                            }
                        }
                    }
                    catch (Exception exception) { }
                }
                // Not authenticated: show the login form
                EditText usernameField = (EditText)view.findViewById(R.id.username);
                EditText passwordField = (EditText)view.findViewById(R.id.password);
                EditText codeField = (EditText)view.findViewById(R.id.code);
                TextView registerView = (TextView)view.findViewById(R.id.register);
                // Both type checks ignore case. A type matching neither leaves the three fields as
                // the layout has them, while the register link and actions are still set up.
                if (type.equalsIgnoreCase("userpwd"))
                {
                    usernameField.setHint("Username");
                    usernameField.setText("");
                    usernameField.setVisibility(View.VISIBLE);
                    // The email variation only changes the keyboard offered; any text is still
                    // accepted.
                    usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    passwordField.setHint("Password");
                    passwordField.setText("");
                    passwordField.setVisibility(View.VISIBLE);
                } else
                if (type.equalsIgnoreCase("Code"))
                {
                    codeField.setHint("Insert Code");
                    codeField.setVisibility(View.VISIBLE);
                }
                // The register link appears only for a non-empty URL. Tapping it opens the URL in
                // a web-view fragment hosted by a secondary AppsBuilderFragmentActivity, passing
                // the fragment's class name and arguments as extras.
                if (!TextUtils.isEmpty(registerUrl))
                {
                    registerView.setVisibility(View.VISIBLE);
                    registerView.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v)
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
                // Hands login and cancel to Utilities.prepareRunnableAuth for the form's actions,
                // then reveals the inner and outer auth views.
                Utilities.prepareRunnableAuth(activity, view, login, cancel, false);
                view.findViewById(R.id.auth_internal).setVisibility(View.VISIBLE);
                view.findViewById(R.id.authView).setVisibility(View.VISIBLE);
            }
        });
    }
}
